/*
 * Runs one thread of an insert benchmark. It reads its settings from argList, connects over plain
 * JDBC or through an XA connection, and inserts rows into a target table numqueries times, timing
 * each insert. Column names, types, array extents and decimals come from the _Field catalog for
 * the target table, and column sizes come from DatabaseMetaData for the shadow table, matched by
 * lowercased name. Each row is either copied from a shadow row picked by a random recordseq, or
 * generated at random and checked against the shadow table through
 * getResultSetWithNullQueryValues, which uses stringWithSpecialCharacters for character keys. The
 * static gcCounter and qepSyncObj are shared by every instance, and trimDigits formats the average
 * insert time reported at the end.
 */
package jdbc.largedbutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jdbc.jdriver.ThreadParent;
import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;
import jdbc.jta.XidImpl;

/**
 * Extends ThreadParent and uses its argList, threadDebugFlag, threadID and logMessage; run holds
 * the whole test, and the other public methods are helpers that run calls while it builds and
 * checks records.
 */
public class InsertPerfThread extends ThreadParent {


    // Query used to get column metadata
    public static final String METAQUERY1 =
"select \"_Field\".\"_Field-Name\", " +
"    \"_Field\".\"_Dtype\", " +
"    \"_Field\".\"_Extent\", " +
"    \"_Field\".\"_Decimals\" " +
"from pub.\"_Field\" " +
"where \"_Field\".\"_File-recid\" in " +
"    (select rowid from pub.\"_File\" " +
"where \"_File\".\"_File-Name\"='";

    /**
     * Closes the quote and subquery that METAQUERY1 opens; METAQUERY1 + tableName + METAQUERY2 is
     * the same text that run builds inline to list a table's fields in _Field-Rpos order.
     */
    public static final String METAQUERY2 =
"') order by \"_Field-Rpos\"";

    // User id query
    public static final String USERIDQUERY =
    "select \"_MyConn-UserId\" from pub.\"_MyConnection\"";

    // Lock query
    public static final String LOCKQUERY = "select count(*) from pub.\"_Lock\" where \"_Lock-Usr\" = ";

    // Garbage collection counter and sync object
    public static int gcCounter = 0;
    /**
     * gcCounter and gcSync are static, so every InsertPerfThread in the JVM bumps one counter
     * under one lock; run calls System.gc() each time that shared count reaches a multiple of 10,
     * e.g. on the 10th, 20th and 30th insert summed over all threads.
     */
    public static final Integer gcSync = new Integer(0);

    // Date, time, and timestamp formatters
    private SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * These formatters are instance fields, so each thread object uses its own;
     * getResultSetWithNullQueryValues wraps their output in JDBC escape literals: sdfd gives {d
     * '...'} in yyyy-MM-dd form, sdft gives {t '...'} in HH:mm:ss.SSS form and sdfdt gives {ts
     * '...'} in MM-dd-yyyy HH:mm:ss.SSS form.
     */
    private SimpleDateFormat sdft = new SimpleDateFormat("HH:mm:ss.SSS");
    private SimpleDateFormat sdfdt = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");


    /**
     * run appends the host, then either a numeric port or -1 plus a serviceName attribute, and
     * then databaseName to this prefix to form the connection URL.
     */
    static final String URLBASE = "jdbc:datadirect:openedge://";
    /**
     * Loaded with Class.forName only on the plain JDBC path; the XA path gets its connection
     * through JTAHelper instead, so a ClassNotFoundException can only come from the plain path.
     */
    static final String DRIVER = "com.ddtek.jdbc.openedge.OpenEdgeDriver";

    // Lock SQL error codes
    public static final int SCHLOCKFAIL = -210065;
    /**
     * SCHLOCKFAIL, TABLOCKFAIL and RECNOLOCK are compared with SQLException.getErrorCode() in the
     * insert retry loop; each makes run sleep UNSUCCESSFULINSERTTIME ms and try again until
     * MAXRETRYCOUNT attempts have failed, while CONSTRFAIL instead counts the row as done without
     * retrying.
     */
    public static final int TABLOCKFAIL = -210005;
    public static final int RECNOLOCK = -210015;

    // Precision for rounding
    public static final int PRECISION = 3;

    // Constraint failure
    public static final int CONSTRFAIL = -10102;

    // Sleep time in ms on unsuccessful insert
    public static final int UNSUCCESSFULINSERTTIME = 1000;

    // Maximum retry count
    public static final int MAXRETRYCOUNT = 100;

    // QEP lookup query
    public static final String qepQuery =
"select \"_Pnumber\", \"_Ptype\", \"_Dtype\", \"_Description\" " +
"from pub.\"_Sql_Qplan\" " +
"where \"_Pnumber\" = (select max(\"_Pnumber\") from pub.\"_Sql_Qplan\" " +
"where \"_Ptype\" > 0)";

    // Sync object for QEP display
    public static final Integer qepSyncObj = new Integer(0);

    /**
     * Take BigDecimal and keep at most PRECISION digits after
     * the decimal point.
     *
     * @param   value   BigDecimal value
     * @return  BigDecimal trimmed if necessary
     */
    public BigDecimal trimDigits(BigDecimal value)
    {
        // Truncates rather than rounds, so the result is never larger in magnitude than the input.
        BigDecimal retVal;
        String decString;

        // Works on the decimal string, so the cut is textual; a value whose string has no '.' is
        // returned unchanged.
        decString = value.toString();

        if (decString.indexOf(".") >= 0)
        {
            // The test counts the characters from the point to the end. For 1.234567 the string
            // has '.' at 1 and length 8, so 8 - 1 = 7 > PRECISION + 1 = 4 and substring(0, 5)
            // gives 1.234. For 2.5, 3 - 1 = 2 is not greater than 4, so the value comes back as it
            // is.
            if ((decString.length() - decString.indexOf(".")) > (PRECISION + 1))
            {
                retVal = new BigDecimal(decString.substring(0, decString.indexOf(".") + PRECISION + 1));
            }
            else
            {
                retVal = value;
            }
        }
        else
        {
            retVal = value;
        }

        return retVal;
    }


    /**
     * Converts a String value into an SQL character expression, handling
     * special characters such as END OF TRANSMISSION (EOT, ASCII 4)
     *
     * @param   fieldVal    String value
     * @returns modified String value
     */
    public String stringWithSpecialCharacters(String fieldVal)
    {
        // Builds the SQL expression from right to left. Runs of printable characters become one
        // quoted literal, and every other character, including the single and double quote,
        // becomes a chr(code) term; the pieces are joined by nested concat() calls.
        // modifiedFieldVal always holds the finished text for positions i + 1 to the end, so no
        // quote ever needs escaping inside a literal.
        String modifiedFieldVal = "";
        // specialByteFound decides at the end whether the leftmost literal must be wrapped in
        // concat(). lastByteWasSpecial says the character to the right produced a chr() term.
        // buildingQuotedString says modifiedFieldVal starts inside a literal whose opening quote
        // has not been written yet.
        boolean specialByteFound = false;
        boolean lastByteWasSpecial = false;
        boolean buildingQuotedString = false;

        // Return two single quotes if field length is 0
        if (fieldVal.length() == 0)
        {
            // An empty input yields the empty literal ''. Without this check the loop would not
            // run and an empty string, which is not an SQL expression, would come back.
            return new String("''");
        }

        // Scan from right to left looking for special
        // characters

        for (int i = fieldVal.length() - 1; i >= 0; i--)
        {
            // Is the character a normal character?
            if ((fieldVal.charAt(i) >= ' ') &&
                (fieldVal.charAt(i) <= '~') &&
                (fieldVal.charAt(i) != '\'') &&
                (fieldVal.charAt(i) != '"'))
            {
                // Is last byte not special?
                if (lastByteWasSpecial == false)
                {
                    // Some leftmost normal characters?
                    if (modifiedFieldVal.equals(""))
                    {
                        // This is the first character seen from the right, so it is written with
                        // the closing quote after it; the opening quote is added later, when a
                        // special character to its left ends the run or when the scan reaches the
                        // start.
                        modifiedFieldVal = fieldVal.substring(i, i + 1) + "'";
                    }
                    else
                    {
                        // Extends the open literal to the left; its closing quote is already in
                        // place.
                        modifiedFieldVal = fieldVal.substring(i, i + 1) + modifiedFieldVal;
                    }

                    lastByteWasSpecial = false;
                    buildingQuotedString = true;
                }
                else
                {
                    // Last byte was special
                    modifiedFieldVal = fieldVal.substring(i, i + 1) + "', " + modifiedFieldVal;
                    // A printable character to the left of a chr() term starts a new literal: its
                    // closing quote and a comma set it apart from the concat() already built, as
                    // in b', concat(chr(4), 'c'), which later gets wrapped in another concat().
                    lastByteWasSpecial = false;
                    buildingQuotedString = true;
                }
            }
            else
            {
                // Found a special character
                specialByteFound = true;

                // A literal is open to the right, so this chr() term must also supply that
                // literal's opening quote.
                if (buildingQuotedString == true)
                {
                    // If the open literal already carries a nested concat(...) on its right, as in
                    // b', concat(chr(4), 'c'), it is wrapped as concat('b', concat(chr(4), 'c'))
                    // before being paired with the new chr(); otherwise the bare literal, such as
                    // c', just gets its opening quote, giving concat(chr(4), 'c').
                    if (modifiedFieldVal.endsWith(")"))
                    {
                        modifiedFieldVal = "concat(chr(" + (byte)(fieldVal.charAt(i)) + "), concat('" + modifiedFieldVal + "))";
                    }
                    else
                    {
                        modifiedFieldVal = "concat(chr(" + (byte)(fieldVal.charAt(i)) + "), '" + modifiedFieldVal + ")";
                    }

                    lastByteWasSpecial = true;
                    buildingQuotedString = false;
                }
                else
                {
                    // Either this is the rightmost character or the character to its right was
                    // special too. An empty right side becomes '' so concat() always has two
                    // arguments, e.g. a trailing EOT alone gives concat(chr(4), '').
                    if (modifiedFieldVal.equals(""))
                    {
                        modifiedFieldVal = "concat(chr(" + (byte)(fieldVal.charAt(i)) + "), '')";
                    }
                    else
                    {
                        // Two special characters in a row: the new chr() term is put before the
                        // expression already built, one concat() deeper.
                        modifiedFieldVal = "concat(chr(" + (byte)(fieldVal.charAt(i)) + "), " + modifiedFieldVal + ")";
                    }

                    lastByteWasSpecial = true;
                    buildingQuotedString = false;
                }
            }
        }

        // Open the leftmost quoted segment
        if (buildingQuotedString == true)
        {
            // Example for a, b, EOT, c: the scan builds ab', concat(chr(4), 'c') and this step
            // yields concat('ab', concat(chr(4), 'c')). With no special characters, as in abc, the
            // scan builds abc' and the step below adds the opening quote, giving 'abc'.
            if (specialByteFound == true)
            {
                modifiedFieldVal = "concat('" + modifiedFieldVal + ")";
            }
            else
            {
                modifiedFieldVal = "'" + modifiedFieldVal;
            }
        }

        // When the leftmost character is special, buildingQuotedString is false and the expression
        // is already complete, e.g. EOT then a gives concat(chr(4), 'a').
        return modifiedFieldVal;
    }

    /**
     * Get result set with query constructed from input field arrays
     *
     * @param   schemaName          Schema name
     * @param   tableName           Table name
     * @param   indexFieldMap       Array of index field to field number mappings
     * @param   queryValueVector    Vector of query values for shadow table lookup
     * @param   fieldNameVector     Vector of field names
     * @param   fieldDataTypeVector Vector of field data types
     * @param   queryStatement      Query statement
     * @param   noNolock            Do not append "with (nolock)"
     *
     * @return  Query result set
     */
    public ResultSet getResultSetWithNullQueryValues(
        String schemaName,
        String tableName,
        int[] indexFieldMap,
        Vector queryValueVector,
        Vector fieldNameVector,
        Vector fieldDataTypeVector,
        Statement queryStatement,
        boolean noNolock)
    throws SQLException
    {
        // Builds one literal SQL query, with no parameters, that selects rows whose index fields
        // equal the values in queryValueVector. run uses it to see whether a generated record is
        // already in the shadow table. indexFieldMap holds 1-based positions into the three
        // vectors, with 0 for an unused slot, so {2, 4, 0, …} compares fields 2 and 4.
        Object queryValue = null;
        boolean indexFieldAlreadyFound = false;
        int fieldDataType = 0;
        String fieldName = null;
        String query = null;
        String objectToString = null;

        // Example with field a holding the string x and field b holding null: select * from
        // pub.shadow where a = 'x' and b is null with (nolock).
        query = "select * from " + schemaName + "." + tableName + " where ";

        // Construct the query
        for (int i = 0; i < indexFieldMap.length; i++)
        {
            // Is this index slot used?
            if (indexFieldMap[i] != 0)
            {
                // Add AND if necessary
                if (indexFieldAlreadyFound == true)
                {
                    // indexFieldAlreadyFound turns true after the first used slot, so and is
                    // written only between conditions, even when unused slots lie between them.
                    query += "and ";
                }

                // Query value null?
                if (queryValueVector.elementAt(indexFieldMap[i] - 1) == null)
                {
                    // In SQL, = never matches a null, so a null value is tested with is null, and
                    // the field's data type is not consulted.
                    query += (String)fieldNameVector.elementAt(indexFieldMap[i] - 1) + " is null ";
                }
                else
                {
                    // Get query parameters
                    fieldName = (String)fieldNameVector.elementAt(indexFieldMap[i] - 1);
                    fieldDataType = ((Integer)fieldDataTypeVector.elementAt(indexFieldMap[i] - 1)).intValue();
                    queryValue = queryValueVector.elementAt(indexFieldMap[i] - 1);
                    // objectToString is reset for each field and stays null only when no branch
                    // below matches the type code, which is reported as an error further down.
                    objectToString = null;

                    // Character? A timestamp with time zone is generated, and stored, as a string.
                    if ((fieldDataType == ProTypes.VARCHAR) ||
                        (fieldDataType == ProTypes.CHAR) ||
                        (fieldDataType == ProTypes.DATETIMETZ))
                    {
                        // Character and time-zone timestamp values go through
                        // stringWithSpecialCharacters, so they become a quoted literal or a
                        // concat() of chr() terms; queryValue must be a String for these types or
                        // the cast fails.
                        objectToString = stringWithSpecialCharacters((String)queryValue);
                    }

                    // Logical?
                    if (fieldDataType == ProTypes.BOOLEAN)
                    {
                        // Logical values are written as 1 or 0, not as true or false.
                        if (((Boolean)queryValue).booleanValue() == true)
                        {
                            objectToString = "1";
                        }
                        else
                        {
                            objectToString = "0";
                        }
                    }

                    // BigInt?
                    if (fieldDataType == ProTypes.BIGINT)
                    {
                        // Each integer type expects the boxed class that run generates for it:
                        // Long, Integer, Short or Byte; a value of another class fails the cast
                        // with ClassCastException, which run's catch-all handler reports.
                        objectToString = ((Long)queryValue).toString();
                    }

                    // Integer?
                    if (fieldDataType == ProTypes.INTEGER)
                    {
                        objectToString = ((Integer)queryValue).toString();
                    }

                    // Smallint?
                    if (fieldDataType == ProTypes.SMALLINT)
                    {
                        objectToString = ((Short)queryValue).toString();
                    }

                    // Tinyint?
                    if (fieldDataType == ProTypes.TINYINT)
                    {
                        objectToString = ((Byte)queryValue).toString();
                    }

                    // BigDecimal?
                    if ((fieldDataType == ProTypes.DECIMAL) ||
                        (fieldDataType == ProTypes.REAL) ||
                        (fieldDataType == ProTypes.DOUBLE) ||
                        (fieldDataType == ProTypes.FLOAT))
                    {
                        // REAL, DOUBLE, FLOAT and DECIMAL values all arrive as BigDecimal,
                        // matching randGen.getBigDecimal in run, and are written with
                        // BigDecimal.toString().
                        objectToString = ((BigDecimal)queryValue).toString();
                    }

                    // Date?
                    if (fieldDataType == ProTypes.DATE)
                    {
                        // Dates, times and timestamps are written as JDBC escape literals using
                        // this instance's formatters, so the driver parses them and not the query
                        // text.
                        objectToString = "{d '" + sdfd.format((java.sql.Date)queryValue) + "'}";
                    }

                    // Time?
                    if (fieldDataType == ProTypes.TIME)
                    {
                        objectToString = "{t '" + sdft.format((java.sql.Time)queryValue) + "'}";
                    }

                    // Timestamp?
                    if (fieldDataType == ProTypes.TIMESTAMP)
                    {
                        objectToString = "{ts '" + sdfdt.format((java.sql.Timestamp)queryValue) + "'}";
                    }

                    // Unsupported data type for a query value
                    if (objectToString == null)
                    {
                        // The field number and the value are logged before the RuntimeException;
                        // it is not a SQLException, so inside run it reaches the catch-all
                        // Throwable handler, which deletes LOB files and prints a stack trace.
                        logMessage("Unable to convert query value for field " + indexFieldMap[i]);
                        logMessage("Value: " + queryValue.toString());
                        throw new RuntimeException("Query value conversion error");
                    }

                    query += (String)fieldNameVector.elementAt(indexFieldMap[i] - 1) + " = " + objectToString + " ";
                }

                indexFieldAlreadyFound = true;
            }
        }

        // Apply suffix
        if (noNolock == false)
        {
            // Unless noNolock is set, the query gets the same with (nolock) suffix that run adds
            // to its shadow select by recordseq.
            query += "with (nolock)";
        }

        if (threadDebugFlag == true)
        {
            logMessage("Query: " + query);
        }

        // The caller owns the returned ResultSet, which belongs to queryStatement; run reads one
        // row from it and closes it before using queryStatement again.
        return queryStatement.executeQuery(query);
    }



    /**
     * Runs the insert performance test: builds records (duplicated from the
     * shadow table or freshly generated), inserts them and reports timings.
     */
    @Override
    public void run()
    {
        // Reads its settings, connects, loads column metadata, then loops until numQueries inserts
        // have counted as done, and finally ends the transaction and logs timings. Most locals are
        // declared up front so the catch blocks at the end can close streams and delete LOB files
        // through fileInputStreamVector, lobCount and the two file names.
        String username = null;
        String password = null;
        String dbname = null;
        String hostname = null;
        String service = null;
        String schemaName = null;
        String tableName = null;
        String shadowTableName = null;
        String TIL = null;
        String indexDescription = null;
        String duplicateInsertsText = null;
        String oneXactText = null;
        String seedText = null;
        String numQueriesText = null;
        String recordCountText = null;
        String noCompressText = null;
        String wordSizeText = null;
        String alphabet = null;
        String nullPercentText = null;
        String countLocksText = null;
        String noNolockText = null;
        String spyOnText = null;
        String specIdxCharsText = null;
        String useJTAText = null;
        String finalAnswer = null;
        String URL = null;
        String xidNumText = null;
        String xidQualText = null;
        String xidUserText = null;

        JTAHelper helper = null;
        XidImpl xid = null;
        LogWriter lw = null;
        XAConnection xaCon = null;
        XAResource xaRes = null;

        Connection con = null;
        DatabaseMetaData dbmd = null;
        Statement queryStatement = null;
        Statement qepSt = null;
        ResultSet qepRs = null;
        ResultSet rs = null;
        ResultSet dbmdrs = null;
        ResultSet shadowRs = null;
        ResultSet shadowLobRs = null;
        PreparedStatement shadowPst = null;
        PreparedStatement shadowLobPst = null;
        PreparedStatement insertPst = null;

        int originalType = 0;
        int sqlType = 0;
        int sqlSize = 0;
        int sqlArraySize = 0;
        int decimalPlaces = 0;
        int currentRow = 0;
        int nullPercent = 0;
        int wordSize = 0;
        int seed = 0;
        int numQueries = 0;
        int recordCount = 0;
        int columnCounter = 0;
        int recordSeqNumber = 0;
        int queriesExecuted = 0;
        int retryCount = 0;
        int tableFieldCount = 0;
        int fieldCount = 0;
        int myUserID = 0;
        int numLocks = 0;
        int lobCount = 0;
        int blobSize = 0;
        int blobByteCount = 0;
        int clobSize = 0;
        int clobByteCount = 0;
        int LOBFieldCounter = 0;
        int xidNum = 0;
        int ret = 0;

        long queryStartTime = 0;
        long queryEndTime = 0;
        long totalStartTime = 0;
        long totalEndTime = 0;
        long totalDeltaTime = 0;
        // Start at the extremes so the first measured insert sets both; they are longs but start
        // at the int limits.
        long minTime = Integer.MAX_VALUE;
        long maxTime = Integer.MIN_VALUE;
        long deltaTime = 0;
        long totalTime = 0;
        double averageTime = 0;
        Timestamp randomDateTimestamp = null;
        String randomDateTimestampStr = null;

        boolean duplicateInserts = true;
        boolean oneXact = false;
        boolean compressionOff = false;
        boolean spyOn = false;
        boolean specIdxChars = true;
        boolean countLocks = false;
        boolean noNolock = false;
        boolean useJTA = false;
        boolean indexDescriptorOK = false;
        boolean shadowRecordFound = false;
        boolean fieldWasInput = false;
        boolean qepDisplayDone = false;
        boolean xactStarted = false;
        boolean xactResumed = false;

        String columnName = null;
        String cName = null;
        String pnumber = null;
        String ptype = null;
        String dtype = null;
        String description = null;
        String idxDescrChar = null;
        String insertSQL = null;
        String selectShadowSQL = null;
        String selectShadowLobSQL = null;
        String orderByStr = null;
        String valuesStr = null;
        String fieldList = null;
        String blobFileName = null;
        String clobFileName = null;

        // Temporary variables
        String tArrayStr = null;
        long tBigint = 0;
        boolean tBoolean = false;
        String tString = null;
        java.sql.Date tDate = null;
        BigDecimal tBigDecimal = null;
        int tInteger = 0;
        short tSmallint = 0;
        java.sql.Time tTime = null;
        java.sql.Timestamp tTimestamp = null;
        String tTimestampTZ = null;
        byte tTinyint = 0;

        // The five metadata vectors are filled together in _Field-Rpos order, so index j in each
        // describes the same column and maps to insert parameter j + 1; queryValueVector follows
        // the same order for one record and is cleared for each new one.
        Vector queryValueVector = new Vector();
        Vector columnNameVector = new Vector();
        Vector typeVector = new Vector();
        Vector sizeVector = new Vector();
        Vector arraySizeVector = new Vector();
        Vector decimalPlaceVector = new Vector();
        Vector fileInputStreamVector = new Vector();

        // Maps each lowercased column name of the shadow table to its size from
        // DatabaseMetaData.getColumns; run reads sizes only from here.
        Hashtable dbmdHash = new Hashtable();

        Integer tsize = null;

        RandomGenerator randGen = null;

        // Runtime object only used to indicate approximate
        // memory usage
        Runtime rt = Runtime.getRuntime();


        InputStream bin = null;
        FileInputStream fin = null;
        FileOutputStream fout = null;
        File blobFileHandle = null;
        File clobFileHandle = null;
        // Copy buffer for writing a shadow LOB to a temporary file, read 1024 bytes at a time.
        byte lobBuffer[] = new byte[1024];

        // Output sort field number
        int idxFieldNum[] =
        {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
        };

        // Output sort field descriptor
        String idxFieldDescr[] =
        {
            "n", "n", "n", "n", "n", "n", "n", "n",
            "n", "n", "n", "n", "n", "n", "n", "n",
        };

        // Retrieve arguments from the argument list
        username = (String)argList.get("$username");
        // Keys starting with $ carry connection settings and the others test options; the null
        // checks below treat a missing option as null and either default it or reject it.
        password = (String)argList.get("$password");
        dbname =   (String)argList.get("$dbname");
        hostname = (String)argList.get("$host");
        service =  (String)argList.get("$service");
        schemaName = (String)argList.get("schema");
        tableName = (String)argList.get("table");
        shadowTableName = (String)argList.get("shadowtable");
        TIL = (String)argList.get("TIL");
        indexDescription = (String)argList.get("indexdesc");
        duplicateInsertsText = (String)argList.get("insertduprecs");
        oneXactText = (String)argList.get("onexact");
        seedText = (String)argList.get("seed");
        numQueriesText = (String)argList.get("numqueries");
        recordCountText = (String)argList.get("recordcount");
        noCompressText = (String)argList.get("nocompress");
        wordSizeText = (String)argList.get("wordsize");
        alphabet = (String)argList.get("alphabet");
        nullPercentText = (String)argList.get("nullpct");
        countLocksText = (String)argList.get("countlocks");
        noNolockText = (String)argList.get("nonolock");
        finalAnswer = (String)argList.get("finalanswer");
        spyOnText = (String)argList.get("spy");
        specIdxCharsText = (String)argList.get("specidxchars");
        useJTAText = (String)argList.get("usejta");
        xidNumText = (String)argList.get("xidnum");
        xidQualText = (String)argList.get("xidqual");
        xidUserText = (String)argList.get("xiduser");

        // Print parameter values if in debug mode
        if (threadDebugFlag == true)
        {
            logMessage("username: " + username);
            // The password is masked in debug output; only whether it is set is shown.
            logMessage("password: " + (password != null ? "********" : "null"));
            logMessage("dbname: " + dbname);
            logMessage("hostname: " + hostname);
            logMessage("service: " + service);
            logMessage("schema: " + schemaName);
            logMessage("table: " + tableName);
            logMessage("shadowtable: " + shadowTableName);
            logMessage("TIL: " + TIL);
            logMessage("indexdesc: " + indexDescription);
            logMessage("insertduprecs: " + duplicateInsertsText);
            logMessage("onexact: " + oneXactText);
            logMessage("seed: " + seedText);
            logMessage("numqueries: " + numQueriesText);
            logMessage("recordcount: " + recordCountText);
            logMessage("alphabet: " + alphabet);
            logMessage("nullpct: " + nullPercentText);
            logMessage("countlocks: " + countLocksText);
            logMessage("nonolock: " + noNolockText);
            logMessage("finalanswer: " + finalAnswer);
            logMessage("spy: " + spyOnText);
            logMessage("specidxchars: " + specIdxCharsText);
            logMessage("usejta: " + useJTAText);
            logMessage("xidnum: " + xidNumText);
            logMessage("xidqual: " + xidQualText);
            logMessage("xiduser: " + xidUserText);
        }

        // Default schema name
        if (schemaName == null)
        {
            // Defaults are applied only where a fallback makes sense; numqueries and recordcount
            // get none, so a missing value fails the integer parsing further down.
            schemaName = "pub";
        }

        // Default isolation level
        if (TIL == null)
        {
            TIL = "RC";
        }

        // Default word size (0 means not specified)
        if (wordSizeText == null)
        {
            // A text default of 0 lets the parseInt calls below run without a separate null case,
            // and 0 means not specified for wordsize, seed and nullpct alike.
            wordSizeText = "0";
        }

        // Default seed (0 means not specified)
        if (seedText == null)
        {
            seedText = "0";
        }

        // Default null percentage (0 means no nulls)
        if (nullPercentText == null)
        {
            nullPercentText = "0";
        }

        // Sanity check insertduprecs
        if (duplicateInsertsText == null)
        {
            // Boolean options are compared case-insensitively with true; insertduprecs starts true
            // and any other text turns it off, so a misspelled value selects generated records.
            duplicateInserts = true;
        }
        else
        if (duplicateInsertsText.equalsIgnoreCase("true"))
        {
            duplicateInserts = true;
        }
        else
            duplicateInserts = false;

        // Parse onexact parameter
        if (oneXactText == null)
        {
            oneXact = false;
        }
        else
        if (oneXactText.equalsIgnoreCase("true"))
        {
            oneXact = true;
        }
        else
            oneXact = false;

        // Sanity check compress
        if (noCompressText == null)
        {
            compressionOff = false;
        }
        else
        if (noCompressText.equalsIgnoreCase("true"))
        {
            compressionOff = true;
        }
        else
            compressionOff = false;

        // Sanity check countlocks
        if (countLocksText == null)
        {
            countLocks = false;
        }
        else
        if (countLocksText.equalsIgnoreCase("true"))
        {
            countLocks = true;
        }
        else
            countLocks = false;

        // Sanity check nonolock
        if (noNolockText == null)
        {
            noNolock = false;
        }
        else
        if (noNolockText.equalsIgnoreCase("true"))
        {
            noNolock = true;
        }
        else
            noNolock = false;

        // Sanity check spy
        if (spyOnText == null)
        {
            spyOn = false;
        }
        else
        if (spyOnText.equalsIgnoreCase("true"))
        {
            spyOn = true;
        }
        else
            spyOn = false;

        // Sanity check specidxchars
        if (specIdxCharsText == null)
        {
            // specidxchars works the other way round: it stays true unless the text is false,
            // ignoring case.
            specIdxChars = true;
        }
        else
        if (specIdxCharsText.equalsIgnoreCase("false"))
        {
            specIdxChars = false;
        }
        else
            specIdxChars = true;

        // Sanity check finalanswer
        if (finalAnswer == null)
        {
            // finalanswer accepts commit, rollback or none in any case; anything else, or no
            // value, becomes commit, and the three tests below rewrite the spelling in lower case
            // so later checks see one fixed value.
            finalAnswer = "commit";
        }
        else
        if ((finalAnswer.equalsIgnoreCase("commit") == true) ||
            (finalAnswer.equalsIgnoreCase("rollback") == true) ||
            (finalAnswer.equalsIgnoreCase("none") == true))
        {
        }
        else
            finalAnswer = "commit";

        if (finalAnswer.equalsIgnoreCase("commit"))
        {
            finalAnswer = "commit";
        }

        if (finalAnswer.equalsIgnoreCase("rollback"))
        {
            finalAnswer = "rollback";
        }

        if (finalAnswer.equalsIgnoreCase("none"))
        {
            finalAnswer = "none";
        }

        // Sanity check usejta
        if (useJTAText == null)
        {
            useJTA = false;
        }
        else
        if (useJTAText.equalsIgnoreCase("true"))
        {
            useJTA = true;
        }
        else
            useJTA = false;

        // Parse nullpct
        try
        {
            // nullPercent is compared with randGen.getRand(1, 100) for each generated value, and a
            // draw at or below it makes that value null; numbers outside 0 to 100 and text that is
            // not a number stop the thread here.
            nullPercent = Integer.parseInt(nullPercentText);

            if ((nullPercent < 0) || (nullPercent > 100))
            {
                logMessage("Illegal null percentage: " + nullPercentText);
                return;
            }
        }
        catch (NumberFormatException nfe)
        {
            logMessage("Illegal null percentage: " + nullPercentText);
            return;
        }

        // Parse numqueries
        try
        {
            // Integer.parseInt(null) throws NumberFormatException, so a missing numqueries is
            // reported here as Illegal number of queries: null and the thread stops.
            numQueries = Integer.parseInt(numQueriesText);

            if (numQueries < 0)
            {
                logMessage("Illegal number of queries: " + numQueriesText);
                return;
            }
        }
        catch (NumberFormatException nfe)
        {
            logMessage("Illegal number of queries: " + numQueriesText);
            return;
        }

        // Parse recordcount
        try
        {
            // recordcount is handled the same way; in duplicate mode it is the highest recordseq
            // that the shadow query asks for.
            recordCount = Integer.parseInt(recordCountText);

            if (recordCount < 0)
            {
                logMessage("Illegal number of records: " + recordCountText);
                return;
            }
        }
        catch (NumberFormatException nfe)
        {
            logMessage("Illegal number of records: " + recordCountText);
            return;
        }

        // Parse seed value
        try
        {
            seed = Integer.parseInt(seedText);
        }
        catch (NumberFormatException nfe)
        {
            logMessage("Illegal random seed: " + seedText);
            return;
        }

        // Parse xidnum; it is optional
        try
        {
            // xidnum is optional: a missing or non-numeric value leaves xidNum at 0. It is used
            // only on the JTA path, when xidnum text was given.
            xidNum = Integer.parseInt(xidNumText);
        }
        catch (NumberFormatException nfe)
        {
        }

        // Instantiate random number generator
        if (seed != 0)
        {
            // A non-zero seed is passed to RandomGenerator's constructor; 0, the default, uses the
            // constructor without a seed.
            randGen = new RandomGenerator(seed);
        }
        else
        {
            randGen = new RandomGenerator();
        }

        // Set index character usage flag
        randGen.setIdxCharUsage(specIdxChars);

        // Validate word size input
        try
        {
            // wordsize defaults to 0 above and goes unchanged to the string generators, scalar and
            // array alike.
            wordSize = Integer.parseInt(wordSizeText);
        }
        catch (NumberFormatException nfe)
        {
            logMessage("Illegal word size: " + wordSizeText);
            return;
        }

        // Are all required arguments specified?
        if ((service != null) &&
            (dbname != null) &&
            (schemaName != null) &&
            (recordCount > 0) &&
            (numQueries != 0) &&
            (tableName != null) &&
            (shadowTableName != null))
        {
        }
        else
        {
            // Each missing item is logged on its own so one run reports every problem before
            // returning; the schema test never fires because schemaName was defaulted to pub.
            if (service == null)
            {
                logMessage("No service specified");
            }

            if (dbname == null)
            {
                logMessage("No database name specified");
            }

            if (schemaName == null)
            {
                logMessage("No schema name specified");
            }

            if (recordCount <= 0)
            {
                logMessage("Illegal record count");
            }

            if (numQueries <= 0)
            {
                logMessage("Illegal query count");
            }

            if (tableName == null)
            {
                logMessage("No table name specified");
            }

            if (shadowTableName == null)
            {
                logMessage("No shadow table name specified");
            }

            return;
        }

        // Check isolation level for validity
        if ((TIL.equalsIgnoreCase("RU") == false) &&
            (TIL.equalsIgnoreCase("RC") == false) &&
            (TIL.equalsIgnoreCase("RR") == false) &&
            (TIL.equalsIgnoreCase("S") == false))
        {
            // TIL must be RU, RC, RR or S in any case; these map to the four JDBC isolation levels
            // on either connection path, so only one of the setTransactionIsolation calls below
            // runs.
            logMessage("Invalid isolation level (TIL): " + TIL);
            return;
        }

        // Assign specific characters to be used by the random number
        // generator if specified
        if ((alphabet != null) &&
            (alphabet.equals("") == false))
        {
            // An empty alphabet counts as no alphabet, leaving the generator's own character set
            // in place.
            randGen.setAlphabet(alphabet);
        }

        // A numeric service parameter is a port number;
        // otherwise it is a service name
        try
        {
            // The parsed number is discarded; parseInt only tells a port number from a service
            // name. With host h, service 5000 and database d the URL is URLBASE followed by
            // h:5000;databaseName=d, while a service name svc gives
            // h:-1;databaseName=d;serviceName=svc.
            Integer.parseInt(service);

            URL = URLBASE + hostname + ":" + service +
                  ";databaseName=" + dbname;
        }
        catch (NumberFormatException nfe)
        {
            URL = URLBASE + hostname + ":-1;databaseName=" + dbname +
                  ";serviceName=" + service;
        }

        // Start the clock
        totalStartTime = System.currentTimeMillis();

        // Build and execute dynamic query
        try
        {
            // Two connection paths: a DriverManager connection with autocommit off, or an XA
            // connection whose work runs inside an XA branch. Both end with queryStatement, which
            // serves the catalog queries, the duplicate lookups and the lock counts.
            if (useJTA == false)
            {
                // Establish and use a regular connection

                // Instantiate JDBC driver class
                Class.forName (DRIVER);

                if (threadDebugFlag == true)
                {
                    logMessage("Driver instantiated");
                }

                // With spy or debug on, spy attributes are added to the URL so the driver logs its
                // calls to spy.log, and the full URL is logged.
                if (spyOn || threadDebugFlag)
                {
                    URL += ";SpyAttributes=(log=(file)spy.log" +
                           ";logTName=yes;timestamp=yes)";

                    logMessage("Connecting to " + URL);
                }

                // Connect
                con = DriverManager.getConnection (URL,
                                                   username,
                                                   password);

                // Turn off autocommit
                con.setAutoCommit(false);

                // Set transaction isolation level
                if (TIL.equalsIgnoreCase("RU") == true)
                {
                    // TIL was checked above, so exactly one of these four tests matches.
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }

                if (TIL.equalsIgnoreCase("RC") == true)
                {
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                }

                if (TIL.equalsIgnoreCase("RR") == true)
                {
                    con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                }

                if (TIL.equalsIgnoreCase("S") == true)
                {
                    con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                }

                // Instantiate statement object
                queryStatement = con.createStatement();
            }
            else
            {
                // Use JTA connection
                lw = new LogWriter("jtaspy_java.log", 5);

                // All XA-path progress goes to the LogWriter lw rather than logMessage; the
                // XAException handlers also use lw, and only this path sets it.
                helper = new JTAHelper(lw);

                // Bind the DataSource object
                lw.logMessage(3, "Binding DataSource");
                // The DataSource, then the pooled DataSource, then the XAConnection are all
                // obtained by dbname, in that order; the spy attributes are set on the DataSource
                // before the pooled one is bound.
                helper.bindDataSource("progress",
                    dbname,
                    hostname,
                    service,
                    username,
                    password);

                // Set reference attributes for JDBCSPY
                if (spyOn || threadDebugFlag)
                {
                    lw.logMessage(3, "Setting JDBCSpy attributes on DataSource");
                    helper.setDataSourceSpyAttributes(
                        "progress",
                        dbname,
                        "jtaspy_jdbc.log",
                        true,
                        true);
                }

                // Get ConnectionPoolDataSource object
                lw.logMessage(3, "Binding ConnectionPoolDataSource");
                helper.bindPooledConnectionDataSource(dbname);

                // Get XAConnection
                lw.logMessage(3, "Obtaining XAConnection");
                xaCon = helper.getXAConnection(dbname);

                // Get XAResource
                lw.logMessage(3, "Obtaining XAResource");
                xaRes = xaCon.getXAResource();

                // Get connection
                lw.logMessage(3, "Obtaining Connection");
                // The Connection taken from the XAConnection runs all SQL below; autocommit is not
                // touched on this path, and the work ends through xaRes after the loop.
                con = xaCon.getConnection();

                // Set transaction isolation level
                lw.logMessage(3, "Setting Transaction Isolation Level");
                if (TIL.equalsIgnoreCase("RU") == true)
                {
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }

                if (TIL.equalsIgnoreCase("RC") == true)
                {
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                }

                if (TIL.equalsIgnoreCase("RR") == true)
                {
                    con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                }

                if (TIL.equalsIgnoreCase("S") == true)
                {
                    con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                }

                // Get Statement
                lw.logMessage(3, "Creating Statement");
                queryStatement = con.createStatement();

                // The xid options choose the branch: with none of them branch 1 for dbname is
                // started; xidnum alone starts a new branch with that number; all three together
                // resume a suspended branch with TMRESUME. Any other mix starts no branch and
                // leaves xactStarted false.
                if (xidNumText == null &&
                    xidQualText == null &&
                    xidUserText == null)
                {
                    // Start new transaction (branch)
                    xid = helper.getXid(1, dbname);

                    lw.logMessage(3, "Got Xid for test");

                    // Start transaction
                    xaRes.start(xid, XAResource.TMNOFLAGS);

                    xactStarted = true;
                }
                else
                {
                    if (xidNumText != null &&
                        xidQualText == null &&
                        xidUserText == null)
                    {
                        // subsequent TM visit
                        xid = helper.getXid(xidNum, dbname);

                        lw.logMessage(3, "Got subsequent Xid for test");

                        // Start transaction
                        xaRes.start(xid, XAResource.TMNOFLAGS);

                        xactStarted = true;
                    }

                    if (xidNumText != null &&
                        xidQualText != null &&
                        xidUserText != null)
                    {
                        // Old (already visited) transaction (branch)
                        xid = helper.getXid(xidNum, xidQualText, xidUserText);

                        lw.logMessage(3, "Got old Xid for test");

                        // Resume transaction
                        xaRes.start(xid, XAResource.TMRESUME);

                        // xactResumed changes how finalanswer none ends the branch after the loop:
                        // a resumed branch is ended and prepared rather than suspended again.
                        xactStarted = true;
                        xactResumed = true;
                    }
                }
            }

            // Get user ID of this connection
            rs = queryStatement.executeQuery(USERIDQUERY);
            // The connection's user id names the LOB temporary files and is the value matched by
            // the lock-count query.
            rs.next();
            myUserID = rs.getInt(1);
            rs.close();

            // Set LOB file names with the user ID of this connection
            if (duplicateInserts == true)
            {
                // Names depend on the user id and the mode, and run adds _n for the n-th LOB of a
                // row, so user 7's second LOB in duplicate mode uses sql_ins_dup_blob.7_2 or
                // sql_ins_dup_clob.7_2.
                blobFileName = "sql_ins_dup_blob." + myUserID;
                clobFileName = "sql_ins_dup_clob." + myUserID;
            }
            else
            {
                blobFileName = "sql_ins_new_blob." + myUserID;
                clobFileName = "sql_ins_new_clob." + myUserID;
            }

            // Get type information from DatabaseMetaData
            if (threadDebugFlag == true)
            {
                logMessage("Obtaining DatabaseMetaData object...");
            }

            dbmd = con.getMetaData();

            if (threadDebugFlag == true)
            {
                logMessage("Obtaining table column list...");
            }

            // Sizes come from the shadow table, not the target table; the _Field loop below looks
            // each target column up here by lowercased name, so every target column must also
            // exist by that name in the shadow table or run stops.
            dbmdrs = dbmd.getColumns(null, schemaName, shadowTableName, "%");

            while (dbmdrs.next() == true)
            {
                // Save metadata values in a hash table indexed
                // by field name for quicker field lookup from
                // the query
                //
                // Exclude fields with field name equal to "RECORDSEQ"
                //

                if (dbmdrs.getString(4).equalsIgnoreCase("RECORDSEQ") == true &&
                    dbmdrs.getString(4).equalsIgnoreCase("TenID") == false &&
                    dbmdrs.getString(4).equalsIgnoreCase("TenName") == false &&
                    dbmdrs.getString(4).equalsIgnoreCase("pro_partn_rowid") == false &&
                    dbmdrs.getString(4).equalsIgnoreCase("GrpID") == false &&
                    dbmdrs.getString(4).equalsIgnoreCase("GrpName") == false)
                {
                    // Don't add it to the list
                }
                else
                {
                    // Key is the lowercased COLUMN_NAME (column 4) and value the COLUMN_SIZE
                    // (column 7) of the getColumns row.
                    dbmdHash.put(dbmdrs.getString(4).toLowerCase(),
                        new Integer(dbmdrs.getInt(7)));
                }
            }

            dbmdrs.close();

            if (threadDebugFlag == true)
            {
                logMessage("Processing table column list...");
            }

            // Look up table parameters
            rs = queryStatement.executeQuery(
                "select \"_Field\".\"_Field-Name\", " +
                "    \"_Field\".\"_Dtype\", " +
                "    \"_Field\".\"_Extent\", " +
                "    \"_Field\".\"_Decimals\" " +
                "from pub.\"_Field\" " +
                "where \"_Field\".\"_File-recid\" in " +
                "    (select rowid from pub.\"_File\" " +
                "where \"_File\".\"_File-Name\"" + "='" +
                tableName +
                "') order by \"_Field-Rpos\"");

            // The _Field query just run has the text of METAQUERY1 + tableName + METAQUERY2; its
            // rows come in _Field-Rpos order, which fixes the order of columns and ? markers in
            // the insert.
            valuesStr = " values (";
            fieldList = "(";

            while (rs.next() == true)
            {
                // Get the current column name
                columnName = rs.getString(1).toLowerCase();

                // Get the current column type
                sqlType = rs.getInt(2);

                // Get the current column array size. 0 means scalar.
                sqlArraySize = rs.getInt(3);

                // Get the current column decimal place
                decimalPlaces = rs.getInt(4);
                // getInt returns 0 for a null _Decimals; wasNull() makes that explicit, so columns
                // without decimals store 0 places.
                if (rs.wasNull() == true)
                {
                    decimalPlaces = 0;
                }

                // Skip internal fields
                if (columnName.equalsIgnoreCase("RECORDSEQ") == true ||
                    columnName.equalsIgnoreCase("TenID") == true ||
                    columnName.equalsIgnoreCase("TenName") == true ||
                    columnName.equalsIgnoreCase("pro_partn_rowid") == true ||
                    columnName.equalsIgnoreCase("GrpID") == true ||
                    columnName.equalsIgnoreCase("GrpName") == true)
                {
                    // Don't add it to the list
                }
                else
                {
                    logMessage("Looking up field " + columnName);

                    // Get the current column size
                    tsize = (Integer)dbmdHash.get(columnName);

                    if (tsize == null)
                    {
                        logMessage("Unable to find field " + columnName + " in DatabaseMetaData result set");
                        System.out.println("Unable to find field " + columnName + " in DatabaseMetaData result set");
                        rs.close();
                        queryStatement.close();
                        return;
                    }

                    // Set scalar field size
                    sqlSize = tsize.intValue();

                    if (sqlArraySize > 0)
                    {
                        // The element size of an array column is derived from the whole-column
                        // size: size 100 with extent 5 gives 100 / 5 - 2 = 18, and that element
                        // size is what the array generators receive.
                        sqlSize = (sqlSize / sqlArraySize) - 2;
                    }

                    // Account for this field
                    tableFieldCount++;

                    // Add question mark for this field
                    valuesStr += "?, ";

                    // Build field list
                    fieldList += columnName + ", ";

                    // Save this column name, type, size in a vector
                    // These are needed to construct the query
                    columnNameVector.add(columnName);
                    // Every column kept adds one ? and one name, so tableFieldCount always equals
                    // the number of insert parameters and the length of each vector.
                    typeVector.add(new Integer(sqlType));
                    sizeVector.add(new Integer(sqlSize));
                    arraySizeVector.add(new Integer(sqlArraySize));
                    decimalPlaceVector.add(new Integer(decimalPlaces));
                }
            } // end of outer while()

            rs.close();

            // Adjust valueStr
            valuesStr = valuesStr.substring(0, valuesStr.length() - 2);
            // Cutting the last two characters drops the trailing comma and space: values (?, ?,
            // becomes values (?, ? and gains its bracket; fieldList becomes (a, b) in the same
            // way, so the insert reads insert into pub.t(a, b)  values (?, ?).
            valuesStr += ")";

            // Adjust fieldList
            fieldList = fieldList.substring(0, fieldList.length() - 2);
            fieldList += ") ";

            // Table exists?
            if (tableFieldCount == 0)
            {
                // No kept columns means the _Field query found nothing for tableName; the insert
                // text built above is never used in that case.
                logMessage("Table " + schemaName + "." + tableName + " not found");
                System.out.println("Thread " + threadID + " Table " + schemaName + "." + tableName + " not found");
                return;
            }

            // Parse index description
            indexDescriptorOK = true;

            // Each character of indexdesc describes the field at the same position: a or d puts
            // that field into the key, any other character skips it. For nand over four fields
            // this gives idxFieldNum {2, 4, 0, …} and idxFieldDescr {a, d, n, …}; idxFieldNum
            // later picks the fields of the duplicate lookup.
            for (int i = 0; i < indexDescription.length(); i++)
            {
                idxDescrChar = indexDescription.substring(i, i + 1).toLowerCase();

                if (idxDescrChar.equals("a") || idxDescrChar.equals("d"))
                {
                    // Field in question is part of the sort/component
                    // It may not be an array, BLOB, CLOB
                    sqlType = ((Integer)typeVector.elementAt(i)).intValue();

                    sqlArraySize = ((Integer)arraySizeVector.elementAt(i)).intValue();

                    columnName = (String)columnNameVector.elementAt(i);

                    // LOB in the result?
                    if ((sqlType == ProTypes.BLOB) ||
                        (sqlType == ProTypes.CLOB))
                    {
                        // LOB and array fields are logged and rejected, but the scan goes on, so
                        // every unusable field is reported before run stops.
                        logMessage("Field " + columnName + " can not be part of an index because it is a LOB");
                        indexDescriptorOK = false;
                    }

                    // Array in the result?
                    if (sqlArraySize > 0)
                    {
                        logMessage("Field " + columnName + " can not be part of an index because it is an array");
                        indexDescriptorOK = false;
                    }

                    // Save field info
                    if (idxDescrChar.equals("a") || idxDescrChar.equals("d"))
                    {
                        // Slots fill from 0 in the order the fields appear and hold 1-based field
                        // numbers; the scan stops at 16 slots, the array length, or once every
                        // table field is in the key.
                        idxFieldNum[fieldCount] = i + 1;
                        idxFieldDescr[fieldCount] = idxDescrChar;
                        fieldWasInput = true;
                        fieldCount++;
                    }

                    // Sort descriptor too long?
                    if (fieldCount == (idxFieldNum.length))
                    {
                        // Bail out
                        break;
                    }

                    // Account for the entire table
                    if (fieldCount == tableFieldCount)
                    {
                        // Bail out
                        break;
                    }
                }
            }

            // Strange sort field descriptor?
            if (fieldCount == 0)
            {
                // An indexdesc with no a or d is invalid, which closes the statement and
                // connection just below.
                logMessage("Invalid index descriptor: " + indexDescription);
                indexDescriptorOK = false;
            }

            // Bail out if needed
            if (indexDescriptorOK == false)
            {
                queryStatement.close();
                con.close();
                return;
            }

            // Any field input?
            if (fieldWasInput == false)
            {
                logMessage("No sort field was input");
                System.out.println("No sort field was input");
                return;
            }

            // Handle order by clause
            orderByStr = "order by ";

            for (int i = 0; ((i < indexDescription.length()) && (i < 16)); i++)
            {
                if (idxFieldDescr[i].equals("a") || idxFieldDescr[i].equals("d"))
                {
                    columnName = (String)columnNameVector.elementAt(i);

                    // Look to see if we want the ascending or descending version
                    // of the current field
                    if (idxFieldDescr[i].equals("a"))
                    {
                        orderByStr += ((String)columnNameVector.elementAt(idxFieldNum[i] - 1)) + " asc, ";
                    }

                    if (idxFieldDescr[i].equals("d"))
                    {
                        orderByStr += ((String)columnNameVector.elementAt(idxFieldNum[i] - 1)) + " desc, ";
                    }
                }
            }

            // Adjust value
            orderByStr = orderByStr.substring(0, orderByStr.length() - 2);

            // If we insert duplicate records, we query
            // the shadow tables to get the record
            // with specific sequence number
            if (duplicateInserts == true)
            {
                // Disable or enable NOLOCK
                if (noNolock == false)
                {
                    // Shadow table selection SQL statement
                    selectShadowSQL =
                        "select " + "* from " +
                        schemaName + "." + shadowTableName +
                        " where recordseq = " + "?" + " with (nolock)";
                }
                else
                {
                    // Shadow table selection SQL statement
                    selectShadowSQL =
                        "select " + "* from " +
                        schemaName + "." + shadowTableName +
                        " where recordseq = " + "?";
                }

                // If table has LOB's, then select those too
                selectShadowLobSQL = "select ";

                // The LOB select names shadow columns field1, field2 and so on by position and
                // takes only BLOB and CLOB positions; LOBs at positions 3 and 5 give select
                // field3, field5 from schema.shadow where recordseq = ?. Its result columns are
                // then read in that order through LOBFieldCounter.
                for (int j = 0; j < tableFieldCount; j++)
                {
                    sqlType = ((Integer)typeVector.elementAt(j)).intValue();
                    if ((sqlType == ProTypes.BLOB) ||
                        (sqlType == ProTypes.CLOB))
                    {
                        selectShadowLobSQL += "field" + (j + 1) + ", ";
                    }
                }

                // Are there any LOBs? -- sanity check sql
                if (selectShadowLobSQL.equals("select "))
                {
                    // No lobs
                    selectShadowLobSQL = null;
                }
                else
                {
                    // The trailing comma and space are cut before the from clause is added; with
                    // no LOB columns the statement stays null and is never prepared.
                    selectShadowLobSQL = selectShadowLobSQL.substring(0, selectShadowLobSQL.length() - 2);
                    selectShadowLobSQL += " from " + schemaName + "." + shadowTableName + " where recordseq = ?";
                }
            }

            // Build insert SQL statement

            insertSQL = "insert into " +
                schemaName + "." + tableName + fieldList + valuesStr;

            // shadowPst is prepared only in duplicate mode, and the close after the loop is
            // guarded by the same flag.
            if (duplicateInserts == true)
            {
                shadowPst = con.prepareStatement(selectShadowSQL,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            }

            // The insert is prepared once and reused for every row, with clearParameters before
            // each round of binding.
            insertPst = con.prepareStatement(insertSQL,
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_UPDATABLE);

            // Only needed if there are LOB's in the table
            if (selectShadowLobSQL != null)
            {
                shadowLobPst = con.prepareStatement(selectShadowLobSQL,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE);
            }

            // queriesExecuted counts inserts that succeeded or hit a constraint failure; a shadow
            // miss in duplicate mode does not count, so the loop can take more rounds than
            // numQueries.
            queriesExecuted = 0;

            // Query processing loop
            while (queriesExecuted < numQueries)
            {
                // Duplicate mode: a random recordseq from 1 to recordCount picks a shadow row
                // whose values are copied into the insert.
                if (duplicateInserts == true)
                {
                    // Clear shadow select prepared statement
                    shadowPst.clearParameters();

                    // Get random record sequence number between 1 and recordCount
                    recordSeqNumber = randGen.getRand(1, recordCount);

                    // Record sequence field number is number 1
                    shadowPst.setInt(1, recordSeqNumber);

                    if (threadDebugFlag == true)
                    {
                        logMessage("Retrieving shadow record " + recordSeqNumber);
                    }

                    // Execute shadow table query
                    shadowRs = shadowPst.executeQuery();

                    // Did we find the shadow record?
                    if (shadowRs.next() == false)
                    {
                        // Record not found. Try again.
                        shadowRs.close();

                        // Close old file handles and delete old file remnants
                        for (int j = 1; j <= fileInputStreamVector.size(); j++)
                        {
                            // A recordseq with no shadow row only leads to cleanup and a fresh
                            // draw on the next round; streams are closed before the vector is
                            // emptied so no file handle is lost.
                            try
                            {
                                fin = (FileInputStream)fileInputStreamVector.elementAt(j - 1);
                                fin.close();
                            }
                            catch (IOException ioe)
                            {
                                // Couldn't close it
                            }
                        }

                        // Clear the vector
                        fileInputStreamVector.clear();

                        // Clear the query value vector
                        queryValueVector.clear();

                        // Attempt to delete all BLOB/CLOB files
                        for (int j = 1; j <= lobCount; j++)
                        {
                            blobFileHandle = new File(blobFileName + "_" + j);
                            blobFileHandle.delete();

                            clobFileHandle = new File(clobFileName + "_" + j);
                            clobFileHandle.delete();
                        }

                        continue;
                    }

                    if (threadDebugFlag == true)
                    {
                        logMessage("Record found");
                    }

                    // Values are copied by position: column k of the shadow row becomes
                    // queryValueVector element k - 1, which feeds insert parameter k.
                    queryValueVector.clear();

                    // Save value of each field and use values
                    // during insert (from the original input record)
                    for (columnCounter = 1; columnCounter <= tableFieldCount; columnCounter++)
                    {
                        if (((((Integer)typeVector.elementAt(columnCounter - 1)).intValue() == ProTypes.BLOB) &&
                             (((Integer)typeVector.elementAt(columnCounter - 1)).intValue() == ProTypes.CLOB)))
                        {
                            queryValueVector.add(null);
                        }
                        else
                        {
                            queryValueVector.add(shadowRs.getObject(columnCounter));
                        }
                    }

                    // Close just acquired record
                    shadowRs.close();
                }
                else
                {
                    // Keep generating records until one is not yet in the shadow table
                    for (shadowRecordFound = true; shadowRecordFound == true;)
                    {
                        // Generated mode: build a whole candidate record, then look it up in the
                        // shadow table by its key fields; the loop repeats while a matching row
                        // exists, so only keys not found there are inserted.
                        queryValueVector.clear();

                        // Create shadow attributes on the fly
                        for (int j = 1; j <= tableFieldCount; j++)
                        {
                            // Array columns also get one scalar value here; the insert later binds
                            // a freshly built array string for them and ignores this value, and
                            // key fields are never arrays.
                            sqlType = ((Integer)typeVector.elementAt(j - 1)).intValue();
                            decimalPlaces = ((Integer)decimalPlaceVector.elementAt(j - 1)).intValue();
                            sqlSize = ((Integer)sizeVector.elementAt(j - 1)).intValue();

                            // Each value uses the class getResultSetWithNullQueryValues casts to:
                            // String for character and time-zone timestamp fields, Boolean, Long,
                            // Integer, Short, Byte, BigDecimal for the decimal types, and the
                            // java.sql date and time classes. Each type first draws against
                            // nullPercent to decide on a null.
                            switch (sqlType)
                            {
                                // Variable length character
                                case ProTypes.VARCHAR:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array string
                                    tString = randGen.getVariableString(sqlSize, compressionOff, wordSize);
                                    queryValueVector.add(tString);
                                    break;
                                }

                                // Fixed length character
                                case ProTypes.CHAR:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array string
                                    tString = randGen.getFixedString(sqlSize, compressionOff, wordSize);
                                    queryValueVector.add(tString);
                                    break;
                                }

                                // BLOB
                                case ProTypes.BLOB:
                                {
                                    // LOB columns get a null placeholder so positions stay
                                    // aligned; their data is bound later from files, not from this
                                    // vector.
                                    queryValueVector.add(null);
                                    break;
                                }

                                // CLOB
                                case ProTypes.CLOB:
                                {
                                    queryValueVector.add(null);
                                    break;
                                }

                                // Date
                                case ProTypes.DATE:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array java.sql.Date object
                                    tDate = randGen.getDate();
                                    queryValueVector.add(tDate);
                                    break;
                                }

                                // Time
                                case ProTypes.TIME:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array java.sql.Time object
                                    tTime = randGen.getTime();
                                    queryValueVector.add(tTime);
                                    break;
                                }

                                // Timestamp
                                case ProTypes.TIMESTAMP:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array java.sql.Timestamp object
                                    tTimestamp = randGen.getTimestamp();
                                    queryValueVector.add(tTimestamp);
                                    break;
                                }

                                // Timestamp with time zone
                                case ProTypes.DATETIMETZ:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array timestamp with time zone (stored as string)
                                    tTimestampTZ = randGen.getTimestampTZ();
                                    queryValueVector.add(tTimestampTZ);
                                    break;
                                }

                                // Logical
                                case ProTypes.BOOLEAN:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array logical object (stored as Boolean)
                                    tBoolean = randGen.getBoolean();
                                    queryValueVector.add(new Boolean(tBoolean));
                                    break;
                                }

                                // Bigint
                                case ProTypes.BIGINT:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array long object (stored as long)
                                    tBigint = randGen.getBigint();
                                    queryValueVector.add(new Long(tBigint));
                                    break;
                                }

                                // Integer
                                case ProTypes.INTEGER:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array integer object (stored as integer)
                                    tInteger = randGen.getInteger();
                                    queryValueVector.add(new Integer(tInteger));
                                    break;
                                }

                                // Smallint
                                case ProTypes.SMALLINT:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array small integer object (stored as short)
                                    tSmallint = randGen.getSmallInteger();
                                    queryValueVector.add(new Short(tSmallint));
                                    break;
                                }

                                // Tinyint
                                case ProTypes.TINYINT:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array tiny integer object (stored as byte)
                                    tTinyint = randGen.getTinyInteger();
                                    queryValueVector.add(new Byte(tTinyint));
                                    break;
                                }

                                // Real
                                case ProTypes.REAL:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array BigDecimal object (stored as BigDecimal)
                                    tBigDecimal = randGen.getBigDecimal(decimalPlaces);
                                    queryValueVector.add(tBigDecimal);
                                    break;
                                }

                                // Float
                                case ProTypes.DOUBLE:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array BigDecimal object (stored as BigDecimal)
                                    tBigDecimal = randGen.getBigDecimal(decimalPlaces);
                                    queryValueVector.add(tBigDecimal);
                                    break;
                                }

                                // Decimal
                                case ProTypes.DECIMAL:
                                {
                                    // Generate NULL value?
                                    if (randGen.getRand(1, 100) <= nullPercent)
                                    {
                                        queryValueVector.add(null);
                                        break;
                                    }

                                    // Generate non-array BigDecimal object (stored as BigDecimal)
                                    tBigDecimal = randGen.getBigDecimal(decimalPlaces);
                                    queryValueVector.add(tBigDecimal);
                                    break;
                                }

                                default:
                                {
                                }
                            }
                        }

                        // Test to see if we have a duplicate shadow record
                        // by looking for the record by field values
                        shadowRs = getResultSetWithNullQueryValues(
                            schemaName,
                            shadowTableName,
                            idxFieldNum,
                            queryValueVector,
                            columnNameVector,
                            typeVector,
                            queryStatement,
                            noNolock);

                        // Any row returned means the candidate's key is already present, so
                        // shadowRecordFound stays true and a new candidate is drawn.
                        if (shadowRs.next() == false)
                        {
                            // No duplicate found
                            shadowRecordFound = false;
                        }

                        shadowRs.close();
                    }
                }

                if (selectShadowLobSQL != null)
                {
                    // Runs only in duplicate mode, the one mode that builds this statement, and
                    // fetches the LOB columns for the same recordseq. Re-executing a prepared
                    // statement closes its previous result set under JDBC rules, so shadowLobRs is
                    // closed only once, after the loop.
                    shadowLobPst.setInt(1, recordSeqNumber);
                    shadowLobRs = shadowLobPst.executeQuery();
                    shadowLobRs.next();
                }

                // Clear input streams
                lobCount = 0;
                // lobCount numbers this row's temporary files and LOBFieldCounter indexes the
                // columns of shadowLobRs; both restart at 0 for each row.
                LOBFieldCounter = 0;
                fileInputStreamVector.clear();

                // BUILD INSERT STATEMENT

                // Clear parameters
                insertPst.clearParameters();

                // Now, build list of parameters
                for (int j = 0; j < tableFieldCount; j++)
                {
                    // Get current field array size
                    sqlArraySize = ((Integer)arraySizeVector.elementAt(j)).intValue();

                    // Get current field type
                    sqlType = ((Integer)typeVector.elementAt(j)).intValue();

                    // Get current field size
                    sqlSize = ((Integer)sizeVector.elementAt(j)).intValue();

                    // Save original type because of subsequent switch
                    originalType = sqlType;

                    // Map the Progress data type code to a JDBC type
                    switch (sqlType)
                    {
                        // BLOB and CLOB both map to LONGVARBINARY, which sends them down the LOB
                        // branch below, and originalType still tells which of the two it was.
                        case ProTypes.VARCHAR:
                            sqlType = Types.VARCHAR;
                            break;
                        case ProTypes.DATE:
                            sqlType = Types.DATE;
                            break;
                        case ProTypes.BOOLEAN:
                            sqlType = Types.BOOLEAN;
                            break;
                        case ProTypes.INTEGER:
                            sqlType = Types.INTEGER;
                            break;
                        case ProTypes.DECIMAL:
                            sqlType = Types.DECIMAL;
                            break;
                        case ProTypes.BLOB:
                            sqlType = Types.LONGVARBINARY;
                            break;
                        case ProTypes.CLOB:
                            sqlType = Types.LONGVARBINARY;
                            break;
                        case ProTypes.TINYINT:
                            sqlType = Types.TINYINT;
                            break;
                        case ProTypes.SMALLINT:
                            sqlType = Types.SMALLINT;
                            break;
                        case ProTypes.REAL:
                            sqlType = Types.REAL;
                            break;
                        case ProTypes.DOUBLE:
                            sqlType = Types.FLOAT;
                            break;
                        case ProTypes.CHAR:
                            sqlType = Types.CHAR;
                            break;
                        case ProTypes.TIME:
                            sqlType = Types.TIME;
                            break;
                        case ProTypes.TIMESTAMP:
                            sqlType = Types.TIMESTAMP;
                            break;
                        case ProTypes.DATETIMETZ:
                            // A time-zone timestamp is kept as a String, so it is bound as
                            // VARCHAR.
                            sqlType = Types.VARCHAR;
                            break;
                        case ProTypes.BIGINT:
                            sqlType = Types.BIGINT;
                            break;
                        // An unmapped code is left as it is and used directly as the setNull type.
                        default:
                            break;
                    }

                    // Is this a scalar?
                    if (sqlArraySize == 0)
                    {
                        // Yes. No arrays involved.
                        // LOB?
                        if (sqlType == Types.LONGVARBINARY)
                        {
                            // Duplicate records inserted?
                            if (duplicateInserts == false)
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    // In generated mode each LOB draws its own null chance here,
                                    // apart from the placeholder in queryValueVector.
                                    insertPst.setNull(j + 1, Types.LONGVARBINARY);
                                }
                                else
                                {
                                    // lobCount is bumped before the file name is built, so a row's
                                    // first LOB uses suffix _1; BLOBs and CLOBs share the counter,
                                    // so a BLOB then a CLOB write blob file _1 and clob file _2.
                                    lobCount++;
                                    if (originalType == ProTypes.BLOB)
                                    {
                                        // getBlob and getClob return a FileInputStream for the
                                        // given name and size, or null on failure; the stream is
                                        // bound with sqlSize as its length and kept in
                                        // fileInputStreamVector until the row's transaction ends.
                                        fin = randGen.getBlob(blobFileName + "_" + lobCount, sqlSize);

                                        logMessage("Synthesizing BLOB: " + sqlSize);
                                        logMessage("File: " + blobFileName + "_" + lobCount);

                                        // Unable to synthesize BLOB?
                                        if (fin == null)
                                        {
                                            logMessage("Unable to synthesize blob");
                                            System.out.println("Unable to synthesize blob");
                                            // On failure the insert, shadow LOB and query
                                            // statements and the connection are closed and run
                                            // returns without the end-of-run summary.
                                            insertPst.close();

                                            if (shadowLobPst != null)
                                            {
                                                shadowLobRs.close();
                                                shadowLobPst.close();
                                            }

                                            queryStatement.close();
                                            con.close();
                                            return;
                                        }
                                        else
                                        {
                                            insertPst.setBinaryStream(j + 1, fin, sqlSize);
                                            fileInputStreamVector.add(fin);
                                        }
                                    }

                                    if (originalType == ProTypes.CLOB)
                                    {
                                        fin = randGen.getClob(clobFileName + "_" + lobCount, sqlSize);

                                        logMessage("Synthesizing CLOB: " + sqlSize);
                                        logMessage("File: " + clobFileName + "_" + lobCount);

                                        // Unable to synthesize CLOB?
                                        if (fin == null)
                                        {
                                            logMessage("Unable to synthesize clob");
                                            System.out.println("Unable to synthesize clob");
                                            insertPst.close();

                                            if (shadowLobPst != null)
                                            {
                                                shadowLobRs.close();
                                                shadowLobPst.close();
                                            }

                                            queryStatement.close();
                                            con.close();
                                            return;
                                        }
                                        else
                                        {
                                            // CLOBs are bound as ASCII streams and BLOBs as binary
                                            // streams, each with the size the generator was asked
                                            // for.
                                            insertPst.setAsciiStream(j + 1, fin, sqlSize);
                                            fileInputStreamVector.add(fin);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Duplicate mode copies each LOB of the chosen shadow row:
                                // LOBFieldCounter is the LOB's column in shadowLobRs and lobCount
                                // names its temporary file.
                                lobCount++;
                                LOBFieldCounter++;

                                // Handle duplicate BLOB
                                if (originalType == ProTypes.BLOB)
                                {
                                    // A non-null stream is copied to a file first, so the bound
                                    // stream has an exact byte length for setBinaryStream and no
                                    // longer depends on shadowLobRs.
                                    bin = shadowLobRs.getBinaryStream(LOBFieldCounter);

                                    // Null BLOB retrieved?
                                    if (bin != null)
                                    {
                                        // Non-null
                                        fout = new FileOutputStream(blobFileName + "_" + lobCount);

                                        // File I/O
                                        blobByteCount = 0;
                                        blobSize = 0;

                                        // read returns -1 at end of stream; a 2500-byte BLOB is
                                        // read as 1024, 1024 and 452 bytes.
                                        while (blobByteCount != -1)
                                        {
                                            blobByteCount = bin.read(lobBuffer);
                                            if (blobByteCount != -1)
                                            {
                                                fout.write(lobBuffer, 0, blobByteCount);
                                                blobSize += blobByteCount;
                                            }
                                        }

                                        fout.flush();
                                        fout.close();
                                        bin.close();

                                        // Get LOB file size
                                        blobFileHandle = new File(blobFileName + "_" + lobCount);
                                        // The length is taken from the closed file, replacing the
                                        // running count from the copy loop, and cast to int for
                                        // the stream-length argument.
                                        blobSize = (int)(blobFileHandle.length());

                                        logMessage("Reading back BLOB: " + blobSize);
                                        logMessage("File: " + blobFileName + "_" + lobCount);

                                        // A new FileInputStream reads the file back; it is
                                        // recorded for closing, and the file is deleted once the
                                        // row is done.
                                        fin = new FileInputStream(blobFileHandle);
                                        fileInputStreamVector.add(fin);
                                        insertPst.setBinaryStream(j + 1, fin, blobSize);
                                    }
                                    else
                                    {
                                        // Null BLOB object retrieved
                                        insertPst.setNull(j + 1, Types.LONGVARBINARY);
                                    }
                                }

                                // Handle duplicate CLOB
                                if (originalType == ProTypes.CLOB)
                                {
                                    // Same steps as the BLOB case, with getAsciiStream and
                                    // setAsciiStream; a null CLOB is bound as null with
                                    // LONGVARBINARY.
                                    bin = shadowLobRs.getAsciiStream(LOBFieldCounter);

                                    // Null CLOB retrieved?
                                    if (bin != null)
                                    {
                                        // Non-null
                                        fout = new FileOutputStream(clobFileName + "_" + lobCount);

                                        // File I/O
                                        clobByteCount = 0;
                                        clobSize = 0;

                                        while (clobByteCount != -1)
                                        {
                                            clobByteCount = bin.read(lobBuffer);
                                            if (clobByteCount != -1)
                                            {
                                                fout.write(lobBuffer, 0, clobByteCount);
                                                clobSize += clobByteCount;
                                            }
                                        }

                                        fout.flush();
                                        fout.close();
                                        bin.close();

                                        // Get LOB file size
                                        clobFileHandle = new File(clobFileName + "_" + lobCount);
                                        clobSize = (int)(clobFileHandle.length());

                                        logMessage("Reading back CLOB: " + clobSize);
                                        logMessage("File: " + clobFileName + "_" + lobCount);

                                        fin = new FileInputStream(clobFileHandle);
                                        fileInputStreamVector.add(fin);
                                        insertPst.setAsciiStream(j + 1, fin, clobSize);
                                    }
                                    else
                                    {
                                        // Null CLOB object retrieved
                                        insertPst.setNull(j + 1, Types.LONGVARBINARY);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Non-LOB scalars take the value picked earlier for this row, copied
                            // or generated; setObject lets the driver choose the SQL type from the
                            // Java class, and null is bound with the mapped Types value.
                            if (queryValueVector.elementAt(j) != null)
                            {
                                insertPst.setObject(j + 1,
                                    queryValueVector.elementAt(j));
                            }
                            else
                            {
                                insertPst.setNull(j + 1,
                                    sqlType);
                            }
                        }
                    }
                    else
                    {
                        // This is an array; its value is passed as a string

                        sqlType = ((Integer)typeVector.elementAt(j)).intValue();

                        // Array columns are always generated here, in both modes, and sent as one
                        // string that randGen builds for sqlArraySize elements of size sqlSize;
                        // sqlType is read again because the switch above replaced it with a
                        // java.sql.Types value.
                        switch (sqlType)
                        {
                            // Variable length character
                            case ProTypes.VARCHAR:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.VARCHAR);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getVariableString(sqlSize, compressionOff, wordSize,
                                    sqlArraySize);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Fixed length character
                            case ProTypes.CHAR:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.CHAR);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getFixedString(sqlSize, compressionOff, wordSize,
                                    sqlArraySize);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Date
                            case ProTypes.DATE:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.DATE);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getDate(sqlArraySize);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Time
                            case ProTypes.TIME:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.TIME);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getTime(sqlArraySize);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Timestamp
                            case ProTypes.TIMESTAMP:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.TIMESTAMP);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getTimestamp(sqlArraySize);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Timestamp with time zone
                            case ProTypes.DATETIMETZ:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.CHAR);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getTimestampTZ(sqlArraySize);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Logical
                            case ProTypes.BOOLEAN:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.BOOLEAN);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getBoolean(sqlArraySize);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Bigint
                            case ProTypes.BIGINT:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.BIGINT);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getBigint(sqlArraySize);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Integer
                            case ProTypes.INTEGER:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.INTEGER);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getInteger(sqlArraySize);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Smallint
                            case ProTypes.SMALLINT:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.SMALLINT);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getSmallInteger(sqlArraySize);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Tinyint
                            case ProTypes.TINYINT:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.TINYINT);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getTinyInteger(sqlArraySize);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Real
                            case ProTypes.REAL:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.REAL);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getBigDecimal(sqlArraySize, decimalPlaces);
                                // REAL, DOUBLE and DECIMAL arrays all use getBigDecimal with the
                                // column's decimal places.
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Float
                            case ProTypes.DOUBLE:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.DOUBLE);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getBigDecimal(sqlArraySize, decimalPlaces);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            // Decimal
                            case ProTypes.DECIMAL:
                            {
                                // Generate NULL value?
                                if (randGen.getRand(1, 100) <= nullPercent)
                                {
                                    insertPst.setNull(j + 1, Types.DECIMAL);
                                    break;
                                }

                                // Build, add array parameter (stored as a string)
                                tArrayStr = randGen.getBigDecimal(sqlArraySize, decimalPlaces);
                                insertPst.setString(j + 1, tArrayStr);
                                break;
                            }

                            default:
                            {
                            }
                        }
                    }
                }

                // Up to MAXRETRYCOUNT attempts per row. Lock errors sleep UNSUCCESSFULINSERTTIME
                // ms first, so at most 99 sleeps, about 99 seconds, pass before the 100th failure
                // is rethrown; other SQL errors retry at once, and a constraint failure or the
                // 7870 lock-limit message leave the loop at once.
                retryCount = 0;

                boolean insertRowSucceeded = false;

                // Execute insert operation
                while ((insertRowSucceeded == false) &&
                    (retryCount < MAXRETRYCOUNT))
                {
                    try
                    {
                        // Bump retry count
                        retryCount++;

                        // Timing covers only executeUpdate, in wall-clock milliseconds.
                        queryStartTime = System.currentTimeMillis();

                        // Execute insert
                        insertPst.executeUpdate();
                        queryEndTime = System.currentTimeMillis();

                        insertRowSucceeded = true;

                        // Bump successful query count
                        queriesExecuted++;
                    }

                    // Catch only specific exceptions
                    catch (SQLException se)
                    {
                        // Reached group/tenant lock limit? (7870)
                        if (se.getMessage().indexOf("(7870)") != -1)
                        {
                            // A lock-limit error is rethrown without retrying; the outer
                            // SQLException handler then cleans up files and, on the JTA path, ends
                            // the XA branch as finalanswer says.
                            logMessage("");
                            logMessage("Reached group/tenant lock limit (7870)");
                            logMessage("Reached group/tenant lock limit (7870)");
                            logMessage("");

                            // Jump out of retry loop
                            throw se;
                        }

                        // Record constraint failure: count it and move on
                        if (se.getErrorCode() == CONSTRFAIL)
                        {
                            // A constraint failure counts as done without setting
                            // insertRowSucceeded; queryEndTime still holds the previous row's
                            // value, which is why a negative delta is clamped later.
                            queriesExecuted++;
                            break;
                        }

                        // Schema?
                        if (se.getErrorCode() == SCHLOCKFAIL)
                        {
                            // retryCount was already bumped for this attempt, so the 100th failing
                            // attempt in a row gives up.
                            if (retryCount == MAXRETRYCOUNT)
                            {
                                logMessage("%%% Giving up (schema lock)");
                                // Jump out of retry loop
                                throw se;
                            }

                            try
                            {
                                // Sleep
                                Thread.sleep(UNSUCCESSFULINSERTTIME);
                            }
                            catch (InterruptedException ex)
                            {
                            }
                            ;
                            continue;
                        }

                        // Table?
                        if (se.getErrorCode() == TABLOCKFAIL)
                        {
                            if (retryCount == MAXRETRYCOUNT)
                            {
                                logMessage("%%% Giving up (table lock)");
                                // Jump out of retry loop
                                throw se;
                            }

                            try
                            {
                                // Sleep
                                Thread.sleep(UNSUCCESSFULINSERTTIME);
                            }
                            catch (InterruptedException ex)
                            {
                            }
                            ;
                            continue;
                        }

                        // Record?
                        if (se.getErrorCode() == RECNOLOCK)
                        {
                            if (retryCount == MAXRETRYCOUNT)
                            {
                                logMessage("%%% Giving up (record lock)");
                                // Jump out of retry loop
                                throw se;
                            }

                            try
                            {
                                // Sleep
                                Thread.sleep(UNSUCCESSFULINSERTTIME);
                            }
                            catch (InterruptedException ex)
                            {
                            }
                            ;
                            continue;
                        }

                        // Unknown error: retry without sleeping, give up at the limit
                        if (retryCount == MAXRETRYCOUNT)
                        {
                            // Without continue the while condition is simply checked again, so an
                            // unknown error retries at once; at the limit the last error is
                            // rethrown.
                            throw se;
                        }
                    }
                }

                // Display QEP upon the first execution
                synchronized (qepSyncObj)
                {
                    // qepDisplayDone is local to run, so each thread logs the plan once, after its
                    // first row; the static qepSyncObj only serializes this block across threads.
                    // The query returns the rows of the highest _Pnumber among plans with _Ptype
                    // above 0.
                    if (qepDisplayDone == false)
                    {
                        // Create qep statement
                        qepSt = con.createStatement();

                        // Display QEP
                        logMessage("Query execution plan");
                        logMessage("--------------------");
                        qepRs = qepSt.executeQuery(qepQuery);

                        while (qepRs.next() == true)
                        {
                            pnumber = qepRs.getString(1);
                            ptype = qepRs.getString(2);
                            dtype = qepRs.getString(3);
                            description = qepRs.getString(4);
                            logMessage(pnumber + " " + ptype + " " + dtype + " " + description);
                        }

                        qepRs.close();

                        // Close cursor
                        qepSt.close();

                        // Display the plan only once
                        qepDisplayDone = true;
                    }
                }

                // End transaction if onexact == false
                if ((oneXact == false) && (useJTA == false))
                {
                    // The per-row transaction end applies only to plain JDBC without onexact:
                    // commit for commit, and rollback for both rollback and none.
                    if (useJTA == false)
                    {
                        if (finalAnswer.equalsIgnoreCase("commit"))
                        {
                            con.commit();
                        }
                        else
                        {
                            // finalanswer = rollback or none
                            // fires rollback
                            con.rollback();
                        }
                    }

                    // Close FileInputStream's
                    for (int k = 1; k <= fileInputStreamVector.size(); k++)
                    {
                        // The row's LOB streams are closed only after its commit or rollback.
                        try
                        {
                            fin = (FileInputStream)fileInputStreamVector.elementAt(k - 1);
                            fin.close();
                        }
                        catch (IOException ioe)
                        {
                            // Couldn't close it
                        }
                    }
                }

                // Clear the vector
                fileInputStreamVector.clear();

                // Clear the query value vector
                queryValueVector.clear();

                // Attempt to delete all BLOB/CLOB files
                for (int k = 1; k <= lobCount; k++)
                {
                    // Both the blob and the clob name are deleted for each n up to lobCount
                    // because the counter is shared; File.delete() just returns false for a name
                    // that was never created.
                    blobFileHandle = new File(blobFileName + "_" + k);
                    blobFileHandle.delete();

                    clobFileHandle = new File(clobFileName + "_" + k);
                    clobFileHandle.delete();
                }

                // Fire up garbage collection every 10 queries
                synchronized (gcSync)
                {
                    // Count JDBC call traffic
                    gcCounter++;

                    // The counter is shared, so whichever thread makes it a multiple of 10 runs
                    // System.gc(), whatever its own insert count.
                    if ((gcCounter % 10 == 0))
                    {
                        // Run garbage collector
                        System.gc();
                    }
                }

                // Calculate deltas
                deltaTime = queryEndTime - queryStartTime;

                // After a constraint failure queryEndTime still holds the previous row's end, so
                // start 5200 and end 5000 give -200, which counts as 0; on a first row that fails
                // this way it is 0 minus the start time.
                if (deltaTime < 0)
                {
                    deltaTime = 0;
                }

                if (threadDebugFlag == true)
                {
                    logMessage("Query time (msec): " + deltaTime);
                }

                if (deltaTime < minTime)
                {
                    minTime = deltaTime;
                }

                if (deltaTime > maxTime)
                {
                    maxTime = deltaTime;
                }

                totalTime += deltaTime;

                // Every round that reaches here has raised the count by one, so each multiple of
                // 100 is logged once, e.g. 100 and 200 when numQueries is 250.
                if ((queriesExecuted % 100) == 0)
                {
                    logMessage("Executed " + queriesExecuted + " queries out of " + numQueries);
                }

                // Count locks if parameter specified
                if (countLocks == true)
                {
                    // Count # locks
                    rs = queryStatement.executeQuery(LOCKQUERY + myUserID + " with (nolock)");

                    // The query just run counts this connection's rows in _Lock, matched by the
                    // user id read at connect time, e.g. ... = 7 with (nolock).
                    rs.next();
                    numLocks = rs.getInt(1);
                    rs.close();

                    logMessage("%%% Number of locks: " + numLocks);
                }
            }

            // Close cursor, statement objects
            insertPst.close();

            // shadowLobRs is closed only here; it is not null because duplicate mode with LOBs ran
            // the LOB query on every counted round, and at least one round was counted.
            if (shadowLobPst != null)
            {
                shadowLobRs.close();
                shadowLobPst.close();
            }

            if (duplicateInserts == true)
            {
                shadowPst.close();
            }

            queryStatement.close();

            // Close connection
            if (useJTA == false)
            {
                // End the single transaction if onexact == true
                if (oneXact == true)
                {
                    // With onexact the whole run is one transaction, ended here with commit, or
                    // with rollback for both rollback and none.
                    if (finalAnswer.equalsIgnoreCase("commit"))
                    {
                        con.commit();
                    }
                    else
                    {
                        con.rollback();
                    }
                }

                // Close connection
                con.close();
            }
            else
            {
                // On the JTA path the branch ends through xaRes; finalAnswer was normalized to one
                // of the three values, so the outer test always holds.
                try
                {
                    // End transaction if useJTA == true
                    if (((finalAnswer.equalsIgnoreCase("commit") ||
                            finalAnswer.equalsIgnoreCase("rollback") ||
                            finalAnswer.equalsIgnoreCase("none")) &&
                        useJTA == true))
                    {
                        // Commit/rollback case
                        if (finalAnswer.equalsIgnoreCase("commit"))
                        {
                            lw.logMessage(3, "Calling XAResource.end()");
                            // commit: end with TMSUCCESS, prepare, then commit with onePhase
                            // false, i.e. as the second phase of a two-phase commit; a prepare
                            // result other than XA_OK is only logged.
                            xaRes.end(xid, XAResource.TMSUCCESS);

                            lw.logMessage(3, "Calling XAResource.prepare()");
                            ret = xaRes.prepare(xid);

                            if (ret != XAResource.XA_OK)
                            {
                                lw.logMessage(3, "XAResource.prepare() failed - return code: " + ret);
                            }

                            lw.logMessage("Calling XAResource.commit()");
                            xaRes.commit(xid, false);
                            lw.logMessage(3, "Transaction committed");

                            xactStarted = false;
                        }

                        // rollback also ends and prepares the branch before rolling it back.
                        if (finalAnswer.equalsIgnoreCase("rollback"))
                        {
                            lw.logMessage(3, "Calling XAResource.end()");
                            xaRes.end(xid, XAResource.TMSUCCESS);

                            lw.logMessage(3, "Calling XAResource.prepare()");
                            ret = xaRes.prepare(xid);

                            if (ret != XAResource.XA_OK)
                            {
                                lw.logMessage(3, "XAResource.prepare() failed - return code: " + ret);
                            }

                            lw.logMessage("Calling XAResource.rollback()");
                            xaRes.rollback(xid);
                            lw.logMessage(3, "Transaction rolled back");

                            xactStarted = false;
                        }

                        // A branch that was not resumed is suspended with TMSUSPEND, so a later
                        // run can resume it by passing xidnum, xidqual and xiduser; a resumed
                        // branch is instead ended and prepared, and left prepared.
                        if (finalAnswer.equalsIgnoreCase("none"))
                        {
                            // TMSUSPEND unless the transaction was resumed
                            if (xactResumed == false)
                            {
                                lw.logMessage("Calling XAResource.end(TMSUSPEND)");
                                xaRes.end(xid, XAResource.TMSUSPEND);
                                lw.logMessage(3, "Transaction suspended");

                                xactStarted = false;
                            }
                            else
                            {
                                // TMSUCCESS
                                lw.logMessage(3, "Calling XAResource.end()");
                                xaRes.end(xid, XAResource.TMSUCCESS);

                                lw.logMessage(3, "Calling XAResource.prepare()");
                                ret = xaRes.prepare(xid);

                                if (ret != XAResource.XA_OK)
                                {
                                    lw.logMessage(3, "XAResource.prepare() failed - return code: " + ret);
                                }
                            }
                        }
                    }
                }
                // Catch JTA exception
                catch (XAException xe)
                {
                    // If ending the branch fails, a branch still marked started is failed with
                    // TMFAIL and rolled back; xactStarted is cleared after each successful end, so
                    // a finished branch is not ended twice.
                    System.out.println("XAException received");
                    lw.logMessage("XAException received");
                    xe.printStackTrace();

                    if ((xaRes != null) && (xactStarted == true))
                    {
                        lw.logMessage("Rolling back transaction");
                        System.out.println("Rolling back transaction");

                        try
                        {
                            xaRes.end(xid, XAResource.TMFAIL);
                            xaRes.rollback(xid);
                        }
                        catch (XAException xe2)
                        {
                            lw.logMessage("Unable to complete transaction rollback");
                            System.out.println("Unable to complete transaction rollback");
                        }
                    }

                    // Returning here skips the elapsed-time and statistics output.
                    return;
                }
            }

            // Stop the clock
            totalEndTime = System.currentTimeMillis();

            // Calculate elapsed time
            totalDeltaTime = totalEndTime - totalStartTime;
            // Elapsed time runs from just before connecting to after the transaction end, so it
            // includes setup and the catalog queries.
            logMessage("Client elapsed time (msec): " + totalDeltaTime);

            // The final count is logged only when the last progress line did not already show it,
            // e.g. 250 but not 200.
            if ((queriesExecuted % 100) > 0)
            {
                logMessage("Executed " + queriesExecuted + " queries out of " + numQueries);
            }

            // Display min, max, and average query times
            logMessage("Minimum query execution time: " + minTime);
            logMessage("Maximum query execution time: " + maxTime);
            // queriesExecuted is at least 1 here because the loop ends only when it reaches
            // numQueries, which is at least 1; trimDigits cuts the average to three decimals, e.g.
            // 12.345678 becomes 12.345.
            averageTime = (double)totalTime / queriesExecuted;
            logMessage("Average query execution time: " + trimDigits(new BigDecimal(averageTime)));

            // Show total memory used
            logMessage("Memory used: " + (rt.totalMemory() - rt.freeMemory()));
        }
        // Catch JTA exception
        catch (XAException xe)
        {
            // Reached only on the JTA path, where lw is set; a branch still marked started is
            // failed with TMFAIL and rolled back.
            System.out.println("XAException received");
            lw.logMessage("XAException received");
            xe.printStackTrace();

            if ((xaRes != null) && (xactStarted == true))
            {
                lw.logMessage("Rolling back transaction");
                System.out.println("Rolling back transaction");

                try
                {
                    xaRes.end(xid, XAResource.TMFAIL);
                    xaRes.rollback(xid);
                }
                catch (XAException xe2)
                {
                    lw.logMessage("Unable to complete transaction rollback");
                    System.out.println("Unable to complete transaction rollback");
                }
            }

            return;
        }
        catch (SQLException ex)
        {
            // Close old file handles and delete old file remnants
            for (int j = 1; j <= fileInputStreamVector.size(); j++)
            {
                // Closes and forgets the current row's LOB streams and deletes its temporary files
                // before reporting, the same cleanup the loop does after each row.
                try
                {
                    fin = (FileInputStream)fileInputStreamVector.elementAt(j - 1);
                    fin.close();
                }
                catch (IOException ioe)
                {
                    // Couldn't close it
                }
            }

            // Clear the vector
            fileInputStreamVector.clear();

            // Clear the query value vector
            queryValueVector.clear();

            // Attempt to delete all BLOB/CLOB files
            for (int j = 1; j <= lobCount; j++)
            {
                blobFileHandle = new File(blobFileName + "_" + j);
                blobFileHandle.delete();

                clobFileHandle = new File(clobFileName + "_" + j);
                clobFileHandle.delete();
            }

            // Display error message
            logMessage("SQL Exception caught");
            logMessage("SQLState:   " + ex.getSQLState());
            logMessage("Message:    " + ex.getMessage());
            logMessage("Error code: " + ex.getErrorCode());

            // Reached group/tenant lock limit? (7870)
            if (ex.getMessage().indexOf("(7870)") != -1)
            {
                // Print errors on screen
                System.out.println();
                // Only the lock-limit error ends the XA branch here, following finalanswer as the
                // normal path does, except that none always suspends without checking xactResumed;
                // other SQL errors just print a stack trace.
                System.out.println("Reached group/tenant lock limit (7870)");
                logMessage("Reached group/tenant lock limit (7870)");
                System.out.println();
                // numLocks holds the last count taken with countlocks, or 0 when lock counting was
                // off.
                logMessage("%%% Number of locks:" + numLocks);

                try
                {
                    // End transaction if useJTA == true
                    if (((finalAnswer.equalsIgnoreCase("commit") ||
                            finalAnswer.equalsIgnoreCase("rollback") ||
                            finalAnswer.equalsIgnoreCase("none")) &&
                        useJTA == true))
                    {
                        // Commit/rollback case
                        if (finalAnswer.equalsIgnoreCase("commit"))
                        {
                            lw.logMessage(3, "Calling XAResource.end()");
                            xaRes.end(xid, XAResource.TMSUCCESS);

                            lw.logMessage(3, "Calling XAResource.prepare()");
                            ret = xaRes.prepare(xid);

                            if (ret != XAResource.XA_OK)
                            {
                                lw.logMessage(3, "XAResource.prepare() failed - return code: " + ret);
                            }

                            lw.logMessage("Calling XAResource.commit()");
                            xaRes.commit(xid, false);
                            lw.logMessage(3, "Transaction committed");

                            xactStarted = false;
                        }

                        if (finalAnswer.equalsIgnoreCase("rollback"))
                        {
                            lw.logMessage(3, "Calling XAResource.end()");
                            xaRes.end(xid, XAResource.TMSUCCESS);

                            lw.logMessage(3, "Calling XAResource.prepare()");
                            ret = xaRes.prepare(xid);

                            if (ret != XAResource.XA_OK)
                            {
                                lw.logMessage(3, "XAResource.prepare() failed - return code: " + ret);
                            }

                            lw.logMessage("Calling XAResource.rollback()");
                            xaRes.rollback(xid);
                            lw.logMessage(3, "Transaction rolled back");

                            xactStarted = false;
                        }

                        if (finalAnswer.equalsIgnoreCase("none"))
                        {
                            // TMSUSPEND
                            lw.logMessage("Calling XAResource.end(TMSUSPEND)");
                            xaRes.end(xid, XAResource.TMSUSPEND);
                            lw.logMessage(3, "Transaction suspended");

                            xactStarted = false;
                        }
                    }
                }
                // Catch JTA exception
                catch (XAException xe)
                {
                    // Same failure handling as above: a branch still marked started is failed and
                    // rolled back.
                    System.out.println("XAException received");
                    lw.logMessage("XAException received");
                    xe.printStackTrace();

                    if ((xaRes != null) && (xactStarted == true))
                    {
                        lw.logMessage("Rolling back transaction");
                        System.out.println("Rolling back transaction");

                        try
                        {
                            xaRes.end(xid, XAResource.TMFAIL);
                            xaRes.rollback(xid);
                        }
                        catch (XAException xe2)
                        {
                            lw.logMessage("Unable to complete transaction rollback");
                            System.out.println("Unable to complete transaction rollback");
                        }
                    }
                }
            }
            else
            {
                // Otherwise, print stack trace
                ex.printStackTrace();
            }
        }

        // Handle Driver exception
        catch (ClassNotFoundException cnfe)
        {
            // Class.forName failed on the plain JDBC path; the message goes only to standard
            // output.
            System.out.println("Unable to instantiate driver");

            return;
        }

        // Handle all exceptions
        catch (Throwable excp)
        {
            // Close old file handles and delete old file remnants
            for (int j = 1; j <= fileInputStreamVector.size(); j++)
            {
                // Catch-all for everything else, including the RuntimeException from
                // getResultSetWithNullQueryValues and I/O errors from LOB copying: the same stream
                // and file cleanup, then a stack trace.
                try
                {
                    fin = (FileInputStream)fileInputStreamVector.elementAt(j - 1);
                    fin.close();
                }
                catch (IOException ioe)
                {
                    // Couldn't close it
                }
            }

            // Clear the vector
            fileInputStreamVector.clear();

            // Clear the query value vector
            queryValueVector.clear();

            // Attempt to delete all BLOB/CLOB files
            for (int j = 1; j <= lobCount; j++)
            {
                blobFileHandle = new File(blobFileName + "_" + j);
                blobFileHandle.delete();

                clobFileHandle = new File(clobFileName + "_" + j);
                clobFileHandle.delete();
            }

            excp.printStackTrace();
        }

        return;
    }
}
