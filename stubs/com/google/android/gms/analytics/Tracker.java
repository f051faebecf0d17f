package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics v4's Tracker. It records and sends nothing.
 */
public class Tracker {
}
