package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v2's Tracker: the called members only. It records and sends
 * nothing.
 */
public class Tracker {

	public void trackEvent(String category, String action, String label, Long value) {
	}

	public void trackTransaction(Transaction transaction) {
	}
}
