package jdbc.keysvcs;

import java.util.Calendar;

/**
 * Random number generator
 */
public class RandGen
{
	private int seed = 1;
	private long tResult = 0;
	
	/**
	 * Sum of year, month, day and second of day. Two runs within the same second, or different
	 * dates with equal sums, produce the same seed.
	 */
	private int defaultSeed()
	{
		Calendar rightNow = Calendar.getInstance();
		
		return 
			// Year
			rightNow.get(Calendar.YEAR) +
			// Month (JAN == 0, so add 1)
			rightNow.get(Calendar.MONTH) + 1 +
        	// Day of Month  
        	rightNow.get(Calendar.DATE) +
        	// Second of day
        	(rightNow.get(Calendar.HOUR_OF_DAY) * 3600) +
        	(rightNow.get(Calendar.MINUTE) * 60) +
        	rightNow.get(Calendar.SECOND);
	}
			     
	/**
	 * Random number generator seeded from the current time
	 */
	public RandGen()
	{
		this.seed = defaultSeed();
	}

	/**
	 * Random number generator seeded with initSeed; a zero seed
	 * falls back to the time-based seed
	 */
	public RandGen(int initSeed)
	{
		// Zero would keep the generator at zero forever, so it is replaced by the time-based seed.
		if (initSeed == 0)
		{
			seed = defaultSeed();
		}
		else
		{
			seed = initSeed;
		}
	}

	/**
	 * Minimal random number generator -
	 * Park & Miller multiplicative
	 * linear congruential generator
	 */
	public int getRand (int low, int high)
	{
		// Schrage's method computes 16807 * seed mod 2^31-1 without overflowing an int; negative
		// intermediates are folded back by adding the modulus.
		seed = 16807 * (seed % 127773) -  2836 * (seed / 127773);
    	if (seed < 0)
			seed += Integer.MAX_VALUE;

		// Scales seed / (2^31-1) into the range low to high and rounds, so both ends are reachable
		// but each is half as likely as an inner value. high - low is taken in double so very wide
		// ranges, such as MIN_VALUE to MAX_VALUE, do not overflow.
		tResult = Math.round(((double)low + ((double)high - (double)low) * 
           (seed / 2147483647.0)));
    	return (int)(tResult % Integer.MAX_VALUE);
	}
	
}
