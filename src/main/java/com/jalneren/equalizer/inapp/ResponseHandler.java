/*
 * Relays billing answers to at most one registered PurchaseObserver. BillingService calls the
 * delivery methods as answers arrive, and each answer is dropped when no observer is registered.
 * Every method synchronizes on the class, so register, unregister and delivery never interleave.
 */
package com.jalneren.equalizer.inapp;

import android.app.PendingIntent;

import com.jalneren.equalizer.services.BillingService;

/**
 * Hands the store's billing answers to the screen that is listening, if any.
 */
public final class ResponseHandler {

	private static PurchaseObserver observer;

	private ResponseHandler() {
	}

	/**
	 * There is one slot, not a list, so a second register replaces the first observer.
	 */
	public static synchronized void register(PurchaseObserver purchaseObserver) {
		observer = purchaseObserver;
	}

	public static synchronized void unregister(PurchaseObserver purchaseObserver) {
		// Only the current observer can clear the slot, so a screen that unregisters after another
		// one has registered leaves the newer observer in place.
		if (observer == purchaseObserver) {
			observer = null;
		}
	}

	public static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (observer != null) {
			observer.postBillingSupported(supported);
		}
	}

	/** The store's buy page for a purchase request. */
	public static synchronized void buyPageIntentResponse(PendingIntent buyPage) {
		if (observer != null) {
			observer.startBuyPage(buyPage);
		}
	}

	/** The store tells that an item's purchase state changed. */
	public static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		if (observer != null) {
			// The quantity passed on is always 1.
			observer.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
		}
	}

	public static synchronized void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode code) {
		if (observer != null) {
			observer.postRequestPurchaseResponse(request, code);
		}
	}

	public static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
			Consts.ResponseCode code) {
		if (observer != null) {
			observer.postRestoreTransactionsResponse(request, code);
		}
	}
}
