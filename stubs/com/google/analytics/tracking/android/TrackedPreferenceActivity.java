package com.google.analytics.tracking.android;

import android.preference.PreferenceActivity;

/**
 * Stand-in for Google Analytics v2's TrackedPreferenceActivity: a PreferenceActivity whose screen
 * views would be tracked. It records nothing.
 */
public class TrackedPreferenceActivity extends PreferenceActivity {
}
