/*
 * Holds one sound-filter preset as a JSON-mappable record. It carries the preset's metadata,
 * including names, file paths, file IDs, price, ranking scores, publication state and purchases
 * keyed by string. It also holds one object per audio effect, each with a description, parameter
 * names, default and current values, and an enabled flag. A new object gets a random
 * eight-character ID, and each effect's reset restores its current values from its defaults.
 */
package com.alroza.flipplanet.util;

import com.shaded.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Any JSON property without a matching field is skipped instead of failing. Fields missing from
 * the JSON keep their initial values after the default constructor runs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DuckyDspObj {
	public static String STOCK = "STOCK", MY_CREATED = "MY_CREATED",
			MY_MODED = "MY_MODED", DOWNLOADED = "DOWNLOADED";

	public String filterSource = "", testSoundPath = "", modedSoundPath = "",
			iconPath = "", creatorName = "";
	/**
	 * Set to the moment the object is constructed. postTime stays null until something assigns it.
	 */
	public Calendar createTime = Calendar.getInstance();
	public Calendar postTime = null;
	public String imageFileID = "", modedSoundFileID = "", testSoundFileID = "";
	public long price = 0;
	public int rankPriority = 0, queryScore = 0;
	public String ID = "", name = "";
	public boolean published = false;
	public String origin = "";
	/**
	 * LinkedHashMap keeps purchases in insertion order. Putting an existing key again replaces the
	 * value but keeps the key's original position.
	 */
	public LinkedHashMap<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	public String externalStorageDirectory = "";

	public boolean testSoundIsModed = false;

	public Chorus chorus = new Chorus();
	public Distortion distortion = new Distortion();
	public Echo echo = new Echo();
	public Flange flange = new Flange();
	public HighPass highPass = new HighPass();
	public LowPass lowPass = new LowPass();
	public Oscillator oscillator = new Oscillator();
	public Pitch pitch = new Pitch();
	public Reverb reverb = new Reverb();
	public Tremolo tremolo = new Tremolo();
	public Frequency frequency = new Frequency();

	public DuckyDspObj() {
		// Every new instance, including one created while reading JSON, gets a fresh ID first. A
		// deserialized ID then overwrites it if one is present.
		ID = getRandomSring(8);
	}

	/**
	 * In every effect class, names, defValues and values are parallel arrays, and values[i] is the
	 * current setting of the parameter named names[i]. Here the single Rate parameter defaults to
	 * 61000.
	 */
	public class Frequency {
		// infos
		public String description = "This unit slows or speeds up the sound. A low frequency results in a slow playback & vice versa.";

		// names
		public String names[] = { "Rate" };

		// values
		public Float defValues[] = { 61000.0F },
				values[] = { 61000.0F };

		/**
		 * Every effect starts disabled, so a new preset has all effects off until a flag is set.
		 */
		public boolean enabled = false;

		public Frequency() {
		};

		public void reset() {
			// The clone gives values its own array, so later writes to values[i] leave defValues
			// unchanged. Assigning defValues directly would make both fields share one array. A
			// shallow copy is enough because Float objects are immutable.
			values = defValues.clone();
		}
	}

	/**
	 * Eight parameters, with Duty at 0.5, Frequency at 0.4 and the rest at 0.
	 */
	public class Tremolo {
		// infos
		public String description = "A tremolo effect produces a slight, rapid variation in the volume of sound. It's sometimes referred to as an \"underwater effect\". ";
		// names
		public String names[] = { "Depth", "Duty", "Frequency", "Phase",
				"Shape", "Skew", "Spread", "Square" };

		// values
		public Float defValues[] = { 0.0F, 0.5F, 0.4F, 0.0F, 0.0F, 0.0F, 0.0F,
				0.0F }, values[] = { 0.0F, 0.5F, 0.4F, 0.0F, 0.0F, 0.0F, 0.0F,
				0.0F };

		public boolean enabled = false;

		public Tremolo() {
		};

		public void reset() {
			values = defValues.clone();
		}
	}

	/**
	 * Fourteen parameters. Reflection Level and Room default to -10000, while Dry Level, Reverb
	 * Level, Room HF and Room LF default to 0.
	 */
	public class Reverb {
		// infos
		public String description = "Reverb is short for reverberation, the effect of many sound reflections occurring in a very short space of time. The familiar sound of clapping in an empty hall is a good example of reverb. \n Reverb effects are used to restore the natural ambience to a sound, or to give it more fullness and body.";

		// names
		public String names[] = { "Decay HF Ratio", "Decay time", "Density",
				"Diffusion", "Dry Level", "HF Reference", "LF Reference",
				"Reflection Delay", "Reflection Level", "Reverb Delay",
				"Reverb Level", "Room", "Room HF", "Room LF" };

		// values
		public Float defValues[] = { 0.5F, 1.0F, 100.0F, 100.0F, 0.0F, 5000.0F,
				250.0F, 0.02F, -10000.0F, 0.04F, 0.0F, -10000.0F, 0.0F, 0.0F },
				values[] = { 0.5F, 1.0F, 100.0F, 100.0F, 0.0F, 5000.0F, 250.0F,
						0.02F, -10000.0F, 0.04F, 0.0F, -10000.0F, 0.0F, 0.0F };

		public boolean enabled = false;

		public Reverb() {
		};

		public void reset() {
			values = defValues.clone();
		}
	}

	/**
	 * FFT size defaults to 1024 and Pitch to 1.0.
	 */
	public class Pitch {
		// infos
		public String description = "Pitch is the auditory attribute of sound, based primarily on the frequency.  That is, \"high\" pitch means very rapid oscillation(repitition), and \"low\" pitch corresponds to slower oscillation(repetition).";

		// names
		public String names[] = { "FFT size", "Pitch" };

		// values
		public Float defValues[] = { 1024.0F, 1.0F },
				values[] = { 1024.0F, 1.0F };

		public boolean enabled = false;

		public Pitch() {
		};

		public void reset() {
			values = defValues.clone();
		}
	}

	/**
	 * The waveform type is stored as a float like every other value, so Type 0.0 is the default
	 * code, and Rate defaults to 220.
	 */
	public class Oscillator {
		// infos
		public String description = "An oscillator generates a consistent, repeating sound";
		// names
		public String names[] = { "Type", "Rate" };

		// values
		public Float defValues[] = { 0.0F, 220.0F }, values[] = { 0.0F, 220.0F };

		public boolean enabled = false;

		public Oscillator() {
		};

		public void reset() {
			values = defValues.clone();
		}
	}

	/**
	 * LowPass and HighPass share the same two names and the same defaults, cutoff 5000 and
	 * resonance 1.
	 */
	public class LowPass {
		// infos
		public String description = "A low-pass(Bass) filter allows for easy passage of low-frequency(Bass) signals from source to load, and difficult passage of high-frequency(Treble) signals.";
		// names
		public String names[] = { "CutOff", "Resonanace" };

		// values
		public Float defValues[] = { 5000.0F, 1.0F },
				values[] = { 5000.0F, 1.0F };

		public boolean enabled = false;

		public LowPass() {
		};

		public void reset() {
			values = defValues.clone();
		}
	}

	public class HighPass {
		// infos
		public String description = "A high-pass(Treble) filter allows for easy passage of high-frequency(Treble) signals from source to load, and difficult passage of low-frequency(Bass) signals.";
		// names
		public String names[] = { "CutOff", "Resonanace" };

		// values
		public Float defValues[] = { 5000.0F, 1.0F },
				values[] = { 5000.0F, 1.0F };

		public boolean enabled = false;

		public HighPass() {
		};

		public void reset() {
			values = defValues.clone();
		}
	}

	/**
	 * The defaults set DryMix to 0.45 and WetMix to 0.55, so the two mix levels add up to 1.0.
	 */
	public class Flange {
		// infos
		public String description = "Flanging is a type of phase-shifting. It is an effect which mixes the original signal with a varying, slightly delayed version of the signal. The original and delayed signals are mixed more or less equally.";
		// names
		public String names[] = { "Depth", "DryMix", "Rate", "WetMix" };

		// values
		public Float defValues[] = { 1.0F, 0.45F, 0.1F, 0.55F },
				values[] = { 1.0F, 0.45F, 0.1F, 0.55F };

		public boolean enabled = false;

		public Flange() {
		};

		public void reset() {
			values = defValues.clone();
		}
	}

	/**
	 * Delay defaults to 500, and the dry and wet mixes both start at 1.0.
	 */
	public class Echo {
		// infos
		public String description = "This unit produces an echo on the sound and fades out at the desired rate. The original audio signal is followed closely by a delayed repeat, just like an echo. The delay time can be as short as a few milliseconds or as long as several seconds. This delay effect can include a single echo or multiple echoes, usually reducing quickly in relative level.";
		// names
		public String names[] = { "Decay Ratio", "Delay", "DryMix", "WetMix" };

		// values
		public Float defValues[] = { 0.5F, 500.0F, 1.0F, 1.0F },
				values[] = { 0.5F, 500.0F, 1.0F, 1.0F };

		public boolean enabled = false;

		public Echo() {
		};

		public void reset() {
			values = defValues.clone();
		}
	}

	/**
	 * One Level parameter, defaulting to 0.5.
	 */
	public class Distortion {
		// infos
		public String description = "This unit distorts the sound";
		// names
		public String names[] = { "Level" };

		// values
		public Float defValues[] = { 0.5F }, values[] = { 0.5F };
		public boolean enabled = false;

		public Distortion() {
		};

		public void reset() {
			values = defValues.clone();
		}
	}

	/**
	 * Seven parameters, with Delay at 40, Depth at 0.03 and the dry mix and three wet taps each at
	 * 0.5.
	 */
	public class Chorus {
		// infos
		public String description = "The chorus effect is designed to make a signal sound like it was produced by multiple similar sources. For example, if you add the chorus effect to a solo singer's voice, the results sounds like.... a chorus.";
		// names
		public String names[] = { "Delay", "Depth", "DryMix", "Rate", "WetMix1",
				"WetMix2", "WetMix3" };

		// values
		public Float defValues[] = { 40.0F, 0.03F, 0.5F, 0.8F, 0.5F, 0.5F, 0.5F },
				values[] = { 40.0F, 0.03F, 0.5F, 0.8F, 0.5F, 0.5F, 0.5F };

		public boolean enabled = false;

		public Chorus() {
		};

		public void reset() {
			values = defValues.clone();
		}
	}

	/**
	 * Holds a min and a max as boxed Floats, so either bound can be null.
	 */
	class Rg {
		Float min; // min
		Float max; // max

		public Rg(Float min, Float max) {
			this.min = min;
			this.max = max;
		}
	}

	public String getRandomSring(int length) {
		// A UUID string is 36 characters and its first dash is at index 8, so a length of 8 gives
		// eight hex digits, such as "3f2a9c1e". Any length above 36 or below 0 throws a
		// StringIndexOutOfBoundsException.
		return UUID.randomUUID().toString().substring(0, length);
	}

}
