/*
 * Redraws every placed home-screen widget, in both sizes, from the current Equalizer state.
 * doUpdate asks the AppWidgetManager for each widget id and builds one RemoteViews per id. Each
 * view has a tap target that opens MainActivity, a power button on the large size only, five band
 * bars and a background image. Bars and background are bitmaps chosen by name: first from the
 * widget's downloaded skin, when one is stored under 'skin' plus the id, otherwise from the app's
 * drawables. They are then sized to a density-dependent size.
 */
package com.jalneren.equalizer;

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

import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.appwidget.Widget;
import com.jalneren.equalizer.appwidget.WidgetSmall;
import com.jalneren.equalizer.inapp.Skin;
import com.jalneren.equalizer.inapp.SkinPack;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;

import java.io.File;

public class WidgetUpdater {

	private static final String TAG = "WidgetUpdater";
	public static final String WIDGET_SKIN = "skin";
	public static final String WIDGET_SKIN_DEFAULT = "_default";
	public static final String WIDGET_TRANSPARENT_BACKGROUND = "transparent";
	private Context context;
	/**
	 * May be null, in which case doUpdate does nothing.
	 */
	private Equalizer eq;
	
	private AppWidgetManager manager;
	private ComponentName widget;
	private ComponentName widgetSmall;
	
	
	public WidgetUpdater(Context context, Equalizer eq) {
		this.context = context;
		this.eq = eq;
		
		manager = AppWidgetManager.getInstance(context);
		widget = new ComponentName(context, Widget.class);
		widgetSmall = new ComponentName(context, WidgetSmall.class);
	}
	
	/**
	 * allEffectsDisabled only selects the power button image. An UnsupportedOperationException
	 * raised anywhere in the pass is logged and stops it, leaving the remaining widgets unchanged.
	 */
	public void doUpdate(boolean allEffectsDisabled) {
	    if (eq != null) {
	    
	        try {
	            int [] appWidgetIds = manager.getAppWidgetIds(widget);
	            for(int appWidgetid : appWidgetIds) {
	                RemoteViews views = buildUpdate(context, appWidgetid, true, true, true, true, false, allEffectsDisabled);
	                manager.updateAppWidget(appWidgetid, views);	
	            }
	            int [] smallAppWidgetIds = manager.getAppWidgetIds(widgetSmall);
	            for(int smallAppWidgetid : smallAppWidgetIds) {
	                // Small widgets get the same content with isSmall set. That switches the
	                // layouts, bitmaps and labels and drops the power button.
	                RemoteViews smallViews = buildUpdate(context, smallAppWidgetid, true, true, true, true, true, allEffectsDisabled);
	                manager.updateAppWidget(smallAppWidgetid, smallViews);
	            }
	            
	        } catch (UnsupportedOperationException ex) {
	            Log.w(TAG, ex.getMessage());
	        }
	    }
		
	}
	
	
	private RemoteViews buildUpdate(Context context, int appWidgetid, boolean doIntent, boolean doBars, boolean doBG, boolean doDecibelRange, boolean isSmall, boolean powerDisabled) {
	    
	    int layout = R.layout.widget;
	    if(isSmall)
	        layout = R.layout.widget_small;
	    
		RemoteViews views = new RemoteViews(context.getPackageName(), layout);
		// Clears the bands container so it holds only the bars added below.
		views.removeAllViews(R.id.bands);
		
		if(doIntent) {
			Intent launchMain = new Intent(context, MainActivity.class);
			launchMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 and flags 0 with the same intent give every widget the same
			// PendingIntent.
			PendingIntent pendingViewIntent = PendingIntent.getActivity(context, 0, launchMain, 0);
			views.setOnClickPendingIntent(R.id.background, pendingViewIntent);
		}
		
		if (!isSmall) {
			Intent powerToggle = new Intent(context, UpdateService.class);
			// The power button sends JOB_WIDGET_MASTER_BUTTON to UpdateService, and its image
			// shows whether all effects are off.
			powerToggle.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_WIDGET_MASTER_BUTTON);
			if(powerDisabled)
			    views.setImageViewResource(R.id.control_power, R.drawable.ic_lock_power_off_off);
			else
			    views.setImageViewResource(R.id.control_power, R.drawable.ic_lock_power_off);
			PendingIntent pendingPowerIntent = PendingIntent.getService(context, 0, powerToggle, 0);
			views.setOnClickPendingIntent(R.id.control_power, pendingPowerIntent);
		}
		
        if (doBars)
            setAllBarsHere(context, views, appWidgetid, isSmall);

        if (doBG)
            setBG(views, context, appWidgetid, isSmall);
            
        return views;
        
	}

	private void setAllBarsHere(Context context, RemoteViews views, int appWidgetid, boolean isSmall) {
		setAllBars(eq, views, context, appWidgetid, isSmall);
	}
	
	/**
	 * Skins are stored per widget under 'skin' plus the id, for example 'skin12'. An unset key
	 * gives '_default', which means the packaged drawables.
	 */
	private static String getSkin(Context context, int appWidgetid) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(WIDGET_SKIN + appWidgetid, WIDGET_SKIN_DEFAULT);
	}
	
	private static void setBG(RemoteViews views, Context context, int appWidgetid, boolean isSmall) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Transparency is keyed per widget the same way, as 'transparent' plus the id, and selects
		// drawable 'wbgt' instead of 'wbg'.
		boolean isTransparent = prefs.getBoolean(WIDGET_TRANSPARENT_BACKGROUND + appWidgetid, false);
		
        String bgresid = "wbg";
        if(isTransparent)
            bgresid = "wbgt";
        
        String skin = getSkin(context, appWidgetid);
        
        // Number -1 means no numeric suffix. If no bitmap is found, the layout's own background is
        // kept.
        Bitmap bmp = getBitmapResource(context, bgresid, -1, isSmall,skin);
        if(bmp != null)
            views.setImageViewBitmap(R.id.background, bmp);

    }

    /**
     * Adds a bar view for each of the five widget bands.
     */
    private static void setAllBars(Equalizer eq, RemoteViews views, Context context, int appWidgetid, boolean isSmall) {
    	
        String skin = getSkin(context, appWidgetid);
    
        // The count is fixed at five rather than read from the equalizer. A band the equalizer
        // rejects is skipped by setBars, because its bitmap comes back null.
        short numOfBands = 5;
        
        for(short i = 0; i<numOfBands;i++) {
            setBars(views, i, eq, context, isSmall, skin);
        }
    }

    private static void setBars(RemoteViews views, short band, Equalizer eq, Context context, boolean isSmall, String skin) {
        
        Bitmap bmp = getBarBitmap(band, eq, context, isSmall, skin);
    
        if(bmp != null) {

        	RemoteViews newView;
        	if(isSmall)
        		newView = new RemoteViews(context.getPackageName(), R.layout.widgetitem_small);
        	else
        		newView = new RemoteViews(context.getPackageName(), R.layout.widgetitem);

        	newView.setImageViewBitmap(R.id.widget_item_image, bmp);
        	
        	// getCenterFreq reports milliHertz, so the large label divides by 1000 to show Hz; for
        	// example, 60000 becomes '60Hz'. A failed lookup falls back to 0.
        	int centerFrequency;
        	try {
        		centerFrequency = eq.getCenterFreq(band);
        	} catch (UnsupportedOperationException ex) {
        		Log.w("EqualizerApp", ex);
        		centerFrequency = 0;
        	}
            if(isSmall)
                newView.setTextViewText(R.id.widget_item_label, "" + ((centerFrequency/10000) ));
            else
                newView.setTextViewText(R.id.widget_item_label, (centerFrequency/1000) + "Hz");
            views.addView(R.id.bands, newView);

        }
    }
    
    private static Bitmap getBarBitmap(short band, Equalizer eq, Context context, boolean isSmall, String skin) {
    	Bitmap returnValue = null;
    	try {
    		short[] bandLevelRange = eq.getBandLevelRange();
    		// The level stays 0 while the equalizer is disabled, so the bars then draw a zero gain
    		// rather than the stored levels.
    		short currentBandLevel = 0;
    		if(eq.getEnabled())
    			currentBandLevel = eq.getBandLevel(band);
    		short min = bandLevelRange[0];
    		short max = bandLevelRange[1];
    		// With a range of -1500..1500 (k = 3000), level 0 gives (1500*16+3000)/6000 = 4, the
    		// top gives 8 and the bottom gives 0. Adding k before dividing by 2k is what makes the
    		// result round to the nearest bar. A zero range divides by zero; the RuntimeException
    		// handler logs that and null is returned.
    		int k = max-min;
    		// level mapped onto 0..8 bars, rounded to the nearest bar
    		int barValue = ((currentBandLevel - min) * 8 * 2 + k) / (k * 2);
    		// Bar drawables are named 'w' plus the size and the bar count, such as 'w_large_4' or
    		// 'w_4'.
    		returnValue = getBitmapResource(context, "w", barValue, isSmall, skin);
    	} catch (UnsupportedOperationException ex) {
    		Log.w("EqualizerApp", ex);
    	} catch (RuntimeException ex) {
    		Log.w("EqualizerApp", ex);
    	}
        return returnValue;
    }

    /**
     * Tries the label with the size suffix and number first, then the label and number alone, so
     * 'wbg' on a small widget looks for 'wbg_small' and then 'wbg'. A resulting id of 0 means
     * neither name exists.
     */
    private static Respair getResourceWithID(Context context, String label, String type, int number, boolean isSmall)
    {
        String snumber = "";
        if (number != -1) {
        	snumber = "_" + number;
        }
        String size = "_large";
        if (isSmall) {
			size = "_small";
        }
        Resources res = context.getResources();
        int resID = res.getIdentifier(label + size + snumber, type, context.getPackageName());
        if (resID == 0) {
        	resID = res.getIdentifier(label + snumber, type, context.getPackageName());
        }
        return new Respair(res, resID);
    }
    
    private static Bitmap getDrawableFromSkin(Context context, String label, int number, boolean isSmall, Skin skin)
    {
    	String snumber = "";
    	if (number != -1) {
    		snumber = "_" + number;
    	}
    	String size = "_large";
    	if (isSmall) {	
    		size = "_small";
    	}
    	// Skin files follow the drawable naming with a '.png' extension and are tried in the same
    	// order. The method returns null when neither file exists.
    	File skinDir = skin.getAssetsDir();
    	String fileoption1 = label + size + snumber + ".png";
    	String fileoption2 = label + snumber + ".png";   
    	File drawableResFile = new File(skinDir, fileoption1);
    	if (!drawableResFile.exists()) {
    		drawableResFile = new File(skinDir, fileoption2);
    	}
    	if (drawableResFile.exists()) {
    		return BitmapFactory.decodeFile(drawableResFile.getPath());
    	}
    	return null;
    }
    
    private static Bitmap getBitmapResource(Context context, String drawable, int number, boolean isSmall, String skin) {
		Bitmap bitmap = null;
		
		boolean isBackground = drawable.startsWith("wbg");
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
    	int orientation = context.getResources().getConfiguration().orientation;
    	// Sizes are in dp. Bars are 35x46, narrowed to 16 wide on small widgets and 35 high in
    	// landscape. Backgrounds are 320 wide (160 on small widgets) and 100 high, or 75 in
    	// landscape. At density 2.0, a large bar in portrait becomes 70x92 pixels.
    	int width = 35, height = 46;
    	if (isBackground) {
    		width = 320;
    		if (isSmall) {
    			width = 160;
    		}
    		height = 100;
    		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
    			height = 75;
    		}
    	} else {
	    	if (isSmall) {
	    		width = 16;
	    	}
	    	if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    		height = 35;
	    	}
    	}
    	width = (int)(width * dm.density);
    	height = (int)(height * dm.density);
    	
		// Skin bitmaps are stretched to the computed size without filtering. A missing skin file
		// falls through to the packaged drawable.
		if (!skin.equals(WIDGET_SKIN_DEFAULT)) {
			SkinPack skinPack = new SkinPack(skin);
			Skin skinObj = new Skin(context, skinPack);
			bitmap = getDrawableFromSkin(context, drawable, number, isSmall, skinObj);
			if (bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
			}
		}
		
		if (bitmap == null) {
			Respair respair = getResourceWithID(context, drawable, "drawable", number, isSmall);
			// Returning null leaves the caller without an image: either no bar is added or the
			// background is not set.
			if(respair.resID == 0)
				return null;
			Drawable draw;
			try {
				draw = respair.res.getDrawable(respair.resID);
			} catch (Resources.NotFoundException ex) {
				respair = getResourceWithID(context, drawable, "drawable", number, isSmall);
				draw = respair.res.getDrawable(respair.resID);
			}
			// Packaged drawables are drawn into a new ARGB bitmap of exactly the computed size,
			// with their bounds stretched over the whole canvas.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			draw.setBounds(new Rect(0, 0, width, height));
			draw.draw(canvas);
		}
		return bitmap;
		
	}

}
