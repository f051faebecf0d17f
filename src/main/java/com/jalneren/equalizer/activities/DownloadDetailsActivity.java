/*
 * Shows one skin pack's details and screenshots, with a single action button that applies,
 * downloads or buys the skin depending on its state. Screenshots come from a zip that the
 * DownloadFile task fetches into the skin's screenshot directory, and a metadata file's
 * modification time decides when that cache is reused; IconicAdapter then decodes each cached
 * image into the gallery. Free packs are downloaded by DownloadService, which is both started and
 * bound so that this activity receives OnDownloadFinished. Paid packs go through BillingService:
 * its results reach ImagePacksPurchaseObserver, which starts the same download once the matching
 * product is purchased. Applying a skin writes its key per widget id into the default shared
 * preferences and asks UpdateService to redraw the widgets.
 */
package com.jalneren.equalizer.activities;

import android.app.ActionBar;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalneren.equalizer.AApplication;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.appwidget.Widget;
import com.jalneren.equalizer.appwidget.WidgetSmall;
import com.jalneren.equalizer.inapp.Constants;
import com.jalneren.equalizer.inapp.Consts;
import com.jalneren.equalizer.inapp.IDownloadListener;
import com.jalneren.equalizer.inapp.PurchaseObserver;
import com.jalneren.equalizer.inapp.ResponseHandler;
import com.jalneren.equalizer.inapp.Skin;
import com.jalneren.equalizer.inapp.SkinPack;
import com.jalneren.equalizer.services.BillingService;
import com.jalneren.equalizer.services.DownloadService;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;
import com.jalneren.equalizer.utils.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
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

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Serves as the click listener for the one action button and as the download listener that
 * DownloadService calls when a pack download ends.
 */
public class DownloadDetailsActivity extends Activity implements View.OnClickListener, 
		IDownloadListener {
	
	private static final boolean TEST = false;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each one maps to a warning dialog
	 * with a help link.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	/**
	 * Built in onCreate from the parcelled SkinPack; the lifecycle methods, click handler and both
	 * inner tasks read it, so it must exist before onStart runs.
	 */
	private Skin skin;
	private Button downloadButton;
	private TextView failScreens;
	/**
	 * Set only while the screenshot zip downloads, and nulled whenever it is dismissed, so the
	 * task's progress and finish callbacks skip it after onStop.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created on the main thread in onCreate; it brings the download result back onto that thread
	 * and is also handed to the purchase observer.
	 */
	private Handler mHandler;
	private ImagePacksPurchaseObserver mImagePacksPurchaseObserver;
	private BillingService mBillingService;
	/**
	 * Non-null only while bound with this activity registered as a listener; onDestroy and
	 * OnDownloadFinished use that to decide whether to unregister and unbind.
	 */
	private DownloadService serviceBinder;
	private ActionBar mActionBar;
	/**
	 * Connecting registers this activity with the service, which is what makes OnDownloadFinished
	 * reach it.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {        
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBinder=((DownloadService.MyBinder)service).getService();
            serviceBinder.addListener(DownloadDetailsActivity.this);
            Log.d("Equalizer", "DownloadService: onServiceConnected()");
        }
        public void onServiceDisconnected(ComponentName className) {
        	if (serviceBinder!=null) {
        		serviceBinder.removeListener(DownloadDetailsActivity.this);
        		serviceBinder=null;
        	}
        }
    };	
	
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CalligraphyConfig.initDefault("");
		setContentView(R.layout.activity_download_details);
		((AApplication) getApplication()).getTracker(AApplication.TrackerName.APP_TRACKER);

		mHandler = new Handler();
		mActionBar = getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
				| ActionBar.DISPLAY_SHOW_HOME);
		mActionBar.setLogo(R.drawable.logo_eq);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		downloadButton = (Button) findViewById(R.id.download_button);
		failScreens = (TextView) findViewById(R.id.fail_screenshots);
		downloadButton.setOnClickListener(this);

		// The same "skinPack" extra key is used when the pack is later handed to DownloadService.
		skin = new Skin(this, (SkinPack) getIntent().getParcelableExtra(
				"skinPack"));
		TextView name = (TextView) findViewById(R.id.name);
		TextView author = (TextView) findViewById(R.id.author);
		TextView description = (TextView) findViewById(R.id.description);
		TextView downloads = (TextView) findViewById(R.id.downloads);
		// A sort number of 1 clears any drawable beside the name, a number above 1 puts a star to
		// its left, and zero or below keeps whatever the layout defines.
		int sort = skin.getSortNumber();
		name.setText(skin.getName());
		if (sort == 1)
			name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		else if (sort > 1)
			name.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.rate_star_big_on_holo_light, 0, 0, 0);

		author.setText(skin.getAuthor());
		description.setText(skin.getDescription());
		downloads.setText(skin.getDownloads() + " " + getText(R.string.downloads));
		// Starts with the pack's own label; onStart replaces it with the apply text if the skin is
		// already on disk.
		downloadButton.setText(skin.GetSkinPack().getDownloadLabel());

		loadScreenshots(false);

		// Billing is set up only for paid packs, so for free packs mBillingService and the
		// observer stay null, which onStart, onStop and onDestroy check.
		if (!skin.GetSkinPack().isFree()) {
			mBillingService = new BillingService();
			mBillingService.setContext(DownloadDetailsActivity.this);
			mImagePacksPurchaseObserver = new ImagePacksPurchaseObserver(
					mHandler);
			ResponseHandler.register(mImagePacksPurchaseObserver);
			// A false return shows the cannot-connect dialog; the supported or unsupported answer
			// itself arrives later through onBillingSupported.
			if (!isBillingSupported()) {
				showDialog(DIALOG_CANNOT_CONNECT_ID);
			}
		}
	}
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its configured fonts to the
        // views this activity inflates.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(this).inflate(R.menu.downloads, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		// Refresh bypasses the cache age check and always fetches the screenshots again.
		case R.id.menu_refresh:
			loadScreenshots(true);
			break;
		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}
		return processed;
	}

	/**
	 * Unless forced, reuses the cached screenshots while the metadata file is younger than
	 * Constants.CacheLengthScreenShots: if the file was written at time T, any call before T plus
	 * that length reads from disk. Otherwise the screenshot directory is wiped and the zip is
	 * fetched again behind a progress dialog. A null metadata file or a null directory ends the
	 * call with nothing loaded.
	 */
	private void loadScreenshots(boolean forceCacheRefresh) {
		boolean refreshCache = true;
		if (!forceCacheRefresh) {
			File ssMeta = skin.getScreenShotMetaFile();
			if (ssMeta == null)
				return;
			if (ssMeta.exists()
					&& Calendar.getInstance().getTimeInMillis() < ssMeta
							.lastModified() + Constants.CacheLengthScreenShots)
				refreshCache = false;
		}
		if (refreshCache) {
			File ssDir = skin.getScreenShotDir();
			if (ssDir == null)
				return;

			Misc.deleteDirRecursively(ssDir);
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(R.string.please_wait);
			mProgressDialog.setMessage(getText(R.string.downloading_skin_details));
			mProgressDialog.setIndeterminate(false);
			// The maximum of 100 matches the percentages published by DownloadFile.
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();

			DownloadFile downloadFile = new DownloadFile();

			downloadFile
					.execute(skin.GetSkinPack().getScreenshotsZipUrl());
		} else {
			loadScreenShotsUsingCache();
		}

	}

	private void loadScreenShotsUsingCache() {
		// A null list leaves the gallery without an adapter.
		List<String> images = skin.getListOfScreenShotImages();
		if (images != null) {
			IconicAdapter adapter = new IconicAdapter(this, images);
			Gallery gallery = (Gallery) findViewById(R.id.screenshotGallery);
			gallery.setAdapter(adapter);
		}
	}

	private void restorePurchasedItemsDatabase() {
		mBillingService.restoreTransactions();
	}

	/**
	 * Initiates the in-app purchase. Once it's complete, the purchase
	 * observer's onRequestPurchaseResponse is invoked with the result.
	 * 
	 * @param productId
	 *            The id of the product to purchase.
	 * @return True if the billing service successfully tried to start the
	 *         purchase asynchronously.
	 */
	private boolean requestPurchase(String productId) {
		return mBillingService.requestPurchase(productId, null);
	}

	private boolean isBillingSupported() {
		return mBillingService.checkBillingSupported();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		// Re-checked on every start, so a download that finished while the screen was away still
		// turns the button into the apply action.
		if (skin.isDownloaded()) {
			downloadButton.setText(R.string.apply_skin);
		}
		// Paired with the unregister in onStop, so purchase callbacks are routed here only between
		// start and stop.
		if (mImagePacksPurchaseObserver != null)
			ResponseHandler.register(mImagePacksPurchaseObserver);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Unregistering and dismissing the dialog here; the null assignment makes later progress
		// updates from a still-running task do nothing.
		if (mImagePacksPurchaseObserver != null) {
			ResponseHandler.unregister(mImagePacksPurchaseObserver);
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBillingService != null)
			mBillingService.unbind();
		// A download still running goes on in the service without this screen.
		if (serviceBinder != null) {
			serviceBinder.removeListener(this);
			serviceBinder = null;
			unbindService(mConnection);
		}
	}

	/**
	 * Applies the current skin to every widget of one provider class. It finds the local skin key
	 * whose display name equals this skin's name (ignoring case), then writes that key and a
	 * shared transparency flag under per-widget preference keys such as "skin42" and
	 * "transparent42".
	 */
	private void setAllWidgetSkins(ComponentName component, boolean isSmall) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		int[] appwidgetids = appWidgetManager.getAppWidgetIds(component);
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		Map<String, String> skinsData = Skin.getListOfLocalSkins(this, true, isSmall);
		Object[] mSkinsValues = skinsData.values().toArray();
		String mCurrentSkin = null;
		// The values array and the key-set array come from the same map, so index j in one matches
		// index j in the other.
		for (int j = 0; j < mSkinsValues.length; j++) {
			if (mSkinsValues[j].toString().equalsIgnoreCase(skin.getName())) {
				mCurrentSkin = (String) skinsData.keySet().toArray()[j];
				break;
			}
		}
		// Nothing is written when no local skin of this size carries the name or when no widgets
		// of this provider exist.
		if (mCurrentSkin == null || appwidgetids.length == 0)
			return;
		// The transparency setting of the last widget id is copied to all widgets; with ids {3,
		// 7}, the value stored under "transparent7" is written back to both.
		boolean isTransparent = mPrefs.getBoolean("transparent" + appwidgetids[appwidgetids.length-1], false);
		for (int appWidgetId : appwidgetids) {
			prefsEditor.putBoolean("transparent" + appWidgetId, isTransparent);
			prefsEditor.putString("skin" + appWidgetId, mCurrentSkin);
			prefsEditor.commit();
		}
	}
	
	/*
	 * Button click handler (Apply Skin / Download / Buy)
	 */
	@Override
	public void onClick(View v) {
		// The button label acts as the state: it matches the apply text only after onStart or
		// setDownloadButtonLabel has set it, and otherwise the pack's free or paid status picks
		// between download and purchase.
		String mButtonText = ((Button) v).getText().toString();
		String mApplySkinText = getText(R.string.apply_skin).toString();
		if (mButtonText.equalsIgnoreCase(mApplySkinText)) {
			// Small and regular widgets are both updated before UpdateService is asked to redraw
			// them.
			setAllWidgetSkins (new ComponentName(this, WidgetSmall.class), true);
			setAllWidgetSkins (new ComponentName(this, Widget.class), false);
			Intent intent = new Intent();
			intent.setClass(this, UpdateService.class);
			intent.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_WIDGET_UPDATE);
			startService(intent);
			Toast.makeText(this, skin.getName() + " " + getText(R.string.has_been_applied).toString(), Toast.LENGTH_SHORT).show();
			return;
		}
		if (skin.GetSkinPack().isFree()) {
			// A free pack downloads only if the skin is open to everyone or the app is the full
			// version; otherwise the upgrade dialog is shown.
			if (skin.isAvailableForAll() ||
				isFullVersion()) {
				doDownloadOfImagePack();
				// The button stays disabled until OnDownloadFinished re-enables it through
				// setDownloadButtonLabel.
				downloadButton.setText(getText(R.string.downloading_skin) + "...");
				downloadButton.setEnabled(false);
			} else {
				AApplication.showBuyDialog(this, false, R.string.skin_upgrade_message);
			}
		} else {
			// For a paid pack the download does not start here; it starts in onPurchaseStateChange
			// once the PURCHASED state arrives for this product.
			if (!requestPurchase(skin.getProductID())) {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}
	}

	private boolean isFullVersion() {
		return ((AApplication)getApplication()).isFullVersion();
	}
	/**
	 * Does nothing if the skin is already on disk. Starting the service keeps the download running
	 * independently of this screen, while binding with the same intent delivers the finished
	 * callback to it.
	 */
	private void doDownloadOfImagePack() {
		if (!skin.isDownloaded()) {
			Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("skinPack", skin.GetSkinPack());
			Toast toast = Toast.makeText(this, String.format(
					getString(R.string.downloading), skin.toString()),
					Toast.LENGTH_LONG);
			toast.show();
            startService(intent);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than the two constants yield no dialog.
		Dialog dialog;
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
		// Locale placeholders in the help URL are filled before it is parsed for the learn-more
		// button.
		String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		Log.i("equalizer", helpUrl);
		final Uri helpUri = Uri.parse(helpUrl);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.learn_more,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										helpUri);
								startActivity(intent);
							}
						});
		return builder.create();
	}

	/**
	 * Replaces the language and/or country of the default locale into the
	 * given string. The pattern "%lang%" will be replaced by the lower-case
	 * language code; the pattern "%region%" will be replaced with the
	 * lower-case country code.
	 * 
	 * @param str
	 *            the string being fixed
	 * @return a string with the data replaced
	 */
	private String replaceLanguageAndRegion(String str) {
		// Substitute language and or region if present in string
		if (str.contains("%lang%") || str.contains("%region%")) {
			// With a default locale of en_US, "%lang%" becomes "en" and "%region%" becomes "us".
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}

	private void restoreDatabase() {
		restorePurchasedItemsDatabase();
	}

	/**
	 * Receives billing callbacks through ResponseHandler while registered, on the handler given at
	 * construction.
	 */
	private class ImagePacksPurchaseObserver extends PurchaseObserver {
		public ImagePacksPurchaseObserver(Handler handler) {
			super(DownloadDetailsActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i("equalizer", "supported: " + supported);
			// When billing is supported, earlier purchases are restored and the button is enabled;
			// when it is not, the not-supported dialog is shown.
			if (supported) {
				restoreDatabase();
				downloadButton.setEnabled(true);
			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity, long purchaseTime,
				String developerPayload) {
			Log.i("equalizer", "onPurchaseStateChange() itemId: " + itemId + " "
					+ purchaseState);

			// Only a PURCHASED state for this activity's own product starts the download; other
			// items and states are only logged.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				if (skin.getProductID().equals(itemId)) {
					doDownloadOfImagePack();
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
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
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d("equalizer", "completed RestoreTransactions request");
			} else {
				Log.d("equalizer", "RestoreTransactions error: " + responseCode);
			}
		}
	}

	/**
	 * Fetches and unpacks the screenshot zip off the main thread. The success field is written in
	 * doInBackground and read in onPostExecute, which AsyncTask runs after the background work
	 * completes.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		boolean success = false;

		@Override
		protected String doInBackground(String... url) {
			try {
				URL aurl = new URL(url[0]);
				URLConnection conexion;
				conexion = aurl.openConnection();
				conexion.connect();

				// used to show a typical 0-100% progress bar
				int lenghtOfFile = conexion.getContentLength();

				// unknown length: assume a fixed size for the progress
				if (lenghtOfFile == -1)
					lenghtOfFile = 50000;

				// A 200000-byte file gives 49 after 100000 bytes (100000*98/200000). During the
				// transfer progress stays below 100, which is published only after extraction and
				// the metadata write.
				int progressLength = lenghtOfFile;

				// download the file
				InputStream stream = conexion.getInputStream();
				// put it in a cache
				File ssDir = skin.getScreenShotDir();
				// The temporary zip lives inside the screenshot directory, so its parent is that
				// directory; it is cleared and recreated before writing.
				File dlFile = new File(ssDir, "._dl.zip");
				File parentDir = dlFile.getParentFile();
				if (parentDir.exists())
					Misc.deleteDirRecursively(parentDir);
				parentDir.mkdirs();

				FileOutputStream out = new FileOutputStream(dlFile);

				byte buf[] = new byte[1024 * 16];
				long total = 0;
				int count;
				while ((count = stream.read(buf)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress((int) (total * 98 / progressLength));

					out.write(buf, 0, count);
				}
				stream.close();
				out.flush();
				out.close();

				// Every non-directory entry is written straight into the screenshot directory, and
				// the zip is deleted afterwards so only images remain for the gallery.
				ZipFile zip = new ZipFile(dlFile);
				Enumeration<? extends ZipEntry> zippedFiles = zip.entries();
				while (zippedFiles.hasMoreElements()) {
					ZipEntry entry = zippedFiles.nextElement();
					if (!entry.isDirectory()) {
						InputStream is = zip.getInputStream(entry);

						// Folder parts are dropped: an entry named "shots/a.png" becomes "/a.png"
						// and is written as a.png inside the screenshot directory.
						String name = entry.getName();
						int index = name.lastIndexOf("/");
						if (index >= 0) {
							name = name.substring(index, name.length());
						}
						File outputFile = new File(parentDir.getAbsolutePath(),
								name);
						// Entries whose file name counts as hidden, such as names starting with a
						// dot on Unix-like systems, are not extracted.
						if (!outputFile.isHidden()) {
							outputFile.getParentFile().mkdirs();
							if (outputFile.exists())
								outputFile.delete();
							FileOutputStream out1 = new FileOutputStream(
									outputFile);

							byte buf1[] = new byte[1024 * 16];
							int numread;
							while ((numread = is.read(buf1)) > 0) {
								out1.write(buf1, 0, numread);
							}
							is.close();
							out1.close();
						}
					}
				}
				zip.close();
				dlFile.delete();

				// The file holds the skin name, but loadScreenshots reads only its modification
				// time to judge cache freshness.
				File metadata = skin.getScreenShotMetaFile();
				FileOutputStream fos = new FileOutputStream(metadata);
				OutputStreamWriter metaOut = new OutputStreamWriter(fos);
				metaOut.append(skin.getName());
				metaOut.flush();
				fos.flush();
				metaOut.close();
				fos.close();

				// Set only after every step succeeds; any exception is logged and leaves success
				// false.
				success = true;
				publishProgress(100);

			} catch (Exception e) {
				Log.d("equalizer", e.getLocalizedMessage(), e);
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... args) {
			// The dialog may already have been dismissed by onStop, so updates are dropped in that
			// case.
			if (mProgressDialog != null) {
				mProgressDialog.setProgress(args[0]);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Success fills the gallery from disk and hides the failure text; failure shows it
			// instead.
			if (success) {
				loadScreenShotsUsingCache();
				failScreens.setVisibility(View.GONE);
			} else
				failScreens.setVisibility(View.VISIBLE);

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Each item is a path to a cached screenshot file; getView decodes it afresh on every call,
	 * reusing the row view when the gallery supplies one.
	 */
	class IconicAdapter extends ArrayAdapter<String> {
		Activity context;
		List<String> screenshots;

		IconicAdapter(Activity context, List<String> screenshots) {
			super(context, R.layout.list_item_download_details, R.id.menuItem,
					screenshots);
			this.context = context;
			this.screenshots = screenshots;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// inflate the row resource
				row = context.getLayoutInflater()
						.inflate(R.layout.list_item_download_details, null);
			}

			ImageView item = (ImageView) row.findViewById(R.id.menuItem);
			String screenshot = screenshots.get(position);
			// BitmapFactory returns null for a file it cannot decode, which leaves the ImageView
			// empty.
			Bitmap bmp = BitmapFactory.decodeFile(screenshot);
			item.setImageBitmap(bmp);

			return row;
		}
	}

	@Override
	public void OnDownloadFinished(final boolean success) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setDownloadButtonLabel(success);
			}
		});
		if (serviceBinder != null) {
			try {
				serviceBinder.removeListener(this);
				serviceBinder = null;
			} catch (IllegalArgumentException e) {
			}
		}
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound,
			// which is ignored here.
			unbindService(mConnection);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Both outcomes re-enable the button; on failure the pack's original label returns so that the
	 * next click tries the download again.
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
}
