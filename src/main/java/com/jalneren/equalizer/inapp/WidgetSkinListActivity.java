/*
 * Shows a list of widget skin packs parsed from a pipe-delimited text file cached on device
 * storage. onStart calls loadList, which parses the cached file right away when it is still fresh.
 * Otherwise, or when refresh is chosen, loadList deletes the file, shows a progress dialog and
 * starts DownloadFile, which writes the file in the background; its onPostExecute then parses
 * whatever file exists. Parsed packs go into IconicAdapter, which draws each row, and tapping a
 * row opens WidgetSkinBuyActivity with that pack. mProgressDialog is shared by loadList, the task
 * and onStop, and each one that dismisses it sets it to null.
 */
package com.jalneren.equalizer.inapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.jalneren.equalizer.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetSkinListActivity extends SherlockFragmentActivity {

	private ActionBar mActionBar;
	private ListView mSkinList;
	/**
	 * Non-null only while a download dialog is showing, so callbacks check it before use.
	 */
	private ProgressDialog mProgressDialog;
	private TextView mNumberSkins;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widgetskinlist);

		// init views
		mSkinList = (ListView) findViewById(R.id.skinList);
		mNumberSkins = (TextView) findViewById(R.id.available_skins);

		mSkinList.setOnItemClickListener(onItemClickListener);

		// init action bar
		mActionBar = getSupportActionBar();
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_background));
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(true);
	}

	@Override
	protected void onStart() {
		// Runs every time the activity becomes visible, so the adapter is rebuilt and each row's
		// installed label is checked again, for example after returning from the buy screen.
		loadList(false);
		EasyTracker.getInstance().activityStart(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		//dismiss dialog if activity is stopping
		if(mProgressDialog != null){
			// Dismissing avoids leaking the dialog window, and nulling makes a still-running
			// task's onProgressUpdate and onPostExecute skip the dialog.
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}				
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.menu_skins, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Passing true ignores the cache age and always downloads.
			loadList(true);
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes the same list the adapter was built from, so the row and the
			// pack match.
			SkinPack skinPack = ((IconicAdapter) mSkinList.getAdapter()).getSkinPack(position);
			Intent skinPackDownloadIntent = new Intent(WidgetSkinListActivity.this, WidgetSkinBuyActivity.class);
			skinPackDownloadIntent.putExtra("skinPack", skinPack);
			startActivity(skinPackDownloadIntent);
		}
	};

	private File getListCacheFile() {
		return Constants.getSkinListFile(this);
	}

	private void loadList(boolean forceCacheRefresh) {
		boolean refreshCache = true;
		File listCache = getListCacheFile();
		// The cache is used only when the file exists and now is earlier than lastModified plus
		// Constants.CacheLength, which is in milliseconds since it is added to a file time; at
		// exactly lastModified plus CacheLength a download starts.
		if ((forceCacheRefresh == false) && listCache.exists())
			if (Calendar.getInstance().getTimeInMillis() < listCache.lastModified() + Constants.CacheLength)
				refreshCache = false;

		if (refreshCache) {
			// delete cache
			if (listCache.exists())
				listCache.delete();

			// cache is old, download new one
			mProgressDialog = new ProgressDialog(this);
			// Max 100 matches the percentages the task publishes.
			mProgressDialog.setTitle(R.string.please_wait);
			mProgressDialog.setMessage(getText(R.string.downloading_image_packs_list));
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
			DownloadFile downloadFile = new DownloadFile();
			// execute returns at once; the list is filled later from onPostExecute on the UI
			// thread.
			downloadFile.execute(Constants.DownloadSkinInfoListUrl);
		} else {
			// load from cache
			loadListUsingCachedFile();
		}
	}

	private void loadListUsingCachedFile() {
		try {
			Reader fr = new FileReader(getListCacheFile());

			// read entire file into string buffer
			StringBuilder output = new StringBuilder();
			char[] data = new char[1024];
			while (true) {
				int count = fr.read(data);
				if (count == -1)
					break;
				output.append(data, 0, count);
			}
			fr.close();

			// parse it
			ArrayList<SkinPack> skinPacks = new ArrayList<SkinPack>();
			// Splits on CRLF, LF or a lone CR, so files with any line ending parse alike.
			String[] stringData = output.toString().split("\r?\n|\r");
			for (int i = 0; i < stringData.length; i++) {
				// The bar is escaped because split takes a regular expression.
				String[] row = stringData[i].split("\\|");
				// Rows with seven or fewer fields, such as a blank trailing line, are skipped
				// without error.
				if (row.length > 7) {
					Map<String, Double> prices = new HashMap<String, Double>();

					String price = row[7];
					// A price field of "0" leaves the map empty; otherwise entries are separated
					// by semicolons and each is a three-character key followed by a number, so
					// "ABC1.5;XYZ2" gives {ABC=1.5, XYZ=2.0}.
					if (!price.equals("0")) {
						// parse price
						String[] pricesplit = price.split(";");
						for (int j = 0; j < pricesplit.length; j++) {
							// An entry shorter than three characters throws
							// IndexOutOfBoundsException, and a non-numeric rest throws
							// NumberFormatException; either aborts the whole list.
							String iso = pricesplit[j].substring(0, 3);
							Double value = Double.parseDouble(pricesplit[j].substring(3));
							prices.put(iso, value);
						}
					}

					String name = row[0];
					String productid = row[1];
					String author = row[2];
					String description = row[3];
					// parseBoolean never throws; any text other than "true" in any case gives
					// false.
					boolean b_all = Boolean.parseBoolean(row[4]);
					// A non-numeric sort or download field throws and the whole list is not shown.
					int sortnumber = Integer.parseInt(row[5]);
					int downloads = Integer.parseInt(row[6]);
					SkinPack skin = new SkinPack(name, productid, author, description, b_all, sortnumber, downloads, prices);
					skinPacks.add(skin);
				}
			}

			// load into view
			IconicAdapter ia = new IconicAdapter(this, skinPacks);
			mSkinList.setAdapter(ia);
			
			// display number of packs
			String available = getText(R.string.available_skins).toString();
			// The count equals the number of parsed packs and is inserted as a string into the
			// resource's format.
			String formatAvailable = String.format(available, "" + mSkinList.getCount());
			mNumberSkins.setText(formatAvailable);
		} catch (FileNotFoundException e) {
			// Reached when the file is missing, such as after a failed download deleted it.
			DisplayMessageCouldNotLoadList();
		} catch (IOException | NumberFormatException | IndexOutOfBoundsException e) {
			// a row with a malformed number or price cannot be listed
			DisplayMessageCouldNotLoadList();
		}
	}

	private void DisplayMessageCouldNotLoadList() {
		Toast.makeText(WidgetSkinListActivity.this, R.string.could_not_load_skin_list, Toast.LENGTH_LONG).show();
	}

	private void DisplayMessageInternetConnection() {
		Toast.makeText(WidgetSkinListActivity.this, R.string.no_internet, Toast.LENGTH_LONG).show();
	}

	private class DownloadFile extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... url) {
			InputStream input = null;
			FileOutputStream out = null;
			try {
				URL aurl = new URL(url[0]);
				URLConnection conexion = aurl.openConnection();
				conexion.connect();

				// getContentLength gives -1 when the server sends no length, so an estimate of
				// 5000 bytes is used.
				Integer lenghtOfFile = conexion.getContentLength();

				if (lenghtOfFile == -1)
					lenghtOfFile = 5000; // estimate

				// we add 5% because we may download some more bytes than
				// 'lenghtOfFile'
				lenghtOfFile = (int) (lenghtOfFile * 1.05);

				// A 1000-byte response gets a denominator of 1050, so the bar reaches 95 after the
				// last chunk and the final publishProgress sets it to 100.
				input = new BufferedInputStream(aurl.openStream());

				// write to buffer
				File outfile = getListCacheFile();

				// delete old file if exists
				if (outfile.exists())
					outfile.delete();

				// create dir if it doesn't exist
				outfile.getParentFile().mkdirs();

				// The parent directories are created first so opening the stream does not fail on
				// a fresh install.
				out = new FileOutputStream(outfile);

				// Each 16384-byte chunk is followed by a 50 ms pause, so a 160 KB list takes at
				// least about half a second.
				byte data[] = new byte[16384];
				long total = 0;
				int count = 0;
				while ((count = input.read(data)) != -1) {

					total += count;

					// The product is computed in long, so 100 * total cannot overflow int.
					Integer p = (int) ((100 * total) / lenghtOfFile);
					publishProgress(p);
					out.write(data, 0, count);

					// don't immediately continue loop, give ui thread some time
					// to catch up

					Thread.sleep(50);
				}

				input.close();
				out.flush();
				out.close();
				publishProgress(100);
			} catch (Exception e) {
				// Any failure, including an interrupted sleep, ends here. A list cut short is no
				// cache, so it is deleted. Toasts must be shown from the UI thread. onPostExecute
				// still runs afterwards and reports that the list could not be loaded.
				getListCacheFile().delete();
				final WidgetSkinListActivity activity = WidgetSkinListActivity.this;

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DisplayMessageInternetConnection();
					}
				});
			} finally {
				// Closes the streams when an exception skipped the closes above; close errors are
				// ignored.
				try {
					if (input != null)
						input.close();
				} catch (IOException e) {
				}
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
				}
			}
			// The result is not used by onPostExecute.
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... args) {
			// The dialog may already be gone after onStop.
			if (mProgressDialog != null)
				mProgressDialog.setProgress((int) args[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Parsing runs whether or not the download succeeded; a failed download leaves no
			// file, which shows the could-not-load message.
			loadListUsingCachedFile();

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Keeps its own reference to the list so getSkinPack can return packs by position.
	 */
	class IconicAdapter extends ArrayAdapter<SkinPack> {
		FragmentActivity context;
		List<SkinPack> skinPacks;

		IconicAdapter(FragmentActivity context, List<SkinPack> skinPacks) {
			super(context, R.layout.widgetskinlistitem, R.id.menuItem, skinPacks);
			this.context = context;
			this.skinPacks = skinPacks;
		}

		public SkinPack getSkinPack(int position) {
			return skinPacks.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Recycled rows keep every property set below, so each one is set on every call,
			// including clearing the icon.
			if (row == null)
				row = context.getLayoutInflater().inflate(R.layout.widgetskinlistitem, null);

			TextView name = (TextView) row.findViewById(R.id.name);
			TextView author = (TextView) row.findViewById(R.id.author);
			TextView price = (TextView) row.findViewById(R.id.price);
			TextView downloads = (TextView) row.findViewById(R.id.downloads);

			SkinPack skinPack = skinPacks.get(position);

			// Sort 1 shows a star, above 1 shows a hot icon, and 0 or below shows none.
			int sort = skinPack.getSortNumber();

			name.setText(skinPack.getName());
			// set icon for featured skin packs
			if (sort == 1)
				name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rate_star_big_on_holo_light, 0, 0, 0);
			// set icon for trending skin packs
			else if (sort > 1)
				name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hot, 0, 0, 0);
			// clear icon left over from a recycled row
			else
				name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			author.setText(skinPack.getAuthor());
			price.setText(skinPack.getPurchaseLabel());
			downloads.setText(skinPack.getDownloads() + " " + getText(R.string.downloads));

			// check if skin is already downloaded
			Skin skin = new Skin(context, skinPack);
			if (skin.isDownloaded())
				price.setText(R.string.installed);
			return (row);
		}
	}
}
