package com.jalneren.equalizer.inapp;

import android.content.Context;

import java.io.File;

/**
 * A skin pack's files on this device.
 */
public class Skin {

	private final Context context;
	private final SkinPack skinPack;

	public Skin(Context context, SkinPack skinPack) {
		this.context = context;
		this.skinPack = skinPack;
	}

	private File getSkinDir() {
		return new File(new File(context.getFilesDir(), "skins"), skinPack.getProductID());
	}

	/**
	 * The widget images: w[_large|_small]_N.png and wbg[t][_large|_small].png.
	 */
	public File getAssetsDir() {
		return new File(getSkinDir(), "assets");
	}
}
