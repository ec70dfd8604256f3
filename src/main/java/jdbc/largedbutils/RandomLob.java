/*
 * Pseudo-random number source that also builds in-memory BLOB and CLOB streams. A single int seed
 * is advanced by each getRand call, so LOB content depends on the seed and on how many numbers
 * were drawn before. Each LOB starts with a 30-byte tag holding a tenant name padded with 'x',
 * followed by random bytes.
 */
package jdbc.largedbutils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;

/**
 * RandomLob provides Lob production facilities. 
 */

public class RandomLob {

	private static final int BLOBCHUNKSIZE  = 1024;
	private static final int CLOBCHUNKSIZE  = 1024;

	private String alphabet = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`" +
    "abcdefghijklmnopqrstuvwxyz{|}~";
	private int alphabetLength = alphabet.length();

	private int seed = 1;

	public int getSeed() { return seed; }

	// Derives a default seed from the current date and time.
	private int defaultSeed() {

		Calendar rightNow = Calendar.getInstance();

		// The sum of the calendar fields is added to the seconds since midnight; for example,
		// 01:02:03 contributes 3723.
		return rightNow.get(Calendar.YEAR) +
		       (rightNow.get(Calendar.MONTH) + 1) +
		       rightNow.get(Calendar.DAY_OF_MONTH) +
		       (rightNow.get(Calendar.HOUR_OF_DAY) * 3600 +
		        rightNow.get(Calendar.MINUTE) * 60        +
		        rightNow.get(Calendar.SECOND));
	}

	public RandomLob() { seed = defaultSeed(); }
	/**
	 * A zero seed is replaced by the time-based default, because this generator maps zero to zero
	 * and would never move.
	 */
	public RandomLob(int initSeed) { if( initSeed == 0 ) seed = defaultSeed();
		                             else seed = initSeed; }

	/**
	* Returns a pseudo-random value between low and high, using the Park-Miller
	* minimal standard generator (Schrage's method) on the current seed.
	*/

	public int getRand(long low, long high) {
		long tDelta;
		double tRatio;
		double tIntermed;
		double tResult;

		tDelta = high - low;
		// Schrage's form of seed times 16807 modulo 2147483647 avoids int overflow. Starting from
		// seed 1 gives 16807 and a ratio of about 0.0000078, so getRand(0, 255) rounds to 0.
		// Rounding means both low and high can be returned.
		seed = 16807 * (seed % 127773) - 2836 * (seed / 127773);
		if( seed < 0 ) seed += Integer.MAX_VALUE;
		tRatio = seed / 2147483647.0;
		tIntermed = tDelta * tRatio;
		tResult = low + tIntermed;
		return((int)Math.round(tResult));
	}

	/**
	 * blobSize must be at least 30, and only the first 30 name characters survive because the
	 * random loop overwrites from index 30 on. Values above 127 wrap when cast, so 200 is stored
	 * as byte -56.
	 */
	public InputStream getBlob(int blobSize, String tnname ) {

		byte[] blobChunkStr = new byte[blobSize]; 

	    int tenantSize = 30;
		char c = 'x';
		for (int i = 0; i < tenantSize; i++) {
				blobChunkStr[i] = (byte) c;
		}
		for (int i = 0; i < tnname.length(); i++) {
				blobChunkStr[i] = (byte) tnname.charAt(i);
		}

		for (int i =tenantSize ; i < blobSize; i++) {
			blobChunkStr[i] = (byte)getRand(0, 255);
		}

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( blobChunkStr );
		return( new java.io.BufferedInputStream( byteArrayInputStream ));

	}

	public InputStream getClob( int clobSize, String tnname ) {

		byte[] clobChunkStr = new byte[clobSize]; 

	    int tenantSize = 30;
		char c = 'x';
		for (int i = 0; i < tenantSize; i++) {
				clobChunkStr[i] = (byte) c;
		}
		for (int i = 0; i < tnname.length(); i++) {
				clobChunkStr[i] = (byte) tnname.charAt(i);
		}

		for (int i =tenantSize ; i < clobSize; i++) {
			// 32 to 126 keeps the CLOB body within printable ASCII.
			clobChunkStr[i] = (byte)getRand(32, 126);
		}

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( clobChunkStr );
		return( new java.io.BufferedInputStream( byteArrayInputStream ));

	}

}
