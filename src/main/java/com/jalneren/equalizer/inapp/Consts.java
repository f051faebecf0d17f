package com.jalneren.equalizer.inapp;

/**
 * The store's in-app billing codes.
 */
public final class Consts {

	/** The answer codes of the store's billing requests, in the store's numbering. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
		}
	}

	/** The states of a purchase, in the store's numbering. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	private Consts() {
	}
}
