package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Stand-in for Google Analytics v2's TrackedActivity: an Activity whose screen views would be
 * tracked. It records nothing.
 */
public class TrackedActivity extends Activity {
}
