/*
 * Exposes one permission name string as a constant inside a nested class.
 */
package com.astuetz.viewpager.extensions;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.jalneren.equalizer.permission.C2D_MESSAGE";
  }
}
