package com.jalneren.equalizer.inapp;

/**
 * A widget skin pack, known by its product id, which is also the folder it is kept in.
 */
public class SkinPack {

	private String productId;

	/**
	 * The pack behind a key stored for a widget (the pack's folder).
	 */
	public SkinPack(String key) {
		this.productId = key;
	}

	public String getProductID() {
		return productId;
	}
}
