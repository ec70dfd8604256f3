package jdbc.largedbutils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.function.IntFunction;

/**
 * RandomGenerator produces the column values of synthesized rows: numbers, strings, dates and
 * times, their array forms, and LOB files. "get" methods draw random values; "make" methods map a
 * record number onto a value (cyclical synthesis). The seed rules and the generator are those of
 * RandomLob, so one seed gives one sequence.
 */

public class RandomGenerator {

	// Array values are passed as one string, the elements joined by this separator.
	private static final String ARRAYSEPARATOR = ";";

	// Dates are drawn from 1900-01-01 to 2099-12-31.
	private static final long FIRSTDAY = LocalDate.of(1900, 1, 1).toEpochDay();
	private static final long LASTDAY  = LocalDate.of(2099, 12, 31).toEpochDay();

	private String alphabet = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`" +
    "abcdefghijklmnopqrstuvwxyz{|}~";

	// When false, strings use only the letters and digits of the alphabet, so that values that
	// may end up in an index hold no special characters.
	private boolean idxCharUsage = true;

	// Ranges as init:delta:limit. Random values lie between init and limit; cyclical values
	// start at init and step by delta, wrapping within the range.
	private int intRangeInit = 0;
	private int intRangeDelta = 1;
	private int intRangeLimit = Integer.MAX_VALUE;
	private long int64RangeInit = 0L;
	private long int64RangeDelta = 1L;
	private long int64RangeLimit = Long.MAX_VALUE;
	private BigDecimal decRangeInit = new BigDecimal("0");
	private BigDecimal decRangeDelta = new BigDecimal("1");
	private BigDecimal decRangeLimit = new BigDecimal("99999");

	private int seed;

	// The seed rules are RandomLob's: without a seed, or with 0, one is taken from the clock.
	public RandomGenerator() { seed = new RandomLob().getSeed(); }
	public RandomGenerator(int initSeed) { seed = new RandomLob(initSeed).getSeed(); }

	public void setAlphabet(String newAlphabet) { alphabet = newAlphabet; }
	public void setIdxCharUsage(boolean useSpecialChars) { idxCharUsage = useSpecialChars; }

	public void setIntRangeInit(int value) { intRangeInit = value; }
	public void setIntRangeDelta(int value) { intRangeDelta = value; }
	public void setIntRangeLimit(int value) { intRangeLimit = value; }
	public void setInt64RangeInit(long value) { int64RangeInit = value; }
	public void setInt64RangeDelta(long value) { int64RangeDelta = value; }
	public void setInt64RangeLimit(long value) { int64RangeLimit = value; }

	// The decimal bounds come as text; text that is no number leaves the bound as it was.
	public void setDecRangeInit(String value) { decRangeInit = toDecimal(value, decRangeInit); }
	public void setDecRangeDelta(String value) { decRangeDelta = toDecimal(value, decRangeDelta); }
	public void setDecRangeLimit(String value) { decRangeLimit = toDecimal(value, decRangeLimit); }

	private BigDecimal toDecimal(String text, BigDecimal current) {
		try { return new BigDecimal(text.trim()); }
		catch( NumberFormatException nfe ) { return current; }
	}

	// Advances the Park-Miller minimal standard generator (Schrage's method) and returns the new
	// seed as a fraction of 2^31-1.
	private double nextRatio() {
		// Schrage's form of seed * 16807 mod 2^31-1: 2^31-1 = 16807 * 127773 + 2836, so no product
		// leaves int.
		seed = 16807 * (seed % 127773) - 2836 * (seed / 127773);
		// A negative result is brought back into range by adding the modulus, 2^31-1.
		if( seed < 0 ) seed += Integer.MAX_VALUE;
		return seed / 2147483647.0;
	}

	/**
	* Returns a pseudo-random value between low and high, both included, as RandomLob.getRand does.
	*/
	public int getRand(long low, long high) {
		// Rounding gives each end half the share of an inner value: getRand(0, 2) gives 0 below a
		// ratio of 0.25, 2 above 0.75, else 1. high - low is taken as long, so int ranges can't
		// overflow.
		return (int)Math.round(low + (high - low) * nextRatio());
	}

	// As getRand, for ranges beyond int.
	private long getLongRand(long low, long high) {
		// The difference is taken in double, so even a span wider than long can't overflow. The
		// ratio has at most 2^31-2 values, so at most that many results come out.
		return Math.round(low + ((double)high - (double)low) * nextRatio());
	}

	// Numbers

	public int getInteger() { return getRand(intRangeInit, intRangeLimit); }
	/**
	 * The draw spans the whole byte range, so the cast never wraps; likewise for short.
	 */
	public byte getTinyInteger() { return (byte)getRand(Byte.MIN_VALUE, Byte.MAX_VALUE); }
	public short getSmallInteger() { return (short)getRand(Short.MIN_VALUE, Short.MAX_VALUE); }
	public long getBigint() { return getLongRand(int64RangeInit, int64RangeLimit); }

	public BigDecimal getBigDecimal(int decimalPlaces) {
		BigDecimal span = decRangeLimit.subtract(decRangeInit);
		// new BigDecimal(double) takes the ratio's exact binary value; setScale then rounds. Init
		// 0, limit 99999, ratio 0.5 gives 49999.5, or 50000 at 0 places.
		return decRangeInit.add(span.multiply(new BigDecimal(nextRatio())))
		                   .setScale(decimalPlaces, RoundingMode.HALF_UP);
	}

	public boolean getBoolean() { return getRand(0, 1) == 1; }

	/**
	 * Cyclical integer of record n: init + n * delta, wrapped within init to limit.
	 */
	public int makeInteger(int n) {
		// In long, because limit - init + 1 can pass int: the default range holds 2^31 values.
		// Limit below init gives span <= 0, and every record takes init.
		long span = (long)intRangeLimit - intRangeInit + 1;
		if( span <= 0 ) return intRangeInit;
		// floorMod keeps negative n or delta inside the range. Init 10, limit 14, delta 3 (span
		// 5): n = 2 gives 11, n = -1 gives 12.
		return (int)(intRangeInit + Math.floorMod((long)n * intRangeDelta, span));
	}

	public long makeInt64(int n) {
		if( int64RangeLimit < int64RangeInit ) return int64RangeInit;
		// A range wider than long (the default 0 to Long.MAX_VALUE holds 2^63 values) never wraps.
		long span = int64RangeLimit - int64RangeInit + 1;
		long step = n * int64RangeDelta;
		return int64RangeInit + (span > 0 ? Math.floorMod(step, span) : step);
	}

	public BigDecimal makeDecimal(int n, int decimalPlaces) {
		BigDecimal span = decRangeLimit.subtract(decRangeInit);
		BigDecimal step = decRangeDelta.multiply(new BigDecimal(n));
		if( span.signum() > 0 ) {
			// remainder keeps the dividend's sign, so a negative step is moved up by one span.
			// Values lie from init up to, but not including, limit: init 0, limit 10, delta 3
			// gives 3 for n = 1, 7 for n = -1 and 0 for n = 10.
			step = step.remainder(span);
			if( step.signum() < 0 ) step = step.add(span);
		}
		else step = BigDecimal.ZERO;
		return decRangeInit.add(step).setScale(decimalPlaces, RoundingMode.HALF_UP);
	}

	// Dates and times

	public Date getDate() { return Date.valueOf(LocalDate.ofEpochDay(getLongRand(FIRSTDAY, LASTDAY))); }

	/**
	 * 86399 is the last second of a day.
	 */
	public Time getTime() { return Time.valueOf(LocalTime.ofSecondOfDay(getRand(0, 86399))); }

	public Timestamp getTimestamp() {
		// Date is drawn before time, then the milliseconds; one seed reproduces the same
		// timestamps only in this order.
		Timestamp ts = Timestamp.valueOf(getDate().toLocalDate().atTime(getTime().toLocalTime()));
		// Milliseconds only, as nanoseconds.
		ts.setNanos(getRand(0, 999) * 1000000);
		return ts;
	}

	/**
	 * Timestamp with time zone as text: yyyy-mm-dd hh:mm:ss.fff+hh:mm, offsets -12:00 to +14:00.
	 */
	public String getTimestampTZ() {
		String ts = getTimestamp().toString();
		// Timestamp.toString drops trailing zeros of the fraction; keep three digits.
		ts = (ts + "00").substring(0, 23);
		int offset = getRand(-12, 14);
		// Whole hours only: -5 gives "-05:00".
		return ts + (offset < 0 ? "-" : "+") + String.format("%02d:00", Math.abs(offset));
	}

	// Strings

	// The characters strings are built from: the alphabet, less special characters when index
	// characters are off, less the array separator inside array elements.
	private String usableChars(boolean arrayElement) {
		StringBuilder chars = new StringBuilder();
		for( int i = 0; i < alphabet.length(); i++ ) {
			char c = alphabet.charAt(i);
			if( (idxCharUsage || Character.isLetterOrDigit(c)) &&
			    !(arrayElement && ARRAYSEPARATOR.indexOf(c) >= 0) ) chars.append(c);
		}
		// When the filter leaves nothing, as with an alphabet of special characters only and index
		// characters off, the whole alphabet is used.
		return chars.length() > 0 ? chars.toString() : alphabet;
	}

	// Whether position i of a len-long string is a blank between words of wordSize characters.
	// A string never starts or ends with such a blank.
	private static boolean wordBreak(int i, int len, int wordSize) {
		// wordSize 3, len 10: blanks at 3 and 7, as in "abc def gh".
		return wordSize > 0 && i > 0 && i < len - 1 && (i + 1) % (wordSize + 1) == 0;
	}

	// Random string of len characters. With compression off no character repeats the one before
	// it, so the value holds no runs to compress.
	private String randomString(int len, boolean compressionOff, int wordSize, boolean arrayElement) {
		String chars = usableChars(arrayElement);
		StringBuilder sb = new StringBuilder();
		char c, last = 0;
		for( int i = 0; i < len; i++ ) {
			// The redraw needs two or more characters to choose from, else it would never end.
			// After a blank, any character may follow.
			if( wordBreak(i, len, wordSize) ) c = ' ';
			else do c = chars.charAt(getRand(0, chars.length() - 1));
			     while( compressionOff && chars.length() > 1 && c == last );
			sb.append(c);
			last = c;
		}
		return sb.toString();
	}

	public String getFixedString(int len, boolean compressionOff, int wordSize) {
		return randomString(len, compressionOff, wordSize, false);
	}

	/**
	 * Random string of 1 to len characters ("" for len 0).
	 */
	public String getVariableString(int len, boolean compressionOff, int wordSize) {
		return len <= 0 ? "" : randomString(getRand(1, len), compressionOff, wordSize, false);
	}

	/**
	 * Cyclical string of record n, len characters: n written in the digits of the alphabet,
	 * padded on the left (with the first character, or with the alphabet in turn when
	 * compression is off), so different records give different values while n fits.
	 */
	private String cyclicString(int n, int len, boolean compressionOff, int wordSize, boolean arrayElement) {
		String chars = usableChars(arrayElement);
		int base = chars.length();
		char[] value = new char[len];
		// In long, so Integer.MIN_VALUE turns positive; n and -n give the same string.
		long rest = Math.abs((long)n);
		int pad = 0;
		for( int i = len - 1; i >= 0; i-- ) {
			// Blanks take no digit.
			if( wordBreak(i, len, wordSize) ) { value[i] = ' '; continue; }
			// The last position always takes a digit, so n = 0 shows the first character there.
			// With the ten digits as characters and len 4, n = 42 gives "0042", or "1042" with
			// compression off. Digits beyond len are dropped, so values repeat from base^len on.
			if( rest > 0 || i == len - 1 ) { value[i] = chars.charAt((int)(rest % base)); rest /= base; }
			else value[i] = compressionOff ? chars.charAt(pad++ % base) : chars.charAt(0);
		}
		return new String(value);
	}

	public String makeString(int n, int len, boolean compressionOff, int wordSize) {
		return cyclicString(n, len, compressionOff, wordSize, false);
	}

	// Array forms: one string of nElements values joined by the separator. Cyclical elements
	// take the record numbers n, n+1, ...

	private static String join(int nElements, IntFunction<Object> element) {
		String[] e = new String[nElements];
		// nElements 0 gives the empty string.
		for( int i = 0; i < nElements; i++ ) e[i] = String.valueOf(element.apply(i));
		return String.join(ARRAYSEPARATOR, e);
	}

	public String getFixedString(int len, boolean compressionOff, int wordSize, int nElements) {
		// Elements leave out the separator, so the value can be split back. Each element is a
		// fresh draw; i is unused.
		return join(nElements, i -> randomString(len, compressionOff, wordSize, true));
	}

	public String getVariableString(int len, boolean compressionOff, int wordSize, int nElements) {
		return join(nElements,
		            i -> len <= 0 ? "" : randomString(getRand(1, len), compressionOff, wordSize, true));
	}

	public String makeString(int n, int len, boolean compressionOff, int wordSize, int nElements) {
		return join(nElements, i -> cyclicString(n + i, len, compressionOff, wordSize, true));
	}

	public String getInteger(int nElements) { return join(nElements, i -> getInteger()); }
	public String getTinyInteger(int nElements) { return join(nElements, i -> getTinyInteger()); }
	public String getSmallInteger(int nElements) { return join(nElements, i -> getSmallInteger()); }
	public String getBigint(int nElements) { return join(nElements, i -> getBigint()); }
	public String getBigDecimal(int nElements, int decimalPlaces) {
		// toPlainString keeps exponent notation out of the joined text.
		return join(nElements, i -> getBigDecimal(decimalPlaces).toPlainString());
	}
	public String getBoolean(int nElements) { return join(nElements, i -> getBoolean()); }
	public String getDate(int nElements) { return join(nElements, i -> getDate()); }
	public String getTime(int nElements) { return join(nElements, i -> getTime()); }
	public String getTimestamp(int nElements) { return join(nElements, i -> getTimestamp()); }
	public String getTimestampTZ(int nElements) { return join(nElements, i -> getTimestampTZ()); }
	public String makeInteger(int n, int nElements) { return join(nElements, i -> makeInteger(n + i)); }
	public String makeInt64(int n, int nElements) { return join(nElements, i -> makeInt64(n + i)); }
	public String makeDecimal(int n, int nElements, int decimalPlaces) {
		return join(nElements, i -> makeDecimal(n + i, decimalPlaces).toPlainString());
	}

	// LOBs

	/**
	 * Writes size random bytes to the file fileName (in the working folder) and returns a stream
	 * over it, or null when the file can't be written. The caller closes the stream and deletes
	 * the file.
	 */
	public FileInputStream getBlob(String fileName, int size) {
		byte[] data = new byte[size];
		// Draws above 127 cast to negative bytes, so every byte value occurs.
		for( int i = 0; i < size; i++ ) data[i] = (byte)getRand(0, 255);
		return writeLob(fileName, data);
	}

	/**
	 * As getBlob, with size characters of the alphabet.
	 */
	public FileInputStream getClob(String fileName, int size) {
		byte[] data = new byte[size];
		// Each character becomes one byte; the default alphabet is ASCII, so the byte is its code.
		for( int i = 0; i < size; i++ ) data[i] = (byte)alphabet.charAt(getRand(0, alphabet.length() - 1));
		return writeLob(fileName, data);
	}

	private static FileInputStream writeLob(String fileName, byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			out.write(data);
			out.close();
			// The data is written and closed before the file is reopened, so the stream sees all
			// size bytes. An existing file of that name is replaced.
			return new FileInputStream(fileName);
		}
		catch( IOException ioe ) { return null; }
	}

}
