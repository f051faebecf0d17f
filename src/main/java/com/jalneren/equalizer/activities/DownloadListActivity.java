/*
 * Shows the catalogue of downloadable skin packs, built from a pipe-delimited text list cached on
 * the device. Each start calls loadList. If the file is missing, older than Constants.CacheLength,
 * or a refresh is requested, loadList deletes it and runs DownloadFile in the background to fetch
 * it again; otherwise it reads the cache directly. DownloadFile streams the list into the cache
 * file and drives mProgressDialog, and its onPostExecute always ends in loadListUsingCachedFile,
 * which parses rows into SkinPack objects for IconicAdapter. Tapping a row hands that SkinPack to
 * DownloadDetailsActivity. The task callbacks check mProgressDialog for null because onStop may
 * clear it first.
 */
package com.jalneren.equalizer.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jalneren.equalizer.AApplication;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.inapp.Constants;
import com.jalneren.equalizer.inapp.Skin;
import com.jalneren.equalizer.inapp.SkinPack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DownloadListActivity extends Activity {
	private ActionBar mActionBar;
    private ListView mSkinList;
    private TextView mNumberSkins;
	/**
	 * Non-null only while a list download is on screen; created in loadList and cleared by onStop
	 * or onPostExecute, whichever runs first.
	 */
	private ProgressDialog mProgressDialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calligraphy is configured before setContentView inflates the layout; the wrapper
        // installed in attachBaseContext is what applies it to the inflated views.
        CalligraphyConfig.initDefault("");
        setContentView(R.layout.activity_download_list);
        
        // report opening activity to GA
        AApplication application = (AApplication) getApplication();
        @SuppressWarnings("unused")
		Tracker t = application.getTracker(AApplication.TrackerName.APP_TRACKER);
        
        // The ListView
        mSkinList = (ListView) findViewById(R.id.skinList);
        mNumberSkins = (TextView) findViewById(R.id.available_skins);
        
        // set on click listener for list items
        mSkinList.setOnItemClickListener(onItemClickListener);
        
        // set the action bar
        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO

        |ActionBar.DISPLAY_SHOW_HOME
        );
        mActionBar.setLogo(R.drawable.logo_eq);
        // Enabling up makes the logo report android.R.id.home, which onOptionsItemSelected turns
        // into a back press.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // report opening screen to GA
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
    	// Runs on every start, not only on creation, so coming back from the details screen
    	// rebuilds the rows and refreshes each pack's installed label; a stale cache also triggers
    	// a download here.
    	loadList(false);
    }

    @Override
    protected void onStop() {
    	// Dismissing here keeps the dialog from outliving the visible activity; nulling it tells a
    	// task that is still running that there is no dialog left to update.
    	if (mProgressDialog != null) {
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
	
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.downloads, menu);
        return true;
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
    	// Refresh forces a download even while the cache is still fresh; home acts as Back.
    	switch (item.getItemId()) {
    	case android.R.id.home:
    		onBackPressed();
    		break;
    	case R.id.menu_refresh:
    		loadList(true);
    		break;
    	default:
    		ret = super.onOptionsItemSelected(item);
    	}
    	return ret;
    	
    }


	  private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// get the skin pack we are interested in
			SkinPack skinPack = ((IconicAdapter) mSkinList.getAdapter()).getSkinPack(position);
			
			// create & start the details activity
			Intent skinPackDownloadIntent = new Intent(DownloadListActivity.this, DownloadDetailsActivity.class);
			// putExtra accepts the pack only because SkinPack is Serializable or Parcelable, and
			// the extra is stored under the key "skinPack".
			skinPackDownloadIntent.putExtra("skinPack", skinPack);
			startActivity(skinPackDownloadIntent);
		}
	};

    /**
     * Binds SkinPacks to list rows; the list is also kept in skinPacks so getView and getSkinPack
     * can index it directly by position.
     */
    class IconicAdapter extends ArrayAdapter<SkinPack> {
		List<SkinPack> skinPacks;
		Context context;
		
		IconicAdapter(Context context, List<SkinPack> skinPacks) {
            super(context, R.layout.list_item_downloads, R.id.anchored, skinPacks);
            this.context = context;
            this.skinPacks = skinPacks;
        }
		
		public SkinPack getSkinPack(int idx){
			return skinPacks.get(idx);
		}

        @Override
		public View getView(int idx, View view, ViewGroup parent) {
        	// A row is inflated only when there is no recycled view to reuse; every field below is
        	// set on each call, so a reused row keeps nothing from its previous pack.
        	if (view == null) {
        		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        		view=inflater.inflate(R.layout.list_item_downloads, null);
        	}
        	
        	TextView name = (TextView)view.findViewById(R.id.name);
        	TextView author = (TextView)view.findViewById(R.id.author);
        	TextView price = (TextView)view.findViewById(R.id.price);
        	TextView downloads = (TextView)view.findViewById(R.id.downloads);
        	
        	SkinPack skinPack = skinPacks.get(idx);
        	int sort = skinPack.getSortNumber();
        	
        	name.setText(skinPack.getName());
        	
        	// A sort number above 1 puts the star on the left. Any other clears the left drawable, so
        	// a recycled row keeps no other pack's star.
        	if (sort > 1) {
        		name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rate_star_big_on_holo_light, 0, 0, 0);
        	} else {
        		name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        	}
        	
        	author.setText(skinPack.getAuthor());
    	    price.setText(skinPack.getPurchaseLabel());
    	    downloads.setText(skinPack.getDownloads() + " " + getText(R.string.downloads));

    	    // A Skin is built for each bound row only to check whether the pack is already on the
    	    // device; if it is, the price text is replaced with the installed label.
    	    Skin skin = new Skin(context, skinPack);
    	    
    	    if (skin.isDownloaded()) {
    	    	price.setText(R.string.installed);
    	    }

            return(view);
        }
    }
    
    private File getListCacheFile(){
		return Constants.getSkinListFile(DownloadListActivity.this);
    }
    
	/**
	 * refreshCache starts true and is cleared only when no refresh is forced, the file exists and
	 * it is younger than Constants.CacheLength. Both sides are epoch milliseconds, so a file
	 * modified at time T is reused for any now before T + CacheLength and refetched from then on.
	 */
	private void loadList(boolean forceCacheRefresh) {
    	boolean refreshCache = true;
    	
    	// does our local cached copy exist
    	File listCache = getListCacheFile();
    	
    	if (!forceCacheRefresh && listCache.exists()) {
    		// generate "now" in milliseconds
    		long now = Calendar.getInstance().getTimeInMillis();
    		
    		// if now is before the file time + cache length then we do not need to refresh cache
    		if (now < listCache.lastModified() + Constants.CacheLength) {
    			refreshCache = false;
    		}
    	}
    	
    	if (refreshCache) {
    		// delete cache if exists
    		if (listCache.exists()){
    			// The old list is removed before downloading, so a failed download leaves no stale
    			// file behind to read.
    			listCache.delete();
    		}
    		
    		// create and show progress dialog for downloading the list
    		mProgressDialog = new ProgressDialog(DownloadListActivity.this);
    		mProgressDialog.setTitle(R.string.please_wait); 
    		mProgressDialog.setMessage(getText(R.string.downloading_image_packs_list)); 
    		// A determinate horizontal bar from 0 to 100 matches the percentages that DownloadFile
    		// publishes.
    		mProgressDialog.setIndeterminate(false);
    		mProgressDialog.setMax(100);
    		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

    		mProgressDialog.show();
    		
    		// download file async
    		DownloadFile downloadFile = new DownloadFile();
    		// The download runs off the UI thread; the list appears only when onPostExecute reads
    		// the new file.
    		downloadFile.execute(Constants.DownloadSkinInfoListUrl);
    	} else {
    		loadListUsingCachedFile();
    	}
    }
    
    
	/**
     * Read the cached list 
     */
	private void loadListUsingCachedFile() {
		int c;

		// Reads the whole cache into memory, then splits it on CRLF, LF or CR into rows with eight
		// pipe-separated fields: name, product id, author, description, a flag, sort number,
		// download count and prices. Rows with fewer than eight fields, such as a trailing blank
		// line, are skipped. A parse error in any row aborts the whole list, because the
		// exceptions are caught outside the loop.
		try{
			// get the local file	
			String filePath = getListCacheFile().toString();
			Reader in = new FileReader(filePath);
			StringBuilder output = new StringBuilder();
			
			char[] data = new char[1024];
			// read returns how many chars it filled, so only that slice of the buffer is appended;
			// -1 marks the end of the file.
			while((c = in.read(data)) != -1)
				output.append(data, 0, c);

			// we are done reading the file
			in.close();
			
			// we will load all the skins into this
			ArrayList<SkinPack> skinPacks = new ArrayList<SkinPack>();
			
			String[] stringData = output.toString().split("\r?\n|\r");
			
			for(int i=0;i<stringData.length;i++){
				String[] row = stringData[i].split("\\|");

				if (row.length > 7) {
					// skus
					Map<String, Double> prices = new HashMap<String, Double>();
					String price = row[7];
					
					// A price field of exactly "0" leaves the map empty. Otherwise each
					// ";"-separated entry is a three-character code followed by a number, so
					// "USD1.99;EUR1.79" gives {USD=1.99, EUR=1.79}. An entry shorter than three
					// characters throws, and a repeated code keeps its last value.
					if (!price.equals("0")) {
						String[] pricesplit = price.split(";");
						
						for (int j=0 ; j<pricesplit.length ; j++) {
							String iso = pricesplit[j].substring(0, 3);
							Double value = Double.parseDouble(pricesplit[j].substring(3));
							prices.put(iso, value);
						}
					}
	
					String name = row[0];
					String productid = row[1];
					String author = row[2];
					String description = row[3];
					// parseBoolean gives true only for "true" in any letter case, so other text
					// becomes false instead of an error, unlike the two integer fields.
					boolean b_all = Boolean.parseBoolean(row[4]);
					int sortnumber = Integer.parseInt(row[5]);
					int downloads = Integer.parseInt(row[6]);
	
					SkinPack skin = new SkinPack(name, productid, author, description, b_all, sortnumber, downloads, prices);
	
					skinPacks.add(skin);
				}
			}

            // bind the data to the list
            IconicAdapter adapter = new IconicAdapter(this, skinPacks);
            
        	mSkinList.setAdapter(adapter);
        	
        	// update title with skin count
        	String available = getText(R.string.download_skins_title).toString();
        	// Uses the adapter's count, so a title "Skins" with 12 packs becomes "SKINS (12)".
        	available = String.format("%s (%d)", available, mSkinList.getCount());
        	mNumberSkins.setText(available.toUpperCase());
	        
		} catch (FileNotFoundException e){
			// A missing cache, which is also what a failed download leaves, is reported the same
			// way as a malformed one.
			DisplayMessageCouldNotLoadList();
		} catch (IOException | NumberFormatException | IndexOutOfBoundsException e) {
			// a row with a malformed number or price cannot be listed
			DisplayMessageCouldNotLoadList();
		}
	}

	private void DisplayMessageCouldNotLoadList() {
		Toast.makeText(this, R.string.could_not_load_skin_list, Toast.LENGTH_LONG).show();
	}
	
	private void DisplayMessageInternetConnection() {
		Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
	}
    
	/**
	 * Copies the URL passed to execute into the list cache file and publishes progress as a
	 * percentage; the result string is always null.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... url) {
        	InputStream input = null;
        	OutputStream output = null;
        	try{
	    	     URL aurl = new URL(url[0]);

	    	     URLConnection conexion = aurl.openConnection();
	    	     conexion.connect();

	    	     int lenghtOfFile = conexion.getContentLength();
	    	     
	    	     if (lenghtOfFile == -1) { // default just to show movement
	    	    	 lenghtOfFile = 5000;
	    	     }
	    	     
	    	     // With a 10000-byte file, progressLength is 10500, so the last chunk publishes
	    	     // 10000*100/10500 = 95, and only the explicit 100 after the loop fills the bar.
	    	     int progressLength = (int)(lenghtOfFile*1.05); // add 5% so download does not ever reach 100%
	    	     
	    	     // The length came from the first connection; openStream opens the URL a second
	    	     // time to read the body.
	    	     input = new BufferedInputStream(aurl.openStream());
	    	     File outfile = getListCacheFile();
	    	     
	    	     if (outfile.exists()) {
	    	    	 outfile.delete();
	    	     }
	    	     
	    	     // mkdirs creates any missing parent directories, so FileOutputStream can create
	    	     // the file.
	    	     outfile.getParentFile().mkdirs();

	    	     output = new FileOutputStream(outfile);

	    	     byte data[] = new byte[16 * 1024];
	    	     long total = 0;
	    	     int count;
	    	     
	    	     while ((count = input.read(data)) != -1) {
	    	      total += count;
	    	      // total is a long, so total*100 does not overflow int before the division.
	    	      publishProgress((int)(total*100/progressLength));
	    	      output.write(data, 0, count);
	    	      // Each chunk of up to 16 KB waits 50 ms, so a 160 KB list adds about half a
	    	      // second and the dialog visibly advances.
	    	      Thread.sleep(50);
	    	     }

	    	     input.close();
	    	     output.flush();
	    	     output.close();
	    	     
	    	     publishProgress(100);

	    	    } catch (Exception e) {
	    	    	// A list cut short is no cache: without the file, the list reads as not loaded.
	    	    	getListCacheFile().delete();
	    	    	// doInBackground runs off the UI thread, so the toast is posted to it.
	    	    	runOnUiThread(new Runnable() {
					    public void run() {	    	     
					    	DisplayMessageInternetConnection();
					     }
					});
	    	    } finally {
	    	    	// These close whichever stream is still open after an exception; after the
	    	    	// success path they close streams that are already closed.
	    	    	try {
	    	    		if (input != null) input.close();
	    	    	} catch (IOException e) {
	    	    	}
	    	    	try {
	    	    		if (output != null) output.close();
	    	    	} catch (IOException e) {
	    	    	}
	    	    }
        	
			return null;
        }
        
        @Override
        public void onProgressUpdate(Integer... args)
        {
        	// Progress that arrives after onStop or onPostExecute has cleared the dialog is
        	// dropped.
        	if (mProgressDialog != null) {
        		mProgressDialog.setProgress(args[0]);
        	}
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs even after a failed download. The cache was deleted then, so the read
            // reports that the list could not be loaded.
            loadListUsingCachedFile();
        	
        	if (mProgressDialog != null) {
	    		mProgressDialog.dismiss();
	    		mProgressDialog = null;
        	}
        	
            super.onPostExecute(result);
        }
    }
}
