/*
 * Holds help text for the sound effect parameters. Each effect has its own inner class with an
 * infos array of one-line descriptions, and the outer object creates one instance of every effect
 * class as a public field. Entries match the names array of the same-named class in DuckyDspObj by
 * position, and every pair of arrays has the same length. Adding, removing or reordering an entry
 * here needs the same change there, or the help text will sit beside the wrong parameter.
 */
package com.alroza.flipplanet.util;

public class DuckyDspInfos {

	/**
	 * The inner classes are not static, so each effect instance is tied to this outer object and
	 * can only be created through one.
	 */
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

	public DuckyDspInfos() {
	}

	/**
	 * Its one entry describes the Rate parameter.
	 */
	public class Frequency {
		// Infos
		public String infos[] = { "The number of cycles per second of the sound in Hertz" };

		public Frequency() {
		};
	}

	/**
	 * Eight entries, in the order Depth, Duty, Frequency, Phase, Shape, Skew, Spread, Square;
	 * "on-time" describes Duty and "rotation" describes Spread.
	 */
	public class Tremolo {
		// Infos
		public String infos[] = { "Tremolo depth", "LFO on-time.",
				"LFO frequency.", "Instantaneous LFO phase.",
				"LFO shape morph between triangle and sine.",
				"Time-skewing of LFO cycle.",
				"Rotation / auto-pan effect. ",
				"Flatness of the LFO shape." };

		public Tremolo() {
		};
	}

	/**
	 * Unlike the other effects, each entry here starts with the parameter's name and a colon, so
	 * callers see the label twice if they also show names.
	 */
	public class Reverb {
		// Infos
		public String infos[] = {
				"Decay HF Ratio : High-frequency to low-frequency decay time ratio. ",
				"Decay Time : Reverberation decay time at low-frequencies in seconds. ",
				"Density : Reverberation density (modal density) in percent.",
				"Diffusion : Reverberation diffusion (echo density) in percent. ",
				"Dry Level : Mix level of dry signal in output in mB.",
				"HF Reference : Reference high frequency.",
				"LF Reference : Reference low-frequency.",
				"Reflect Delay : Delay time of first reflection in seconds. ",
				"Reflections : Early reflections level relative to room effect in mB.",
				"Reverb Delay : Late reverberation delay time relative to first reflection in seconds.",
				"Reverb : Late reverberation level relative to room effect in mB.",
				"Room : Room effect level at low frequencies in mB. ",
				"Room HF : Room effect high-frequency level re. low frequency level in mB. ",
				"Room LF : Room effect low-frequency level in mB. " };

		public Reverb() {
		};
	}

	/**
	 * Two entries: the first describes the FFT size and the second the pitch value.
	 */
	public class Pitch {
		// Infos
		public String infos[] = { "FFT window size.", "Pitch value." };

		public Pitch() {
		};
	}

	/**
	 * The first entry gives the waveform codes 0 to 5 for the Type parameter, whose default in
	 * DuckyDspObj is 0, listed here as sine.
	 */
	public class Oscillator {
		// Infos
		public String infos[] = {
				"Waveform type. 0 = sine. 1 = square. 2 = sawup. 3 = sawdown. 4 = triangle. 5 = noise.",
				"Frequency of the sinewave" };

		public Oscillator() {
		};
	}

	/**
	 * Cutoff first, then resonance, the same order as the HighPass class below.
	 */
	public class LowPass {
		// Infos
		public String infos[] = { "Lowpass cutoff frequency",
				"Lowpass resonance Q value" };

		public LowPass() {
		};
	}

	public class HighPass {
		// Infos
		public String infos[] = { "Highpass cutoff frequency",
				"Highpass resonance Q value." };

		public HighPass() {
		};
	}

	/**
	 * The depth is a percentage of a fixed 40 ms delay, so depth 1.0 describes a 40 ms delay at
	 * most.
	 */
	public class Flange {
		// Infos
		public String infos[] = { "Flange depth (percentage of 40ms delay).",
				"Volume of original signal to pass to output. ",
				"Flange speed in hz.",
				"Volume of flange signal to pass to output." };

		public Flange() {
		};
	}

	/**
	 * Decay and delay come before the dry and wet volumes, the same order as the Echo names array.
	 */
	public class Echo {
		// Infos
		public String infos[] = {
				"Echo decay per delay.",
				"Echo delay in milliseconds",
				"Volume of original signal to pass to output.",
				"Volume of echo signal to pass to output." };

		public Echo() {
		};
	}

	/**
	 * Its one entry describes the Level parameter.
	 */
	public class Distortion {
		// Infos
		public String infos[] = { "Distortion value" };

		public Distortion() {
		};
	}

	/**
	 * Seven entries; the three tap volumes match WetMix1, WetMix2 and WetMix3 in that order.
	 */
	public class Chorus {
		// Infos
		public String infos[] = {
				"Chorus delay in milliseconds.",
				"Chorus modulation depth. ",
				"Volume of original signal to pass to output.",
				"Chorus modulation cycles per second.",
				"Volume of 1st chorus tap.",
				"Volume of 2nd chorus tap.",
				"Volume of 3rd chorus tap." };

		public Chorus() {
		};
	}

}
