package com.jalneren.equalizer.inapp;

import android.content.Context;

import com.jalneren.equalizer.R;
import com.jalneren.equalizer.appwidget.WidgetUpdater;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A skin pack's files on this device: skins/PRODUCT_ID/assets holds the widget images,
 * skins/PRODUCT_ID/screenshots the store's screenshots. Each folder's metadata file, named after
 * the pack, is written last, once the folder is complete.
 */
public class Skin {

	private static final String META_FILE = "._skin";

	private final Context context;
	private final SkinPack skinPack;

	public Skin(Context context, SkinPack skinPack) {
		this.context = context;
		this.skinPack = skinPack;
	}

	private static File getSkinsDir(Context context) {
		return new File(context.getFilesDir(), "skins");
	}

	public SkinPack GetSkinPack() {
		return skinPack;
	}

	public String getName() {
		return skinPack.getName();
	}

	public String getProductID() {
		return skinPack.getProductID();
	}

	public String getAuthor() {
		return skinPack.getAuthor();
	}

	public String getDescription() {
		return skinPack.getDescription();
	}

	public int getDownloads() {
		return skinPack.getDownloads();
	}

	public int getSortNumber() {
		return skinPack.getSortNumber();
	}

	public boolean isAvailableForAll() {
		return skinPack.isAvailableForAll();
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * The widget images: w[_large|_small]_N.png and wbg[t][_large|_small].png.
	 */
	public File getAssetsDir() {
		return new File(new File(getSkinsDir(context), getProductID()), "assets");
	}

	public File getAssetsMetaFile() {
		return new File(getAssetsDir(), META_FILE);
	}

	public boolean isDownloaded() {
		return getAssetsMetaFile().exists();
	}

	public File getScreenShotDir() {
		return new File(new File(getSkinsDir(context), getProductID()), "screenshots");
	}

	public File getScreenShotMetaFile() {
		return new File(getScreenShotDir(), META_FILE);
	}

	/** The screenshot files' paths in name order, or null when there are none. */
	public List<String> getListOfScreenShotImages() {
		File[] files = getScreenShotDir().listFiles();
		if (files == null) {
			return null;
		}
		Arrays.sort(files);
		List<String> images = new ArrayList<String>();
		for (File file : files) {
			if (!file.isHidden()) {
				images.add(file.getAbsolutePath());
			}
		}
		return images.isEmpty() ? null : images;
	}

	/**
	 * The skins a widget of this size can take: the default first, then each downloaded pack that
	 * has bars for the size. Key: the folder kept for the widget; value: the name shown.
	 */
	public static Map<String, String> getListOfLocalSkins(Context context, boolean includeDefault, boolean isSmall) {
		Map<String, String> skins = new LinkedHashMap<String, String>();
		if (includeDefault) {
			skins.put(WidgetUpdater.WIDGET_SKIN_DEFAULT, context.getString(R.string.original));
		}
		File[] folders = getSkinsDir(context).listFiles();
		if (folders != null) {
			Arrays.sort(folders);
			for (File folder : folders) {
				Skin skin = new Skin(context, new SkinPack(folder.getName()));
				File assets = skin.getAssetsDir();
				boolean hasBars = new File(assets, "w_0.png").exists()
						|| new File(assets, (isSmall ? "w_small_0.png" : "w_large_0.png")).exists();
				if (skin.isDownloaded() && hasBars) {
					try {
						skins.put(folder.getName(), new String(Files.readAllBytes(skin.getAssetsMetaFile().toPath()),
								StandardCharsets.UTF_8));
					} catch (IOException e) {
						// an unreadable pack is left out
					}
				}
			}
		}
		return skins;
	}
}
