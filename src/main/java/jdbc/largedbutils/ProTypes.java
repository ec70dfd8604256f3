package jdbc.largedbutils;

/**
 * Data type codes used by the Table and Field classes
 */
public class ProTypes {

	/**
	 * Several names share one code (3, 5, 25, 34, 41), so a code does not map back to a single
	 * name. Aliases cannot be separate case labels in one switch.
	 */
	public static final int VARCHAR = 1; // Character string data type
	public static final int DATE = 2; // Date data type
	public static final int LOGICAL = 3; // Numeric BIT data type boolean
	public static final int BOOLEAN = 3; // Numeric BIT data type boolean
	public static final int BIT = 3; // Numeric BIT data type boolean
	public static final int INTEGER = 4; // Numeric INTEGER data type
	public static final int DECIMAL = 5; // Numeric DECIMAL data type
	public static final int NUMERIC = 5; // Numeric NUMERIC data type
	public static final int BLOB = 18; // BLOB data type
	public static final int CLOB = 19; // CLOB data type
	public static final int TINYINT = 21; // Numeric TINYINT data type
	public static final int SMALLINT = 22; // Numeric SMALLINT data type
	public static final int REAL = 24; // Numeric REAL data type
	public static final int DOUBLE = 25; // Numeric DOUBLE aka FLOAT data type
	public static final int FLOAT = 25; // Numeric FLOAT data type
	public static final int CHAR = 31; // Character string data type
	public static final int TIME = 33; // Date/Time data type
	public static final int DATETIME = 34; // Date/Time data type
	public static final int TIMESTAMP = 34; // Date/Time data type
	public static final int DATETIMETZ = 40; // Date/Time with time zone data type
	public static final int BIGINT = 41; // Numeric BIGINT data type
	public static final int INT64 = 41; // Numeric BIGINT data type (alias)

}
