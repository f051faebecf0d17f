/*
 * Configuration screen that an app widget host opens when a widget is placed. It reads the widget
 * id and shows the skins available for that widget's provider, plus a transparency checkbox. On OK
 * it stores both under keys suffixed with the widget id, then asks UpdateService to redraw. The
 * result is set to canceled up front and replaced only by OK, so the host gets a canceled result
 * unless OK is pressed; every button, and onStop, finishes the activity.
 */
package com.jalneren.equalizer.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jalneren.equalizer.AApplication;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.appwidget.WidgetSmall;
import com.jalneren.equalizer.appwidget.WidgetUpdater;
import com.jalneren.equalizer.inapp.Skin;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;

import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WidgetConfigurationActivity extends Activity {
	
	/**
	 * Widget being configured; it stays 0, which is INVALID_APPWIDGET_ID, when the intent carries
	 * no extras, so the check below ends the activity.
	 */
	private int mAppWidgetId;
	private Spinner 	mSpinner;
	private ArrayAdapter<Object> 	spinnerAdapter;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Button okButton;
	private CheckBox transparentBackground;
	private Button cancelButton;
	private Button downloadButton;
	private String widgetSkin; 
	/**
	 * Maps skin names to display labels; spinner positions index both its values and its keys,
	 * which iterate in the same order while the map is unchanged.
	 */
	private Map<String, String> skinsData; 
	
    protected void onCreate(Bundle savedInstanceState) {
        CalligraphyConfig.initDefault("");
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.activity_widget_configuration);
    	
        // Get the tracker
        ((AApplication)this.getApplication()).getTracker(AApplication.TrackerName.APP_TRACKER);    	
    	
    	final ActionBar mActionBar = getActionBar();
    	mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
    	mActionBar.setLogo(R.drawable.logo_eq);
    	mActionBar.setHomeButtonEnabled(true);
    	    	
        // Find the widget id from the intent.
        setConfigureResult(RESULT_CANCELED);
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, 
            		AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        
        // True when the widget belongs to the WidgetSmall provider; it chooses which skin list
        // getListOfLocalSkins returns below.
        boolean isSmall = AppWidgetManager.getInstance(this).getAppWidgetInfo(mAppWidgetId).
            provider.getClassName().equals( WidgetSmall.class.getName() );
        
        prefs 	= PreferenceManager.getDefaultSharedPreferences(this);
        editor 	= prefs.edit();
        mSpinner = (Spinner) findViewById(R.id.skinSpinner);
        okButton = (Button) findViewById(R.id.okButton);
        transparentBackground = (CheckBox) findViewById(R.id.transparentBackground);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        downloadButton = (Button) findViewById(R.id.downloadSkins);
        
        // Settings are kept per widget by appending the id, so widget 12 reads "transparent12" and
        // "skin12"; unset values fall back to opaque and the default skin.
        boolean isTransparent = prefs.getBoolean(WidgetUpdater.WIDGET_TRANSPARENT_BACKGROUND+ mAppWidgetId, false);
        transparentBackground.setChecked(isTransparent);
      	String mystring = getString(R.string.download_skins_title);
    	SpannableString content = new SpannableString(mystring);
    	content.setSpan(new UnderlineSpan(), 0, mystring.length(), 0);    	
    	downloadButton.setText(content);        
        
        okButton.setOnClickListener(onClickListener);
        cancelButton.setOnClickListener(onClickListener);
        downloadButton.setOnClickListener(onClickListener);
              
        // Holds the stored skin until the spinner reports a selection; onItemSelected then
        // replaces it with the chosen key.
        widgetSkin = prefs.getString(WidgetUpdater.WIDGET_SKIN + mAppWidgetId, WidgetUpdater.WIDGET_SKIN_DEFAULT);
        
        skinsData = Skin.getListOfLocalSkins(this, true, isSmall);
        Object[] sdata = skinsData.values().toArray();
        spinnerAdapter = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, sdata);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mSpinner.setAdapter(spinnerAdapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
          // Adapter position n shows value n of skinsData, so key n is the matching skin name that
          // OK will save.
          widgetSkin = (String) skinsData.keySet().toArray()[position];
          Log.d("Equalizer", "widgetSkin: " + widgetSkin);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});       
    }

    @Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}

    @Override
    protected void onStart() {
      super.onStart();
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
      // Once the screen stops being visible, the activity ends, so it is never returned to later.
      finish();
      super.onStop();
    }
    
	/**
	 * All three buttons end in finish; download leaves in place the canceled result set in
	 * onCreate.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.okButton:
				editor.putBoolean(WidgetUpdater.WIDGET_TRANSPARENT_BACKGROUND+ mAppWidgetId, 
						transparentBackground.isChecked());
		        editor.putString(WidgetUpdater.WIDGET_SKIN + mAppWidgetId, widgetSkin );
		        // commit writes synchronously, so the JOB_WIDGET_UPDATE request sent next already sees
		        // the new skin and transparency.
		        editor.commit();
		        
		        Intent intent = new Intent();
		        intent.setClass(WidgetConfigurationActivity.this, UpdateService.class);
		        intent.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_WIDGET_UPDATE);
		        startService(intent);        
		        
		        setConfigureResult(RESULT_OK);
				break;

			case R.id.cancelButton:
				setConfigureResult(RESULT_CANCELED);
				break;
			case R.id.downloadSkins:
				startActivity(new Intent(WidgetConfigurationActivity.this, DownloadListActivity.class));
				break;
			}
			finish();
		}	
	};
	
    /**
     * Every result carries the widget id, as the host expects from a widget configuration
     * activity; resultValue is the result code, not the intent.
     */
    public void setConfigureResult(int resultValue) {
        Intent resultValue2 = new Intent();
        resultValue2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(resultValue, resultValue2);
    }	
}
