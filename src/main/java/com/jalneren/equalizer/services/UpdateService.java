/*
 * Runs as an Android service that owns the audio effects and keeps them in step with the default
 * SharedPreferences: equalizer, bass boost, virtualizer, preset reverb and, on API 19 and later,
 * loudness enhancer. Other components drive it in two ways: they start it with an Intent whose
 * EXTRA_JOB code onStartCommand dispatches, or they bind through LocalBinder to reach the effect
 * instances directly. The Init methods build the effects, the Reset methods restore stored
 * settings into them and the Save methods write settings back, so Init must come before Reset and
 * Save must run before release. The master switch is ANDed into every effect's enabled flag.
 * Music-player broadcasts and audio-session changes start genre detection, which applies a
 * matching equalizer preset through AudioUtils and posts toasts via mHandler.
 */
package com.jalneren.equalizer.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import com.eldavia.api.v4.EldaViaException;
import com.torredex.winamp.model.ShoutCastStation;
import com.jalneren.equalizer.AApplication;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.appwidget.WidgetUpdater;
import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.detect.EldaViaGenreFinder;
import com.jalneren.equalizer.utils.AudioUtils;
import com.jalneren.equalizer.utils.Log;
import com.jalneren.equalizer.utils.Misc;
import com.jalneren.equalizer.utils.OldAPIHelper;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Holds at most one instance of each effect type at a time. A null field means the effect is
 * unsupported, failed to build or was dropped after a failing call; the Reset, EnableCheck and
 * Save methods check for null before using it.
 */
public class UpdateService extends Service {

    // MEMBERS

    public static final String PREFS_MASTER_ON = "masterOn";

    /**
     * Per-effect switches stored in preferences. The effective enabled state of each effect is its
     * switch ANDed with the master switch. When the key is absent, the equalizer defaults to on
     * and the others to off.
     */
    public static final String PREFS_EQUALIZER_ON = "equalizerOn";
    public static final String PREFS_BASSBOOST_ON = "bassboostOn";
    public static final String PREFS_VIRTUALIZER_ON = "virtualizerOn";
    public static final String PREFS_PRESET_REVERB_ON = "reverbOn";
    public static final String PREFS_LOUDNESS_ENHANCER_ON = "loudnessEnhancerOn";

    /**
     * Id of the selected EqualizerPreset, read back as -1 when none is stored. ResetEqualizer
     * applies it after the stored band levels, so a preset overrides them.
     */
    public static final String PREFS_PRESET = "preset";

    /**
     * Type UUIDs that isEffectSupported compares against AudioEffect.Descriptor.type before an
     * effect is constructed.
     */
    public static final UUID EFFECT_TYPE_ENV_REVERB = UUID.fromString("c2e5d5f0-94bd-4763-9cac-4e234d06839e"); // android.media.audiofx.EnvironmentalReverb
    public static final UUID EFFECT_TYPE_PRESET_REVERB = UUID.fromString("47382d60-ddd8-11db-bf3a-0002a5d5c51b"); // android.media.audiofx.PresetReverb
    public static final UUID EFFECT_TYPE_EQUALIZER = UUID.fromString("0bed4300-ddd6-11db-8f34-0002a5d5c51b"); // android.media.audiofx.Equalizer
    public static final UUID EFFECT_TYPE_BASS_BOOST = UUID.fromString("0634f220-ddd4-11db-a0fc-0002a5d5c51b"); // android.media.audiofx.BassBoost
    public static final UUID EFFECT_TYPE_VIRTUALIZER = UUID.fromString("37cc2c00-dddd-11db-8577-0002a5d5c51b");
    public static final UUID EFFECT_TYPE_NULL = UUID.fromString("ec7178ec-e5e1-4432-a3f4-4657e6795210");
    public static final UUID EFFECT_LOUDNESS_ENHANCER = UUID.fromString("fe3199be-aed0-413f-87bb-11260eb63cf1");
    // android.media.audiofx.LoudnessEnhancer

    ///////////////////////////////////////

    private Notification notification;
    /**
     * Descriptors of the effects the platform reports, read once in onCreate. It is null after an
     * OutOfMemoryError; isEffectSupported then returns false for every type and no effect is
     * built.
     */
    private AudioEffect.Descriptor[] effectsSupported;
    private SharedPreferences prefs;
    /**
     * Live effect instances. Each is null until built and is set back to null when construction or
     * a call on it fails, so the rest of the service treats it as absent.
     */
    private Equalizer eq = null;
    private BassBoost bb = null;
    private Virtualizer virt = null;
    private PresetReverb reverb = null;
    private LoudnessEnhancer loudness = null;
    /**
     * Tied to the current equalizer instance and recreated in InitEq whenever a new Equalizer is
     * made. It stays null if no equalizer was ever built, in which case UpdateWidget does nothing.
     */
    private WidgetUpdater widgetUpdater;
    private PowerManager mPowerManager;
    /**
     * Non-null only while this service holds a wake lock taken by acquireWakeLock.
     */
    private PowerManager.WakeLock mWakeLock;
    private AudioUtils mAudioUtils;
    /**
     * Player family matched from the last JOB_MUSIC_PLAYER action, or null when the action's
     * prefix is not in the chain.
     */
    private String vendor = null;

    /**
     * Tags set by the prefix chain in onStartCommand and compared with equals in
     * handleMusicPlayerEvent. Each tag's text must differ from every other's to keep those
     * branches apart.
     */
    private final String VENDOR_ANDROID = "android";
    private final String VENDOR_HTC = "htc";
    private final String VENDOR_WINAMP = "winamp";
    private final String VENDOR_MYTOUCH4G = "mytouch4g";
    private final String VENDOR_SAMSUNG = "samsung";
    private final String VENDOR_SCROBBLE = "scrobble";
    private final String VENDOR_PLAYERPRO = "playerpro";
    private final String VENDOR_VALREVEL = "valrevel";
    private final String VENDOR_REALPLAYER = "real";
    private final String VENDOR_UBERMUSIC = "ubermusic";
    private final String VENDOR_MIUI = "miui";
    private final String VENDOR_JRT_STUDIO = "jrtstudio";
    private final String VENDOR_RDIO = "rdio";
    private final String VENDOR_SONY_ERICSSON = "sony_ericsson";
    private final String VENDOR_LAST_FM = "last_fm";
    private final String VENDOR_SPOTIFY = "spotify";
    private final String VENDOR_AMAZON = "amazon";
    private final String VENDOR_MERIDIAN = "AMAZON";
    private final String VENDOR_RHAPSODY = "rhapsody";
    private final String VENDOR_MIXZING = "mixzing";
    private final String VENDOR_ROCKON = "rockon";
    private final String VENDOR_POWERAMP = "poweramp";
    private final String VENDOR_APOLLO = "apollo";
    private final String VENDOR_JETAUDIO = "jet_audio";
    private final String VENDOR_JETAUDIO_PLUS = "jet_audio_plus";
    private final String VENDOR_MUSICMOD = "musicmod";
    private final String VENDOR_JRT_STUDIO2 = "jrt_studio2";
    private final String VENDOR_NRG = "nrg";
    private final String VENDOR_ASTRO_BETA = "astro_beta";
    private final String VENDOR_ASTRO = "astro";
    private final String VENDOR_UNDERWOOD = "underwoord";
    private final String VENDOR_LGE = "lge";
    private final String VENDOR_SUBSONIC = "subsonic";
    private final String VENDOR_BTUNES = "btunes";
    private final String VENDOR_UBER = "uber";
    private final String VENDOR_PANDORA = "pandora";
    private final String VENDOR_XING = "xing";
    private final String VENDOR_MIXZING_BASIC = "mixzing_basic";
    private final String VENDOR_MIXZING_UPGRADE = "mixzing_upgrade";
    private final String VENDOR_NPLAYER = "nplayer";
    private final String VENDOR_MUSICON = "musicon";
    private final String VENDOR_AVS = "avs";
    private final String VENDOR_MUSIC_FOLDER = "music_folder";
    private final String VENDOR_ZIMLY = "zimly";


    /**
     * Intent extra keys read by onStartCommand. EXTRA_JOB selects the job, EXTRA_ACTION carries a
     * player's broadcast action, EXTRA_ID a preset id for JOB_APPLY_SHORTCUT, and EXTRA_FOREGROUND
     * the wanted notification state.
     */
    public static final String EXTRA_JOB = "job";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_ID = "presetId";
    public static final String EXTRA_FOREGROUND = "foreground";

    /**
     * Job codes sent as EXTRA_JOB. onStartCommand also uses JOB_UNDEFINED when the service
     * restarts with a null Intent, and codes outside this list reach the default branch and do
     * nothing.
     */
    public static final int JOB_UNDEFINED = -1;
    public static final int JOB_BOOT = 0;
    public static final int JOB_WIDGET_UPDATE = 1;
    public static final int JOB_EQUALIZER_REINIT = 2;
    public static final int JOB_EQUALIZER_EXIT = 3;
    public static final int JOB_HEADSET_IN = 4;
    public static final int JOB_HEADSET_OUT = 5;
    public static final int JOB_MUSIC_PLAYER = 6;
    public static final int JOB_APPLY_SHORTCUT = 7;
    public static final int JOB_FOREGROUND_SERVICE_CHANGED = 8;
    public static final int JOB_NEW_AUDIO_SESSION = 9;
    public static final int JOB_EQUALIZER_KILL = 10;
    public static final int JOB_WIDGET_MASTER_BUTTON = 11;
    public static final int JOB_ENABLE_WAKELOCK = 12;
    public static final int JOB_DISABLE_WAKELOCK = 13;
    public static final int JOB_WIDGET_MASTER_ON = 14;
    public static final int JOB_WIDGET_MASTER_OFF = 15;

    /**
     * Keys shared with senders of JOB_NEW_AUDIO_SESSION. EXTRA_GENRE optionally names a genre to
     * look up, and EXTRA_AUDIO_PLAYING reports playback. With PREFS_AUTO_ON_OFF set, the service
     * counts effects as disabled and may stop while nothing plays.
     */
    public static final String EXTRA_GENRE = "genre";
    public static final String PREFS_AUTO_ON_OFF = "autoOnOff";
    public static final String PREFS_AUTO_DETECT = "autoDetect";
    public static final String EXTRA_AUDIO_PLAYING = "playing";
    /**
     * What codes for mHandler; AudioUtils.GENRE_FOUND is handled there too.
     */
    private static final int PRESET_APPLIED = 1;
    private static final int PRESET_NOT_APPLIED = 2;


    /**
     * Kept so the next online lookup can cancel this one while it is still running.
     */
    private GenreFinderTask mGenreFinderTask = null;


    // audio session
    private int mAudioSession = 0;
    /**
     * Set from EXTRA_AUDIO_PLAYING on each JOB_NEW_AUDIO_SESSION. With auto on/off enabled, false
     * makes areAllEffectsDisabled return true, which lets the service stop. The session field
     * above starts at 0 until a session is reported.
     */
    private boolean mAudioPlaying = false;
    /**
     * Preference keys for effect settings. PREFS_BAND is a prefix followed by the band index, so
     * band 3 is stored as "band3". The others hold bass strength, virtualizer strength, the reverb
     * preset and the loudness target gain.
     */
    private static final String PREFS_BAND = "band";
    private static final String PREFS_BASS = "bass";
    private static final String PREFS_VIRTUALIZER = "virtualizer";
    private static final String PREFS_PRESET_REVERB = "reverb";
    private static final String PREFS_LOUDNESS_ENHANCER = "loudnessEnhancer";
    // UI
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper of the thread that created this Handler. The field initialises
            // while the service is constructed on the main thread, so background code such as
            // GenreFinderTask can post here to show toasts.
            switch (msg.what) {
                case PRESET_APPLIED:
                    // msg.obj must be non-null, since toString is called on it;
                    // applyShortcutPreset puts the preset name there.
                    String presetName = msg.obj.toString();
                    Toast.makeText(UpdateService.this, presetName
                            + " " + getText(R.string.preset_applied), Toast.LENGTH_LONG).show();
                    break;
                case PRESET_NOT_APPLIED:
                    Toast.makeText(UpdateService.this,
                            R.string.equalizer_effect_is_currently_disabled, Toast.LENGTH_LONG)
                            .show();
                    break;

                // This code is sent by AudioUtils.lookupGenre.
                case AudioUtils.GENRE_FOUND: // a preset is being applied for a detected genre
                    // obj holds the name of the preset being applied and, as in the case above,
                    // must be non-null.
                    String preset = msg.obj.toString();
                    Toast.makeText(UpdateService.this,
                            getText(R.string.applying_equalizer_preset) + " " + preset,
                            Toast.LENGTH_LONG).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    // METHODS

    @Override
    public void onCreate() {
        // Preferences are loaded first because every later step, including initFx and the
        // foreground check, reads switches and levels from them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // if enabled, acquire a lock for the service
        boolean enableWakeLock = false;

        // enableWakeLock is fixed at false here, so a lock is only taken through
        // JOB_ENABLE_WAKELOCK.
        if (enableWakeLock)
            acquireWakeLock();

        try {
            // Queried once per service life; isEffectSupported reads this array on every Init
            // call.
            effectsSupported = AudioEffect.queryEffects();
        } catch (OutOfMemoryError msg) {
            // An OutOfMemoryError is logged and treated as no supported effects, so the service
            // still starts with every effect null.
            Log.w("Equalizer", msg);
            effectsSupported = null;
        }

        // AudioUtils must exist before initFx and resetFx, because ResetEqualizer passes a stored
        // preset to mAudioUtils.applyEqualizerPreset.
        mAudioUtils = new AudioUtils(this);
        // No session has been reported yet, so effects are built on session 0. forceRefresh is
        // false because there is nothing to release.
        initFx(false);
        // Reset runs after Init because it only touches non-null instances; in the reverse order
        // it would restore nothing.
        resetFx();
        // Runs last so the notification reflects the enabled states just applied. The
        // statusShortcut preference defaults to showing it.
        updateForegroundServiceStatus(prefs.getBoolean("statusShortcut", true));
    }


    /**
     * Pushes stored levels, strengths and presets into the live effects; the enabled flags are set
     * by the Init methods, not here.
     */
    private void resetFx() {
        ResetEqualizer();
        ResetBassBooster();
        ResetVirtualizer();
        ResetReverb();
        // LoudnessEnhancer exists from API 19, so older platforms skip it. The same SDK check
        // guards its init, enable-check and save.
        if (Build.VERSION.SDK_INT > 18)
            ResetLoudnessEnhancer();
    }

    /**
     * With forceRefresh false, existing instances are kept and only their enabled flags are
     * recomputed from preferences. With true, each one is released and rebuilt, which
     * JOB_NEW_AUDIO_SESSION needs in order to attach the effects to a new session.
     */
    private void initFx(boolean forceRefresh) {
        InitEq(forceRefresh);
        InitBassBooster(forceRefresh);
        InitVirtualizer(forceRefresh);
        InitReverb(forceRefresh);
        if (Build.VERSION.SDK_INT > 18)
            InitLoudnessEnhancer(forceRefresh);
    }

    /**
     * On headset changes, reapplies the stored enabled flags of bass boost, virtualizer, reverb
     * and loudness enhancer. The equalizer and all stored levels are left as they are.
     */
    private void enableFxHeadPhones() {
        EnableCheckBassBooster();
        EnableCheckVirtualizer();
        EnableCheckReverb();
        if (Build.VERSION.SDK_INT > 18)
            EnableCheckLoudnessEnhancer();
    }

    /**
     * Scans the descriptors for a matching type UUID. It returns false when the array is null,
     * which stops that effect from being constructed.
     */
    private boolean isEffectSupported(UUID effectType) {
        if (effectsSupported != null) {
            for (AudioEffect.Descriptor descrip : effectsSupported) {
                if (descrip.type.equals(effectType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Master switch, on when never written. While it is off, every Init and EnableCheck method
     * disables its effect whatever that effect's own switch says.
     */
    private boolean isMasterOn() {
        return prefs.getBoolean(PREFS_MASTER_ON, true);
    }

    private void InitEq(boolean forceRefresh) {
        if (isEffectSupported(EFFECT_TYPE_EQUALIZER)) {
            try {
                // forceRefresh drops the old instance first so the new one can attach to the
                // current mAudioSession. release frees the native effect, and clearing the field
                // makes the null test below build a replacement.
                if (forceRefresh && eq != null) {
                    // release old instance
                    eq.setEnabled(false);
                    eq.release();
                    eq = null;
                }
                if (eq == null) {
                    // Priority Integer.MAX_VALUE asks for control ahead of other effects on the
                    // same session. If control is lost, the listener below only reports it with a
                    // toast and a log line.
                    eq = new Equalizer(Integer.MAX_VALUE, mAudioSession);
                    // register on equalizer status changes listener for reset
                    eq.setParameterListener(mParameterListener);
                    eq.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {

                        @Override
                        public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
                            String s = (controlGranted) ? "granted" : "not granted";
                            Toast.makeText(UpdateService.this, String.format("Equalizer control %s", s),
                                    Toast.LENGTH_SHORT).show();
                            Log.w("Equalizer", "Equalizer control granted: " + controlGranted);
                        }
                    });
                    // The widget updater is tied to this instance, so it is recreated together
                    // with the equalizer.
                    widgetUpdater = new WidgetUpdater(this, eq);
                }
                boolean eqOn;

                // Unlike the other effects, the equalizer defaults to on when its switch was never
                // stored. For example, master on with no equalizerOn key gives enabled; master off
                // gives disabled whatever the key holds.
                eqOn = prefs.getBoolean(PREFS_EQUALIZER_ON, true) && isMasterOn();

                eq.setEnabled(eqOn);
            } catch (Exception e) {
                // Any failure while building or enabling leaves the equalizer absent, and later
                // calls see null and skip it.
                eq = null;
            }
        }
    }

    private void InitBassBooster(boolean forceRefresh) {
        if (isEffectSupported(EFFECT_TYPE_BASS_BOOST)) {
            try {
                if (forceRefresh && bb != null) {
                    // release old instance
                    bb.setEnabled(false);
                    bb.release();
                    bb = null;
                }
                // An existing instance is reused, so a non-forced call only changes its enabled
                // flag and listener.
                if (bb == null) {
                    bb = new BassBoost(Integer.MAX_VALUE, mAudioSession);
                }
                boolean isOn = prefs.getBoolean(PREFS_BASSBOOST_ON, false) && isMasterOn();
                bb.setEnabled(isOn);
                // The control listener is set on every call, so a reused instance simply receives
                // a fresh listener.
                bb.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {

                    @Override
                    public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
                        String s = (controlGranted) ? "granted" : "not granted";
                        Toast.makeText(UpdateService.this, String.format("Bass boost control %s", s),
                                Toast.LENGTH_SHORT).show();
                        Log.w("Equalizer", "Bass boost control granted: " + controlGranted);
                    }
                });
            } catch (Exception e) {
                bb = null;
            }
        }
    }

    /**
     * Recomputes the bass boost's enabled flag from preferences without rebuilding it; if the call
     * fails, the instance is dropped.
     */
    private void EnableCheckBassBooster() {
        if (bb != null) {
            try {
                boolean isOn = prefs.getBoolean(PREFS_BASSBOOST_ON, false) && isMasterOn();
                bb.setEnabled(isOn);
            } catch (Exception e) {
                bb = null;
            }
        }
    }

    private void InitVirtualizer(boolean forceRefresh) {
        if (isEffectSupported(EFFECT_TYPE_VIRTUALIZER)) {
            try {
                if (forceRefresh && virt != null) {
                    // release old instance
                    virt.setEnabled(false);
                    virt.release();
                    virt = null;
                }
                if (virt == null) {
                    virt = new Virtualizer(Integer.MAX_VALUE, mAudioSession);
                }
                // Defaults to off: the virtualizer stays disabled until its switch is stored as on
                // and the master is on.
                boolean isOn = prefs.getBoolean(PREFS_VIRTUALIZER_ON, false) && isMasterOn();
                virt.setEnabled(isOn);
                virt.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {

                    @Override
                    public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
                        String s = (controlGranted) ? "granted" : "not granted";
                        Toast.makeText(UpdateService.this, String.format("Virtualizer control %s", s),
                                Toast.LENGTH_SHORT).show();
                        Log.w("Equalizer", "Virtualizer control granted: " + controlGranted);
                    }
                });
            } catch (Exception e) {
                virt = null;
            }
        }
    }

    /**
     * Same pattern as EnableCheckBassBooster: it only re-reads the switch and master and never
     * rebuilds the effect.
     */
    private void EnableCheckVirtualizer() {
        if (virt != null) {
            try {
                boolean isOn = prefs.getBoolean(PREFS_VIRTUALIZER_ON, false) && isMasterOn();
                virt.setEnabled(isOn);
            } catch (Exception e) {
                virt = null;
            }
        }
    }

    private void InitReverb(boolean forceRefresh) {
        if (isEffectSupported(EFFECT_TYPE_PRESET_REVERB)) {
            try {
                if (forceRefresh && reverb != null) {
                    // release old instance
                    reverb.setEnabled(false);
                    reverb.release();
                    reverb = null;
                }
                if (reverb == null) {
                    // Built with priority 0 on session 0 rather than on mAudioSession, so a forced
                    // refresh rebuilds the reverb on that same session.
                    reverb = new PresetReverb(0, 0);
                }
                boolean isOn = prefs.getBoolean(PREFS_PRESET_REVERB_ON, false) && isMasterOn();
                reverb.setEnabled(isOn);
            } catch (Exception e) {
                reverb = null;
            }
        }
    }

    /**
     * Recomputes the reverb's enabled flag only; a failure drops the instance.
     */
    private void EnableCheckReverb() {
        if (reverb != null) {
            try {
                boolean isOn = prefs.getBoolean(PREFS_PRESET_REVERB_ON, false) && isMasterOn();
                reverb.setEnabled(isOn);
            } catch (Exception e) {
                reverb = null;
            }
        }
    }

    @SuppressLint("NewApi")
    private void InitLoudnessEnhancer(boolean forceRefresh) {
        if (isEffectSupported(EFFECT_LOUDNESS_ENHANCER)) {
            try {
                if (forceRefresh && loudness != null) {
                    // release old instance
                    loudness.setEnabled(false);
                    loudness.release();
                    loudness = null;
                }
                if (loudness == null) {

                    // The LoudnessEnhancer constructor takes only the session id and has no
                    // priority argument.
                    loudness = new LoudnessEnhancer(mAudioSession);
                }
                boolean isOn = prefs.getBoolean(PREFS_LOUDNESS_ENHANCER_ON, false) && isMasterOn();
                loudness.setEnabled(isOn);
            } catch (Exception e) {
                loudness = null;
            }
        }
    }


    @SuppressLint("NewApi")
    private void EnableCheckLoudnessEnhancer() {
        // Used by enableFxHeadPhones; like the other EnableCheck methods, it does nothing when the
        // effect was never built.
        if (loudness != null) {
            try {
                boolean isOn = prefs.getBoolean(PREFS_LOUDNESS_ENHANCER_ON, false) && isMasterOn();
                loudness.setEnabled(isOn);
            } catch (Exception e) {
                loudness = null;
            }
        }
    }

    /**
     * Passes the combined disabled state to the widget. It does nothing until an equalizer has
     * been built, because the updater is created together with it.
     */
    private void UpdateWidget() {
        if (widgetUpdater != null) {
            widgetUpdater.doUpdate(areAllEffectsDisabled());
        }
    }

    private void ResetEqualizer() {
        if (eq != null) {
            try {
                // Each band's level is read from "band" plus its index, and -1 (the default for a
                // missing key) leaves that band at its current level. For example, band1 stored as
                // 300 gives setBandLevel(1, 300) in millibels.
                for (short i = 0; i < eq.getNumberOfBands(); i++) {
                    short level = (short) prefs.getInt(PREFS_BAND + i, -1);
                    if (level != -1) {
                        try {
                            // A band that rejects its level is logged and skipped, so the
                            // remaining bands are still restored.
                            eq.setBandLevel(i, level);
                        } catch (UnsupportedOperationException msg) {
                            Log.w("Equalizer", msg);
                        }
                    }
                }
                // The stored preset is applied after the bands, so its levels take precedence over
                // the per-band values.
                int preset_id = prefs.getInt(PREFS_PRESET, -1);
                if (preset_id != -1) {
                    EqualizerPreset preset = EqualizerPreset.getEqualizerPresetById(this, preset_id);
                    mAudioUtils.applyEqualizerPreset(preset, eq);
                }
            } catch (UnsupportedOperationException exc) {
                Log.w("Equalizer", exc);
                // UnsupportedOperationException drops the equalizer entirely; other runtime errors
                // are only logged and the instance is kept.
                eq = null;
            } catch (RuntimeException msg) {
                Log.w("Equalizer", msg);
            }
        }
    }

    /**
     * Sets every band to 0 millibels without touching preferences. setEqualizerEnabled calls it
     * only after SaveEq, so the stored curve survives.
     */
    private void ClearEqualizer() {
        if (eq != null) {
            try {
                for (short i = 0; i < eq.getNumberOfBands(); i++) {
                    try {
                        eq.setBandLevel(i, (short) 0);
                    } catch (UnsupportedOperationException msg) {
                        Log.w("Equalizer", msg);
                    }
                }
            } catch (UnsupportedOperationException exc) {
                Log.w("Equalizer", exc);
                eq = null;
            } catch (RuntimeException msg) {
                Log.w("Equalizer", msg);
            }
        }
    }

    private void ResetBassBooster() {
        if (bb != null) {
            try {
                // Reads the stored strength, falling back to the current rounded strength, so a
                // missing key leaves the strength unchanged. The int is narrowed to short; SaveBb
                // wrote it from a short, so it fits.
                short strength = (short) prefs.getInt(PREFS_BASS, bb.getRoundedStrength());
                bb.setStrength(strength);
            } catch (UnsupportedOperationException exc) {
                Log.w("Equalizer", exc);
                bb = null;
            } catch (RuntimeException msg) {
                Log.w("Equalizer", msg);
            }
        }
    }

    private void ResetVirtualizer() {
        if (virt != null) {
            try {
                // Same fallback as bass boost: with no stored key, the current strength is written
                // back unchanged.
                short strength = (short) prefs.getInt(PREFS_VIRTUALIZER, virt.getRoundedStrength());
                virt.setStrength(strength);
            } catch (UnsupportedOperationException exc) {
                Log.w("Equalizer", exc);
                virt = null;
            } catch (RuntimeException msg) {
                Log.w("Equalizer", msg);
            }
        }
    }

    private void ResetReverb() {
        if (reverb != null) {
            try {
                // -1 marks no stored preset. A failure here is only logged, and unlike the other
                // Reset methods the reverb instance is kept.
                short preset = (short) prefs.getInt(PREFS_PRESET_REVERB, -1);
                if (preset != -1) {
                    reverb.setPreset(preset);
                }
            } catch (UnsupportedOperationException msg) {
                Log.w("Equalizer", msg);
            } catch (RuntimeException msg) {
                Log.w("Equalizer", msg);
            }
        }
    }

    @SuppressLint("NewApi")
    private void ResetLoudnessEnhancer() {
        if (loudness != null) {
            try {
                // SaveLoudnessEnhancer stores the gain as a float, and it is cast back to int
                // millibels, so 600.0 becomes setTargetGain(600). A missing key falls back to the
                // current target gain.
                float strength = prefs.getFloat(PREFS_LOUDNESS_ENHANCER, loudness.getTargetGain());
                loudness.setTargetGain((int) strength);
            } catch (UnsupportedOperationException exc) {
                Log.w("Equalizer", exc);
                loudness = null;
            } catch (RuntimeException msg) {
                Log.w("Equalizer", msg);
            }
        }
    }


    /**
     * Session the effects were last attached to; 0 until a JOB_NEW_AUDIO_SESSION reports another.
     */
    public int getAudioSessionID() {
        return mAudioSession;
    }

    /**
     * Returns null when the equalizer is unsupported or has failed, so bound clients must check;
     * the same holds for the other effect getters below.
     */
    public Equalizer getEqualizer() {
        return eq;
    }

    /**
     * Set once setEqualizerEnabled(false) has saved the curve and flattened the bands. While it is
     * set, SaveEq skips saving, so it cannot store the flattened zeros in place of the user's
     * levels.
     */
    private boolean eqAlreadySaved = false;

    /**
     * Requires a built equalizer: eq is dereferenced without a null check, so callers must first
     * confirm that getEqualizer is non-null.
     */
    public void setEqualizerEnabled(boolean enabled) {
        if (enabled) {
            // apply stored preferences after enabling
            eq.setEnabled(true);
            // Enabling first lets ResetEqualizer restore the saved curve onto a live effect.
            // Clearing the flag lets the next SaveEq record changes again.
            ResetEqualizer();
            eqAlreadySaved = false;
        } else {
            // save preferences, then flatten the bands
            eq.setEnabled(false);

            // Saving must come before ClearEqualizer, or the stored band levels would be the zeros
            // it writes. Because setEnabled(false) ran first, the stored equalizer switch also
            // becomes false. SaveEq still skips the save while the master is off.
            SaveEq();

            eqAlreadySaved = true;
            ClearEqualizer();
        }
    }

    public BassBoost getBassBoost() {
        return bb;
    }

    public Virtualizer getVirtualizer() {
        return virt;
    }

    public PresetReverb getPresetReverb() {
        return reverb;
    }

    public LoudnessEnhancer getLoudnessEnhancer() {
        return loudness;
    }

    /**
     * Returns START_STICKY, so after the system kills the service it restarts it with a null
     * Intent. That maps to JOB_UNDEFINED, which only reapplies stored settings. Only
     * JOB_EQUALIZER_KILL changes the result to START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_STICKY;
        int job = JOB_UNDEFINED;

        // The cases below that read the intent are reached only when it is non-null, because a
        // null intent yields JOB_UNDEFINED.
        if (intent != null) {
            job = intent.getIntExtra(EXTRA_JOB, JOB_UNDEFINED);
        }
        switch (job) {
            case JOB_BOOT:
            // Boot and widget refresh only update the widget, then stop the service if no effect
            // is enabled.
            case JOB_WIDGET_UPDATE:
                UpdateWidget();
                killIfNoServicesEnabled();
                break;
            case JOB_EQUALIZER_REINIT:
                // we restore our initial status
                initFx(false);
                resetFx();
                break;
            case JOB_EQUALIZER_EXIT:
                UpdateWidget();
                killIfNoServicesEnabled();
                break;
            case JOB_HEADSET_IN:
            case JOB_HEADSET_OUT:
                // Headset changes only recompute enabled flags; stored levels are not reapplied.
                enableFxHeadPhones();
                killIfNoServicesEnabled();
                break;
            case JOB_APPLY_SHORTCUT:
                // applyShortcutPreset posts a toast message either way: preset applied, or
                // equalizer disabled.
                applyShortcutPreset(intent);
                killIfNoServicesEnabled();
                break;
            case JOB_FOREGROUND_SERVICE_CHANGED:
                // EXTRA_FOREGROUND takes precedence; the stored statusShortcut preference is only
                // the fallback when the extra is absent.
                updateForegroundServiceStatus(
                        intent.getBooleanExtra(EXTRA_FOREGROUND, prefs.getBoolean("statusShortcut", true)));
                break;
            case JOB_MUSIC_PLAYER:
                Log.d("Equalizer", "handleing intent");
                // The package prefix of the broadcast action selects a player family. The first
                // matching test in this chain wins, so where one prefix starts with another, the
                // earlier test decides.
                String action = intent.getStringExtra(EXTRA_ACTION);
                if (action != null) {
                    // Cleared first so an unmatched action does not reuse the vendor from the
                    // previous broadcast.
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
                    } else if (action.startsWith("net.jjc1138.")) { // android scrobbling
                        vendor = VENDOR_SCROBBLE;
                    } else if (action.startsWith("com.tbig.")) {
                        vendor = VENDOR_PLAYERPRO;
                    } else if (action.startsWith("com.valreVel.")) {
                        vendor = VENDOR_VALREVEL;
                    } else if (action.startsWith("com.uberdroidstudio.")) {
                        vendor = VENDOR_UBERMUSIC;
                    } else if (action.startsWith("com.real.RealPlayer.")) {
                        vendor = VENDOR_REALPLAYER;
                    } else if (action.startsWith("com.miui.player.")) { // MIUI
                        vendor = VENDOR_MIUI;
                    } else if (action.startsWith("com.jrtstudio.music.")) { // JRT Studio
                        vendor = VENDOR_JRT_STUDIO;
                    } else if (action.startsWith("com.rdio.android.")) { // Rdio Android
                        vendor = VENDOR_RDIO;
                    } else if (action.startsWith("com.sonyericsson.music.")) { // Sony Ericsson
                        vendor = VENDOR_SONY_ERICSSON;
                    } else if (action.startsWith("fm.last.android.")) { // LastFM
                        vendor = VENDOR_LAST_FM;
                    } else if (action.startsWith("com.spotify.")) { // Spotify
                        vendor = VENDOR_SPOTIFY;
                    } else if (action.startsWith("com.amazon.mp3.")) { // Amazon MP3
                        vendor = VENDOR_AMAZON;
                    } else if (action.startsWith("org.iii.romulus.meridian.")) { // Meridian
                        vendor = VENDOR_MERIDIAN;
                    } else if (action.startsWith("com.rhapsody.")) { // Rhapsody
                        vendor = VENDOR_RHAPSODY;
                    } else if (action.startsWith("com.mixzing.music.")) {
                        vendor = VENDOR_MIXZING;
                    } else if (action.startsWith("org.abrantix.rockon.rockonnggl.")) {
                        vendor = VENDOR_ROCKON;
                    } else if (action.startsWith("com.maxmpz.audioplayer.")) { // poweramp
                        vendor = VENDOR_POWERAMP;
                    } else if (action.startsWith("com.andrew.apollo.")) { // apollo
                        vendor = VENDOR_APOLLO;
                    } else if (action.startsWith("com.jetappfactory.jetaudio.")) { // jet audio
                        vendor = VENDOR_JETAUDIO;
                    } else if (action.startsWith("com.jetappfactory.jetaudioplus.")) { // jet audio plus
                        vendor = VENDOR_JETAUDIO_PLUS;
                    } else if (action.startsWith("com.piratemedia.musicmod.")) { // musicmod
                        vendor = VENDOR_MUSICMOD;
                    } else if (action.startsWith("com.jrtstudio.AnotherMusicPlayer.")) { // another music player
                        vendor = VENDOR_JRT_STUDIO2;
                    } else if (action.startsWith("com.mrgreensoft.nrg.player.")) { // nrg
                        vendor = VENDOR_NRG;
                    } else if (action.startsWith("com.astroplayerbeta.")) { // astro player Beta
                        vendor = VENDOR_ASTRO_BETA;
                    } else if (action.startsWith("com.astroplayer.")) { // astro player
                        vendor = VENDOR_ASTRO;
                    } else if (action.startsWith("com.underwood.now_playing.")) { // Underwood
                        vendor = VENDOR_UNDERWOOD;
                    } else if (action.startsWith("com.lge.music.")) { // LgeMusic
                        vendor = VENDOR_LGE;
                    } else if (action.startsWith("net.sourceforge.subsonic.androidapp.")) { // Subsonic
                        vendor = VENDOR_SUBSONIC;
                    } else if (action.startsWith("com.bmayers.bTunesRelease.")) { // bTunes
                        vendor = VENDOR_BTUNES;
                    } else if (action.startsWith("com.uberdroidstudio.ubermusic.")) { // ubermusic
                        vendor = VENDOR_UBER;
                    } else if (action.startsWith("com.pandora.android.")) { // Pandora
                        vendor = VENDOR_PANDORA;
                    } else if (action.startsWith("com.gtcsoft.xingplayer.")) { // xing player premium
                        vendor = VENDOR_XING;
                    } else if (action.startsWith("com.mixzing.basic.")) { // mixzing basic
                        vendor = VENDOR_MIXZING_BASIC;
                    } else if (action.startsWith("com.mixzing.upgrade.")) { // mixzing upgrade
                        vendor = VENDOR_MIXZING_UPGRADE;
                    } else if (action.startsWith("com.n7mobile.nplayer.")) { // nplayer
                        vendor = VENDOR_NPLAYER;
                    } else if (action.startsWith("com.evonit.mymusicon.")) { // musicon
                        vendor = VENDOR_MUSICON;
                    } else if (action.startsWith("net.avs234.")) { // avs
                        vendor = VENDOR_AVS;
                    } else if (action.startsWith("cyberniko.musicFolderPlayer.")) { // music folder
                        vendor = VENDOR_MUSIC_FOLDER;
                    } else if (action.startsWith("com.nomad.zimly.")) { // zimly
                        vendor = VENDOR_ZIMLY;
                    }

                    // Player events are handled only for a matched prefix and a built equalizer,
                    // since every genre path applies a preset to eq.
                    if (vendor != null && eq != null) {
                        handleMusicPlayerEvent(intent, vendor);
                    }

                }
                break;
            case JOB_NEW_AUDIO_SESSION:
                // Defaults to 0 when the extra is missing, which the auto on/off test below treats
                // as no session.
                int audioSession = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
                mAudioPlaying = intent.getBooleanExtra(EXTRA_AUDIO_PLAYING, false);
                boolean autoOnOff = prefs.getBoolean(PREFS_AUTO_ON_OFF, false);
                // With auto on/off, session 0 and not playing together mean playback has ended.
                // Settings are saved, the service stops, and the notification is dropped because
                // areAllEffectsDisabled now returns true. With autoOnOff true and session 0,
                // playing=false takes this branch, while playing=true falls through to the session
                // comparison.
                if (autoOnOff && audioSession == 0 && !mAudioPlaying) {
                    mAudioSession = audioSession;
                    saveFx();
                    UpdateWidget();
                    kill();
                    updateForegroundServiceStatus(prefs.getBoolean("statusShortcut", true));
                } else if (audioSession != mAudioSession) {
                    // A changed session releases and rebuilds every effect, then restores the
                    // stored settings; going from 0 to 1234 attaches all but the reverb to 1234. A
                    // repeated session id changes nothing here except mAudioPlaying.
                    mAudioSession = audioSession;
                    initFx(true);
                    resetFx();

                    // An optional genre from the sender is looked up at once against the newly
                    // built equalizer, and the result arrives as a toast via mHandler.
                    String genre = intent.getStringExtra(EXTRA_GENRE);
                    if (genre != null) {
                        mAudioUtils.lookupGenre(genre, mHandler, eq);
                    }
                    updateForegroundServiceStatus(prefs.getBoolean("statusShortcut", true));
                }
                break;
            case JOB_EQUALIZER_KILL:
                // Saves before stopping, since onDestroy releases the effects. START_NOT_STICKY
                // stops the system from restarting the service after an explicit kill.
                saveFx();
                UpdateWidget();
                kill();
                result = START_NOT_STICKY;
                break;
            case JOB_WIDGET_MASTER_BUTTON:
                SharedPreferences.Editor editor = prefs.edit();
                // Reads the four switches with the same defaults the Init methods use: equalizer
                // on, the others off.
                boolean allDisabled = !prefs.getBoolean(PREFS_EQUALIZER_ON, true) && !prefs.getBoolean(PREFS_BASSBOOST_ON, false) && !prefs.getBoolean(PREFS_VIRTUALIZER_ON, false) && !prefs.getBoolean(PREFS_PRESET_REVERB_ON, false);
                boolean masterOn;
                // If every switch is off, turning only the master on would still enable nothing,
                // so the equalizer switch is forced on as well; otherwise the master simply
                // toggles. For example, equalizer off, bass boost on and master on turns the
                // master off.
                if (allDisabled) {
                    masterOn = true;
                    editor.putBoolean(PREFS_EQUALIZER_ON, true);
                } else {
                    masterOn = !isMasterOn();
                }
                editor.putBoolean(PREFS_MASTER_ON, masterOn);
                // commit writes synchronously, which initFx relies on because it reads the
                // switches straight back from preferences.
                editor.commit();
                // A non-forced init keeps the instances and recomputes only their enabled flags;
                // resetFx then reapplies the stored settings.
                initFx(false);
                resetFx();
                updateForegroundServiceStatus(prefs.getBoolean("statusShortcut", true));
                UpdateWidget();
                killIfNoServicesEnabled();
                break;
            case JOB_WIDGET_MASTER_ON:
            {
                SharedPreferences.Editor editor2 = prefs.edit();
                boolean allDisabled2 = !prefs.getBoolean(PREFS_EQUALIZER_ON, true) && !prefs.getBoolean(PREFS_BASSBOOST_ON, false) && !prefs.getBoolean(PREFS_VIRTUALIZER_ON, false) && !prefs.getBoolean(PREFS_PRESET_REVERB_ON, false);
                // Acts only when the request would change something: either every switch is off
                // (the equalizer is then forced on) or the master is off. Otherwise the intent is
                // ignored, unlike the toggle job above.
                if (allDisabled2 || !isMasterOn()) {
                    if (allDisabled2) {
                        editor2.putBoolean(PREFS_EQUALIZER_ON, true);
                    }
                    editor2.putBoolean(PREFS_MASTER_ON, true);
                    editor2.commit();
                    initFx(false);
                    resetFx();
                    updateForegroundServiceStatus(prefs.getBoolean("statusShortcut", true));
                    UpdateWidget();
                    killIfNoServicesEnabled();
                }
            }
                break;
            case JOB_WIDGET_MASTER_OFF:
            {
                SharedPreferences.Editor editor2 = prefs.edit();
                boolean allDisabled2 = !prefs.getBoolean(PREFS_EQUALIZER_ON, true) && !prefs.getBoolean(PREFS_BASSBOOST_ON, false) && !prefs.getBoolean(PREFS_VIRTUALIZER_ON, false) && !prefs.getBoolean(PREFS_PRESET_REVERB_ON, false);
                // Acts only when some switch is on and the master is on. The per-effect switches
                // are left as they are, so turning the master back on restores them.
                if (!allDisabled2 && isMasterOn()) {
                    editor2.putBoolean(PREFS_MASTER_ON, false);
                    editor2.commit();
                    initFx(false);
                    resetFx();
                    updateForegroundServiceStatus(prefs.getBoolean("statusShortcut", true));
                    UpdateWidget();
                    killIfNoServicesEnabled();
                }
            }
                break;
            case JOB_ENABLE_WAKELOCK:
                // A repeated enable request does nothing while the lock is held.
                acquireWakeLock();
                break;
            case JOB_DISABLE_WAKELOCK:
                releaseWakeLock();
                break;
            case JOB_UNDEFINED:
                // Reached on a restart with a null Intent or for an intent without EXTRA_JOB; it
                // only reapplies stored settings to the existing instances.
                resetFx();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Keeps the ongoing notification in step with effect state: it is shown while requested and at
     * least one checked effect is enabled, and removed otherwise.
     */
    private void updateForegroundServiceStatus(boolean isForeground) {
        Log.d("Equalizer", "notify:" + isForeground);
        if (isForeground && !areAllEffectsDisabled()) {

            String textCompat;
            // A separate AudioUtils is built here just to read the current preset.
            AudioUtils mAudio = new AudioUtils(this);
            EqualizerPreset preset = mAudio.getCurrentPreset();
            textCompat = getString(R.string.no_preset_selected);
            // The preset name is shown only while the equalizer is built and enabled. Otherwise
            // preset is cleared, so the ticker below reports that no preset is selected.
            if (eq != null && eq.getEnabled()) {
                if (preset != null) {
                    textCompat = getText(R.string.current_preset) + " " + preset.getName();
                }
            } else {
                preset = null;
            }
            String title = getText(R.string.equalizer).toString();
            Intent launcher = new Intent(this, MainActivity.class);
            launcher.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking another
            // copy.
            PendingIntent launchIntent = PendingIntent.getActivity(this, 0, launcher, 0);

            boolean update = true;
            // The first build goes through startForeground. Later calls update the same
            // notification id through NotificationManager and also set the ticker text.
            if (notification == null) {
                Log.d("Equalizer", "notifynull");
                update = false;
                notification = new Notification(R.drawable.stat_icon, getText(R.string.app_name).toString(), System
                        .currentTimeMillis());
                // Marked ongoing so the user cannot dismiss it while the service runs in the
                // foreground.
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                OldAPIHelper.setNotificationLowPriority(notification);
            } else {
                if (preset != null) {
                    notification.tickerText = preset.getName() + " " + getText(R.string.preset_applied);
                } else {
                    notification.tickerText = getString(R.string.no_preset_selected);
                }
                Log.d("Equalizer", "notifyticker:" + notification.tickerText);
            }
            Log.d("Equalizer", "notifyevent:" + textCompat);

            // Rebuilt on every call from the existing notification, replacing the title, text and
            // tap target.
            notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(title).setContentText(textCompat).setContentIntent(launchIntent).build();
            if (update) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Uses the same id as startForeground, so this replaces the foreground
                // notification instead of adding a second one.
                manager.notify(R.string.equalizer_shortcut_enabled, notification);
            } else {
                startForeground(R.string.equalizer_shortcut_enabled, notification);
            }
        } else {
            // Clearing the field makes the next shown notification go through startForeground
            // again; stopForeground(true) also removes the notification.
            notification = null;
            stopForeground(true);
        }


    }


    /**
     * Applies the preset given by EXTRA_ID only while the equalizer is built and enabled;
     * otherwise it only posts PRESET_NOT_APPLIED. The toasts are shown by mHandler rather than
     * created here.
     */
    private void applyShortcutPreset(Intent intent) {
        if (eq != null && eq.getEnabled()) {
            // -1 when the extra is missing. The preset returned by the lookup is dereferenced
            // below for its name.
            int presetId = intent.getExtras().getInt(EXTRA_ID, -1);
            EqualizerPreset preset = EqualizerPreset.getEqualizerPresetById(this, presetId);
            mAudioUtils.applyEqualizerPreset(preset, eq);
            UpdateWidget();
            Message message = new Message();
            message.obj = preset.getName();
            message.what = PRESET_APPLIED;
            mHandler.sendMessage(message);
        } else {
            mHandler.sendEmptyMessage(PRESET_NOT_APPLIED);
        }
    }

    /**
     * Reads the track id from the player's extras. "id" is tried first, and "song_id" only when
     * "id" is absent. Only Long and Integer values count; any other type, or 0, yields -1. For
     * example, id=Integer 42 gives 42, while id=String "42" gives -1 and song_id is never
     * consulted because id exists.
     */
    private long lookupId(Bundle bundle) {
        // if we have the AudioId let's use that to find an entry from MediaStore
        long id = -1L;
        Object oid = bundle.get("id");
        if (oid != null) {
            if (oid instanceof Long) {
                id = (Long) oid;
            } else if (oid instanceof Integer) {
                id = (Integer) oid;
            }
        } else {
            oid = bundle.get("song_id");
            if (oid != null) {
                if (oid instanceof Long) {
                    id = (Long) oid;
                } else if (oid instanceof Integer) {
                    id = (Integer) oid;
                }
            }
        }
        // 0 is treated as no id, the same as a missing key.
        if (id == 0) {
            id = -1;
        }
        return id;
    }

    /**
     * Finds a genre for the playing track and lets AudioUtils apply the matching preset. For
     * VENDOR_WINAMP with a station object, the station's genre is used. For the listed vendors,
     * three sources follow. An online artist lookup runs only in the full version when there is no
     * track id. With an id, the MediaStore genre is tried, then vendor-specific providers.
     */
    private void handleMusicPlayerEvent(Intent intent, String vendor) {
        if (Misc.isDebug()) {
            Log.d("Equalizer", "vendor: " + vendor);
        }

        // A missing "playing" extra counts as playing, so players that never send it still trigger
        // detection.
        boolean isPlaying = intent.getBooleanExtra("playing", true);
        String status = (isPlaying) ? "playing" : "stopped";

        if (!intent.hasExtra("playing")) {
            status += "(default)"; // status defaults to playing when the player sends none
        }

        if (Misc.isDebug()) {
            Log.d("Equalizer", "Status: " + status);
        }

        // Stopped events do nothing; genre detection runs only while playing.
        if (isPlaying) {
            final Bundle bundle = intent.getExtras();

            // VENDOR_WINAMP events with a "bag" extra are resolved from that object alone. Without
            // it, they fall through to the id-based branch below.
            if (vendor.equals(VENDOR_WINAMP) && bundle.containsKey("bag")) {
                // The cast throws ClassCastException if "bag" holds any other type.
                ShoutCastStation data = (ShoutCastStation) bundle.get("bag");
                if (data != null) {
                    String genre = data.getGenre();
                    if (genre != null) {
                        if (Misc.isDebug()) {
                            Log.d("Equalizer", "ShoutCastStation genre: " + genre);
                        }
                        if (eq != null) {
                            mAudioUtils.lookupGenre(data.getGenre(), mHandler, eq);
                        }
                    } else if (Misc.isDebug()) {
                        Log.d("Equalizer", "ShoutCastStation genre null");
                    }
                } else if (Misc.isDebug()) {
                    Log.d("Equalizer", "ShoutCastStation data null");
                }
            }
            else if (vendor.equals(VENDOR_ANDROID) || vendor.equals(VENDOR_HTC) || vendor.equals(VENDOR_MYTOUCH4G) || vendor.equals(VENDOR_SAMSUNG) || vendor.equals(VENDOR_WINAMP) || vendor.equals(VENDOR_SCROBBLE) || vendor.equals(VENDOR_PLAYERPRO) || vendor.equals(VENDOR_VALREVEL) || vendor.equals(VENDOR_UBERMUSIC) || vendor.equals(VENDOR_REALPLAYER) || vendor.equals(VENDOR_MIUI) || vendor.equals(VENDOR_JRT_STUDIO) || vendor.equals(VENDOR_RDIO) || vendor.equals(VENDOR_SONY_ERICSSON) || vendor.equals(VENDOR_LAST_FM) || vendor.equals(VENDOR_SPOTIFY) || vendor.equals(VENDOR_AMAZON) || vendor.equals(VENDOR_MERIDIAN) || vendor.equals(VENDOR_RHAPSODY) || vendor.equals(VENDOR_MIXZING) || vendor.equals(VENDOR_ROCKON) || vendor.equals(VENDOR_POWERAMP) || vendor.equals(VENDOR_APOLLO) || vendor.equals(VENDOR_JETAUDIO) || vendor.equals(VENDOR_JETAUDIO_PLUS) || vendor.equals(VENDOR_MUSICMOD) || vendor.equals(VENDOR_JRT_STUDIO2) || vendor.equals(VENDOR_NRG) || vendor.equals(VENDOR_ASTRO_BETA) || vendor.equals(VENDOR_ASTRO) || vendor.equals(VENDOR_UNDERWOOD) || vendor.equals(VENDOR_LGE) || vendor.equals(VENDOR_SUBSONIC) || vendor.equals(VENDOR_BTUNES) || vendor.equals(VENDOR_UBER) || vendor.equals(VENDOR_PANDORA) || vendor.equals(VENDOR_XING) || vendor.equals(VENDOR_MIXZING_BASIC) || vendor.equals(VENDOR_MIXZING_UPGRADE) || vendor.equals(VENDOR_NPLAYER) || vendor.equals(VENDOR_MUSICON) || vendor.equals(VENDOR_AVS) || vendor.equals(VENDOR_MUSIC_FOLDER) || vendor.equals(VENDOR_ZIMLY)) {
                // The vendor list above contains every tag the prefix chain in onStartCommand can
                // assign, so every matched player reaches this branch.
                long id = lookupId(bundle);
                // The online lookup needs the full version, a missing track id, an active or
                // connecting network and an "artist" extra. It runs in the background while the id
                // path below continues.
                if (isFullVersion()) {
                    // if we don't find the ID in the MediaStore, let's try the Echo Nest
                    if (id == -1L) {
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo netInfo = cm.getActiveNetworkInfo();
                        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                            String artist = intent.getStringExtra("artist");
                            if (artist != null) {
                                String[] params = new String[]{artist};
                                // a newer track replaces any lookup still running
                                if (mGenreFinderTask != null && mGenreFinderTask.getStatus() != AsyncTask.Status.FINISHED) {
                                    mGenreFinderTask.cancel(true);
                                }
                                // execute runs doInBackground off the main thread, and the task
                                // applies a preset on its own when a genre matches.
                                mGenreFinderTask = (GenreFinderTask) new GenreFinderTask().execute(params);
                            }
                        }
                    }
                }
                // The id path also needs eq and mAudioUtils; with id -1 it only logs.
                if (id != -1L && eq != null && mAudioUtils != null) {
                    if (Misc.isDebug()) {
                        Log.d("Equalizer", "audioId: " + id);
                    }
                    // MediaStore is tried first. A true result refreshes the widget, and the
                    // vendor-specific providers below are queried only when it returns false.
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                    if (mAudioUtils.getMusicGenre(uri, mHandler, eq)) {
                        UpdateWidget();
                    } else if (vendor.equals(VENDOR_ANDROID)) {

                        // For VENDOR_ANDROID, the same id is looked up in the provider at this
                        // URI, asking for a single Genre column.
                        uri = Uri.parse("content://com.google.android.music.MusicContent/audio/" + id);
                        if (Misc.isDebug()) {
                            Log.d("Equalizer", "googMusicUri: " + uri.toString());
                        }
                        Cursor c = getContentResolver().query(uri, new String[]{"Genre"}, null, null, null);

                        // Both branches close the cursor; a null or empty result only logs.
                        if (c != null && c.moveToFirst()) {
                            String genre = null;
                            // A NULL genre column stays null, so no lookup is made for it.
                            if (!c.isNull(0)) {
                                genre = c.getString(0);
                            }
                            // no longer need the cursor
                            c.close();
                            if (Misc.isDebug()) {
                                Log.d("Equalizer", "googMusicGenre: " + (genre != null ? genre : "(null)"));
                            }
                            if (genre != null) {
                                mAudioUtils.lookupGenre(genre, mHandler, eq);
                            }
                        } else {
                            if (c != null) {
                                c.close();
                            }
                            if (Misc.isDebug()) {
                                Log.d("Equalizer", "uriNoResult: " + uri.toString());
                            }
                        }
                    } else if (vendor.equals(VENDOR_VALREVEL)) {
                        // For VENDOR_VALREVEL, the provider row supplies Genre, GenreName and
                        // Location, in that order.
                        uri = Uri.parse("content://dtmedia/media/" + id);
                        if (Misc.isDebug()) {
                            Log.d("Equalizer", "valreVelUri: " + uri.toString());
                        }
                        Cursor c = getContentResolver().query(uri, new String[]{"Genre", "GenreName", "Location"}, null, null, null);
                        if (Misc.isDebug()) {
                            String cursorData = "";
                            while (c.moveToNext()) {
                                for (int d = 0; d < c.getColumnCount(); d++) {
                                    cursorData += c.getColumnName(d) + "," + c.getString(d) + ";";
                                }
                                Log.d("Equalizer", "cursorData: " + cursorData);
                            }
                        }
                        if (c != null && c.moveToFirst()) {
                            String genre = null;
                            String location = null;
                            if (!c.isNull(0)) {
                                genre = c.getString(0);
                            }
                            // Fallback chain: the Genre column first, GenreName when Genre is null
                            // or empty, and the file's own metadata when both are. For example,
                            // Genre null and GenreName "Rock" gives "Rock"; when both are empty,
                            // Location is read instead.
                            if (genre == null || genre.isEmpty()) {
                                genre = c.getString(1);
                            }
                            if (genre == null || genre.isEmpty()) {
                                location = c.getString(2);
                            }
                            // no longer need the cursor
                            c.close();

                            // Location is treated as a path relative to the external storage root,
                            // so "Music/a.mp3" becomes root/Music/a.mp3. The file is read only
                            // when storage is mounted and the file exists, and a null metadata
                            // result keeps the earlier value.
                            if (location != null) {
                                // try to get genre from file metadata
                                if (android.os.Environment.getExternalStorageState().equals(
                                        android.os.Environment.MEDIA_MOUNTED)) {
                                    File file = new File(android.os.Environment.getExternalStorageDirectory()
                                            .getAbsolutePath(), location);
                                    if (file.exists()) {
                                        String agenre = OldAPIHelper.getGenreFromMetadata(file.getAbsolutePath());
                                        if (agenre != null) {
                                            genre = agenre;
                                        }
                                    }
                                }
                            }
                            if (Misc.isDebug()) {
                                Log.d("Equalizer", "valreVelGenre: " + (genre != null ? genre : "(null)"));
                            }
                            // Only a non-null genre is passed to lookupGenre, which reports the
                            // preset it applies through mHandler.
                            if (genre != null) {
                                mAudioUtils.lookupGenre(genre, mHandler, eq);
                            }
                        } else {
                            if (c != null) {
                                c.close();
                            }
                            if (Misc.isDebug()) {
                                Log.d("Equalizer", "uriNoResult: " + uri.toString());
                            }
                        }
                    }

                } else if (Misc.isDebug()) {
                    Log.d("Equalizer", "audioId not found");
                }
            }
        }
    }

    /**
     * Writes each effect's current state to preferences. Each Save method skips a null effect, and
     * also skips while the master is off, so flags disabled only by the master never overwrite the
     * user's switches.
     */
    public void saveFx() {
        SaveEq();
        SaveBb();
        SaveVirt();
        SaveReverb();
        if (Build.VERSION.SDK_INT > 18)
            SaveLoudnessEnhancer();
    }

    // SERVICE

    private final IBinder mBinder = new LocalBinder();

    /**
     * Bound clients get the service object itself and call its getters and setEqualizerEnabled
     * directly.
     */
    public class LocalBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later binds. On unbind, the service
        // stops if no checked effect is enabled.
        super.onUnbind(intent);
        killIfNoServicesEnabled();
        return false;
    }


    /**
     * stopSelf ends the service, and saving and releasing happen in onDestroy.
     */
    private void kill() {
        stopSelf();
    }

    /**
     * Saves first, then stops when the four checked effects are disabled or, with auto on/off,
     * when nothing is playing.
     */
    private void killIfNoServicesEnabled() {
        Log.d("Equalizer", "killIfNoServicesEnabled");
        if (areAllEffectsDisabled()) {
            Log.d("Equalizer", "killIfNoServicesEnabled:true");
            saveFx();
            stopSelf();
        }
    }

    /**
     * True when the equalizer, bass boost, virtualizer and reverb are each null or disabled, or
     * when auto on/off is set and no audio is playing. For example, only bass boost enabled with
     * autoOnOff off gives false; autoOnOff on with mAudioPlaying false gives true whatever is
     * enabled.
     */
    private boolean areAllEffectsDisabled() {
        boolean autoOnOff = prefs.getBoolean(PREFS_AUTO_ON_OFF, false);
        return ((eq == null || !eq.getEnabled()) && (bb == null || !bb.getEnabled()) && (virt == null || !virt.getEnabled()) && (reverb == null || !reverb.getEnabled())) || (autoOnOff && !mAudioPlaying);
    }

    private void SaveEq() {
        // if effect not null, save all its settings to shared preferences

        if (eq != null && isMasterOn() && !eqAlreadySaved) {
            // Skipped while the master is off, since every effect then reads as disabled and
            // saving would overwrite the user's switches. Also skipped after
            // setEqualizerEnabled(false) has already stored the curve before flattening it.
            SharedPreferences.Editor editor = prefs.edit();
            try {
                // Band levels are saved under "band" plus the index. A failure partway keeps the
                // bands already put, and the enabled flag is still written.
                for (short i = 0; i < eq.getNumberOfBands(); i++) {
                    editor.putInt(PREFS_BAND + i, eq.getBandLevel(i));
                }
            } catch (UnsupportedOperationException msg) {
                Log.w("Equalizer", msg);
            } catch (RuntimeException msg) {
                Log.w("Equalizer", msg);
            }
            // commit is synchronous, so the values are on disk before a following stopSelf or
            // release.
            editor.putBoolean(PREFS_EQUALIZER_ON, eq.getEnabled());
            editor.commit();

        }
    }

    private void SaveBb() {
        // if effect not null, save settings to shared preferences
        if (bb != null && isMasterOn()) {
            // Same guard as SaveEq but without the already-saved flag. A failure to read the
            // strength is logged, and the switch is still written.
            SharedPreferences.Editor editor = prefs.edit();
            try {
                editor.putInt(PREFS_BASS, bb.getRoundedStrength());
            } catch (UnsupportedOperationException exc) {
                Log.w("Equalizer", exc);
            } catch (RuntimeException msg) {
                Log.w("Equalizer", msg);
            }
            editor.putBoolean(PREFS_BASSBOOST_ON, bb.getEnabled());
            editor.commit();
        }
    }

    private void SaveVirt() {
        if (virt != null && isMasterOn()) {
            // Saves the virtualizer strength, read back by ResetVirtualizer through the same key.
            SharedPreferences.Editor editor = prefs.edit();
            try {
                editor.putInt(PREFS_VIRTUALIZER, virt.getRoundedStrength());
            } catch (UnsupportedOperationException exc) {
                Log.w("Equalizer", exc);
            } catch (RuntimeException msg) {
                Log.w("Equalizer", msg);
            }
            editor.putBoolean(PREFS_VIRTUALIZER_ON, virt.getEnabled());
            editor.commit();
        }
    }

    private void SaveReverb() {
        if (reverb != null && isMasterOn()) {
            SharedPreferences.Editor editor = prefs.edit();
            try {
                // Saves the reverb preset as an int, which ResetReverb reads back and narrows to
                // short.
                editor.putInt(PREFS_PRESET_REVERB, reverb.getPreset());
            } catch (UnsupportedOperationException exc) {
                Log.w("Equalizer", exc);
            } catch (RuntimeException msg) {
                Log.w("Equalizer", msg);
            }
            editor.putBoolean(PREFS_PRESET_REVERB_ON, reverb.getEnabled());
            editor.commit();

        }

    }

    @SuppressLint("NewApi")
    private void SaveLoudnessEnhancer() {
        if (loudness != null && isMasterOn()) {
            SharedPreferences.Editor editor = prefs.edit();
            try {
                // Stored as a float to match the getFloat read in ResetLoudnessEnhancer; a value
                // of another type under this key would make that read throw ClassCastException.
                editor.putFloat(PREFS_LOUDNESS_ENHANCER, loudness.getTargetGain());
            } catch (UnsupportedOperationException exc) {
                Log.w("Equalizer", exc);
            } catch (RuntimeException msg) {
                Log.w("Equalizer", msg);
            }
            editor.putBoolean(PREFS_LOUDNESS_ENHANCER_ON, loudness.getEnabled());
            editor.commit();
        }
    }

    private PARAM_LISTENER mParameterListener = new PARAM_LISTENER();

    /**
     * Shared by every Equalizer that InitEq builds. The identity check ignores events from an
     * instance that has since been replaced.
     */
    private class PARAM_LISTENER implements Equalizer.OnParameterChangeListener {

        @Override
        public void onParameterChange(Equalizer effect, int status, int param1, int param2, int value) {
            try {
                if (effect == eq) {
                    // Band level and preset changes both refresh the widget; other parameters are
                    // ignored.
                    if (param1 == Equalizer.PARAM_BAND_LEVEL) {
                        UpdateWidget();
                    } else if (param1 == Equalizer.PARAM_CURRENT_PRESET) {
                        UpdateWidget();
                    }
                }
            } catch (IllegalStateException msg) {
                // IllegalStateException raised by the effect during the refresh is logged instead
                // of being thrown into the callback.
                Log.w("Equalizer", msg);
            }
        }
    }


    /**
     * PARTIAL_WAKE_LOCK keeps the CPU running even when the screen turns off. The null check means
     * repeated calls take only one lock.
     */
    private void acquireWakeLock() {
        if (mWakeLock == null) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eq_wakelock");
            mWakeLock.acquire();
            Log.d("Equalizer", "Acquiring WakeLock...");
        }
    }

    /**
     * Releases only a lock that is held, then clears the field so a later enable creates a new
     * one.
     */
    private void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            Log.d("Equalizer", "Releasing WakeLock...");
        }
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        // The state is stored before the effects are released with the service.
        saveFx();
        // Each built effect is released to free its native resources, and null entries are
        // skipped.
        for (AudioEffect effect : new AudioEffect[] {eq, bb, virt, reverb, loudness}) {
            if (effect != null) {
                effect.release();
            }
        }
        super.onDestroy();
    }


    /**
     * Casts the application object, so the app's Application class must be AApplication.
     */
    private boolean isFullVersion() {
        AApplication application = (AApplication) getApplication();
        return application.isFullVersion();
    }

    /**
     * Online genre lookup by artist, run through AsyncTask. It resolves genres off the main
     * thread, applies the first one AudioUtils matches and posts toasts through mHandler.
     */
    public class GenreFinderTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Only the first parameter is used; handleMusicPlayerEvent passes exactly one artist.
            String artist = params[0];
            try {
                EldaViaGenreFinder genreFinder = new EldaViaGenreFinder(UpdateService.this);
                List<String> genres = genreFinder.getGenresForArtist(artist);
                if (genres != null && genres.size() > 0) {
                    // try the genres in order until one is found
                    for (String genre : genres) {
                        // eq is read each time a genre is tried, so after a session change the
                        // preset goes to the new instance. For genres [a, b], b is tried only when
                        // a finds no preset.
                        boolean genreFound = mAudioUtils.lookupGenre(genre, mHandler, eq);
                        if (genreFound) {
                            break;
                        }
                    }
                }
            } catch (EldaViaException e) {
                // Lookup errors are logged, and no preset is applied.
                Log.w("Equalizer", e);
            }
            return null;
        }
    }

}
