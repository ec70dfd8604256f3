/*
 * Prints numRows rows of pseudo-random test data to standard output, one row per line, followed by
 * a line holding a single period. Each row has eight space-separated values: an integer, a quoted
 * 20-letter string, a decimal, a date, yes or no, a whole-number decimal and two timestamps. All
 * values are drawn from one RandGen in a fixed order, so the same nonzero seed always gives the
 * same output.
 */
package jdbc.keysvcs;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

class DataGen4GL 
{
	static final String CHARS = "abcdefghijklmnopqrstuvwxyz"; 
	static final int MAXINTVALUE = 1000000000; 
	static final int MAXYEARS = 25; 
	static final int SECONDSPERYEAR = (365 * 24 * 3600); 

	// 
	// randomString - generates a random alphabetic string 
	// 
	private static String randomString(int len, RandGen randGen)
	{
		String returnVal = "";
		int randIdx = 0;

		for (int i=0; i<len; i++)
		{
			randIdx = randGen.getRand(0,CHARS.length()-1);
			returnVal += CHARS.substring(randIdx,randIdx+1);
		}

		return returnVal;
	}

	public static void main(String args[])
	{
		RandGen randGen = null;
		long yearTime = 0;

		int numRows = 0;
		int seed = 1;

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
		SimpleDateFormat sdfdt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		SimpleDateFormat sdfdtz = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

		// "values"
		Integer v1 = null;
		String v2 = null;
		BigDecimal v3 = null;
		java.sql.Date v4 = null;
		Boolean v5 = null;
		String v5str = null; // Variable v5 as a string
		BigDecimal v6 = null;
		String v6str = null; // Variable v6 as a string
		java.sql.Timestamp v7 = null;
		java.sql.Timestamp v8 = null;

		// Get number of rows and random number seed from
		// system properties.
		try
		{
			// A negative numrows makes the loop run zero times, so only the period line is
			// printed.
			numRows = Integer.parseInt(System.getProperty("numrows","1000"));
		}
		catch (NumberFormatException nfe)
		{
			System.out.println("Illegal non-numeric value specified");
			System.out.println("for number of rows (numrows)");
			System.exit(1);
		}

		try
		{
			seed = Integer.parseInt(System.getProperty("seed","1"));
		}
		catch (NumberFormatException nfe)
		{
			System.out.println("Illegal non-numeric value specified");
			System.out.println("for random number seed (seed)");
			System.exit(1);
		}

		randGen = new RandGen(seed);
		
		// Generate the rows
		for (int i=0; i<numRows; i++) 
		{
			// Generate values
			v1 = new Integer(randGen.getRand(-1*MAXINTVALUE,MAXINTVALUE));
			v2 = randomString(20, randGen);
			v3 = new BigDecimal((double)randGen.getRand(-1*MAXINTVALUE,MAXINTVALUE)/randGen.getRand(1,MAXINTVALUE));
				
			// Generate a random date as a java.sql.Date object
			yearTime = (long)randGen.getRand(0,MAXYEARS) * SECONDSPERYEAR * 1000 +
				(long)randGen.getRand(0,SECONDSPERYEAR) * 1000;
			// yearTime is 0 to 25 years of 365 days plus up to one more year, in milliseconds. The
			// date is then a random whole second within that span after the epoch. For example, 10
			// years plus 3600 s gives 315363600000 ms, so the date falls at second 0 to 315363600.
			v4 = new java.sql.Date((long)randGen.getRand(0,(int)(yearTime/1000)) * 1000);
				
			// Generate a random boolean
			v5 = new Boolean(randGen.getRand(0,1) == 1);

			// Both operands are int, so the quotient is truncated toward zero before the double
			// cast and v6 is always whole. For example, -1500000000 / 400000000 gives -3.
			v6 = new BigDecimal((double)(randGen.getRand(Integer.MIN_VALUE,Integer.MAX_VALUE)/randGen.getRand(1,Integer.MAX_VALUE)));

			yearTime = (long)randGen.getRand(0,MAXYEARS) * SECONDSPERYEAR * 1000 +
				(long)randGen.getRand(0,SECONDSPERYEAR) * 1000;
			v7 = new java.sql.Timestamp((long)randGen.getRand(0,(int)(yearTime/1000)) * 1000);

			yearTime = (long)randGen.getRand(0,MAXYEARS) * SECONDSPERYEAR * 1000 +
				(long)randGen.getRand(0,SECONDSPERYEAR) * 1000;
			v8 = new java.sql.Timestamp((long)randGen.getRand(0,(int)(yearTime/1000)) * 1000);

			// Z renders an offset such as -0530 at the end. Cutting at index 26 keeps only its
			// hours, and :00 is appended, so -05:00 is printed.
			System.out.println(v1.toString() + " \"" +
				v2 + "\" " +
				v3.toString() + " " + 
				sdf.format(v4) + " " +
				(v5.booleanValue()?"yes":"no") + " " +
				v6.toString() + " " +
				sdfdt.format(v7) + " " + 
				((sdfdtz.format(v8)).substring(0,26)+":00"));
		}

		System.out.println(".");	
	}

}
