/*
 * Links billing answers to a screen: subclasses implement the four on* callbacks, and the
 * package-private post* methods wrap each answer in a Runnable on the given handler, so the
 * callbacks run on that handler's thread in the order posted. startBuyPage opens the store's buy
 * page from the screen.
 */
package com.jalneren.equalizer.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.jalneren.equalizer.services.BillingService;
import com.jalneren.equalizer.utils.Log;

/**
 * A screen's listener for the store's billing answers. ResponseHandler calls the post* methods
 * from any thread; the callbacks run on the screen's handler.
 */
public abstract class PurchaseObserver {

	/**
	 * Used only to start the buy page's intent sender.
	 */
	private final Activity activity;
	private final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		// The arguments are final so the posted runnable can capture them.
		handler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId, final int quantity,
			final long purchaseTime, final String developerPayload) {
		handler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request, final Consts.ResponseCode code) {
		handler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, code);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request, final Consts.ResponseCode code) {
		handler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, code);
			}
		});
	}

	/** Opens the store's buy page for a purchase request. */
	void startBuyPage(PendingIntent buyPage) {
		try {
			// No fill-in extras and no flag changes; the store screen is started from this
			// activity.
			activity.startIntentSender(buyPage.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// A failed send is only logged; no callback reports it.
			Log.w("equalizer", e);
		}
	}
}
