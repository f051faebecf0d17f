/*
 * Sets up one app widget instance: the id comes from the launching intent, and transparency and
 * skin are read from default shared preferences under keys suffixed with that id. The spinner
 * shows the local skins for the widget's size. OK commits both settings, starts UpdateService with
 * JOB_WIDGET_UPDATE and returns RESULT_OK. Cancel and Download leave the result canceled, and
 * every click ends in finish().
 */
package com.jalneren.equalizer;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.TrackedActivity;
import com.google.analytics.tracking.android.Tracker;
import com.jalneren.equalizer.appwidget.WidgetSmall;
import com.jalneren.equalizer.inapp.Skin;
import com.jalneren.equalizer.inapp.WidgetSkinListActivity;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;

import java.util.Map;

public class ConfigurationActivity extends TrackedActivity {

	
	private int mAppWidgetId;
	private CheckBox transparentBackground;
	private Button okButton;
	private Button cancelButton;
	private Button downloadButton;
	private Spinner mSpinner;
	private ArrayAdapter<Object> spinnerAdapter;
	private Map<String,String> skinsData;
	
	private String widgetSkin;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuration_layout);
		// Canceled is the default, so backing out or any early finish reports no configuration.
		// mAppWidgetId is still 0 here; later calls rebuild the result with the real id.
		setConfigureResult(RESULT_CANCELED);
		
		Intent intent = getIntent();

	    Bundle extras = intent.getExtras();
	    // Without extras or without the id extra, mAppWidgetId stays 0, which is
	    // INVALID_APPWIDGET_ID, so the next check ends the activity.
	    if (extras!=null) {
	      mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
	          AppWidgetManager.INVALID_APPWIDGET_ID);
	    }
	    
	    if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
	      finish();
	      return;
	    }
		
		
		
		// The small widget gets its own skin list, chosen by comparing the widget's provider class
		// name with WidgetSmall.
		boolean isSmall = AppWidgetManager.getInstance(this)
				.getAppWidgetInfo(mAppWidgetId).provider.getClassName()
				.equals(WidgetSmall.class.getName()) ? true : false;
		
	    
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    editor = prefs.edit();

	    mSpinner = (Spinner) findViewById(R.id.skinSpinner);
	    okButton = (Button) findViewById(R.id.okButton);
	    transparentBackground = (CheckBox) findViewById(R.id.transparentBackground);
	    cancelButton = (Button) findViewById(R.id.cancelButton);
	    downloadButton = (Button) findViewById(R.id.downloadSkins);
	    
	    // Settings are stored per widget instance: for widget id 42 the keys are "transparent42"
	    // and "skin42". Unset transparency defaults to false.
	    boolean isTransparent = prefs.getBoolean("transparent"+mAppWidgetId, false);
	    transparentBackground.setChecked(isTransparent);
	    
	    String mystring = getString(R.string.download_skins_title);
	    SpannableString content = new SpannableString(mystring);
	    content.setSpan(new UnderlineSpan(), 0, mystring.length(), 0);
	    downloadButton.setText(content);
	    
	    okButton.setOnClickListener(onClickListener);
	    cancelButton.setOnClickListener(onClickListener);
	    downloadButton.setOnClickListener(onClickListener);
	    
	    // Falls back to "_default" when this widget has no stored skin; each spinner selection
	    // then replaces widgetSkin.
	    widgetSkin = prefs.getString("skin"+mAppWidgetId, "_default");
	    
	    // Keys are what gets saved as the skin and values are the names shown, as the adapter and
	    // the selection listener below use them.
	    skinsData = Skin.getListOfLocalSkins(this, true, isSmall);
	    
	    // The adapter lists the values in map iteration order, so spinner position n corresponds
	    // to the n-th key.
	    Object[] sdata = skinsData.values().toArray();
	    spinnerAdapter = new ArrayAdapter<Object>(this, R.layout.simple_list_item_1, sdata);
	    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mSpinner.setAdapter(spinnerAdapter);
	    
	    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// keys and values share the map's iteration order
				widgetSkin = (String) skinsData.keySet().toArray()[position];
				Log.d("EqualizerApp", "widgetSkin: "+widgetSkin);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

	    });
	}
	
	

	@Override
	protected void onStop() {
		// Leaving the screen, including through the skin download page, abandons configuration
		// instead of returning to it later.
		finish();
		super.onStop();
	}



	/**
	 * Builds a fresh result intent with the current widget id on each call; the last call before
	 * finish() is what the widget host receives.
	 */
	public void setConfigureResult(int resultCode) {
		Intent data = new Intent();
		data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(resultCode, data);
	}



	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.okButton:
				EasyTracker.getInstance();
				Tracker myExistingTracker = EasyTracker.getTracker();
				// Logs the chosen skin's display name as the event action and the transparency
				// flag as its label, with value 0.
				myExistingTracker.trackEvent("Equalizer Widget", mSpinner
						.getSelectedItem().toString(), String
						.valueOf(transparentBackground.isChecked()), 0L);

				// commit() writes synchronously, so UpdateService's JOB_WIDGET_UPDATE reads the new settings.
				editor.putBoolean("transparent"+mAppWidgetId, transparentBackground.isChecked());
				editor.putString("skin"+mAppWidgetId, widgetSkin);
				editor.commit();
				
				Intent service = new Intent();
		    	service.setClass(ConfigurationActivity.this, UpdateService.class);
		    	service.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_WIDGET_UPDATE);
				startService(service);
				
				setConfigureResult(RESULT_OK);
				break;
			case R.id.cancelButton:
				setConfigureResult(RESULT_CANCELED);
				break;
			case R.id.downloadSkins:
				// Opens the skin list and then finishes without changing the result, so this
				// configuration counts as canceled.
				startActivity(new Intent(ConfigurationActivity.this, WidgetSkinListActivity.class));
				break;
			default:
				break;
			}
			finish();
		}

	};
}
