/*
 * Redraws this app's home-screen widgets from the current equalizer state. doUpdate walks every
 * instance of the full-size and small providers and builds RemoteViews for each: a click target
 * opening MainActivity, a power button on the full layout only, one bar image per band, and a
 * background. Images come from a downloaded skin's PNG files when the widget's stored skin is not
 * the default, otherwise from bundled drawables rendered at a density-scaled size. Skin and
 * transparency are read from default shared preferences under the keys the configuration screen
 * writes.
 */
package com.jalneren.equalizer.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.jalneren.equalizer.R;
import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.inapp.Skin;
import com.jalneren.equalizer.inapp.SkinPack;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;

import java.io.File;

public class WidgetUpdater {
	private static final String TAG = "WidgetUpdater";

	private AppWidgetManager manager;
	private ComponentName widget;
	private ComponentName widgetSmall;
	/**
	 * Read for bar levels and band frequencies; when it is null, doUpdate leaves all widgets as
	 * they are.
	 */
	private Equalizer eq;
	private Context context;
	
	/**
	 * Key prefixes to which the widget id is appended, e.g. "skin7"; WIDGET_SKIN_DEFAULT selects
	 * bundled drawables instead of a skin pack.
	 */
	public static final String WIDGET_SKIN = "skin";
	public static final String WIDGET_SKIN_DEFAULT = "_default";
	public static final String WIDGET_TRANSPARENT_BACKGROUND = "transparent";

	
	public WidgetUpdater(Context context, Equalizer eq) {
		this.context = context;
		this.eq = eq;
		manager = AppWidgetManager.getInstance(context);
		widget = new ComponentName(context, Widget.class);
		widgetSmall = new ComponentName( context, WidgetSmall.class );
	}
	
	public void doUpdate(boolean allEffectsDisabled) {
		if (eq != null) {
			try {
				// One try covers both loops, so an UnsupportedOperationException escaping a build
				// stops all remaining widgets from being updated.
				for (int appwidgetid : manager.getAppWidgetIds(widget)) {

					RemoteViews views = buildUpdate(context, appwidgetid,
							true,true,true,true, false, allEffectsDisabled);

					manager.updateAppWidget(appwidgetid, views);
				}
				
				for (int appwidgetid : manager.getAppWidgetIds(widgetSmall)) {

					RemoteViews views_small = buildUpdate(context, appwidgetid,
							true,true,true,true, true, allEffectsDisabled);

					manager.updateAppWidget(appwidgetid, views_small);
				}				

			} catch (UnsupportedOperationException e) {
				Log.w(TAG, e.getMessage());
			}
		}
	}

	private RemoteViews buildUpdate(Context context, int appwidgetid, 
			boolean doIntent, boolean doBars, boolean doBG, boolean doDecibelRange, 
			boolean isSmall, boolean powerDisabled) {
		int layout = R.layout.widget;

		if( isSmall == true )
			layout = R.layout.widget_small;	
		
		// Bars are added with addView below; the container is emptied first so each update shows
		// only the bars built this time.
		RemoteViews views = new RemoteViews(context.getPackageName(), layout );

		// Reset
		views.removeAllViews(R.id.bands);
					
		// Clicking on the widget will start the equalizer
		if (doIntent) {
			Intent intent = new Intent(context, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with identical intents means every widget shares one pending intent
			// for this target.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,0);
			views.setOnClickPendingIntent(R.id.background, pendingIntent);
		}

		// Power button only for normal widget
		if( isSmall == false )
		{
			Intent intent = new Intent(context, UpdateService.class);
			// Tapping the power button sends JOB_WIDGET_MASTER_BUTTON. Only the full-size layout has
			// that control.
			intent.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_WIDGET_MASTER_BUTTON);
	
			// Update image for power button if all effects are disabled
			if (powerDisabled) {
				views.setImageViewResource(R.id.control_power, R.drawable.ic_lock_power_off_off);
			} else {
				views.setImageViewResource(R.id.control_power , R.drawable.ic_lock_power_off);
			}
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
			views.setOnClickPendingIntent(R.id.control_power, pendingIntent);
		}

		if (doBars) {
			setAllBarsHere( context, views, appwidgetid, isSmall );
		}

		if (doBG) {
			setBG(views, context, appwidgetid, isSmall); // TODO - Handle exceptions here
		}
		
		return views;
	}


	private void setAllBarsHere(Context context, RemoteViews views, int appwidgetid, boolean isSmall){
		setAllBars(eq, views, context, appwidgetid, isSmall);
	}

	/**
	 * Gets the skin name for a given widget
	 */
	private static String getSkin(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(WIDGET_SKIN + appWidgetId, WIDGET_SKIN_DEFAULT);
	}

	private static void setBG(RemoteViews views, Context context, int appWidgetId, boolean isSmall) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isTransparent = prefs.getBoolean(WIDGET_TRANSPARENT_BACKGROUND + appWidgetId, false);
		// Both names begin with "wbg", which getBitmapResource uses to choose background
		// dimensions.
		String bgresid = "wbg";
		if (isTransparent) {
			bgresid = "wbgt";
		}
      
		String skin = getSkin(context, appWidgetId);
		Bitmap bmp = getBitmapResource(context, bgresid, -1, isSmall, skin);  		


		// When no image is found, the layout's own background stays.
		if( bmp != null )
			views.setImageViewBitmap(R.id.background, bmp );
	}
	
	
	
	private static void setAllBars(Equalizer eq, RemoteViews views, Context context, int appWidgetId, boolean isSmall) {
		String skin = getSkin(context, appWidgetId);
		// Always five bands, whatever the equalizer reports; setBars skips any band whose image
		// cannot be built.
		short numOfBands = 5;
		for ( short i = 0; i < numOfBands; i++) {
			setBars(views, i, eq, context, isSmall, skin);
		}
	}
	
	
	/**
	 * The main function to get most of the work done to setup the bars
	 */
	private static void setBars( RemoteViews views, short band, Equalizer eq, 
			Context context, boolean isSmall, String skin) {

		RemoteViews newView;
		// A null bitmap, from an equalizer error or a missing image, leaves this band out of the
		// widget entirely.
		Bitmap bmp = getBarBitmap(band, eq, context, isSmall, skin);

		if (bmp != null) {
			if( isSmall == true )
				newView = new RemoteViews(context.getPackageName(), R.layout.widgetitem_small );
			else
				newView = new RemoteViews(context.getPackageName(), R.layout.widgetitem );
			
			newView.setImageViewBitmap(R.id.widget_item_image, bmp);

			// Set the button label
			int centerFreq=0;
			try
			{
				centerFreq = eq.getCenterFreq(band );
			}
			catch( UnsupportedOperationException msg ) {
				Log.w( "Equalizer", msg );
			}

			// getCenterFreq returns milliHertz, so 60000 shows "60Hz" on the full widget and "6"
			// on the small one; after a failed read the label shows 0.
			if( isSmall == true )
				newView.setTextViewText(R.id.widget_item_label, "" + centerFreq / 10000 );
			else
				newView.setTextViewText(R.id.widget_item_label,
						""+(centerFreq / 1000) +"Hz");
			views.addView(R.id.bands, newView);
		}
	}
	
	
	private static Bitmap getBarBitmap(short band, Equalizer eq, Context context, boolean isSmall, String skin) {
		Bitmap bm;
		try {
			short[] levelRange = eq.getBandLevelRange();
			short level = 0;
			// While the equalizer is disabled, every bar is drawn at level 0 rather than its
			// stored level.
			if (eq.getEnabled())
				level = eq.getBandLevel(band);

			short min = levelRange[0];
			short max = levelRange[1];

			int minMaxDif = (max - min);
			int levelDif = (level - min);
			final int numOfBars = 8;
			// Maps the level onto 0..8 rounding half up, since adding minMaxDif over a doubled
			// divisor adds 0.5. With range -1500..1500, level 0 gives (1500*16+3000)/6000 = 4,
			// level 1500 gives 8 and level -1500 gives 0, which select the numbered "w" image.
			final int resId = (levelDif*numOfBars*2 + minMaxDif) / (minMaxDif*2);
			bm = getBitmapResource(context, "w", resId, isSmall, skin);

		} catch (UnsupportedOperationException msg) {
			Log.w("Equalizer", msg);
			bm = null;
		} catch (RuntimeException msg) {
			Log.w("Equalizer", msg);
			bm = null;
		}
		return bm;
	}  
	

	/*
	 * Looks up the resource ID of "drawableName" with the size suffix (and
	 * "_" + drawableNumber if that is not -1), falling back to the name
	 * without the size suffix. The ID is 0 if neither exists.
	 */
	private static Respair getResourceWithID(Context context,
			String drawableName, String pathName, int drawableNumber, boolean isSmall) {
		// Tries the size-specific name first, then the plain one: bar 3 on a small widget looks
		// for "w_small_3", then "w_3"; a background with -1 looks for "wbg_large", then "wbg".
		String drawableNumberString;

		if (drawableNumber == -1) {
			drawableNumberString = "";
		} else {
			drawableNumberString = "_" + drawableNumber;
		}

		String size = "_large";
		if (isSmall == true)
			size = "_small";

		Resources res = context.getResources();
		int resId = res.getIdentifier(drawableName + size + drawableNumberString, pathName,
				context.getPackageName() );

		if (resId == 0) {
			resId = res.getIdentifier(drawableName + drawableNumberString, pathName,
					context.getPackageName());
		}

		return new Respair(res, resId);
	}
	

	private static Bitmap getDrawableFromSkin(Context context,
			String drawableName, int drawableNumber, boolean isSmall, Skin skin) {

		String drawableNumberString;

		if (drawableNumber == -1) {
			drawableNumberString = "";
		} else {
			drawableNumberString = "_" + drawableNumber;
		}

		String size = "_large";
		if (isSmall == true)
			size = "_small";

		// Uses the same two-step naming as getResourceWithID, but as PNG files in the skin's
		// assets directory; returns null when neither file exists.
		File skinDir = skin.getAssetsDir();
		File drawableResFile;
		String fileoption1 = (drawableName + size + drawableNumberString
				+ ".png");
		String fileoption2 = (drawableName + drawableNumberString + ".png");
		drawableResFile = new File(skinDir, fileoption1);
		if (!drawableResFile.exists()) {
			drawableResFile = new File(skinDir, fileoption2);
		}
		if (drawableResFile.exists()) {
			return BitmapFactory.decodeFile(drawableResFile.getPath());
		}

		return null;
	}
	
	/**
	 * Returns Bitmap. It will return a bitmap depending on the device DPI 
	 */
	private static Bitmap getBitmapResource( Context context, String drawable,
			int number, boolean isSmall, String skin ) {
 
		Bitmap result = null;
		boolean isBackground = drawable.startsWith("wbg");
		// Sizes are in dp: bars are 35x46, 16 wide on small widgets and 35 high in landscape;
		// backgrounds are 320 or 160 wide and 100 high, or 75 in landscape.
		int width = 35;
		int height = 46;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		int orientation = context.getResources().getConfiguration().orientation;
		if (isBackground) {
			width = 320;
			if (isSmall == true) {
				width = 160;
			}
			height = 100;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				height = 75;
			}
		} else {
			if (isSmall == true) {
				width = 16;
			}
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				height = 35;
			}
		}
		// Converted to pixels and truncated; at density 2.0 a portrait full-size bar becomes
		// 70x92.
		width = (int) (width * dm.density);
		height = (int) (height * dm.density);

		// A non-default skin is tried first and stretched to the computed size without filtering;
		// without a matching file, the bundled drawables are used.
		if (!skin.equals(WIDGET_SKIN_DEFAULT)) {
			Skin skinObject = new Skin(context, new SkinPack(skin));
			result = getDrawableFromSkin(context, drawable, number,
					isSmall, skinObject);
			if (result != null) {
				// re-scale bitmap according to current screen dimension
				result = Bitmap.createScaledBitmap(result, width,
						height, false);
			}
		}

		if (result == null) {
			Respair respair = getResourceWithID(context, drawable,
					"drawable", number, isSmall);
			if (respair.resID == 0) {
				result = null;
			} else {
				Drawable draw;
				try {
					draw = respair.res.getDrawable(respair.resID);
				} catch (Resources.NotFoundException e) {
					// Repeats the same lookup and tries once more; a second NotFoundException
					// leaves this method.
					respair = getResourceWithID(context, drawable,
							"drawable", number, isSmall);
					draw = respair.res.getDrawable(respair.resID);
				}

				// The drawable is stretched to fill a new ARGB_8888 bitmap of the computed size.
				Bitmap bm = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bm);
				draw.setBounds(new Rect(0, 0, width, height));
				draw.draw(c);
				result = bm;
			}
		}
		return result;
    }
}
