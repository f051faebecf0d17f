/*
 * Pairs a Resources object with an identifier looked up in it; resID 0 means none was found.
 */
package com.jalneren.equalizer.appwidget;

import android.content.res.Resources;

public class Respair {
	public Resources res;
	public int resID;
	
	public Respair (Resources res, int resID) {
		this.res = res;
		this.resID = resID;
	}
}
