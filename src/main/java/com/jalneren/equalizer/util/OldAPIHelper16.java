/*
 * Sets a notification's priority field, which exists only from API level 16.
 */
package com.jalneren.equalizer.util;

import android.app.Notification;

class OldAPIHelper16 {
	public static void setNotificationLowPriority(Notification notif) {
		notif.priority = Notification.PRIORITY_LOW;
	}
}
