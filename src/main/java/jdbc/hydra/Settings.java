package jdbc.hydra;

import java.math.BigDecimal;

public class Settings {

	// application default settings
	public static final String  DEFCOMMITPCT = "75";
	public static final String  DEFXACTSIZE =  "small";

	// SQL error codes, states and related renditions
	public static final int TABLOCKFAIL      = -210005; // table lock conflict
	/**
	 * Negative vendor error codes; these are matched against SQLException.getErrorCode().
	 */
	public static final int RECNOLOCK        = -210015; // re-read of record failed
	public static final int CONSTRFAIL       = -10102;  // constraint violation on table
	// SQL State codes
	public static final String INVCURSTATE   = "24000"; // invalid cursor state

	// number of retries allowed for both lock conflicts and in failed order
	// processing transactions
	public static final int RETRYLIMIT = 3000;

	// deterministic sleep time of 60 sec (30*2000 ms) between constraint violations
	public static final int DETERMINISTICSLEEPTIME = 60000;

	// random wait of between 5 and 15 minutes before retrying after coordinator connect error
	public static final long MINCONNECTSLEEPTIME = 300;
	public static final long MAXCONNECTSLEEPTIME = 900;

	// maximum lock wait time is 15 minutes or 900000 milliseconds
	public static final int LOCKWAITTIME = 900000;

	// garbage collection occurs every 10000 transactions
	public static final int GCINTERVAL = 10000;

	// percentage of new order transactions which trigger a compare
	public static final double COMPARETHRESHOLD = .005;

	// caution random variation between 1 and 5 yields average caution of 3
	public static final int MINCAUTION = 1;
	public static final int MAXCAUTION = 5;

	// prime amounts for buy and sell decisions
	public static final BigDecimal MINACCTBAL     = new BigDecimal(             5000.00);
	public static final BigDecimal MAXACCTBAL     = new BigDecimal(          1000000000.00);
	public static final BigDecimal ACCTREFRESHAMT = new BigDecimal(             1000000.00);

	// threshold percentages, negative for decrease in price, positive for increase
	// average of these is the baseline for buys and sells
	public static final BigDecimal LOWERTHRESHOLD = new BigDecimal(-0.1);
	public static final BigDecimal UPPERTHRESHOLD = new BigDecimal( 0.1);

	// low end of amount we're willing to spend on a commodity purchase
	public static final BigDecimal TENDOLLARS =	new BigDecimal(              10.00);

	// maximum prices for various market segments
	public static final BigDecimal MAXSTOCKPRICE	   = new BigDecimal(9999999);
	public static final BigDecimal MAXBONDPRICE      = new BigDecimal(9999999);
	public static final BigDecimal MAXMETALPRICE     = new BigDecimal(9999999);
	public static final BigDecimal MAXFUNDPRICE      = new BigDecimal(9999999);
	/**
	 * This double literal carries its own rounding into the BigDecimal, so it is not 1E17 exactly.
	 */
	public static final BigDecimal MAXFUNDVALUE      = new BigDecimal(9.999999843067494E16);
	public static final BigDecimal MAXCURRENCYPRICE  = new BigDecimal(9999999);
	public static final BigDecimal MAXCOMMODITYPRICE = new BigDecimal(9999999);
	/**
	 * Created from the double 0.0, so its scale differs from BigDecimal.ZERO; equals() can fail
	 * where compareTo() returns 0.
	 */
	public static final BigDecimal ZERO              = new BigDecimal(0.0);

	// indicates maximum length evaluation strings in various data dictionary tables
	public static final int BROKPOOLEVALCOUNT	= 10;
	public static final int STOCKEVALCOUNT		= 50;
	public static final int BONDEVALCOUNT		= 25;
	public static final int FUNDEVALCOUNT		= 25;
	public static final int CURRENCYEVALCOUNT		= 10;
	public static final int COMMODITYEVALCOUNT	= 10;
	public static final int METALEVALCOUNT		= 10;

	// characters for evaluation strings
	public static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Must equal ALPHABET.length() so that index picks stay in range.
	 */
	public static final int ALPHABETLENGTH = 26;
}
