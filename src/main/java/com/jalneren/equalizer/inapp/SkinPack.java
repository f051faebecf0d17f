/*
 * Holds one skin pack's store data and formats its price and download labels. It is Parcelable so
 * it can travel in intents and bundles. writeToParcel and CREATOR write and read the fields in the
 * same order, and that order must stay matched. The one-argument constructor builds a free
 * placeholder from a stored key, using the key as both name and product id.
 */
package com.jalneren.equalizer.inapp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A widget skin pack of the store. Its product id is also the folder it is kept in.
 */
public class SkinPack implements Parcelable {

	private String name;
	private String productId;
	private String author;
	private String description;
	private boolean availableForAll;
	private int sortNumber;
	private int downloads;
	/** Currency code to price; empty for a free pack. */
	private Map<String, Double> prices;

	public SkinPack(String name, String productId, String author, String description, boolean availableForAll,
			int sortNumber, int downloads, Map<String, Double> prices) {
		this.name = name;
		this.productId = productId;
		this.author = author;
		this.description = description;
		this.availableForAll = availableForAll;
		this.sortNumber = sortNumber;
		this.downloads = downloads;
		this.prices = prices;
	}

	/**
	 * The pack behind a key stored for a widget (the pack's folder).
	 */
	public SkinPack(String key) {
		// Empty prices make this placeholder free, and the blank author and description keep those
		// getters from returning null.
		this(key, key, "", "", false, 0, 0, new HashMap<String, Double>());
	}

	public String getName() {
		return name;
	}

	public String getProductID() {
		return productId;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}

	public boolean isAvailableForAll() {
		return availableForAll;
	}

	public int getSortNumber() {
		return sortNumber;
	}

	public int getDownloads() {
		return downloads;
	}

	public boolean isFree() {
		return prices.isEmpty();
	}

	public double getPrice(String currency) {
		Double price = prices.get(currency);
		// A currency the pack has no price in gives 0 rather than null.
		return price == null ? 0 : price;
	}

	/** The price in this device's currency when the pack has one, else in US dollars; or Free. */
	public String getPurchaseLabel() {
		if (isFree()) {
			return "Free";
		}
		// Example: with prices {USD: 1.99, EUR: 1.79}, a device in a euro locale shows EUR; with
		// only {GBP: 1.5}, the label falls past USD to the first key, GBP.
		String currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
		if (!prices.containsKey(currency)) {
			// With no local price and no USD, the first key of the map is used, and a HashMap
			// gives that key in no set order.
			currency = prices.containsKey("USD") ? "USD" : prices.keySet().iterator().next();
		}
		// Locale.US keeps a dot as the decimal separator, so 1.5 in GBP prints as GBP 1.50.
		return String.format(Locale.US, "%s %.2f", currency, getPrice(currency));
	}

	public String getDownloadLabel() {
		// A paid pack reads, for example, Buy USD 0.99.
		return isFree() ? "Download" : "Buy " + getPurchaseLabel();
	}

	public String getScreenshotsZipUrl() {
		return Constants.SERVER + "/screenshots/" + productId + ".zip";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(productId);
		out.writeString(author);
		out.writeString(description);
		out.writeInt(availableForAll ? 1 : 0);
		out.writeInt(sortNumber);
		out.writeInt(downloads);
		// writeMap here and readMap in CREATOR must match; on read, the map is refilled into a
		// fresh HashMap.
		out.writeMap(prices);
	}

	public static final Parcelable.Creator<SkinPack> CREATOR = new Parcelable.Creator<SkinPack>() {
		public SkinPack createFromParcel(Parcel in) {
			String name = in.readString();
			String productId = in.readString();
			String author = in.readString();
			String description = in.readString();
			// Booleans travel as ints: true is written as 1, and any non-zero value reads back as
			// true.
			boolean availableForAll = in.readInt() != 0;
			int sortNumber = in.readInt();
			int downloads = in.readInt();
			Map<String, Double> prices = new HashMap<String, Double>();
			in.readMap(prices, SkinPack.class.getClassLoader());
			return new SkinPack(name, productId, author, description, availableForAll, sortNumber, downloads, prices);
		}

		public SkinPack[] newArray(int size) {
			return new SkinPack[size];
		}
	};
}
