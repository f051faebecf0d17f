/*
 * Builds and drives an equalizer screen: a status label, a waveform visualizer, a row of media and
 * preset buttons, and one vertical seek bar per equalizer band, all placed in a LinearLayout
 * inside the caller's ViewGroup. The constructor must set up the visualizer section first, because
 * that step creates the buttons that the equalizer section and the listener setup then use. A
 * bar's progress is the band level minus minEQLevel, and bars are found again by view id, which
 * equals the band index, while each gain label uses the band index plus 100. Changes from the
 * bars, the level buttons or the effect's own parameter listener are reported to one
 * EqualizerChangedListener. In edit mode the bars hold a preset's gains without touching the
 * effect until the edit is saved.
 */
package com.jalneren.equalizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.fragment.CustomPresetsFragment;
import com.jalneren.equalizer.fragment.EqualizerFragment;
import com.jalneren.equalizer.utils.AudioUtils;
import com.jalneren.equalizer.utils.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * <code><pre>
 * CLASS:
 *  Provide a consolidated control point for audio effects.
 *
 *  NOTE: this class mixes UI and setup/teardown code. This separation needs
 *  improvement.
 *
 *  Audio effects used:
 *  android.media.audiofx.Equalizer
 *  android.media.audiofx.Visualizer
 *
 *  Interesting bits/classes used:
 *  android.net.Uri
 *  android.media.MediaPlayer
 *  android.widget.LinearLayout
 *  android.content.Intent
 * </pre></code>
 *
 */
public class AudioFx {

	/**
	 * Request code passed with the music picker intent, so the activity result can be matched to
	 * this request.
	 */
	public final static int REQUEST_MUSIC = 1;

	/**
	 * Height of the visualizer view in dip; it is multiplied by the display density before use.
	 */
	private final static float VISUALIZER_HEIGHT_DIP = 50f;

	/**
	 * View id given to the play/pause button and used as the focus-up target of band 0's bar. It
	 * must not equal any band index, which is used as a bar id, or any band index plus 100, which
	 * is used as a gain label id.
	 */
	public static int PLAY_BUTTON_ID = 777;

	/**
	 * Effect instance owned by the caller; every level read and write in this class goes through
	 * it.
	 */
	private Equalizer equalizer;
	private FragmentActivity context;

	private LinearLayout mLinearLayout;
	private TextView mStatusTextView;
	private MediaPlayer mMediaPlayer;
	private Visualizer mVisualizer;
	private VisualizerView mVisualizerView;
        private ImageButton actionButton;
        private ImageButton mediaPicker;
        private LinearLayout mediaControl;
        private EqualizerFragment eqFrag;
        /**
         * True while a preset is being edited. In that state, finishing a bar drag changes only
         * the bar, not the effect.
         */
        private boolean inEditMode = false;
        /**
         * Preset that the edit button writes the bar values back into; it is set only by
         * setEqualizerEditMode.
         */
        private EqualizerPreset equalizerEditPreset = null;
        private Button editButton;
        private Button cancelButton;
	/**
	 * These four are static, so constructing another AudioFx replaces them for every instance.
	 */
	public static ImageButton controllerButton;
	public static ImageButton saveButton;
	public static TextView eqTextView;
	public static QuickAction qa;
        /**
         * Only one listener is kept; it is called from fireEqualizerChanged.
         */
        protected EqualizerChangedListener mEqualizerChangedListener = null;
        /**
         * Lowest band level, used as the offset between bar progress and level in millibels. It
         * starts at -1000 and is replaced by the effect's real range if that can be read.
         */
        private short minEQLevel;
        private AudioUtils mAudioUtils;

	/**
	 * Steps must run in this order: the layout is built and attached, the player is created, the
	 * visualizer section creates the buttons, the equalizer section enables or disables two of
	 * those buttons, and only then are the click listeners attached to all of them.
	 */
	public AudioFx(final FragmentActivity context, final ViewGroup view,
			Equalizer equalizer, EqualizerFragment frag) {
		this.context = context;
		this.equalizer = equalizer;
                this.eqFrag = frag;
                
                mAudioUtils = new AudioUtils(context);

		// Makes the hardware volume keys control the music stream while this activity is in front.
		context.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mStatusTextView = new TextView(context);
		mStatusTextView.setFocusable(false);
                mStatusTextView.setTextColor(Color.BLACK);

		mLinearLayout = new LinearLayout(context);

		// Setup LinearLayout to hold all other Views
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams mainParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		mLinearLayout.setLayoutParams(mainParams);

		// add mStatusTextView to LinearLayout
		mLinearLayout.addView(mStatusTextView);

		// add mLinearLayout to parent ViewGroup
		view.addView(mLinearLayout);

		if (mMediaPlayer == null) {
			// Loads the bundled sample clip. MediaPlayer.create returns null on failure, so every
			// later use of the player checks for null.
			mMediaPlayer = MediaPlayer.create(context, R.raw.test_cbr);
		}

		setupVisualizerFxAndUI();
		setupEqualizerFxAndUI();
		setupMediaControlListeners();

		if (mVisualizer != null) {
			// The visualizer is created disabled and turned on only here, after its capture size
			// and listener are set.
			mVisualizer.setEnabled(true);
		}
		if (mMediaPlayer != null) {
		// When the clip ends, the play icon and the paused text are restored, so the next tap on
		// the button calls start.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				actionButton.setImageResource(R.drawable.ic_menu_play_clip);
				mStatusTextView.setText(R.string.musicPaused);
			}

		});
                }

		mStatusTextView.setTypeface(Typeface.DEFAULT_BOLD);
		mStatusTextView.setText(R.string.musicPaused);
               
               // In landscape on a screen smaller than large, only the bars remain, with a grey
               // background behind them. This relies on eqTextView and mediaControl having been
               // created during the setup steps above.
               if(shouldHide(context)){
                 mStatusTextView.setVisibility(View.GONE);
                 mVisualizerView.setVisibility(View.GONE);
                 mediaControl.setVisibility(View.GONE);
                 eqTextView.setVisibility(View.GONE);
                 mLinearLayout.setBackgroundColor(Color.parseColor("#bfbfbf"));
               }
	}
        
        /**
         * Converts dip to pixels with TypedValue and truncates toward zero; for example, 7 dip at
         * density 1.5 gives 10.5, which becomes 10 px.
         */
        private int dipsToPixels(int dips, Context context){
            Resources r = context.getResources();
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, r.getDisplayMetrics());
            return (int)px;
        }
        
        private boolean isAtLeastLarge(){
            return AApplication.isAtLeastLarge(context);
        }

	/**
	 * Does nothing if the player is missing or already playing, so the status text and the pause
	 * icon change only when playback actually starts.
	 */
	public void start() {
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			mStatusTextView.setText(R.string.musicPlaying);
                        actionButton.setImageResource(R.drawable.ic_media_pause);
		}
	}
        
	/**
	 * Swaps the sample clip for the given Uri without starting it. A new player is made if release
	 * has cleared the old one.
	 */
	public void setNewSampleTrack(Uri data) {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}
                
                    try {
                        // reset returns the player to the idle state, which is the only state in
                        // which setDataSource is accepted. prepare then blocks until the player is
                        // ready to start. Any failure is only printed, and the button and status
                        // text are left unchanged.
                        mMediaPlayer.reset();
			mMediaPlayer.setDataSource(context, data);
                        mMediaPlayer.prepare();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
	}

	/**
	 * The mirror of start: it acts only while playing, then shows the paused text and the play
	 * icon.
	 */
	public void pause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mStatusTextView.setText(R.string.musicPaused);
                        actionButton.setImageResource(R.drawable.ic_menu_play_clip);
		}
	}

	public void release() {
		
                // The visualizer is released even when there is no player. Nulling the player
                // makes a second call leave the player alone.
                if (mVisualizer != null) {
                    mVisualizer.release();
                }
                if(mMediaPlayer != null){
		mMediaPlayer.release();
		mMediaPlayer = null;
                }
	}
        
        /**
         * Stores -1 under "preset" in the shared editor, commits it, and refreshes the
         * notification. All three level buttons and every finished bar drag go through this.
         */
        private void resetPreset() {
            MainActivity.editor.putInt("preset", -1);
            MainActivity.editor.commit();

            mAudioUtils.updateNotification();
        }
	
	/**
	 * Sets every band to the top of the effect's level range. Because the try wraps the whole
	 * loop, the first failure stops the remaining bands. The preset reset, the listener call and
	 * the bar refresh still run, so the bars show what the effect actually holds.
	 */
	private void maxOutLevels(){
		if (equalizer != null) {
			
			try {
                                // Index 1 of getBandLevelRange is the maximum and index 0 is the
                                // minimum, both in millibels.
                                short bandLevelMax = equalizer.getBandLevelRange()[1];
				for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
					equalizer.setBandLevel(i,bandLevelMax);
				}
			} catch (UnsupportedOperationException msg) {
				Log.w("EqualizerApp", msg);
                                Toast.makeText(context,R.string.equalizerUnsupportedExceptionSet,Toast.LENGTH_LONG).show();
			} catch (IllegalStateException msg) {
				Log.w("EqualizerApp", msg);
			} catch (RuntimeException msg) {
				Log.w("EqualizerApp", msg);
			}
                        
                        resetPreset();
                        fireEqualizerChanged();
                        updateEqualizerUI();
		}
	}
	
        /**
         * Same flow as maxOutLevels, but uses index 0 of the range, so every band is cut to the
         * lowest level.
         */
        private void minOutLevels(){
		if (equalizer != null) {
			
			try {
                                short bandLevelMin = equalizer.getBandLevelRange()[0];
				for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
					equalizer.setBandLevel(i,bandLevelMin);
				}
			} catch (UnsupportedOperationException msg) {
				Log.w("EqualizerApp", msg);
                                Toast.makeText(context,R.string.equalizerUnsupportedExceptionSet,Toast.LENGTH_LONG).show();
			} catch (IllegalStateException msg) {
				Log.w("EqualizerApp", msg);
			} catch (RuntimeException msg) {
				Log.w("EqualizerApp", msg);
			}
                        
                        resetPreset();
                        fireEqualizerChanged();
                        updateEqualizerUI();
		}
	}
        
        public boolean isInEditMode(){
         return inEditMode;
        }
        
        /**
         * Sets every band to 0 mB, which is flat. Here the try sits inside the loop, so a failing
         * band is logged and the rest are still attempted. As a result, the unsupported toast can
         * appear once for each band.
         */
        private void resetOutLevels(){
		if (equalizer != null) {
			
			short bandLevelDefault = 0;
			for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
				try {
					equalizer.setBandLevel(i,bandLevelDefault);
				} catch (UnsupportedOperationException msg) {
					Log.w("EqualizerApp", msg);
                                        Toast.makeText(context,R.string.equalizerUnsupportedExceptionSet,Toast.LENGTH_LONG).show();
				} catch (IllegalStateException msg) {
					Log.w("EqualizerApp", msg);
				} catch (RuntimeException msg) {
					Log.w("EqualizerApp", msg);
				}
			}
                        
                        resetPreset();
                        fireEqualizerChanged();
                        updateEqualizerUI();
		}
	}
        
	/**
	 * Attaches click handlers to the buttons that setupVisualizerFxAndUI created; it would fail
	 * with a null reference if called before that method.
	 */
	private void setupMediaControlListeners(){
             // actionButton
                actionButton.setId(PLAY_BUTTON_ID);
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                            // A single button toggles playback; start and pause keep the icon and
                            // the status text in step with the player.
                            if(mMediaPlayer != null){
				if(mMediaPlayer.isPlaying()){
                                  pause();
                                }
                                else{
                                  start(); 
                                }
                            }
			}
		});
              
             // mediaPicker
                mediaPicker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                            // Playback is paused before leaving for the picker.
                            // startActivityFromFragment routes the result to eqFrag with
                            // REQUEST_MUSIC.
                            if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
                                pause();
                            }
                            
                            Intent mediaPickerIntent = new Intent(context,MusicPicker.class);
			    mediaPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
			    context.startActivityFromFragment(eqFrag,mediaPickerIntent,AudioFx.REQUEST_MUSIC);
			}
		});
                
                 // The three action items are built once, while a new QuickAction holding them is
                 // built on each tap. Each item dismisses through the static qa, which points to
                 // the popup shown most recently.
                 final ActionItem resetItem = new ActionItem();
		        resetItem.setTitle(context.getString(R.string.reset_levels));
		        resetItem.setIcon(context.getResources().getDrawable(R.drawable.ic_input_reset));
		        resetItem.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
				            resetOutLevels();
				            qa.dismiss();
			            }
		        });
                
                final ActionItem maxItem = new ActionItem();
		        maxItem.setTitle(context.getString(R.string.maximum_levels));
		        maxItem.setIcon(context.getResources().getDrawable(R.drawable.ic_input_add));
		        maxItem.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
				            maxOutLevels();
				            qa.dismiss();
			            }
		        });
                
                final ActionItem minItem = new ActionItem();
		        minItem.setTitle(context.getString(R.string.minimum_levels));
		        minItem.setIcon(context.getResources().getDrawable(R.drawable.ic_input_minus));
		        minItem.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
				            minOutLevels();
				            qa.dismiss();
			            }
		        });
                
             // equalizer management button
                controllerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                             if(equalizer != null){
                                   qa = new QuickAction(v);
                                   qa.addActionItem(maxItem);
                                   qa.addActionItem(minItem);
                                   qa.addActionItem(resetItem);
                                   qa.show();
                             }
			}
		});
                
             // save button
                saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
                          // Saving is offered only in the full version; otherwise the upgrade
                          // dialog is shown with a message about saving presets.
                          final AApplication app = (AApplication) context.getApplication();
                          if(app.isFullVersion()){
                              showSaveDialog();
                          }else{
                            AApplication.showBuyDialog(context,false,R.string.saving_presets_upgrade_message);
                          }
                        }
                });
            
            // edit button
                editButton.setOnClickListener(new View.OnClickListener() {
			// Reads the current bar positions back as levels and stores them in the edited preset.
			// If that preset is the one currently applied, it is also pushed to the effect. Then
			// normal mode is restored, which redraws the bars from the effect's real levels.
			public void onClick(View v) {
                            // update preset bands
                            equalizerEditPreset.UpdateBands(getEqualizerPresetBands());
                            Toast.makeText(context, R.string.preset_updated, Toast.LENGTH_SHORT).show();
                            if (mAudioUtils.getCurrentPreset() != null && mAudioUtils.getCurrentPreset().getId() == equalizerEditPreset.getId()) {
                                mAudioUtils.applyEqualizerPreset(equalizerEditPreset, equalizer);
                            }
                            
                            setEqualizerNormalMode();
                            
                            if(!isAtLeastLarge()){
                              // On screens smaller than large, the flipper moves to screen 1.
                              MainActivity.flipper.setCurrentScreen(1, true);
                            }
                        }
		});
                
               //cancel button
                cancelButton.setOnClickListener(new View.OnClickListener() {
			// Cancelling saves nothing; leaving edit mode redraws the bars from the effect, which
			// drops the edited values.
			public void onClick(View v) {
                            
                            setEqualizerNormalMode();
                            
                            if(!isAtLeastLarge()){
                              MainActivity.flipper.setCurrentScreen(1, true);
                            }
                        }
		});
	}
        
        /**
         * Shows only the edit and cancel buttons and loads the preset's gains into the bars. The
         * effect is not changed, because inEditMode stops onStopTrackingTouch from writing levels.
         */
        public void setEqualizerEditMode(EqualizerPreset preset)
        {
            inEditMode = true;
            equalizerEditPreset = preset;
            eqTextView.setText(context.getString(R.string.edit_preset) + " " + preset.getName());
            eqTextView.setFocusable(false);
            actionButton.setVisibility(View.GONE);
            controllerButton.setVisibility(View.GONE);
            mediaPicker.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            
            setEqualizerPresetBands(preset.getBands());
        }
        
        /**
         * Leaving edit mode already refreshes the bars, so forceUpdate matters only when not
         * editing.
         */
        public void checkAndSetEqualizerNormalMode(boolean forceUpdate) {
            if (inEditMode) {
                setEqualizerNormalMode();
            }else if (forceUpdate){
                updateEqualizerUI();
            }
        }
        
        /**
         * Restores the normal buttons and title. updateEqualizerUI is needed so that bars left at
         * preset values during an edit match the effect again.
         */
        private void setEqualizerNormalMode() {
            inEditMode = false;
            eqTextView.setText(R.string.equalizer);
            actionButton.setVisibility(View.VISIBLE);
            controllerButton.setVisibility(View.VISIBLE);
            mediaPicker.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            updateEqualizerUI();
        }
        
        /**
         * Fills at most as many bars as both the effect and the preset have; an empty or null list
         * changes nothing. For example, with a range of -1500 to 1500, a gain of 300 sets the
         * bar's progress to 1800.
         */
        private void setEqualizerPresetBands(List<EqualizerPreset.EqualizerPresetBand> bands) {
            if (bands == null || bands.size() == 0) {
                return;
            }
            
            short bandNumber = equalizer.getNumberOfBands();
            try {
                for (short i = 0; i < bandNumber && i < bands.size(); i++) {
			final short band = i;

                        VerticalSeekBar bar = (VerticalSeekBar) mLinearLayout.findViewById(band);
				
                        bar.setProgress(bands.get(i).getGain() - minEQLevel);			
		}
            } catch (UnsupportedOperationException msg) {
			Log.w("EqualizerApp", msg);
	    }
        }
        
        /**
         * The inverse of setEqualizerPresetBands: one level per band, each being bar progress plus
         * minEQLevel. It returns null if the effect reports the operation as unsupported.
         */
        private List<Integer> getEqualizerPresetBands() {
            short bandNumber = equalizer.getNumberOfBands();
            List<Integer> bands = null;
            try {
                bands = new ArrayList<Integer>();
                for (short i = 0; i < bandNumber; i++) {
			VerticalSeekBar bar = (VerticalSeekBar) mLinearLayout.findViewById(i);
                        bands.add(bar.getProgress() + minEQLevel);
		}
            } catch (UnsupportedOperationException msg) {
			Log.w("EqualizerApp", msg);
			bands = null;
	    }
            
            return bands;
        }

	/**
	 * Builds the title, the stats row of frequency and gain labels, and the row of bars, then
	 * subscribes to the effect's parameter changes. It needs controllerButton and saveButton to
	 * exist already.
	 */
	private void setupEqualizerFxAndUI() {
		eqTextView = new TextView(context);
		eqTextView.setTextColor(Color.BLACK);
		eqTextView.setTypeface(Typeface.DEFAULT_BOLD);
                eqTextView.setPadding(0, dipsToPixels(7,context), 0, dipsToPixels(9,context));
                

                // A disabled effect gets a different title, and the level menu and save buttons
                // are disabled; the bars are disabled further down for the same reason.
                if (equalizer.getEnabled()) {
                    eqTextView.setText(R.string.equalizer);
                    controllerButton.setEnabled(true);
                    saveButton.setEnabled(true);
					
                } else {
                    eqTextView.setText(R.string.equalizer_disabled);
                    controllerButton.setEnabled(false);
                    saveButton.setEnabled(false);
                }
		mLinearLayout.addView(eqTextView);

		short bands = equalizer.getNumberOfBands();
                // Fallback range of ±1000 mB, used if the effect cannot report its real range.
                minEQLevel = (short)-1000;
                short maxEQLevel = (short)1000;
                
		try {
			minEQLevel = equalizer.getBandLevelRange()[0];
			maxEQLevel = equalizer.getBandLevelRange()[1];
		} catch (UnsupportedOperationException msg) {
			Log.w("EqualizerApp", msg);
                        Toast.makeText(context,R.string.equalizerUnsupportedExceptionGet,Toast.LENGTH_LONG).show();
		} catch (RuntimeException msg) {
			Log.w("EqualizerApp", msg);
		}

		
		LinearLayout masterLayout = new LinearLayout(context);
		LinearLayout.LayoutParams masterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                masterLayout.setLayoutParams(masterParams);
		masterLayout.setOrientation(LinearLayout.VERTICAL);
                masterLayout.setPadding(0, 0, 0, dipsToPixels(5,context));
		mLinearLayout.addView(masterLayout);
		
		LinearLayout equalizerLayout = new LinearLayout(context);
		LinearLayout.LayoutParams eqParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The bars area has weight 25 against weight 1 for the stats row, so it takes nearly all
		// the height both share.
		eqParams.weight = 25;
		equalizerLayout.setLayoutParams(eqParams);
		equalizerLayout.setOrientation(LinearLayout.HORIZONTAL);
                equalizerLayout.setBackgroundColor(Color.parseColor("#bfbfbf"));
		equalizerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		masterLayout.addView(equalizerLayout);
		
		LinearLayout statsLayout = new LinearLayout(context);
		LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		statsParams.weight = 1;
		statsLayout.setLayoutParams(statsParams);
		statsLayout.setOrientation(LinearLayout.HORIZONTAL);
                statsLayout.setBackgroundColor(Color.parseColor("#bfbfbf"));
		statsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		masterLayout.addView(statsLayout);
		
		for (short i = 0; i < bands; i++) {
			
			final short band = i;
                        // If the frequency or the level cannot be read, both stay 0; with a
                        // frequency of 0, the band's labels are left empty.
                        int centerFreq = 0;
                        short level = 0;
	
			try {
				centerFreq = equalizer.getCenterFreq(band);
				level = equalizer.getBandLevel(band);
			} catch (UnsupportedOperationException msg) {
				Log.w("EqualizerApp", msg);
				centerFreq = 0;
				level = 0;
	        } catch (RuntimeException msg) {
				Log.w("EqualizerApp", msg);
				centerFreq = 0;
				level = 0;
	        }
		
			// Before the first band, an empty 30 dip column is added to the stats row to line up
			// with the dB scale column added to the bars row.
			if(i ==0){
			  LinearLayout mStatView = new LinearLayout(context);
			  LinearLayout.LayoutParams statsLayoutParams = new LinearLayout.LayoutParams(dipsToPixels(30,context), LinearLayout.LayoutParams.WRAP_CONTENT);
			  mStatView.setLayoutParams(statsLayoutParams);
			  mStatView.setOrientation(LinearLayout.VERTICAL);
			  statsLayout.addView(mStatView);
			}
			
			LinearLayout mStatView = new LinearLayout(context);
			LinearLayout.LayoutParams statsLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			statsLayoutParams.weight = 1;
			mStatView.setLayoutParams(statsLayoutParams);
			mStatView.setOrientation(LinearLayout.VERTICAL);
				
			TextView freqTextView = new TextView(context);
			freqTextView.setSingleLine();
			freqTextView.setTextColor(Color.parseColor("#1d1d1d"));
			freqTextView.setFocusable(false);
			freqTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			freqTextView.setGravity(Gravity.CENTER);
			
			
			TextView freqValue = new TextView(context);
			freqValue.setTextColor(Color.parseColor("#1d1d1d"));
			freqValue.setFocusable(false);
			// A gain label's id is the band index plus 100; updateGainUi uses this to find it from
			// a bar's id.
			freqValue.setId(band + 100);
			freqValue.setSingleLine();
			freqValue.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			freqValue.setGravity(Gravity.CENTER);
                        freqValue.setPadding(0, 0,0, dipsToPixels(5,context));
			
			if(centerFreq != 0) {
				// getCenterFreq returns milliHertz, so dividing by 1000 gives Hz; for example,
				// 60000 becomes 60 Hz.
				int centerFreqHz = centerFreq / 1000;
				freqTextView.setText(formatFrequency(centerFreqHz));
				setGainLevel(freqValue, level);
			}

			mStatView.addView(freqTextView);
			mStatView.addView(freqValue);
			
			statsLayout.addView(mStatView);
                        
                        // In portrait, reaching the sixth band hides the whole stats row, not just
                        // that band's column.
                        if(inPortraitMode(context) && i > 4){
                          statsLayout.setVisibility(View.GONE);
                        }
			
			// Before the first bar, a 30 dip column is added with the max, 0 and min dB labels
			// pinned to its top, center and bottom. For example, a minimum of -1500 mB shows as
			// "-15 dB", since the integer division drops the remainder.
			if (i==0) {
			  RelativeLayout row = new RelativeLayout(context);
			  RelativeLayout.LayoutParams rowLayoutParams = new RelativeLayout.LayoutParams(dipsToPixels(30,context), LayoutParams.MATCH_PARENT);
                          row.setPadding(0,dipsToPixels(10,context) , 0, dipsToPixels(10,context));
			  row.setLayoutParams(rowLayoutParams);
					
			  TextView minDbTextView = new TextView(context);
			  minDbTextView.setTextColor(Color.BLACK);
			  minDbTextView.setFocusable(false);
                          minDbTextView.setTextSize(8);
			  minDbTextView.setSingleLine();
			  minDbTextView.setGravity(Gravity.BOTTOM);
                          minDbTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			  RelativeLayout.LayoutParams minDbParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			  minDbParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			  minDbTextView.setLayoutParams(minDbParams);
			  minDbTextView.setText(minEQLevel/100 + " dB");
			  
			  TextView midDbTextView = new TextView(context);
			  midDbTextView.setTextColor(Color.BLACK);
			  midDbTextView.setFocusable(false);
                          midDbTextView.setTextSize(8);
			  midDbTextView.setSingleLine();
	                  midDbTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			  RelativeLayout.LayoutParams midDbParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			  midDbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			  midDbTextView.setLayoutParams(midDbParams);
			  midDbTextView.setText("0 dB");
			  
			  TextView maxDbTextView = new TextView(context);
			  maxDbTextView.setTextColor(Color.BLACK);
                          maxDbTextView.setTextSize(8);
			  maxDbTextView.setSingleLine();
	                  maxDbTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			  maxDbTextView.setFocusable(false);
			  RelativeLayout.LayoutParams maxDbParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			  maxDbParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			  maxDbTextView.setLayoutParams(maxDbParams);
			  maxDbTextView.setText( "+" + maxEQLevel/100 + " dB");
			
			  row.addView(maxDbTextView);
			  row.addView(midDbTextView);
			  row.addView(minDbTextView);
			  equalizerLayout.addView(row);
			}
				
			LinearLayout row = new LinearLayout(context);
                        int width = LayoutParams.MATCH_PARENT;
                        // On large screens the bar row is 225 dip tall; otherwise it fills its
                        // parent. The second LayoutParams argument is the height.
                        if(isAtLeastLarge()){
                          width = dipsToPixels(225,context);
                        }
			LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, width);
			rowLayoutParams.weight = 1;
			row.setLayoutParams(rowLayoutParams);
			row.setGravity(Gravity.CENTER);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setPadding(0, dipsToPixels(10,context), 0, dipsToPixels(10,context));
						
			TextView minDbTextView = new TextView(context);
			minDbTextView.setTextColor(Color.BLACK);
			minDbTextView.setFocusable(false);
			minDbTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			minDbTextView.setText(minEQLevel/100 + " dB");
			
			TextView maxDbTextView = new TextView(context);
			maxDbTextView.setTextColor(Color.BLACK);
			maxDbTextView.setFocusable(false);
			maxDbTextView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			maxDbTextView.setText(maxEQLevel/100 + " dB");
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			VerticalSeekBar bar = new VerticalSeekBar(context);
			bar.setMinimumWidth(dipsToPixels(11,context));
			bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.scrubber_equalizer));
			bar.setThumb(context.getResources().getDrawable(R.drawable.scrubber_control_equalizer));
			bar.setThumbOffset(0);
			// A bar's id is its band index; setEqualizerPresetBands, getEqualizerPresetBands,
			// updateEqualizerUI and the parameter listener all rely on this to find it.
			bar.setId(band);
                        if(band == 0){
                          bar.setNextFocusUpId(PLAY_BUTTON_ID);
                        }
			bar.setLayoutParams(layoutParams);
			// Progress runs from 0 to max minus min. For example, with a range of ±1500, the bar
			// spans 0 to 3000 and 0 mB sits at 1500.
			bar.setMax(maxEQLevel - minEQLevel);
			
			try {
				bar.setProgress(equalizer.getBandLevel(band) - minEQLevel);
			} catch (UnsupportedOperationException msg) {
				Log.w("EqualizerApp", msg);
			} catch (RuntimeException msg) {
				Log.w("EqualizerApp", msg);
			}
				
			bar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
				
				// The effect is written only when a drag ends, and only outside edit mode. The
				// same preset reset and notification refresh as in resetPreset follow, then the
				// listener is called.
				public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                                      if(!inEditMode){
				        try {
						equalizer.setBandLevel(band, (short) (seekBar.getProgress() + minEQLevel));
				        } catch (UnsupportedOperationException msg) {
					        Log.w("EqualizerApp", msg);
				        } catch (IllegalStateException e) {
				                 Log.w("EqualizerApp",  e);
			                } catch (RuntimeException msg) {
					        Log.w("EqualizerApp", msg);
				        }

                                        MainActivity.editor.putInt("preset", -1);
                                        MainActivity.editor.commit();

                                        mAudioUtils.updateNotification();
                                        fireEqualizerChanged();
                                      }
				}   
				
				public void onStartTrackingTouch(VerticalSeekBar seekBar) {
				}
				
				
				// Runs for every progress change, including ones made in code, so the band's gain
				// label follows both drags and programmatic updates.
				public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
				  updateGainUi(seekBar.getId(), minEQLevel + progress);
				}
			});
			row.addView(bar);
                        
                        // In portrait, each bar from the sixth band on is hidden.
                        if (inPortraitMode(context) && i > 4) {
                            row.setVisibility(View.GONE);
                        }
				
		if (equalizer.getEnabled()) {
		    bar.setEnabled(true);
		} else {
		    bar.setEnabled(false);
                }
			
		equalizerLayout.addView(row);
		}
			
		// Keeps the bars in step with level changes made elsewhere on the same effect. Setting the
		// bar's progress also updates its gain label through onProgressChanged. A change of the
		// current preset only triggers the listener.
		equalizer.setParameterListener(new Equalizer.OnParameterChangeListener() {
			public void onParameterChange(Equalizer effect, int status, int param1, int param2, int value) {
				if (status == Equalizer.SUCCESS) {
                                    // band level changed
					if (param1 == Equalizer.PARAM_BAND_LEVEL) {
                                                final short paramBand = (short) param2;
						final short level = (short) value;
                              
                                                
						 VerticalSeekBar bar = (VerticalSeekBar) mLinearLayout.findViewById(paramBand);
                                                                 bar.setProgress(level - minEQLevel);
					              
                                                fireEqualizerChanged();
                                        } else if(param1 == Equalizer.PARAM_CURRENT_PRESET){
                                                fireEqualizerChanged();
                                        }
				}
						
			}
		});
		
		// forces the first seek bar to redraw its progress drawable
		setSeekBarHack();
	}
        
        /**
         * True for landscape on a screen smaller than large; the constructor then hides everything
         * except the bars.
         */
        private boolean shouldHide(Context context){
          return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !isAtLeastLarge();
        }
        
        private boolean inPortraitMode(Context context){
          return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        }
		
	/**
	 * Band 0's bar is found by id 0. Adding one step also runs onProgressChanged, which updates
	 * its gain label. In this class, the effect is written only from onStopTrackingTouch.
	 */
	private void setSeekBarHack() {
		VerticalSeekBar bar = (VerticalSeekBar) mLinearLayout.findViewById(0);
                bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.scrubber_equalizer));
		bar.incrementProgressBy(1);
	}
			
	/**
	 * Below 1000 Hz, the value is shown in Hz. Otherwise the integer division happens before the
	 * BigDecimal is built, so 3600 Hz becomes 3 kHz; setScale with UP then has no fraction left to
	 * round.
	 */
	private String formatFrequency(int freq) {
		if (freq < 1000)
		  return freq + " Hz";
		BigDecimal level = new BigDecimal(freq / 1000);
		level = level.setScale(0,RoundingMode.UP);
		return level + " kHz";
    }
			
	/**
	 * Before Ice Cream Sandwich, the label shows tenths of a dB: -350 mB gives -35, and moving the
	 * point left gives -3.5. From that version on, whole dB are shown: -350 gives -3 and 250 gives
	 * +2. Zero has no plus sign in either case.
	 */
	private static void setGainLevel(TextView textView, short levelInMilliBells) {
                int version = Build.VERSION.SDK_INT;
		if(version < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BigDecimal level = new BigDecimal(levelInMilliBells / 10);
			if (levelInMilliBells > 0) 
			  textView.setText("+" + level.movePointLeft(1));							
			else
				textView.setText(""+ level.movePointLeft(1));
		} else {
			BigDecimal level = new BigDecimal(levelInMilliBells / 100);
			   if (levelInMilliBells > 0) 
			     textView.setText("+" + level);							
				 else
			     textView.setText("" + level);
		}
	}
			
	/**
	 * Finds the gain label by the bar id plus 100. Although the parameter is named progress,
	 * callers pass the level in millibels (minEQLevel plus progress).
	 */
	private void updateGainUi(int id, int progress){
		TextView textView = (TextView) mLinearLayout.findViewById(id + 100);
                setGainLevel(textView, (short)progress);
	}
        
        /**
         * Public entry for a refresh: it does nothing when there is no effect or the effect is
         * disabled, and it logs instead of throwing.
         */
        public void updateEqUI(){
          try {
                if (equalizer != null && equalizer.getEnabled()) {
                  updateEqualizerUI();
                }
	   } catch (UnsupportedOperationException msg) {
			Log.w("EqualizerApp", msg);
	   } catch (RuntimeException msg) {
			Log.w("EqualizerApp", msg);
	   }
        }
			
        /**
         * Moves each bar to its band's current level. The first failure ends the loop, so bars
         * after it keep their old positions.
         */
        private void updateEqualizerUI() {
                short bands = equalizer.getNumberOfBands();
		for (short i = 0; i < bands; i++) {
		   try {
			VerticalSeekBar bar = (VerticalSeekBar) mLinearLayout.findViewById(i);
                                bar.setProgress(equalizer.getBandLevel(i) - minEQLevel);
		   } catch (UnsupportedOperationException msg) {
			Log.w("EqualizerApp", msg);
			break;
	   	   } catch (RuntimeException msg) {
			Log.w("EqualizerApp", msg);
			break;
		   }
		}
	}	

	/**
	 * Besides the visualizer view, this creates the whole button row, including the edit and
	 * cancel buttons, which start hidden. The other setup steps and the listener setup depend on
	 * these buttons.
	 */
	private void setupVisualizerFxAndUI() {
		mVisualizerView = new VisualizerView(context);
		mVisualizerView.setFocusable(false);
		mVisualizerView.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT,
				(int) (VISUALIZER_HEIGHT_DIP * context.getResources()
						.getDisplayMetrics().density)));
		mLinearLayout.addView(mVisualizerView);
                
                mediaControl = new LinearLayout(context);
		mediaControl.setGravity(Gravity.CENTER_HORIZONTAL);
		mediaControl.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mediaControl.setOrientation(LinearLayout.HORIZONTAL);
                
                // Button sizes are in dip and become pixels through convertDip; icon buttons are
                // 72 dip wide, or 68 on large screens.
                int buttonWidth = 72;
		if (isAtLeastLarge()) {
		   buttonWidth = 68;
		}
                
                // Despite the name, this width is used by the text edit and cancel buttons: 145
                // dip, or 130 on large screens.
                int saveButtonWidth = 145;
                if (isAtLeastLarge()) {
                   saveButtonWidth = 130;
		}
                
                int buttonHeight = 53;

		actionButton = new ImageButton(context);
		actionButton.setLayoutParams(new ViewGroup.LayoutParams(convertDip(buttonWidth), convertDip(buttonHeight)));
		actionButton.setImageResource(R.drawable.ic_menu_play_clip);
		actionButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		mediaControl.addView(actionButton);
                
                mediaPicker = new ImageButton(context);
		mediaPicker.setLayoutParams(new ViewGroup.LayoutParams(convertDip(buttonWidth), convertDip(buttonHeight)));
		mediaPicker.setImageResource(R.drawable.ic_menu_archive);
		mediaPicker.setBackgroundResource(R.drawable.btn_default_holo_light);
		mediaControl.addView(mediaPicker);

		controllerButton = new ImageButton(context);
		controllerButton.setLayoutParams(new ViewGroup.LayoutParams(convertDip(buttonWidth), convertDip(buttonHeight)));
		controllerButton.setImageResource(R.drawable.ic_menu_sort_by_size);
		controllerButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		mediaControl.addView(controllerButton);
                
                saveButton = new ImageButton(context);
		saveButton.setLayoutParams(new ViewGroup.LayoutParams(convertDip(buttonWidth), convertDip(buttonHeight)));
		saveButton.setImageResource(R.drawable.ic_menu_save);
		saveButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		mediaControl.addView(saveButton);
                
                editButton = new Button(context);
		editButton.setLayoutParams(new ViewGroup.LayoutParams(convertDip(saveButtonWidth), convertDip(buttonHeight)));
                editButton.setText(R.string.save_changes);
                editButton.setTextColor(Color.BLACK);
                editButton.setTextSize(14);
                editButton.setSingleLine(true);
                editButton.setEllipsize(TextUtils.TruncateAt.END);
		editButton.setBackgroundResource(R.drawable.btn_default_holo_light);
                editButton.setVisibility(View.GONE);
		mediaControl.addView(editButton);
                
                cancelButton = new Button(context);
		cancelButton.setLayoutParams(new ViewGroup.LayoutParams(convertDip(saveButtonWidth), convertDip(buttonHeight)));
                cancelButton.setText(R.string.cancel);
                cancelButton.setTextColor(Color.BLACK);
                cancelButton.setTextSize(14);
		cancelButton.setBackgroundResource(R.drawable.btn_default_holo_light);
                cancelButton.setVisibility(View.GONE);
		mediaControl.addView(cancelButton);

		mLinearLayout.addView(mediaControl);
			
		try {
			// Session 0 attaches the visualizer to the output mix. Capture size can only be
			// changed while the visualizer is disabled, which is why it is disabled here first.
			// Capture runs at half the maximum rate, with waveform data only and no FFT. If any
			// step fails, mVisualizer may be null, or it may exist but not be fully set up.
			mVisualizer = new Visualizer(0);
			mVisualizer.setEnabled(false);
			mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
				
				public void onWaveFormDataCapture(Visualizer visualizer,
						byte[] bytes, int samplingRate) {
					// Each waveform capture is handed to the view for drawing.
					mVisualizerView.updateVisualizer(bytes);
				}
				
				public void onFftDataCapture(Visualizer visualizer,
						byte[] bytes, int samplingRate) {
				}
			}, Visualizer.getMaxCaptureRate() / 2, true, false);
		   } catch (UnsupportedOperationException msg) {
				Log.w("EqualizerApp",  msg);
		   } catch (RuntimeException msg) {
				Log.w("EqualizerApp", msg);
		   }

	}
                
               
                
        /**
         * Replaces any earlier listener; passing null turns notifications off.
         */
        public void setEqualizerChangedListener(EqualizerChangedListener l)
        {
          mEqualizerChangedListener = l;
        }
        
        public interface EqualizerChangedListener
        {
          public void equalizerChanged();
        }
        
        /**
         * Called after any level change made by the bars, the level menu or the effect's parameter
         * listener.
         */
        void fireEqualizerChanged()
	{
		if (mEqualizerChangedListener != null)
			mEqualizerChangedListener.equalizerChanged();
	}
        
        /**
         * Uses the same conversion as dipsToPixels: 72 dip at density 1.5 gives 108 px.
         */
        public int convertDip(int dips){
	  return (int)(dips * context.getResources().getDisplayMetrics().density);
        }
        
   /**
    * The SDK check picks the builder that takes a theme, which exists only from API 11 on.
    * Confirming overwrites the preset's bands with the current bar levels, then optionally asks
    * the launcher to install a shortcut to it.
    */
   private void showOverrideDialog(final EqualizerPreset preset, final boolean addShortcut)
    {
        final AlertDialog.Builder alert;
        if (Build.VERSION.SDK_INT > 10) {
		alert = new AlertDialog.Builder(context,android.R.style.Theme_Holo_Panel);
	} else {
		alert = new AlertDialog.Builder(context);
	}
        alert.setTitle(R.string.overwrite_preset).
                setMessage(R.string.overwrite_preset_message).
                setIcon(android.R.drawable.ic_dialog_alert).
                setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        preset.UpdateBands(getEqualizerPresetBands());
                         if (addShortcut) {
                            Intent intent = AApplication.createShortcutIntent(context, preset);
                            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                            context.sendBroadcast(intent);
                         }
                         Toast.makeText(context, context.getText(R.string.preset) + " " + preset.getName() + " " + context.getText(R.string.has_been_updated), 
                                 Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }
    
    /**
     * An empty name only shows a toast. A name that already exists goes to the overwrite dialog. A
     * new name saves the effect's current levels through AudioUtils, reloads the preset by the
     * returned id, adds it to the custom presets list, and optionally asks for a launcher
     * shortcut.
     */
    private void showSaveDialog () {
        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.save_preset, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.new_custom_preset).
                setView(textEntryView).
                setPositiveButton(R.string.save,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();
                        EditText entry = (EditText) textEntryView.findViewById(R.id.profileName);
                        CheckBox addShortcut = (CheckBox) textEntryView.findViewById(R.id.shortcut);
                        
                        String presetName = entry.getText().toString();

                        if (!TextUtils.isEmpty(presetName)) {
                            final EqualizerPreset preset = EqualizerPreset.getEqualizerPresetByName(context, presetName);
                            if(preset != null){
                             showOverrideDialog(preset,addShortcut.isChecked());
                            }
                            else{
                              final EqualizerPreset newPreset = 
                                      EqualizerPreset.getEqualizerPresetById(context, mAudioUtils.savePreset(presetName, equalizer, null));
                              // The custom presets fragment is looked up by id in this activity's
                              // fragment manager and extended directly through its adapter.
                              CustomPresetsFragment pList = (CustomPresetsFragment)
                                      context.getSupportFragmentManager().findFragmentById(R.id.frag_custompresets);
			      pList.presetAdapter.add(newPreset);
                              Toast.makeText(context, R.string.custom_preset_saved, Toast.LENGTH_SHORT).show();
                         
                              if(addShortcut.isChecked()){
                                Intent intent = AApplication.createShortcutIntent(context, newPreset);
                                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                context.sendBroadcast(intent);
                              }
                            }
                        } else {
                            Toast.makeText(context, R.string.name_cannot_be_empty, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }
}
