/*
 * Produces integers or longs scaled into a low-to-high range, drawn either from its own
 * Park-Miller style sequence (multiplier 16807, modulus Integer.MAX_VALUE) or from
 * java.util.Random once setNativeRandomNumberGenerator(true) is called. The seed is the only
 * sequence state, and each own-generator draw advances it.
 */
package jdbc.hydra;

import java.util.Calendar;
import java.util.Random;

/**
 * Pseudo-random number generator using either a Park-Miller style generator
 * or java.util.Random.
 */
public class HydraRand {
	private int seed = 1;
	private boolean useNativeRandomNumberGen = false;
	private Random localGen = new Random();

/**
 * Builds a seed from the current date and time of day.
 */
private int defaultSeed() {
	Calendar rightNow = null;
	
	rightNow = Calendar.getInstance();
	
	return rightNow.get(Calendar.YEAR) +
	(rightNow.get(Calendar.MONTH) + 1) +
	rightNow.get(Calendar.DAY_OF_MONTH) +
	((rightNow.get(Calendar.HOUR_OF_DAY) * 60 * 60) +
	(rightNow.get(Calendar.MINUTE) * 60) +
	rightNow.get(Calendar.SECOND));
}

public HydraRand() {
	super();
	seed = defaultSeed();
}

public HydraRand(int initSeed) {
	super();
	
	// A seed of zero would keep the multiplicative sequence at zero forever, so zero is replaced
	// by the date-based seed.
	if (initSeed == 0)
		seed = defaultSeed();
	else
		seed = initSeed;
}

public int getSeed() {
	return seed;
}

public int getRand(int low, int high) {
	
	double tResult = 0.0F;
	int iResult = 0;
	
	if (useNativeRandomNumberGen)
		{
		iResult = localGen.nextInt();
		if (iResult < 0)
			iResult = iResult + Integer.MAX_VALUE;
		tResult = Math.round(low + (high - low) * ((double) iResult / (double) Integer.MAX_VALUE));
		return (int) (tResult % Integer.MAX_VALUE);
		}
	
	// Schrage's form of seed * 16807 mod (2^31 - 1), with 127773 = m / 16807 and 2836 = m % 16807,
	// which keeps the product within int range; from seed 1 the next seed is 16807.
	seed = (16807 * (seed % 127773) - 2836 * (seed / 127773));
	
	if ( seed < 0 )
		seed += Integer.MAX_VALUE;
	
	// Scales seed / m, which lies in (0, 1), onto the range: with seed 16807, getRand(0, 100)
	// gives round(0.00078) = 0.
	tResult = Math.round(low + (high - low) * ((double) seed / (double) Integer.MAX_VALUE));
	
	return (int) (tResult % Integer.MAX_VALUE); 				
}

public long getRand(long low, long high) {
	
	double tResult = 0;
	long lResult = 0;
	
	if (useNativeRandomNumberGen)
		{
		// The int is widened to a long and shifted up if negative, so the ratio below falls
		// between 0 and 1.
		lResult = localGen.nextInt();							// Do this to make it a long
		if (lResult < 0)
			lResult = lResult + Integer.MAX_VALUE;				// Turn it into an unsigned value
		tResult = Math.round(low + (high - low) * ((double) lResult / (double) Integer.MAX_VALUE));
		return (long) tResult;
		}
	
	seed = (16807 * (seed % 127773) - 2836 * (seed / 127773));
	
	if ( seed < 0 )
		seed += Integer.MAX_VALUE;
	
	tResult = Math.round(low + (high - low) * ((double) seed / (double) Integer.MAX_VALUE));
	
	return (long) tResult; 				
}

public void setNativeRandomNumberGenerator(boolean useNative) {
	useNativeRandomNumberGen = useNative;
}

public void setSeed(int newSeed) {
	seed = newSeed;
}
}
