/*
 * Shows the details of one skin pack passed in the intent extra "skinPack" and lets the user
 * apply, download or buy it. Screenshots come from a disk cache, or are fetched as a zip by the
 * DownloadFile task, which unpacks them and writes a meta file whose age decides when the cache is
 * stale. The single button picks its action from its current label. "Apply" writes per-widget skin
 * preferences and asks UpdateService to redraw the widgets. Otherwise a free pack is downloaded
 * through DownloadService, and a paid pack goes through BillingService, whose answers reach
 * ImagePacksPurchaseObserver. That observer is registered with ResponseHandler in onCreate and
 * onStart and unregistered in onStop. A confirmed purchase starts the download and records an
 * analytics transaction, and the service reports completion through OnDownloadFinished.
 */
package com.jalneren.equalizer.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Item;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.jalneren.equalizer.AApplication;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.appwidget.Widget;
import com.jalneren.equalizer.appwidget.WidgetSmall;
import com.jalneren.equalizer.services.BillingService;
import com.jalneren.equalizer.services.DownloadService;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;
import com.jalneren.equalizer.utils.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Implements View.OnClickListener for the download button and IDownloadListener so DownloadService
 * can report when a pack download ends.
 */
public class WidgetSkinBuyActivity extends SherlockFragmentActivity implements View.OnClickListener, IDownloadListener {

	/**
	 * IDs for managed dialogs, passed to showDialog and built in onCreateDialog.
	 */
	static private final int DIALOG_CANNOT_CONNECT_ID = 1;
	static private final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
    private static final boolean TEST = false;

	
	private Skin skin;
	private Button downloadButton;
	/**
	 * Non-null only while this activity is bound to DownloadService and registered as its
	 * listener; it is cleared by onServiceDisconnected, OnDownloadFinished and onDestroy.
	 */
	private DownloadService serviceBinder;
	/**
	 * Created on the main thread in onCreate, so runnables posted to it touch views safely; it is
	 * also handed to the purchase observer.
	 */
	private Handler mHandler;
	private BillingService mBillingService;
	private ImagePacksPurchaseObserver mImagePacksPurchaseObserver;	
	private ActionBar mActionBar;		
	/**
	 * Holds the dialog only while a screenshot download is showing progress. onStop and
	 * onPostExecute dismiss it and set it to null, so the task checks for null before updating it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Shown when the screenshot download fails and hidden after a successful one.
	 */
	private TextView failScreens;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.widgetskinbuy);
		
        EasyTracker.getInstance().setContext(this);
        
		mHandler = new Handler();
		
		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_background));
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(true);		
		
		downloadButton = (Button) findViewById(R.id.download_button);
		failScreens = (TextView)findViewById(R.id.fail_screenshots);
		downloadButton.setOnClickListener(this);
		skin = new Skin(this, (SkinPack) getIntent().getParcelableExtra("skinPack"));
		
		TextView name = (TextView) findViewById(R.id.name);
		TextView author = (TextView) findViewById(R.id.author);
		TextView description = (TextView) findViewById(R.id.description);
		TextView downloads = (TextView) findViewById(R.id.downloads);

		// A sort number of 1 adds a star icon, anything above 1 adds a "hot" icon, and 0 or less
		// adds none.
		int sort = skin.getSortNumber();
		
		name.setText(skin.getName());		
		if (sort == 1)
			name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rate_star_big_on_holo_light, 0, 0, 0);
		else if (sort > 1)
			name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hot, 0, 0, 0);
					
		author.setText(skin.getAuthor());
		description.setText(skin.getDescription());
			
		downloads.setText(skin.getDownloads() + " " + getText(R.string.downloads));
			
		downloadButton.setText(skin.GetSkinPack().getDownloadLabel());
		
		// Passing false reuses cached screenshots while they are fresh; the refresh menu item
		// passes true.
		loadScreenshots(false);			
		
		// Billing objects exist only for paid packs. For free packs mBillingService and
		// mImagePacksPurchaseObserver stay null, which is why the lifecycle methods check them for
		// null.
		if(!skin.GetSkinPack().isFree()){
			mBillingService = new BillingService();
			mBillingService.setContext(WidgetSkinBuyActivity.this);

			mImagePacksPurchaseObserver = new ImagePacksPurchaseObserver(mHandler);
			ResponseHandler.register(mImagePacksPurchaseObserver);

			// This only covers the synchronous check failing; the support answer itself arrives
			// later in onBillingSupported.
			if (!isBillingSupported()) {
				showDialog(DIALOG_CANNOT_CONNECT_ID);
			}			
		} 
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_skins, menu);		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Forces a new download of the screenshots regardless of the cache's age.
			case R.id.menu_refresh:
				loadScreenshots(true);
				return true;
			default:
				return super.onOptionsItemSelected(item);					
		}
	}


	/**
	 * Chooses between the cache and a download. The cache is fresh when the meta file exists and
	 * now is before its lastModified + CacheLengthScreenShots; for example, a meta file written at
	 * time T is reused until T + CacheLengthScreenShots. A forced refresh skips this check.
	 */
	private void loadScreenshots(boolean forceCacheRefresh){
		
		boolean refreshCache = true;
		if(!forceCacheRefresh){
			File ssMeta = skin.getScreenShotMetaFile();
			// With no meta file location nothing is loaded and the gallery stays empty.
			if (ssMeta == null) return;//no screenshot location available
			if (ssMeta.exists() && Calendar.getInstance().getTimeInMillis() < ssMeta.lastModified() + Constants.CacheLengthScreenShots)
				refreshCache = false;
		}
	
		if(refreshCache){
			//cache does not exist, is too old or a refresh was requested.
			File ssDir = skin.getScreenShotDir();
			if (ssDir != null) {
			    // Old screenshots are removed before the fresh download fills the directory again.
			    Misc.deleteDirRecursively(ssDir);
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle(R.string.please_wait);
				mProgressDialog.setMessage(getText(R.string.downloading_skin_details));
				mProgressDialog.setIndeterminate(false);
				// The scale of 100 matches the task: the download reports up to 98 and the unzip
				// end reports 100.
				mProgressDialog.setMax(100);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.show();
					
				DownloadFile downloadFile = new DownloadFile();
				// The task fills the screenshot directory and writes the meta file; its
				// onPostExecute then fills the gallery.
				downloadFile.execute(skin.GetSkinPack().getScreenshotsZipUrl());
			}
		}
		else loadScreenShotsUsingCache();
		
	}

	private void loadScreenShotsUsingCache(){
		// Entries are file paths that IconicAdapter decodes; a null list leaves the gallery
		// unchanged.
		List<String> images = skin.getListOfScreenShotImages();
		if(images != null){
			IconicAdapter adapter = new IconicAdapter(WidgetSkinBuyActivity.this, images);
			Gallery gallery = (Gallery)findViewById(R.id.screenshotGallery);	
			gallery.setAdapter(adapter);
		}
	}
	
	 /**
     * Sends a RESTORE_TRANSACTIONS request to get the list of purchased items
     * for this user.
     */
    private void restorePurchasedItemsDatabase() {
        mBillingService.restoreTransactions();
    }

    /**
     * A false return means the request was not sent, and onClick then shows the
     * billing-not-supported dialog.
     */
    private boolean requestPurchase(String imageId) {
        return mBillingService.requestPurchase(imageId, null);
    }
    
    private boolean isBillingSupported(){
        if (!mBillingService.checkBillingSupported()) {
        	return false;
        }
        else return true;
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the screen, so a pack downloaded meanwhile shows the apply
		// label.
		if(skin.isDownloaded())
			downloadButton.setText(R.string.apply_skin);

		// Paired with the unregister in onStop, so purchase callbacks only arrive while the screen
		// is started.
		if(mImagePacksPurchaseObserver != null)
			ResponseHandler.register(mImagePacksPurchaseObserver);
		EasyTracker.getInstance().activityStart(this);		
	}

	@Override
	public void onPause(){
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if(mImagePacksPurchaseObserver != null)	
			ResponseHandler.unregister(mImagePacksPurchaseObserver);
		
		// Dismissing here keeps the dialog window from outliving the visible activity; a running
		// screenshot task continues and skips further dialog updates.
		if(mProgressDialog!=null){				
			mProgressDialog.dismiss();
			mProgressDialog=null;
		}					
		EasyTracker.getInstance().activityStop(WidgetSkinBuyActivity.this);			
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBillingService != null) {
            mBillingService.unbind();
		}
		// A download still running goes on in the service without this screen.
		if (serviceBinder != null) {
			// The listener is removed before unbinding so the service no longer calls back into
			// this destroyed activity.
			serviceBinder.removeListener(this);
			serviceBinder = null;
			unbindService(mConnection);
		}
	}

	/**
	 * Finds the local skin whose display value equals this skin's name, ignoring case, and stores
	 * its key as "skin<id>" for every widget of the component. It copies the last widget's
	 * "transparent<id>" flag to all of them; for example, with widgets 5 and 9 and
	 * transparent9=true, both get true.
	 */
	private void setAllWidgetSkins(ComponentName componentName, boolean small) {
		AppWidgetManager awm = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = awm.getAppWidgetIds(componentName);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = sp.edit();

		Map<String, String> skinsData = Skin.getListOfLocalSkins(this, true, small);
		Object[] mSkinsValues = skinsData.values().toArray();
		String mCurrentSkin = null;
		for (int i = 0; i < mSkinsValues.length; i++) {
			if (mSkinsValues[i].toString().equalsIgnoreCase(skin.getName())) {
				// Index i found among the values is mapped back to the key at the same index in
				// keySet.
				mCurrentSkin = (String) skinsData.keySet().toArray()[i];
				break;
			}
		}

		// Nothing is written when the skin is not among the local skins or no widget of this size
		// exists.
		if (mCurrentSkin != null && !(appWidgetIds.length == 0)) {

			//we need to get the flag for transparency from somewhere. In this case, we are just taking
			//the last widget instance
			boolean transparentFlag = sp.getBoolean("transparent" + appWidgetIds[appWidgetIds.length - 1], false);

			//and then set it for all widgets of that size
			for (int i : appWidgetIds) {
				e.putBoolean("transparent" + i, transparentFlag);
				e.putString("skin" + i, mCurrentSkin);
				e.commit();
			}
		}
	}
	
	/**
	 * The action depends on the button's current label. A case-insensitive match with the
	 * apply_skin text applies the skin; any other label starts a download or a purchase.
	 */
	public void onClick(View v) {
		String mButtonText = ((Button) v).getText().toString();
		String mApplySkinText = getText(R.string.apply_skin).toString();
		
		EasyTracker.getInstance();
		if (mButtonText.equalsIgnoreCase(mApplySkinText)) {
			EasyTracker.getTracker().trackEvent("Equalizer Skins", "Apply Skin", skin.getName(), 0L);
		    // Small and large widgets are searched against their own skin lists, so each size gets
		    // the matching key.
		    setAllWidgetSkins(new ComponentName(this, WidgetSmall.class), true);
		    setAllWidgetSkins(new ComponentName(this, Widget.class), false);

			Intent intent = new Intent();
			intent.setClass(this, UpdateService.class);
			// Asks UpdateService to redraw the widgets from the preferences just written.
			intent.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_WIDGET_UPDATE);
			startService(intent);	
			Toast.makeText(this, skin.getName() + " " + getText(R.string.has_been_applied).toString(), Toast.LENGTH_SHORT).show();			
		} else {
			//free skins need the full version unless they are available for all
			EasyTracker.getTracker().trackEvent("Equalizer Skins", "Downloads", skin.getName(), 0L);
			if(skin.GetSkinPack().isFree()){
				// A free pack downloads only when it is available to all or the app is the full
				// version; otherwise the upgrade dialog is shown.
				if(skin.isAvailableForAll() || isFullVersion()){
					doDownloadOfImagePack();
					downloadButton.setText(getText(R.string.downloading_skin) + "...");
					// The button stays disabled until OnDownloadFinished re-enables it through
					// setDownloadButtonLabel.
					downloadButton.setEnabled(false);
				}
				else
					AApplication.showBuyDialog(WidgetSkinBuyActivity.this, false, R.string.skin_upgrade_message);
			}
			//paid skins go through an in-app purchase
			else {
				if (!requestPurchase(skin.getProductID()))
					showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}
	}

	private boolean isFullVersion(){
		return ((AApplication)getApplication()).isFullVersion();
	}
	
	/**
	 * Start intent for download 
	 */
	private void doDownloadOfImagePack(){
		// Does nothing for a pack already on disk. startService keeps the download running apart
		// from this screen, and bindService lets mConnection register this activity as the
		// listener.
		if(!skin.isDownloaded()){
			Intent intent = new Intent(WidgetSkinBuyActivity.this, DownloadService.class);
			intent.putExtra("skinPack", skin.GetSkinPack());
			Toast toast = Toast.makeText(WidgetSkinBuyActivity.this, String.format(getString(R.string.downloading), skin.toString()), Toast.LENGTH_LONG);
			toast.show();
			startService(intent);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown IDs return null.
		final Dialog dialog;
		switch (id) {
			case DIALOG_CANNOT_CONNECT_ID:
				dialog = createDialog(R.string.cannot_connect_title,
						R.string.cannot_connect_message);
				break;
			case DIALOG_BILLING_NOT_SUPPORTED_ID:
				dialog = createDialog(R.string.billing_not_supported_title,
						R.string.billing_not_supported_message);
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	private Dialog createDialog(int titleId, int messageId) {
		// The help URL may carry locale placeholders that are filled in before parsing.
		String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		Log.i("equalizer", helpUrl);
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
						startActivity(intent);
					}
				});
		return builder.create();
	}

	
	/**
	 * Replaces the language and/or country of the device into the given string.
	 * The pattern "%lang%" will be replaced by the device's language code and
	 * the pattern "%region%" will be replaced with the device's country code.
	 *
	 * @param str the string to replace the language/country within
	 * @return a string containing the local language and region codes
	 */
	private String replaceLanguageAndRegion(String str) {
		// A string without either placeholder is returned unchanged. For example, with a device
		// locale of en_US, "%lang%" becomes "en" and "%region%" becomes "us".
		if (str.contains("%lang%") || str.contains("%region%")) {
			final Locale mLocale = Locale.getDefault();
			final String language = mLocale.getLanguage().toLowerCase();
			final String country = mLocale.getCountry().toLowerCase();

			str = str.replace("%lang%", language);
			str = str.replace("%region%", country);
		}
		return str;
	}

	private void restoreDatabase() {
		restorePurchasedItemsDatabase();
	}

		
	/**
	 * Backs the screenshot gallery; each row shows one image decoded from its file path.
	 */
	class IconicAdapter extends ArrayAdapter<String> {
		Activity context;
		List<String> screenshots;

		IconicAdapter(Activity context, List<String> screenshots) {
			super(context, R.layout.widgetskinbuyitem, R.id.menuItem, screenshots);
			this.context = context;
			this.screenshots = screenshots;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		  
			View row = convertView;
			
		  // Reuses the recycled row when given one and inflates the layout only when convertView
		  // is null.
		  if (row == null) {
		    LayoutInflater inflater = context.getLayoutInflater();
		    
		    row = inflater.inflate(R.layout.widgetskinbuyitem, null);
		  }	    

		   ImageView item = (ImageView) row.findViewById(R.id.menuItem);

		   String screenshot = screenshots.get(position);	   		    

		   // Load the image from the cached file.
		   Bitmap bmp = BitmapFactory.decodeFile(screenshot);
		   // decodeFile returns null for a file it cannot decode, which leaves the image empty.
		   item.setImageBitmap(bmp);	
		   
		  return (row);
		}
	}
	
	/**
	 * Both outcomes re-enable the button. Success switches it to apply, and failure restores the
	 * pack's download label so the user can retry.
	 */
	private void setDownloadButtonLabel(boolean success) {
        if (success) {
            downloadButton.setText(R.string.apply_skin);
            downloadButton.setEnabled(true);
        } else {
            downloadButton.setText(skin.GetSkinPack().getDownloadLabel());
            downloadButton.setEnabled(true);
        }
    }
	
    /**
     * Binding registers this activity as the download listener; a disconnect removes it and clears
     * serviceBinder.
     */
    private ServiceConnection mConnection = new ServiceConnection(){
        
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBinder = ((DownloadService.MyBinder)service).getService();
            serviceBinder.addListener(WidgetSkinBuyActivity.this);
            Log.d("EqualizerApp", "DownloadService: onServiceConnected()");
        }

        public void onServiceDisconnected(ComponentName className) {
            if (serviceBinder != null) {
                serviceBinder.removeListener(WidgetSkinBuyActivity.this);
                serviceBinder = null;
            }
        }
    };
	
    /**
     * The label change is posted to mHandler, so it runs on the main thread whatever thread calls
     * this. The listener is then removed and the service unbound; IllegalArgumentException from an
     * unbind when not bound is ignored.
     */
    public void OnDownloadFinished(final boolean success) {
        mHandler.post(new Runnable() {
            public void run() {
                setDownloadButtonLabel(success);
            }
        });
        // detach from the download service
        if (serviceBinder != null) {
            try {
            	serviceBinder.removeListener(this);
            	serviceBinder = null;
            } catch (IllegalArgumentException iae) {
                // ignore
            }
        }
        try {
        	unbindService(mConnection);
        } catch (IllegalArgumentException iae) {
            // ignore
        }
    }

	/**
	 * An asynchronous update interface for receiving notifications about
	 * PurchaseObserver information as the PurchaseObserver is executed.
	 */
	private class ImagePacksPurchaseObserver extends PurchaseObserver {

		public ImagePacksPurchaseObserver(Handler handler) {
			super(WidgetSkinBuyActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i("equalizer", "supported: " + supported);						
			// On support, past purchases are restored and the button is enabled; otherwise the
			// billing dialog is shown.
			if (supported) {
				restoreDatabase();
				downloadButton.setEnabled(true);

			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			Log.i("equalizer", "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);				

			// Only a PURCHASED state for this skin's product ID acts; other items and states are
			// only logged.
			if (purchaseState == Consts.PurchaseState.PURCHASED && skin.getProductID().equals(itemId)) {
				doDownloadOfImagePack();
				
				// Converts the USD price to micro-units; for example, 2.50 becomes 2500000, and
				// the cast drops any fraction.
				long price = (long) (skin.GetSkinPack().getPrice("USD") * 1000000); 
				
				Transaction myTrans = new Transaction.Builder(
					    skin.getName() + "_" + purchaseTime, // (String) Transaction Id
					    price) // (long) Order total (in MicroUnits)
					    .setAffiliation("In-App Store")
					    .setTotalTaxInMicros(0) // (long) Order Tax (in MicroUnits)
					    .setShippingCostInMicros(0) // (long) Shipping cost (in MicroUnits)
					    .build();	    
				
				myTrans.addItem(
					new Item.Builder(
						skin.getProductID(), // (String) Item SKU
						skin.getName(), // (String) Item Name 
						price, // (long) Item price (in MicroUnits)
						quantity * 1000000L) // (long) Item quantity (in MicroUnits)
				    .setProductCategory("Equalizer Skins")	 
				    .build());
				
				Tracker myTracker = EasyTracker.getTracker();
				myTracker.trackTransaction(myTrans);	
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			// Responses are only logged; the download starts from onPurchaseStateChange once the
			// purchase is confirmed.
			Log.d("equalizer", request.mProductId + ": " + responseCode);					
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i("equalizer", "purchase was successfully sent to server");						
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i("equalizer", "user canceled purchase");						
			} else {
				Log.i("equalizer", "purchase failed");						
			}	    	
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			// The restore result is only logged.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d("equalizer", "completed RestoreTransactions request");					
			} else {
				Log.d("equalizer", "RestoreTransactions error: " + responseCode);					
			}
		}

	}
	
	/**
	 * Downloads the screenshot zip, unpacks it flat into the screenshot directory and writes the
	 * meta file. The success field carries the outcome from doInBackground to onPostExecute.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		boolean success = false;
		
		
		@Override
		protected String doInBackground(String... sUrl) {
			int lenghtOfFile;
			try{
				URL aurl = new URL(sUrl[0]);
				URLConnection conexion = aurl.openConnection();
			    conexion.connect();
			    // this will be useful so that you can show a typical 0-100% progress bar
			    lenghtOfFile = conexion.getContentLength();
			    // When the server gives no length, 50000 bytes is assumed for progress.
			    if (lenghtOfFile == -1) lenghtOfFile = 50000;

			    
			    // download the file
			    InputStream input = conexion.getInputStream();
			    File ssDir = skin.getScreenShotDir();
			    // The temporary zip sits inside the screenshot directory, so clearing its parent
			    // also removes older screenshots.
			    File dlFile = new File(ssDir, "._dl.zip");
			    // delete anything in this directory
			    File parentDir = dlFile.getParentFile();
			    if (parentDir.exists())
			    	Misc.deleteDirRecursively(parentDir);
				parentDir.mkdirs();


				OutputStream output = new FileOutputStream(dlFile);
			    byte data[] = new byte[16384];
			    long total = 0;
			    int count;
			    while ((count = input.read(data)) != -1) {
			        total += count;
			        // Progress is scaled to 98 to leave room for unpacking; for example, 100000 of
			        // 200000 bytes reports 49.
			        publishProgress((int) (total * 98 / lenghtOfFile));
			        output.write(data, 0, count);
			    }

			    input.close();
			    output.flush();
			    output.close();

				// unzip the file
				
				ZipFile zip = new ZipFile(dlFile);
								
				Enumeration<? extends ZipEntry> zippedfiles = zip.entries();
				while (zippedfiles.hasMoreElements()) {
					ZipEntry entry = zippedfiles.nextElement();
					// Directory entries are skipped and sub-folders are flattened into one
					// directory.
					if (entry.isDirectory()) {
						continue;
					}
					
					input = zip.getInputStream(entry);
					String fileName = entry.getName();
					int idx = fileName.lastIndexOf("/");						
					// The cut keeps the leading slash; for example, "shots/a.png" becomes
					// "/a.png", which File resolves inside parentDir.
					if(idx >= 0) fileName = fileName.substring(idx, fileName.length() );						
					File outfile = new File(parentDir.getAbsolutePath(), fileName);
					// Hidden files, meaning names starting with a dot on Android, are not written
					// out.
					if (!outfile.isHidden()) {
						outfile.getParentFile().mkdirs();
						// A file of the same name is replaced.
						if(outfile.exists()) outfile.delete();					
						output = new FileOutputStream(outfile);
						data = new byte[16384];

						
						int numread = 0;
						while ((numread = input.read(data)) > 0) {
							output.write(data, 0, numread);
						}
						input.close();
						output.close();
					}
				}
				zip.close();
				// remove temporary file
				dlFile.delete();
				
				// write metafile
				File metadata = skin.getScreenShotMetaFile();
	            FileOutputStream fos = new FileOutputStream(metadata);
	            OutputStreamWriter metaOut = new OutputStreamWriter(fos);
	            metaOut.append(skin.getName());
	            metaOut.flush();
	            fos.flush();
	            metaOut.close();
	            fos.close();

				// success is set only after every step finishes; any exception is logged and
				// leaves it false.
				success = true;
				publishProgress(100);
			} catch (Exception e) {
				Log.d("equalizer", e.getLocalizedMessage(), e);
			}
			return null;
		}

		@Override
		public void onProgressUpdate( Integer... args){
			// The dialog may already be gone after onStop.
			if(mProgressDialog != null)
				mProgressDialog.setProgress(args[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			// Success fills the gallery from the new cache and hides the failure text; failure
			// shows it.
			if(success)	{
				loadScreenShotsUsingCache();
				failScreens.setVisibility(View.GONE);
			}
			else failScreens.setVisibility(View.VISIBLE);
			
			if(mProgressDialog != null){
			    mProgressDialog.dismiss();
			    mProgressDialog=null;
			}
			super.onPostExecute(result);
		}

		
	}
}
