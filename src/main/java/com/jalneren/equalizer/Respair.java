/*
 * Pairs a Resources object with a resource ID within it, as two public fields.
 */
package com.jalneren.equalizer;

import android.content.res.Resources;

public class Respair {
	public Resources res;
	public int resID;
	
	public Respair(Resources res, int resID) {
		super();
		this.res = res;
		this.resID = resID;
	}

}
