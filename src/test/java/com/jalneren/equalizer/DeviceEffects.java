/*
 * Robolectric shadows that give the four audio effect classes the defaults a device reports when
 * the app reads a parameter it never set. Each getDefaultParameter receives the parameter key as
 * raw bytes. It compares that key, through is, with keys built by AudioEffect's own encoders. It
 * then returns the encoded value, or leaves the key to another answer.
 */
package com.jalneren.equalizer;

import static android.media.audiofx.AudioEffect.concatArrays;
import static android.media.audiofx.AudioEffect.intToByteArray;
import static android.media.audiofx.AudioEffect.shortToByteArray;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * The host's part: the device's audio effects start as a device's do, the equalizer with a band
 * level range of -15..+15 dB, its centre frequencies and flat bands, the others at strength and preset 0.
 * Named in robolectric.properties.
 */
public final class DeviceEffects {

	/**
	 * Band levels are in millibels, so -1500..1500 is -15..+15 dB.
	 */
	public static final short MIN_LEVEL = -1500;
	public static final short MAX_LEVEL = 1500;
	/**
	 * Centre frequencies in milliHertz, indexed by band: 60000 is 60 Hz and 14000000 is 14 kHz.
	 */
	private static final int[] CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};

	private DeviceEffects() {
	}

	private static boolean is(ByteBuffer param, byte[] key) {
		// ByteBuffer.equals compares the remaining bytes, so a key matches only when its bytes are
		// exactly these.
		return param.equals(ByteBuffer.wrap(key));
	}

	@Implements(Equalizer.class)
	public static class DeviceEqualizer extends ShadowEqualizer {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
			if (is(param, intToByteArray(Equalizer.PARAM_LEVEL_RANGE))) {
				return Optional.of(ByteBuffer.wrap(concatArrays(shortToByteArray(MIN_LEVEL), shortToByteArray(MAX_LEVEL))));
			}
			for (int band = 0; band < CENTER_FREQS.length; band++) {
				// Per-band keys are the parameter id followed by the band index; for example,
				// PARAM_CENTER_FREQ with band 2 answers 910000.
				if (is(param, concatArrays(intToByteArray(Equalizer.PARAM_CENTER_FREQ), intToByteArray(band)))) {
					return Optional.of(ByteBuffer.wrap(intToByteArray(CENTER_FREQS[band])));
				}
				if (is(param, concatArrays(intToByteArray(Equalizer.PARAM_BAND_LEVEL), intToByteArray(band)))) {
					return Optional.of(ByteBuffer.wrap(shortToByteArray((short) 0)));
				}
			}
			// Any other key falls through to ShadowEqualizer's own default.
			return super.getDefaultParameter(param);
		}
	}

	@Implements(BassBoost.class)
	public static class DeviceBassBoost extends ShadowAudioEffect {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
			return short0(param, BassBoost.PARAM_STRENGTH);
		}
	}

	@Implements(Virtualizer.class)
	public static class DeviceVirtualizer extends ShadowAudioEffect {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
			return short0(param, Virtualizer.PARAM_STRENGTH);
		}
	}

	@Implements(PresetReverb.class)
	public static class DevicePresetReverb extends ShadowAudioEffect {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
			return short0(param, PresetReverb.PARAM_PRESET);
		}
	}

	private static Optional<ByteBuffer> short0(ByteBuffer param, int shortParam) {
		// Only the one named parameter gets 0; any other key gets no default here.
		return is(param, intToByteArray(shortParam)) ? Optional.of(ByteBuffer.wrap(shortToByteArray((short) 0)))
				: Optional.empty();
	}
}
