/*
 * Sends requests to the store's billing service over a raw Binder transaction and routes each
 * answer to ResponseHandler. A request made while no binder is held starts a bind and waits in the
 * pending queue. onServiceConnected then drains that queue in order once the store connects. When
 * the bind itself is refused, run returns false and nothing is queued. A RemoteException drops the
 * binder, so the next request binds again.
 */
package com.jalneren.equalizer.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.jalneren.equalizer.inapp.Consts;
import com.jalneren.equalizer.inapp.ResponseHandler;
import com.jalneren.equalizer.utils.Log;

import java.util.LinkedList;

/**
 * The app's client of the store's in-app billing service (billing API version 1). Requests wait
 * until the store's service is bound; when the store is not on the device, binding fails and the
 * request answers false: billing is not supported. Answers reach the screens through
 * ResponseHandler.
 */
public class BillingService extends Service implements ServiceConnection {

	/**
	 * The bind action and package select the store's billing service; MARKET_INTERFACE is the
	 * descriptor written as each transaction's interface token.
	 */
	private static final String MARKET_BILLING_SERVICE = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String MARKET_PACKAGE = "com.android.vending";
	private static final String MARKET_INTERFACE = "com.android.vending.billing.IMarketBillingService";

	/**
	 * Non-null only between onServiceConnected and either a disconnect or a failed call; run uses
	 * it to choose between sending now and binding first.
	 */
	private IBinder market;
	private final LinkedList<BillingRequest> pending = new LinkedList<BillingRequest>();

	/** One request to the store; the subclasses add their own fields and read the answer. */
	abstract class BillingRequest {
		private final String method;

		BillingRequest(String method) {
			this.method = method;
		}

		Bundle request() {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 1);
			// getPackageName needs a base context, which comes from setContext or from Android
			// when it creates the service.
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}

		abstract void answer(Consts.ResponseCode code, Bundle response);
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super("CHECK_BILLING_SUPPORTED");
		}

		void answer(Consts.ResponseCode code, Bundle response) {
			ResponseHandler.checkBillingSupportedResponse(code == Consts.ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		private final String developerPayload;

		RequestPurchase(String productId, String developerPayload) {
			super("REQUEST_PURCHASE");
			this.mProductId = productId;
			this.developerPayload = developerPayload;
		}

		@Override
		Bundle request() {
			Bundle request = super.request();
			request.putString("ITEM_ID", mProductId);
			if (developerPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", developerPayload);
			}
			return request;
		}

		void answer(Consts.ResponseCode code, Bundle response) {
			// The buy page is handed on before the response code, so the observer receives it
			// before it sees the code.
			PendingIntent buyPage = response.getParcelable("PURCHASE_INTENT");
			if (buyPage != null) {
				ResponseHandler.buyPageIntentResponse(buyPage);
			}
			ResponseHandler.responseCodeReceived(this, code);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}

		void answer(Consts.ResponseCode code, Bundle response) {
			ResponseHandler.responseCodeReceived(this, code);
		}
	}

	public void setContext(Context context) {
		// Lets an instance built with new act as a Context, which bindService and getPackageName
		// need.
		attachBaseContext(context);
	}

	public boolean checkBillingSupported() {
		return run(new CheckBillingSupported());
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return run(new RequestPurchase(productId, developerPayload));
	}

	public boolean restoreTransactions() {
		return run(new RestoreTransactions());
	}

	public void unbind() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// never bound
		}
	}

	private boolean run(BillingRequest request) {
		if (market != null) {
			return send(request);
		}
		Intent store = new Intent(MARKET_BILLING_SERVICE).setPackage(MARKET_PACKAGE);
		// A false result means no service matched the intent, for example when no store is
		// installed; the request is then not queued.
		if (!bindService(store, this, Context.BIND_AUTO_CREATE)) {
			return false;
		}
		// Queued requests go out from onServiceConnected, so true here means the request was
		// accepted, not yet answered.
		pending.add(request);
		return true;
	}

	/** Calls the store's sendBillingRequest(Bundle) and hands its answer to the request. */
	private boolean send(BillingRequest request) {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(MARKET_INTERFACE);
			// The 1 marks a non-null Bundle, following the AIDL convention for a parcelable
			// argument.
			data.writeInt(1);
			request.request().writeToParcel(data, 0);
			market.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			reply.readException();
			// A 0 marker means no Bundle came back; the empty Bundle then yields RESULT_ERROR's
			// ordinal below.
			Bundle response = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : new Bundle();
			request.answer(Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_ERROR.ordinal())), response);
			return true;
		} catch (RemoteException e) {
			Log.w("equalizer", e);
			// Dropping the binder makes the next run bind again.
			market = null;
			return false;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		market = service;
		while (!pending.isEmpty()) {
			// Each queued request is sent once, in order; send logs and drops a request that
			// fails.
			send(pending.removeFirst());
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		market = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
