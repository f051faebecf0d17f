/*
 * Marks a notification low priority through a field that exists from API 16.
 */
package com.jalneren.equalizer.utils;

import android.app.Notification;

class OldAPIHelper16 {
	
	public static void setNotificationLowPriority(Notification notif) {
		notif.priority = Notification.PRIORITY_LOW;
	}
	
}
