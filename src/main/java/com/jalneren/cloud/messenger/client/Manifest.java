/*
 * Holds the full name of this package's C2D_MESSAGE permission as a string constant.
 */
package com.jalneren.cloud.messenger.client;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalneren.cloud.messenger.client.permission.C2D_MESSAGE";
    }
}
