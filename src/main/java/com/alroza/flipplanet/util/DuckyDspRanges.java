/*
 * Holds fixed minimum and maximum bounds for effect parameters, with one inner class per effect
 * and each class exposing a ranges array of Rg pairs. Creating a DuckyDspRanges creates one
 * instance of every effect class through its field initialisers, so all the tables exist at once.
 * A bound can be reached only by its position in its array.
 */
package com.alroza.flipplanet.util;

public class DuckyDspRanges {
	
	
	public Chorus chorus = new Chorus();
	/**
	 * Seven bounds in array order; only the first and fourth go above 1.
	 */
	public class Chorus{
	    	public Rg[] ranges = {
	       		new Rg(0.1f,  100f   ),
	       		new Rg(0f,  1f   ),
	       		new Rg(0f,  1f   ),
	       		new Rg( 0f,  20f   ),
	       		new Rg( 0f,  1f   ),
	       		new Rg( 0f,  1f   ),
	       		new Rg(0f,  1f   )
	       		};
	}


	public Distortion distortion = new Distortion();
	public class Distortion{
	    	public Rg[] ranges = {
	       		new Rg( 0f,  1f   )
	       		};
	}


	public 	Echo echo = new Echo();
	public class Echo{
	    	public Rg[] ranges = {
	       		new Rg(0f,  1f   ),
	       		new Rg(10f,  5000f   ),
	       		new Rg(0f,  1f   ),
	       		new Rg( 0f,  1f   )
	       		};
	}
	
	
	public Flange flange = new Flange();
	public class Flange{
	    	public Rg[] ranges = {
	       		new Rg(0.01f,  1f   ),
	       		new Rg(0f,  1f   ),
	       		new Rg(0f,  20f   ),
	       		new Rg( 0f,  1f   )
	       		};
	}



	public HighPass highPass = new HighPass();
	/**
	 * Two bounds; the first spans 1 to 22000, the same upper limit used by LowPass and Oscillator.
	 */
	public class HighPass{
	    	public Rg[] ranges = {
	       		new Rg(1f,  22000f   ),
	       		new Rg(1f,  10f   )
	       		};
	}



	public LowPass lowPass = new LowPass();
	public class LowPass{
	    	public Rg[] ranges = {
	       		new Rg(10f,  22000f   ),
	       		new Rg(1f,  10f   )
	       		};
	}


	public Oscillator oscillator = new Oscillator();
	public class Oscillator{
	    	public Rg[] ranges = {
	       		new Rg(0f,  5f   ),
	       		new Rg(1f,  22000f   )
	       		};
	}



	public Pitch pitch = new Pitch();
	public class Pitch{
	    	public Rg[] ranges = {
	       		new Rg(256f,  4096f   ),
	       		new Rg(0.5f,  2f   )
	       		};
	}


	public 	Reverb reverb = new Reverb();
	/**
	 * Fourteen bounds, the longest table; several have a lower limit of -10000 and an upper limit
	 * of 0 or above.
	 */
	public class Reverb{
	    	public Rg[] ranges = {
	       		new Rg(0.1f,  2f   ),
	       		new Rg(0.1f,  20f   ),
	       		new Rg(0f,  100f   ),
	       		new Rg( 0f,  100f   ),
	       		new Rg( -10000f,  0f   ),
	       		new Rg(20f,  20000f   ),
	       		new Rg(20f,  1000f   ),
	       		new Rg( 0f,  0.3f   ),
	       		new Rg( -10000f,  1000f   ),
	       		new Rg( 0f,  0.1f   ),
	       		new Rg( -10000f,  2000f   ),
	       		new Rg( -10000f,  0f   ),
	       		new Rg( -10000f,  0f   ),
	       		new Rg( -10000f,  0f   )
	       		};
	}


	public Tremolo tremolo = new Tremolo();
  public class Tremolo{
	    	public Rg[] ranges = {
	       		new Rg(0f,  1f   ),
	       		new Rg(0f,  1f   ),
	       		new Rg( 0.1f,  20f   ),
	       		new Rg( 0f,  1f   ),
	       		new Rg( 0f,  1f   ),
	       		new Rg( -1f,  1f   ),
	       		new Rg( -1f,  1f   ),
	       		new Rg( 0f,  1f   )
	       		};
	}
  
  
  public Frequency frequency = new Frequency();
  public class Frequency{
	    	public Rg[] ranges = {
	       		new Rg( 3500f,  95000f   )
	       		};
	}

	
	/**
	 * Non-static inner class, so each Rg needs an enclosing DuckyDspRanges; the array initialisers
	 * inside the effect classes supply it implicitly.
	 */
	public class Rg{
		public float min;
		public float max;
		/**
		 * Stores both values as given, with no check that _min is at most _max.
		 */
		public Rg(float _min,float _max){
			this.min = _min;
			this.max = _max;
		}
	}
}
