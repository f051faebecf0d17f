/*
 * Keeps one set of Android audio effects (equalizer, bass boost, virtualizer and preset reverb)
 * alive in a background service and keeps them in step with the app's default shared preferences.
 * onCreate queries which effect types the device supports, builds each instance through the Init
 * methods, then pushes stored levels into them through the Reset methods; the Save methods write
 * levels and on-flags back before the service stops. onStartCommand dispatches on an integer job
 * extra: a new audio session rebuilds the effects, headset, widget and master-button jobs
 * recompute enabled states, and music-player broadcasts go to genre lookup in AudioUtils, which
 * may apply a preset and report back through mHandler. The foreground notification, the widget and
 * self-stopping all depend on whether any effect instance is currently enabled.
 */
package com.jalneren.equalizer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import com.torredex.winamp.model.ShoutCastStation;
import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Clients either start it with an EXTRA_JOB intent or bind to it and reach the live effect objects
 * through LocalBinder and the getters.
 */
public class UpdateService extends Service {

    /**
     * The one store that every Init, Reset and Save method reads or writes; it is assigned first
     * in onCreate, before any effect is built.
     */
    private SharedPreferences prefs;

    /**
     * Id of the last chosen equalizer preset; -1 or absent means none, and ResetEqualizer then
     * keeps only the restored band levels.
     */
    public static final String PREFS_PRESET = "preset";

    public static final String PREFS_PRESET_REVERB_ON = "reverbOn";

    /**
     * Stored PresetReverb preset number; ResetReverb skips it while absent (-1).
     */
    private static final String PREFS_PRESET_REVERB = "reverb";

    public static final String PREFS_EQUALIZER_ON = "equalizerOn";

    public static final String PREFS_VIRTUALIZER_ON = "virtualizerOn";

    /**
     * Bass boost strength stored as an int and cast to short on restore.
     */
    private static final String PREFS_BASS = "bass";

    private static final String PREFS_VIRTUALIZER = "virtualizer";

    /**
     * Prefix of the per-band level keys: the band index is appended, so band 3 lives under
     * "band3", holding the value getBandLevel returned.
     */
    private static final String PREFS_BAND = "band";

    public static final String PREFS_BASSBOOST_ON = "bassboostOn";

    /**
     * Effect type UUIDs compared against AudioEffect.Descriptor.type; only the preset reverb,
     * equalizer, bass boost and virtualizer types are passed to isEffectSupported in this class.
     */
    public final static UUID EFFECT_TYPE_ENV_REVERB  = UUID.fromString("c2e5d5f0-94bd-4763-9cac-4e234d06839e");

    public final static UUID EFFECT_TYPE_PRESET_REVERB  = UUID.fromString("47382d60-ddd8-11db-bf3a-0002a5d5c51b");

    public final static UUID EFFECT_TYPE_EQUALIZER  = UUID.fromString("0bed4300-ddd6-11db-8f34-0002a5d5c51b");

    public final static UUID EFFECT_TYPE_BASS_BOOST  = UUID.fromString("0634f220-ddd4-11db-a0fc-0002a5d5c51b");

    public final static UUID EFFECT_TYPE_VIRTUALIZER =UUID.fromString("37cc2c00-dddd-11db-8577-0002a5d5c51b");

    public final static UUID EFFECT_TYPE_NULL = UUID.fromString("ec7178ec-e5e1-4432-a3f4-4657e6795210");


    
    public static final String PREFS_AUTO_DETECT = "autoDetect";
    
    /**
     * Result of AudioEffect.queryEffects in onCreate; null when that call ran out of memory, which
     * makes isEffectSupported report every type unsupported so no effect is created.
     */
    private AudioEffect.Descriptor[] effectsSupported;
    
    /**
     * Each effect field is null when its type is unsupported, construction failed, or a later call
     * on it threw and the catch block dropped it; every caller checks for null first.
     */
    private Equalizer eq = null;

    private BassBoost bb = null;

    private Virtualizer virt = null;

    private PresetReverb reverb = null;




    public static final String PREFS_MASTER_ON = "masterOn";
    
    /**
     * Carries one of the JOB_ constants; an intent without it, or the null intent of a sticky
     * restart, is handled as JOB_UNDEFINED.
     */
    public final static String EXTRA_JOB    = "job";

    /**
     * Preset id read by applyShortcutPreset; a missing value yields -1.
     */
    public final static String EXTRA_ID     = "presetId";
    
    /**
     * Broadcast action of a music player; its package prefix selects the vendor tag in
     * JOB_MUSIC_PLAYER.
     */
    public final static String EXTRA_ACTION = "action";

    /**
     * Boolean read by JOB_FOREGROUND_SERVICE_CHANGED; when absent the statusShortcut preference is
     * used instead.
     */
    public final static String EXTRA_FOREGROUND = "foreground";

    /**
     * Only reapplies stored levels through resetFx; existing instances are not rebuilt.
     */
    public static final int JOB_UNDEFINED           = -1;

    /**
     * Shares its handling with JOB_WIDGET_UPDATE: refresh the widget, then stop if nothing is
     * enabled.
     */
    public static final int JOB_BOOT                = 0; 

    public static final int JOB_WIDGET_UPDATE       = 1;

    public static final int JOB_EQUALIZER_REINIT    = 2;

    /**
     * Saves every effect and then falls through to the same widget refresh and stop check as
     * JOB_BOOT.
     */
    public static final int JOB_EQUALIZER_EXIT      = 3;

    public static final int JOB_HEADSET_IN          = 4;

    public static final int JOB_HEADSET_OUT         = 5; 

    public static final int JOB_MUSIC_PLAYER        = 6;

    public static final int JOB_APPLY_SHORTCUT      = 7; 

    public static final int JOB_FOREGROUND_SERVICE_CHANGED = 8;


    /**
     * Carries AudioEffect.EXTRA_AUDIO_SESSION; the effects are rebuilt only when that id differs
     * from mAudioSession.
     */
    public static final int JOB_NEW_AUDIO_SESSION   = 9;


    /**
     * Saves, refreshes the widget and stops the service, returning START_NOT_STICKY.
     */
    public static final int JOB_EQUALIZER_KILL      = 10;

    
    /**
     * Toggles the master flag, or forces master and equalizer on when every effect flag is off.
     */
    public static final int JOB_WIDGET_MASTER_BUTTON = 11;


    /**
     * Acquire and release the partial wake lock on request.
     */
    public static final int JOB_ENABLE_WAKELOCK = 12;

    public static final int JOB_DISABLE_WAKELOCK = 13;



    
   
    

    

    /**
     * Message codes handled by mHandler alongside AudioUtils.GENRE_FOUND.
     */
    private final int PRESET_APPLIED = 1;

    private final int PRESET_NOT_APPLIED = 2;

    /**
     * Created together with each new equalizer instance and bound to it, so a forced rebuild of
     * the equalizer also replaces the updater; null until an equalizer exists, which makes
     * UpdateWidget do nothing.
     */
    private WidgetUpdater widgetUpdater;


    /**
     * Current foreground notification; null means the service is not in foreground, and
     * updateForegroundServiceStatus uses that to choose startForeground over a plain notify.
     */
    private Notification notification;

    /**
     * Vendor tags chosen from the action prefix in onStartCommand and compared in
     * handleMusicPlayerEvent to decide how a track's genre is found.
     */
    private final String VENDOR_ANDROID = "android";

    private final String VENDOR_HTC = "htc";

    private final String VENDOR_WINAMP = "winamp";

    private final String VENDOR_MYTOUCH4G = "mytouch4g";

    private final String VENDOR_SAMSUNG = "samsung";

    private final String VENDOR_SCROBBLE = "scrobble";

    private final String VENDOR_PLAYERPRO = "playerpro";
    
    private final String VENDOR_VALREVEL = "valrevel";
    
    private  final String VENDOR_REALPLAYER  = "real";
    
    private final String VENDOR_UBERMUSIC  = "ubermusic";
    
    private final String VENDOR_MIUI = "miui";
    

    /**
     * Applies presets and resolves genres; created in onCreate before resetFx, since
     * ResetEqualizer applies a stored preset through it.
     */
    private AudioUtils mAudioUtils;

    private PowerManager mPowerManager;

    /**
     * Session the equalizer, bass boost and virtualizer attach to; 0 until a JOB_NEW_AUDIO_SESSION
     * intent supplies another id.
     */
    private int mAudioSession = 0;

    /**
     * Non-null from acquireWakeLock until releaseWakeLock clears it.
     */
    private PowerManager.WakeLock mWakeLock;



    /**
     * Shows toasts on the thread that created the service. PRESET_APPLIED and GENRE_FOUND both
     * require a non-null msg.obj holding a preset name.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PRESET_APPLIED:
                    String presetName = msg.obj.toString();
                    Toast.makeText(UpdateService.this, presetName + " " + getText(R.string.preset_applied),
                            Toast.LENGTH_LONG).show();
                    break;
                case AudioUtils.GENRE_FOUND:
                    // a preset is being applied
                    String preset = msg.obj.toString();
                    Toast.makeText(UpdateService.this,
                            getText(R.string.applying_equalizer_preset) + " " + preset, Toast.LENGTH_LONG)
                            .show();
                    break;
                case PRESET_NOT_APPLIED:
                    Toast.makeText(UpdateService.this, R.string.equalizer_effect_is_currently_disabled,
                            Toast.LENGTH_LONG).show();
                    
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    public void onCreate() {
        // Preferences and the power manager must be set before the Init methods and
        // acquireWakeLock read them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean enableWakeLock = false;
        if (enableWakeLock) {
            acquireWakeLock();
        }
       
        // If the query runs out of memory the service keeps running with no supported effects, so
        // every Init method skips creation and all effect fields stay null.
        try {
            effectsSupported = AudioEffect.queryEffects();
        }
        catch (OutOfMemoryError msg) {
          Log.w("EqualizerApp", msg);
          effectsSupported = null;
        }

        mAudioUtils = new AudioUtils(this);
        // Instances are built first and stored levels restored second; the Reset methods do
        // nothing on null fields, so the reverse order would restore nothing.
        initFx(false);
        resetFx();
        // Runs after the effects exist, because it only goes foreground when at least one of them
        // is enabled.
        updateForegroundServiceStatus(prefs.getBoolean("statusShortcut", true));
    }
    
    /**
     * Pushes stored band levels, preset, strengths and reverb preset into whichever instances
     * exist; enabled states are left to the Init and EnableCheck methods.
     */
    private void resetFx() {
        ResetEqualizer();
        ResetBassBooster();
        ResetVirtualizer();
        ResetReverb();
    }
    
    /**
     * With forceRefresh true each existing instance is disabled, released and created anew; with
     * false existing instances are kept and only their enabled state is recomputed from
     * preferences.
     */
    private void initFx(boolean forceRefresh) {
        InitEq(forceRefresh);
        InitBassBooster(forceRefresh);
        InitVirtualizer(forceRefresh);
        InitReverb(forceRefresh);
    }
    
    /**
     * Recomputes the enabled state of bass boost, virtualizer and reverb only; the equalizer's
     * state is not touched here.
     */
    private void enableFxHeadPhones(){
        EnableCheckBassBooster();
        EnableCheckVirtualizer();
        EnableCheckReverb();   
    }
    
    /**
     * Linear scan of the descriptors from queryEffects; returns false when the query failed and
     * the array is null.
     */
    private boolean isEffectSupported(UUID effectType) {
        if (this.effectsSupported != null) {
            for (AudioEffect.Descriptor descrip : this.effectsSupported) {
                if (descrip.type.equals(effectType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates the equalizer at priority 0 on mAudioSession and enables it only when both its own
     * flag and the master flag are on; both default to true, so without stored preferences the
     * equalizer starts enabled. Any exception during creation or enabling leaves eq null.
     */
    private void InitEq(boolean forceRefresh) {
        if (this.isEffectSupported(EFFECT_TYPE_EQUALIZER)) {
            try {
                if (forceRefresh && this.eq != null) {
                    this.eq.setEnabled(false);
                    this.eq.release();
                    this.eq = null;
                }
                if (this.eq == null) {
                    this.eq = new Equalizer(0, mAudioSession);
                    // Refreshes the widget when a band level or the current preset of this
                    // instance changes; the identity check ignores events from any other equalizer
                    // instance.
                    this.eq.setParameterListener(new Equalizer.OnParameterChangeListener() {

                        @Override
                        public void onParameterChange(android.media.audiofx.Equalizer effect, int status,
                                int param1, int param2, int value) {
                            try {
                                if (effect == eq) {
                                    if (param1 == Equalizer.PARAM_BAND_LEVEL) {
                                        UpdateWidget();
                                    } else if (param1 == Equalizer.PARAM_CURRENT_PRESET) {
                                        UpdateWidget();
                                    }
                                }

                            } catch (IllegalStateException msg) {
                                Log.w("EqualizerApp", msg);
                            }
                        }
                    });
                    // A fresh updater per equalizer instance, so the widget always reads the live
                    // one.
                    this.widgetUpdater = new WidgetUpdater(this, this.eq);
                }
                boolean enable = prefs.getBoolean(PREFS_EQUALIZER_ON, true) && prefs.getBoolean(PREFS_MASTER_ON, true);
                this.eq.setEnabled(enable);
            } catch (Exception e) {
                this.eq = null;
            }
        }
    }

    /**
     * Same create-or-reuse pattern as InitEq, but the bass boost flag defaults to false, so the
     * effect stays disabled until that preference is set; no widget listener is attached.
     */
    private void InitBassBooster(boolean forceRefresh) {
        if (this.isEffectSupported(EFFECT_TYPE_BASS_BOOST)) {
            try {
                if (forceRefresh && this.bb != null) {
                    this.bb.setEnabled(false);
                    this.bb.release();
                    this.bb = null;
                }
                if (this.bb == null) {
                    this.bb = new BassBoost(0, mAudioSession);
                }
                boolean enable = prefs.getBoolean("bassboostOn", false) && prefs.getBoolean("masterOn", true);
                this.bb.setEnabled(enable);
            } catch (Exception e) {
                this.bb = null;
            }
        }
    }

    
    /**
     * Recomputes the enabled state of the existing instance without ever creating one; if
     * setEnabled throws, the field is set to null and later calls skip this effect.
     */
    private void EnableCheckBassBooster() {
        if (this.bb != null) {
            try {
                boolean enable = prefs.getBoolean("bassboostOn", false) && prefs.getBoolean("masterOn", true);
                this.bb.setEnabled(enable);
            } catch (Exception e) {
                this.bb = null;
            }
        }
    }

    /**
     * Same pattern as InitBassBooster for the virtualizer, whose flag also defaults to false.
     */
    private void InitVirtualizer(boolean forceRefresh) {
        if (this.isEffectSupported(EFFECT_TYPE_VIRTUALIZER)) {
            try {
                if (forceRefresh && this.virt != null) {
                    this.virt.setEnabled(false);
                    this.virt.release();
                    this.virt = null;
                }
                if (this.virt == null) {
                    this.virt = new Virtualizer(0, mAudioSession);
                }
                boolean enable = prefs.getBoolean("virtualizerOn", false) && prefs.getBoolean("masterOn", true);
                this.virt.setEnabled(enable);
            } catch (Exception e) {
                this.virt = null;
            }
        }
    }
    
    /**
     * Same as EnableCheckBassBooster for the virtualizer.
     */
    private void EnableCheckVirtualizer() {
        if (this.virt != null) {
            try {
                boolean enable = prefs.getBoolean("virtualizerOn", false) && prefs.getBoolean("masterOn", true);
                this.virt.setEnabled(enable);
            } catch (Exception e) {
                this.virt = null;
            }
        }
    }
    
    /**
     * Unlike the other three, the reverb is created on session 0 rather than mAudioSession, and a
     * forced rebuild creates it on session 0 again.
     */
    private void InitReverb(boolean forceRefresh) {
        if (this.isEffectSupported(EFFECT_TYPE_PRESET_REVERB)) {
            try {
                if (forceRefresh && this.reverb != null) {
                    this.reverb.setEnabled(false);
                    this.reverb.release();
                    this.reverb = null;
                }
                if (this.reverb == null) {
                    this.reverb = new PresetReverb(0, 0);
                }
                boolean enable = prefs.getBoolean(PREFS_PRESET_REVERB_ON, false) && prefs.getBoolean(PREFS_MASTER_ON, true);
                this.reverb.setEnabled(enable);
            } catch (Exception e) {
                this.reverb = null;
            }
        }
    }
    
    /**
     * Same as EnableCheckBassBooster for the reverb, using the reverbOn and masterOn flags.
     */
    private void EnableCheckReverb() {
        if (this.reverb != null) {
            try {
               
                boolean enable = (prefs.getBoolean(PREFS_PRESET_REVERB_ON, false) && prefs
                        .getBoolean(PREFS_MASTER_ON, true));
                this.reverb.setEnabled(enable);
            } catch (Exception e) {
               
                this.reverb = null;
            }
        }
    }
    
    /**
     * Passes the result of areAllEffectsDisabled to the widget; does nothing before an equalizer
     * was built.
     */
    private void UpdateWidget() {
        if (widgetUpdater != null) {
            widgetUpdater.doUpdate(areAllEffectsDisabled());
        }
    }
    
    /**
     * Restores each band from band0, band1 and so on, then applies the stored preset, if any,
     * after the bands.
     */
    private void ResetEqualizer() {
        if (this.eq != null) {
            try {
                for (short i = 0; i < this.eq.getNumberOfBands(); i++) {
                    // The stored int is cast to short and -1 marks absence, so a band actually
                    // stored at level -1 is also skipped and keeps its current level.
                    short level = (short) prefs.getInt(PREFS_BAND + i, -1);
                    if(level != -1) {
                        try {
                            this.eq.setBandLevel(i, level);
                        } catch (UnsupportedOperationException msg) {
                            Log.w("EqualizerApp", msg);
                        }
        
                    }
                }
    
                int preset_id = prefs.getInt(PREFS_PRESET, -1);
                if (preset_id != -1) {
                   EqualizerPreset preset = EqualizerPreset.getEqualizerPresetById(this, preset_id);
                   mAudioUtils.applyEqualizerPreset(preset, this.eq);
                }
            } catch (UnsupportedOperationException exc) {
                Log.w("EqualizerApp", exc);
                this.eq = null;
            } catch (RuntimeException msg) {
                Log.w("EqualizerApp", msg);
            }
        }
    }

    private void ResetBassBooster() {
        if (this.bb != null) {
            try {
                // Falls back to the current rounded strength, so without a stored value
                // setStrength writes back the present strength unchanged.
                short strength = (short) prefs.getInt(PREFS_BASS, this.bb.getRoundedStrength());
                this.bb.setStrength(strength);
            } catch (UnsupportedOperationException exc) {
                Log.w("EqualizerApp", exc);
                this.bb = null;
            } catch (RuntimeException msg) {
                Log.w("EqualizerApp", msg);
            }
        }
    }

    private void ResetVirtualizer() {
        if (this.virt != null) {
            try {
                // Same fallback as ResetBassBooster: without a stored value the current strength
                // is written back.
                short strength = (short) prefs.getInt(PREFS_VIRTUALIZER, this.virt.getRoundedStrength());
                this.virt.setStrength(strength);
            } catch (UnsupportedOperationException exc) {
                Log.w("EqualizerApp", exc);
                this.virt = null;
            } catch (RuntimeException msg) {
                Log.w("EqualizerApp", msg);
            }
        }
    }
    
    private void ResetReverb() {
        if (this.reverb != null) {
            try {
                // -1 is the absence marker; unlike the other Reset methods, errors here are only
                // logged and the reverb is never dropped.
                short preset = (short) prefs.getInt(PREFS_PRESET_REVERB, -1);
                if (preset != -1) {
                    this.reverb.setPreset(preset);
                }
            } catch (UnsupportedOperationException msg) {
                Log.w("EqualizerApp", msg);
            } catch (RuntimeException msg) {
                Log.w("EqualizerApp", msg);
            }
        }
    }
    
    /**
     * Accessors for bound clients; each effect getter may return null when that effect is
     * unsupported or was dropped after an error.
     */
    public int getAudioSessionID() {
        return mAudioSession;
    }

    public Equalizer getEqualizer() {
        return this.eq;
    }

    public BassBoost getBassBoost() {
        return this.bb;
    }

    public Virtualizer getVirtualizer() {
        return this.virt;
    }

    public PresetReverb getPresetReverb() {
        return this.reverb;
    }    

    /**
     * Returns START_STICKY unless JOB_EQUALIZER_KILL asked to stop, so after being killed the
     * service is restarted with a null intent, which is handled as JOB_UNDEFINED.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int startMode = START_STICKY;
        int job = JOB_UNDEFINED;
        if (intent != null) {
            job = intent.getIntExtra(EXTRA_JOB, JOB_UNDEFINED);
        }
        switch (job) {
            case JOB_NEW_AUDIO_SESSION:
                 // Defaults to 0 if the extra is missing; a repeat of the current session id skips
                 // the rebuild.
                 int audioSession = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
                 if (audioSession != mAudioSession) {
                     mAudioSession = audioSession;
                     // Effect instances are tied to a session when constructed, so they are
                     // recreated for the new one and the stored levels reapplied.
                     initFx(true);
                     resetFx();

                 }
               
                break;
            case JOB_APPLY_SHORTCUT:
                applyShortcutPreset(intent);
                // Stops the service if the shortcut left no effect enabled.
                killIfNoServicesEnabled();
                break;
            case JOB_EQUALIZER_EXIT:
                // No break: after saving, execution continues into the widget refresh and stop
                // check of JOB_BOOT and JOB_WIDGET_UPDATE.
                saveFx();
            case JOB_BOOT:
            case JOB_WIDGET_UPDATE:
                UpdateWidget();
                killIfNoServicesEnabled();
                break;

            case JOB_EQUALIZER_REINIT:
                 initFx(false);
                 resetFx();
                 break;
                
            case JOB_EQUALIZER_KILL:
                 saveFx();
                 UpdateWidget();
                 kill();
                 // NOT_STICKY keeps the system from restarting the service after this stopSelf.
                 startMode = Service.START_NOT_STICKY;
                 break;
                 
            case JOB_HEADSET_IN:
            case JOB_HEADSET_OUT:
                // A headset plug change only recomputes the enabled state of the non-equalizer
                // effects.
                enableFxHeadPhones();
                killIfNoServicesEnabled();
                break;
            case JOB_MUSIC_PLAYER:
                Log.d("EqualizerApp","handleing intent");
                String action = intent.getStringExtra(EXTRA_ACTION);
                if (action != null) {
                    // Prefixes are tested in order and the first match wins; matching is
                    // case-sensitive, and an unmatched action leaves vendor null so the event is
                    // ignored.
                    vendor = null;
                    if (action.startsWith("com.android.")) {
                        vendor = VENDOR_ANDROID;
                    } else if (action.startsWith("com.htc.")) {
                        vendor = VENDOR_HTC;
                    } else if (action.startsWith("com.torredex.")) {
                        vendor = VENDOR_WINAMP;
                    } else if (action.startsWith("com.real.")) {
                        vendor = VENDOR_MYTOUCH4G;
                    } else if (action.startsWith("com.samsung.")) {
                        vendor = VENDOR_SAMSUNG;
                    } else if (action.startsWith("net.jjc1138.")) {
                        vendor = VENDOR_SCROBBLE;
                    } else if (action.startsWith("com.tbig.")) {
                        vendor = VENDOR_PLAYERPRO;
                    } else if (action.startsWith("com.valreVel.")) {
                        vendor = VENDOR_VALREVEL;
                    } else if (action.startsWith("com.uberdroidstudio.")) {
                        vendor = VENDOR_UBERMUSIC;
                    } else if (action.startsWith("com.real.RealPlayer.")) {
                        vendor = VENDOR_REALPLAYER;
                    } else if (action.startsWith("com.miui.player")) {
                        vendor = VENDOR_MIUI;
                    } 
                    // Genre-based presets need the equalizer, so the event is dropped while it is
                    // null.
                    if (vendor != null && this.eq != null) {
                        handleMusicPlayerEvent(intent, vendor);
    
                    }
                }
                break;
            case JOB_FOREGROUND_SERVICE_CHANGED:
                 // Falls back to the statusShortcut preference when the intent has no foreground
                 // flag.
                 updateForegroundServiceStatus(intent.getBooleanExtra(EXTRA_FOREGROUND,prefs.getBoolean("statusShortcut", true)));
                 break;
            case JOB_WIDGET_MASTER_BUTTON:
                 SharedPreferences.Editor editor = prefs.edit();
                 // True only when all four per-effect flags are off, using the same defaults as
                 // the Init methods.
                 boolean noEffectsOn = !prefs.getBoolean(PREFS_EQUALIZER_ON, true)
                         && !prefs.getBoolean(PREFS_BASSBOOST_ON, false)
                         && !prefs.getBoolean(PREFS_VIRTUALIZER_ON, false)
                         && !prefs.getBoolean(PREFS_PRESET_REVERB_ON, false);

                 boolean masterOn;
                 // Example: every effect flag false and master false gives master true and
                 // equalizerOn true; with any effect flag on, masterOn is simply inverted.
                 if (noEffectsOn) {
                     masterOn = true;
                     editor.putBoolean(PREFS_EQUALIZER_ON, true);
                 } else {
                     masterOn = !prefs.getBoolean(PREFS_MASTER_ON, true);
                 }
                 editor.putBoolean(PREFS_MASTER_ON,masterOn );
                 // commit updates the preferences before initFx below reads them.
                 editor.commit();
                 // A non-forced init reuses the instances and recomputes each enabled state from
                 // the new master flag.
                 initFx(false);
                 resetFx();
                 // The notification is reconsidered because the set of enabled effects may have
                 // changed.
                 updateForegroundServiceStatus(prefs.getBoolean("statusShortcut",true));
                 UpdateWidget();
                 killIfNoServicesEnabled();
                 break;
                 
            case JOB_ENABLE_WAKELOCK:
                 acquireWakeLock();
                 break;
                 
            case JOB_DISABLE_WAKELOCK:
                 releaseWakeLock();
                 break;
                
            case JOB_UNDEFINED:
                // Sticky restart or an intent without a job: stored levels are reapplied to the
                // existing instances without rebuilding them.
                resetFx();
                
               
                break;
        }
        return startMode;
    }
    
    /**
     * Goes or stays foreground with an ongoing notification when requested and at least one effect
     * is enabled; otherwise clears the notification and leaves foreground. The first call creates
     * the notification and calls startForeground, later calls set a new ticker and repost it under
     * the same id.
     */
    private void updateForegroundServiceStatus(boolean isForeground) {
        Log.d("EqualizerApp", "notify:" + isForeground);
        if (isForeground && !areAllEffectsDisabled()) {
            // Create notification
            AudioUtils mAudio = new AudioUtils(this);
            // The preset name is shown only while the equalizer exists and is enabled; otherwise
            // preset is nulled so the ticker reports no preset.
            EqualizerPreset preset = mAudio.getCurrentPreset();
            String expandedText = getString(R.string.no_preset_selected);
            if (this.eq != null && this.eq.getEnabled()) {
                if (preset != null) {
                    expandedText = getText(R.string.current_preset) + " " + preset.getName();
                }
                
            } else {
                preset = null;
            }
            String expandedTitle = getText(R.string.equalizer).toString();

            // Reuse the activity if it is already at the top
            Intent launcher = new Intent(this, MainActivity.class);
            launcher.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent launchIntent = PendingIntent.getActivity(this, 0, launcher, 0);

            boolean update = true;
            // A null notification means the service is not foreground yet; update false selects
            // startForeground below.
            if (this.notification == null) {
                Log.d("EqualizerApp", "notifynull");
                update = false;
                this.notification = new Notification(R.drawable.stat_icon, getText(
                        R.string.equalizer_shortcut_enabled).toString(), System.currentTimeMillis());
                this.notification.flags = Notification.FLAG_ONGOING_EVENT;
            } else {
                if (preset != null) {
                    this.notification.tickerText = preset.getName() + " "
                            + getText(R.string.preset_applied);
                } else {
                    this.notification.tickerText = getString(R.string.no_preset_selected);
                    
                }
                Log.d("EqualizerApp", "notifyticker:" + this.notification.tickerText);
            }
               
            Log.d("EqualizerApp", "notifyevent:" + expandedText);
             
            // Rebuilds from the existing notification with recoverBuilder, keeping what it
            // restores while replacing the title, text and tap intent.
            this.notification = Notification.Builder.recoverBuilder(this, this.notification).setContentTitle(expandedTitle).setContentText(expandedText).setContentIntent(launchIntent).build();

            if (update) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Same id as startForeground, so this replaces the visible foreground
                // notification.
                mNotificationManager.notify(R.string.equalizer_shortcut_enabled, this.notification);
            } else {
                startForeground(R.string.equalizer_shortcut_enabled, this.notification);
            }
        } else {
            this.notification = null;
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    
    /**
     * Applies the preset from EXTRA_ID only while the equalizer exists and is enabled, then
     * refreshes the widget and posts a PRESET_APPLIED toast with its name; otherwise posts
     * PRESET_NOT_APPLIED. The intent must carry extras.
     */
    private void applyShortcutPreset(Intent intent) {
        if (this.eq != null && this.eq.getEnabled()) {
            
            int presetId = intent.getExtras().getInt(EXTRA_ID, -1);
            EqualizerPreset preset = EqualizerPreset.getEqualizerPresetById(this, presetId);
            mAudioUtils.applyEqualizerPreset(preset, this.eq);
            UpdateWidget();
            // The toast is sent through mHandler rather than shown directly, so it runs on the
            // thread that created the handler.
            Message message = new Message();
            message.obj = preset.getName();
            message.what = PRESET_APPLIED;
            mHandler.sendMessage(message);
        } else { 
            mHandler.sendEmptyMessage(PRESET_NOT_APPLIED);

        }
    }
    
    /**
     * Reads the track id from "id", or from "song_id" only when "id" is absent; Long and Integer
     * values are accepted and other types ignored. Returns -1 for a missing, unsupported or zero
     * id. Example: id as Integer 42 gives 42; id absent and song_id as Long 0 gives -1; id as a
     * String gives -1 without checking song_id.
     */
    private long lookupId(Bundle bundle) {
        long audioId = -1;
        Object idBundle = bundle.get("id");
        if (idBundle != null) {
            if (idBundle instanceof Long) {
                audioId = ((Long) idBundle).longValue();
            } else if (idBundle instanceof Integer) {
                audioId = ((Integer) idBundle).intValue();
            }
        } else {
            idBundle = bundle.get("song_id");
            if (idBundle != null) {
                if (idBundle instanceof Long) {
                    audioId = ((Long) idBundle).longValue();
                } else if (idBundle instanceof Integer) {
                    audioId = ((Integer) idBundle).intValue();
                }
            }
        }
        if (audioId == 0) {
            audioId = -1;
        }
        return audioId;
    }
    
    /**
     * Vendor tag resolved in onStartCommand; reset to null for each music player intent.
     */
    private String vendor = null;
    
    /**
     * Acts only on play events; an intent without a "playing" extra counts as playing.
     */
    private void handleMusicPlayerEvent(Intent intent, String vendor) {
        String status;
        boolean isPlaying = intent.getBooleanExtra("playing", true);

        if (isPlaying) {
            status = "playing";
        } else {
            status = "stopped";
        }

        if (!intent.hasExtra("playing")) {
            status = status + "(default)";
        }

        // handles only play events
        if (isPlaying) {
            Bundle bundle = intent.getExtras();
            // handles Winamp which transmits playing genre
            if (vendor.equals(VENDOR_WINAMP) && bundle.containsKey("bag")) {

                ShoutCastStation data = (ShoutCastStation) bundle.get("bag");
                if (data != null && data.getGenre() != null && this.eq != null) {

                    // start search for genre in database and apply as equalizer preset if found a
                    // match
                    mAudioUtils.lookupGenre(data.getGenre(), mHandler, this.eq);
                }
            } else if (vendor.equals(VENDOR_ANDROID) || vendor.equals(VENDOR_HTC)
                    || vendor.equals(VENDOR_MYTOUCH4G) || vendor.equals(VENDOR_SAMSUNG)
                    || vendor.equals(VENDOR_WINAMP) || vendor.equals(VENDOR_SCROBBLE)
                    || vendor.equals(VENDOR_PLAYERPRO) || vendor.equals(VENDOR_VALREVEL)
                    || vendor.equals(VENDOR_UBERMUSIC)||vendor.equals(VENDOR_REALPLAYER)
                    || vendor.equals(VENDOR_MIUI)
                   ) { // other player supported here

                // handles other music players
                long audioId = lookupId(bundle);

                if (audioId != -1 && this.eq != null && mAudioUtils != null) {

                    // search for music genre in users media library
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
                    if (mAudioUtils.getMusicGenre(uri, mHandler, this.eq)) {
                        UpdateWidget();
                    } else if (vendor.equals(VENDOR_ANDROID)) {
                        // Trying to retrieve genre for music played by Google Play Music.
                        uri = Uri
                                .parse("content://com.google.android.music.MusicContent/audio/" + audioId);
                        // Queries a single Genre column for the same id; the cursor is closed on
                        // every path, and only a non-null genre is passed to lookupGenre.
                        Cursor cursor = getContentResolver().query(uri, new String[] {
                            "Genre"
                        }, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            String genre = null;
                            if (!cursor.isNull(0)) {
                                genre = cursor.getString(0);
                            }
                            cursor.close();
                            if (genre != null) {
                                mAudioUtils.lookupGenre(genre, mHandler, this.eq);
                            }
                        } else {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } else if (vendor.equals(VENDOR_VALREVEL)) {
                        // Trying to retrieve genre for music played by valreVel.
                        uri = Uri.parse("content://dtmedia/media/" + audioId);
                        // Tries three columns in order: Genre, then GenreName when Genre is null
                        // or empty, then Location only when both are empty. Example: Genre empty
                        // and GenreName "Jazz" gives "Jazz", and Location is never read.
                        Cursor cursor = getContentResolver().query(uri, new String[] {
                                "Genre", "GenreName", "Location"
                        }, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            String genre = null;
                            String location = null;

                            if (!cursor.isNull(0)) {
                                genre = cursor.getString(0);
                            }
                            if(genre == null || genre.isEmpty()) {
                                genre = cursor.getString(1);
                            }
                            if(genre== null || genre.isEmpty()) {
                                location = cursor.getString(2); 
                            }
                            
                            cursor.close();
                            // The location is taken relative to external storage and used only
                            // while storage is mounted and the file exists; the genre then comes
                            // from the file's own metadata.
                            if(location != null) {
                                if (Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    File file = new File(Environment.getExternalStorageDirectory()
                                            .getAbsolutePath(), location);
                                    if (file.exists()) {
                                        location = file.getAbsolutePath();
                                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

                                        try {
                                            metaRetriever.setDataSource(location);
                                            genre = metaRetriever
                                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                                            // the genre may be a numeric ID3 genre code
                                            try {
                                                // A numeric genre such as "17" is replaced through
                                                // the ID3 genre map; non-numeric text stays as it
                                                // is, and a null genre makes parseInt throw
                                                // NumberFormatException, so it stays null.
                                                Integer genreid = Integer.parseInt(genre);
                                                genre = AudioUtils.getId3GenresMap().get(genreid);
                                            } catch (NumberFormatException e) {
                                            } // nothing to do
                                            
                                        } catch (RuntimeException e) {
                                            // nothing found
                                        } finally {
                                            // The retriever is released in the finally block
                                            // whether or not extraction succeeded.
                                            try {
                                                metaRetriever.release();
                                            } catch (IOException e) {
                                            }
                                        }
                                        
                                    }
                                }
                            }
                            // Only a non-null genre is handed to lookupGenre, which may apply a
                            // preset and report through mHandler.
                            if (genre != null) {
                                mAudioUtils.lookupGenre(genre, mHandler, this.eq);
                            }
                        } else {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Saves each effect's levels and on-flag. Each Save method writes nothing while masterOn is
     * false, because master-off leaves every instance disabled and saving then would store false
     * for every per-effect flag.
     */
    public void saveFx() {
        SaveEq();
        SaveBb();
        SaveVirt();
        SaveReverb();
    }
    
    /**
     * Returned from onBind; clients in the same process call getService to reach the effect
     * getters.
     */
    public class LocalBinder extends Binder {

        UpdateService getService() {
            // Return this instance of LocalService so clients can call public methods
            return UpdateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return  mBinder;
    }
     
    /**
     * When a client unbinds the service stops itself if no effect is enabled; returning false
     * means onRebind is not called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
         super.onUnbind(intent);
         killIfNoServicesEnabled();
         return false;
    }
    
    private final IBinder mBinder = new LocalBinder();
    

    private void kill() {
        stopSelf();
       
    }
    
    /**
     * Stops the service when every effect is off or absent; used after jobs that can change
     * enabled states.
     */
    private void killIfNoServicesEnabled() {
       
        if (areAllEffectsDisabled()) {   
            stopSelf();
        }
    }
    
    /**
     * True when no effect instance exists or every existing one reports disabled; a null field
     * counts as disabled.
     */
    private boolean areAllEffectsDisabled() {
        return !(this.eq != null && this.eq.getEnabled() || this.bb != null && this.bb.getEnabled()
                || this.virt != null && this.virt.getEnabled() || this.reverb != null && this.reverb
                .getEnabled()); 
    }

    
    private void SaveEq() {
     
        // Band levels are written as band0 up to band(N-1); if reading a band throws, the bands
        // read so far and the on-flag are still committed.
        if (this.eq != null && prefs.getBoolean(PREFS_MASTER_ON, true)) {
            SharedPreferences.Editor editor = prefs.edit();
            try {
                for (short i = 0; i < this.eq.getNumberOfBands(); i++) {
                    editor.putInt(PREFS_BAND + i, this.eq.getBandLevel(i));
                }
            } catch (UnsupportedOperationException msg) {
                Log.w("EqualizerApp", msg);
            } catch (RuntimeException msg) {
                Log.w("EqualizerApp", msg);
            }
            editor.putBoolean(PREFS_EQUALIZER_ON, this.eq.getEnabled());
            editor.commit();
        }
    }

    private void SaveBb() {
        // Same pattern as SaveEq: the strength may be missing after an error, but the on-flag is
        // always committed.
        if (this.bb != null && prefs.getBoolean(PREFS_MASTER_ON, true)) {
            SharedPreferences.Editor editor = prefs.edit();
            try {
                editor.putInt(PREFS_BASS, this.bb.getRoundedStrength());
            } catch (UnsupportedOperationException exc) {
                Log.w("EqualizerApp", exc);
            } catch (RuntimeException msg) {
                Log.w("EqualizerApp", msg);
            }
            editor.putBoolean(PREFS_BASSBOOST_ON, this.bb.getEnabled());
            editor.commit();
        }
    }

    private void SaveVirt() {
        if (this.virt != null && prefs.getBoolean(PREFS_MASTER_ON, true)) {
            SharedPreferences.Editor editor = prefs.edit();
            try {
                editor.putInt(PREFS_VIRTUALIZER, this.virt.getRoundedStrength());
            } catch (UnsupportedOperationException exc) {
                Log.w("EqualizerApp", exc);
            } catch (RuntimeException msg) {
                Log.w("EqualizerApp", msg);
            }
            editor.putBoolean(PREFS_VIRTUALIZER_ON, this.virt.getEnabled());
            editor.commit();
        }
    }

    private void SaveReverb() {
        if (this.reverb != null && prefs.getBoolean(PREFS_MASTER_ON, true)) {
            SharedPreferences.Editor editor = prefs.edit();
            try {
                // The reverb preset is stored as an int and restored with a short cast in
                // ResetReverb.
                editor.putInt(PREFS_PRESET_REVERB, this.reverb.getPreset());
            } catch (UnsupportedOperationException exc) {
                Log.w("EqualizerApp", exc);
            } catch (RuntimeException msg) {
                Log.w("EqualizerApp", msg);
            }
            editor.putBoolean(PREFS_PRESET_REVERB_ON, this.reverb.getEnabled());
            editor.commit();
        }
    }
    
    /**
     * Does nothing while a lock object exists; the lock has no timeout and stays held until
     * JOB_DISABLE_WAKELOCK or onDestroy.
     */
    private void acquireWakeLock() {
        
        if (mWakeLock == null) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eq_wakelock");
            mWakeLock.acquire();
            Log.d("EqualizerApp", "Acquiring WakeLock...");
        }
    }

    /**
     * Releases only a held lock and then clears the field, so a later acquireWakeLock creates a
     * new one.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            Log.d("EqualizerApp", "Releasing WakeLock...");
        }
    }
    
    /**
     * Saves while the effect instances still exist, so their current levels and flags are
     * persisted, then releases them.
     */
    @Override
    public void onDestroy() {
        releaseWakeLock();
        saveFx();
        // Each effect instance holds native resources and is released here once its state has been
        // saved.
        for (AudioEffect effect : new AudioEffect[] {eq, bb, virt, reverb}) {
            if (effect != null) {
                effect.release();
            }
        }
        super.onDestroy();
    }
}
