/*
 * Fills one database table with synthesized rows from a worker thread. run reads its options from
 * argList and configures a RandomGenerator; the three assign methods parse colon-separated
 * min:delta:max ranges into that generator. It then opens a JDBC connection and learns each
 * column's name, type code, extent and decimals from a catalog query, plus its size from
 * DatabaseMetaData. Next it builds one parameterized INSERT over those columns and fills each
 * parameter with a random value, a cyclical value or null, looping until the requested number of
 * rows has been inserted. Three error codes are absorbed and the row retried, with a cap on
 * successive constraint failures; LOB values come from temporary files that are closed and deleted
 * after each successful insert.
 */
package jdbc.largedbutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import jdbc.jdriver.ThreadParent;

/**
 * This thread controls synthesis of table data.
 */
public class SynthData extends ThreadParent
{
  // Query to get field metadata from registered table
  final static public String METAQUERY1 = "select \"_Field\".\"_Field-Name\",     \"_Field\".\"_Dtype\",     \"_Field\".\"_Extent\",     \"_Field\".\"_Decimals\" from pub.\"_Field\" where \"_Field\".\"_File-recid\" in     (select rowid from pub.\"_File\" where \"_File\".\"_File-Name\"=\'";
  /**
   * Closes the string literal and subquery left open at the end of METAQUERY1. run splices the
   * table name between the two, with single quotes doubled. Rows come back in _Field-Rpos order,
   * and that order fixes the column and parameter order of the generated INSERT.
   */
  final static public String METAQUERY2 = "\') order by \"_Field-Rpos\"";

  // Query to obtain user ID
  final static public String USERIDQUERY = "select \"_MyConn-UserId\" from pub.\"_MyConnection\"";

  // Query to get default tenant ID and name
  final static public String TENANTQUERY = "select tenantid(), tenantname() from pub.\"_File\" " +
          "where \"_File-Name\" = \'_Db\'";

  // Various constants
  static final String URLBASE   = "jdbc:datadirect:openedge://";
  /**
   * Loaded with Class.forName before connecting; if the class is absent, the
   * ClassNotFoundException handler at the end of run logs it and the thread ends.
   */
  static final String DRIVER    = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
  /**
   * These three codes are compared with SQLException.getErrorCode in the insert loop. They are
   * absorbed and the row is rebuilt and retried without advancing createCount. Any other code is
   * rethrown to the outer handler, which logs it and ends the thread.
   */
  static final int CONSTRFAIL   = -10102;
  static final int PRIMKEYNULL  = -20016;
  static final int KEYTOOBIG    = -210014;
  /**
   * duplicateCount counts only CONSTRFAIL errors and is reset after any executeUpdate that returns
   * normally. The run gives up when the count exceeds this limit, that is, on the 5001st such
   * error in a row.
   */
  static final int DUPKEYLIMIT  = 5000;       // abort synthesis after N successive duplicate key errors

  /**
   * Initialize number parameters for integers.
   */
  public void assignIntParameters(RandomGenerator randGen, String intValText)
  {
  // Parses intValText as up to three colon-separated integers, min:delta:max, and hands each
  // non-zero one to randGen; for example "10:5:100" sets init 10, delta 5 and limit 100.
  String tempStr=null;
  // Zero stands for "not given": a field that is absent, fails to parse or parses to 0 leaves the
  // generator's own setting untouched, so 0 itself can never be set through this method.
  int        minInt = 0,
             deltaInt = 0,
             maxInt = 0;
  StringTokenizer strTok;

    // StringTokenizer skips empty tokens, so fields cannot be left blank by position: "::100"
    // yields the single token 100, which is then taken as the minimum.
    strTok = new StringTokenizer(intValText, ":");

    // Each countTokens check guards the following nextToken, so a string with fewer than three
    // fields just leaves the later values at 0.
    if (strTok.countTokens() > 0)
    {
      tempStr = strTok.nextToken();
      if ((tempStr != null) && (tempStr != ""))
      {
        try
        {
          // Non-numeric text is swallowed and leaves minInt at 0, which means the setter below is
          // skipped.
          minInt = Integer.parseInt(tempStr);
        }
        catch(NumberFormatException nfe)
        {
        }
      }
    }

    if (strTok.countTokens() > 0)
    {
      tempStr = strTok.nextToken();
      if ((tempStr != null) && (tempStr != ""))
      {
        try
        {
          deltaInt = Integer.parseInt(tempStr);
        }
        catch(NumberFormatException nfe)
        {
        }
      }
    }

    if (strTok.countTokens() > 0)
    {
      tempStr = strTok.nextToken();
      if ((tempStr != null) && (tempStr != ""))
      {
        try
        {
          maxInt = Integer.parseInt(tempStr);
        }
        catch(NumberFormatException nfe)
        {
        }
      }
    }

    // Only non-zero values are forwarded; the order init, delta, limit matches the order of the
    // text fields.
    if (minInt != 0)
      randGen.setIntRangeInit(minInt);
    if (deltaInt != 0)
      randGen.setIntRangeDelta(deltaInt);
    if (maxInt != 0)
      randGen.setIntRangeLimit(maxInt);
  }

  /**
   * Initialize number parameters for decimals.
   */
  public void assignDecParameters(RandomGenerator randGen, String decValText)
  {
  String tempStr=null;
  String minDec = null,
         deltaDec = null,
         maxDec = null;
  StringTokenizer strTok;

    // Same min:delta:max layout as the integer variant, but the tokens are passed to randGen as
    // raw strings without parsing. Unlike the integer variant, a literal "0" is therefore
    // forwarded too.
    strTok = new StringTokenizer(decValText, ":");

    if (strTok.countTokens() > 0)
    {
      tempStr = strTok.nextToken();
      if ((tempStr != null) && (tempStr != ""))
        randGen.setDecRangeInit(tempStr);
    }

    if (strTok.countTokens() > 0)
    {
      tempStr = strTok.nextToken();
      if ((tempStr != null) && (tempStr != ""))
        randGen.setDecRangeDelta(tempStr);
    }

    if (strTok.countTokens() > 0)
    {
      tempStr = strTok.nextToken();
      if ((tempStr != null) && (tempStr != ""))
        randGen.setDecRangeLimit(tempStr);
    }
  }

  /**
   * Initialize number parameters for bigints.
   */
  public void assignInt64Parameters(RandomGenerator randGen, String decValText)
  {
  String tempStr=null;
  long       minLong = 0L,
             deltaLong = 0L,
             maxLong = 0L;
  StringTokenizer strTok;

    // Same min:delta:max layout and zero-means-absent rule as assignIntParameters, parsed as longs
    // so bounds beyond the int range can be given; for example "1:1:5000000000" sets a limit above
    // Integer.MAX_VALUE.
    strTok = new StringTokenizer(decValText, ":");

    if (strTok.countTokens() > 0)
    {
      tempStr = strTok.nextToken();
      if ((tempStr != null) && (tempStr != ""))
      {
        try
        {
          minLong = Long.parseLong(tempStr);
        }
        catch(NumberFormatException nfe)
        {
        }
      }
    }

    if (strTok.countTokens() > 0)
    {
      tempStr = strTok.nextToken();
      if ((tempStr != null) && (tempStr != ""))
      {
        try
        {
          deltaLong = Long.parseLong(tempStr);
        }
        catch(NumberFormatException nfe)
        {
        }
      }
    }

    if (strTok.countTokens() > 0)
    {
      tempStr = strTok.nextToken();
      if ((tempStr != null) && (tempStr != ""))
      {
        try
        {
          maxLong = Long.parseLong(tempStr);
        }
        catch(NumberFormatException nfe)
        {
        }
      }
    }

    if (minLong != 0)
      randGen.setInt64RangeInit(minLong);
    if (deltaLong != 0)
      randGen.setInt64RangeDelta(deltaLong);
    if (maxLong != 0)
      randGen.setInt64RangeLimit(maxLong);
  }

  /**
   * The runnable thread itself.
   */
  public void run()
  {
  // createCount counts successful inserts and drives the main loop. duplicateCount counts
  // successive constraint failures. lobCount numbers the LOB files made for the row being built.
  // seqOffset shifts the index used by cyclical generators.
  int  tableFieldCount = 0,
       sqlType,
       sqlSize,
       sqlArraySize,
       recordCount = 0,
       seqOffset = 0,
       createCount = 0,
       duplicateCount = 0,
       insertRowCount,
       currentRow = 0,
       nullPercent,
       wordSize = 0,
       genCount = 0,
       seed = 0,
       decimalPlaces,
       crashPoint = 0,
       lobCount = 0,
       tenantID = 0,
       groupID = 0,
       myUserID = 0;

  String        clobFileName = null,
                blobFileName = null,
                fName,
                hostname=null,
                service=null,
                dbname=null,
                schemaName=null,
                tableName=null,
                fieldName,
                username=null,
                password=null,
                realuser=null,
                realpass=null,
                seedText=null,
                recordCountText=null,
                noCompressText,
                wordSizeText,
                synthMethod=null,
                seqOffsetText=null,
                insertSQL,
                insertTenantSQL,
                markerStr,
                finalAnswer=null,
                alphabet=null,
                intValText=null,
                decValText=null,
                int64ValText=null,
                nullPercentText=null,
                spyOnText=null,
                crashPointText=null,
                specIdxCharsText=null,
                URL=null,
                tenantName=null,
                groupName=null,
                tString,                  // variables for synthesis of data
                tTimestampTZ,
                tArrayStr;
  Date          tDate;
  Time          tTime;
  long          tBigint;
  boolean       tBoolean;
  BigDecimal    tBigDecimal;
  Timestamp     tTimestamp,
                randomDateTimestamp=null;
  String        randomDateTimestampStr=null;
  byte tTinyint;
  int  tInteger;
  short tSmallint;

  boolean  cyclicalSynthesis = false,
           compressionOff = false,
           spyOn = false,
           tableIsMultiTenant = false,
           specIdxChars = true;
  // The five metadata vectors are parallel: index i in each holds the name, type code, element
  // size, extent and decimals of the same column, which is parameter i+1 of the INSERT.
  // debugVector collects the current row's values as text, and fileInputStreamVector holds the LOB
  // streams bound to that row.
  Vector   fieldNameVector = new Vector(),
           typeVector = new Vector(),
           sizeVector = new Vector(),
           arraySizeVector = new Vector(),
           decimalPlaceVector = new Vector(),
           debugVector = new Vector(),
           fileInputStreamVector = new Vector();
  // Maps each column name (getColumns column 4, COLUMN_NAME) to its COLUMN_SIZE (column 7); the
  // lookup uses the name returned by the catalog query, so the two spellings must match exactly.
  Hashtable dbmdHash = new Hashtable();

  Connection con = null;
  Statement st = null;
  DatabaseMetaData dbmd = null;
  ResultSet rs = null,
            dbmdrs = null;
  PreparedStatement pst = null;
  Integer tsize = null;
  RandomGenerator randGen = null;
  FileInputStream fin = null;
  File blobFileHandle,
       clobFileHandle;

    // argList comes from ThreadParent and holds option text keyed by name; a missing option reads
    // as null and is defaulted below.
    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    dbname = (String)argList.get("$dbname");
    hostname = (String)argList.get("$host");
    service = (String)argList.get("$service");
    // These override $username/$password at connect time, but only when both are present.
    realuser = (String)argList.get("realuser");
    realpass = (String)argList.get("realpass");
    schemaName = (String)argList.get("schema");
    tableName = (String)argList.get("table");
    synthMethod = (String)argList.get("synthmethod");
    noCompressText = (String)argList.get("nocompress");
    wordSizeText = (String)argList.get("wordsize");
    seqOffsetText = (String)argList.get("seqoffset");
    alphabet = (String)argList.get("alphabet");
    intValText = (String)argList.get("intvals");
    decValText = (String)argList.get("decvals");
    int64ValText = (String)argList.get("int64vals");
    seedText = (String)argList.get("seed");
    finalAnswer = (String)argList.get("finalanswer");
    recordCountText = (String)argList.get("records");
    nullPercentText = (String)argList.get("nullpct");
    spyOnText = (String)argList.get("spy");
    crashPointText = (String)argList.get("crashpoint");
    specIdxCharsText = (String)argList.get("specidxchars");

    // Defaults: schema pub, random synthesis, word size 0, seed 0 (unseeded generator), 100
    // records, offset 0 and no nulls.
    if (schemaName == null) schemaName = "pub";
    if (synthMethod == null) synthMethod = "random";
    if (wordSizeText == null) wordSizeText = "0";
    if (seedText == null) seedText = "0";
    if (recordCountText == null) recordCountText = "100";
    if (seqOffsetText == null) seqOffsetText = "0";
    if (nullPercentText == null) nullPercentText = "0";

    // Only the text "true", in any case, turns the flag on; any other value leaves it off.
    if (noCompressText == null)
      compressionOff = false;
    else
      compressionOff = noCompressText.equalsIgnoreCase("true");

    if (spyOnText == null)
      spyOn = false;
    else
      spyOn = spyOnText.equalsIgnoreCase("true");

    // Use special characters in index fields unless told not to
    if (specIdxCharsText == null)
      specIdxChars = true;
    else
      specIdxChars = ! specIdxCharsText.equalsIgnoreCase("false");

    // A crash point of 0 adds no W attribute to the URL.
    if (crashPointText == null) crashPointText = "0";

    // method can be "random" or "cyclical"
    cyclicalSynthesis = synthMethod.equalsIgnoreCase("cyclical");

    // Test arguments
    try
    {
      // Later, each generated field draws getRand(1, 100) and becomes null when the draw is at
      // most nullPercent; at 25, for example, draws 1 through 25 give null.
      nullPercent = Integer.parseInt(nullPercentText);
      if ((nullPercent < 0) ||
          (nullPercent > 100))
        {
          logMessage("Illegal null percentage: " + nullPercentText);
          return;
        }

      // Zero is allowed; only positive values are appended to the URL.
      crashPoint = Integer.parseInt(crashPointText);
      if (crashPoint < 0)
      {
        logMessage("Illegal crash point: " + crashPointText);
        return;
      }

    }
    catch (NumberFormatException nfe)
    {
      logMessage("Illegal crash point: " + crashPointText);
      return;
    }

    try
    {
      // A seed of 0 selects the no-argument RandomGenerator constructor below instead of the
      // seeded one.
      seed = Integer.parseInt(seedText);
    }
    catch (NumberFormatException nfe)
    {
      logMessage("Illegal random seed: " + seedText);
      return;
    }

    try
    {
      // wordSize is passed unchanged to every string generator.
      wordSize = Integer.parseInt(wordSizeText);
    }
    catch (NumberFormatException nfe)
    {
      logMessage("Illegal word size: " + wordSizeText);
      return;
    }

    if (seed != 0)
      randGen = new RandomGenerator(seed);
    else
      randGen = new RandomGenerator();

    // Set indicator for all subsequent calls that might build an index field value from the random generator class
    randGen.setIdxCharUsage(specIdxChars);

    try
    {
      // Unlike the other numeric options, an unparseable seqoffset is ignored and keeps 0 instead
      // of ending the run.
      seqOffset = Integer.parseInt(seqOffsetText);
    }
    catch (NumberFormatException nfe)
    {
    }


    try
    {
      recordCount = Integer.parseInt(recordCountText);
    }
    catch (NumberFormatException nfe)
    {
      logMessage("Illegal record count: " + recordCountText);
      return;
    }

    // All failed checks are logged before returning, so one run reports every missing item at
    // once.
    if (service == null ||
        dbname == null ||
        tableName == null ||
        recordCount <= 0)
    {
      if (service == null)
        logMessage("No service specified");
      if (dbname == null)
        logMessage("No database name specified");
      if (tableName == null)
        logMessage("No table name specified");
      if (recordCount <= 0)
        logMessage("Illegal record count");
      return;
    }

    // Initialize alphabet and other arguments for random string generator
    if ((alphabet != null) && (! alphabet.equals("")))
      randGen.setAlphabet(alphabet);

    // Each range option is applied only when it is non-empty; otherwise the generator keeps its
    // own ranges.
    if ((intValText != null) && (! intValText.equals("")))
      assignIntParameters(randGen, intValText);

    if ((decValText != null) && (! decValText.equals("")))
      assignDecParameters(randGen, decValText);

    if ((int64ValText != null) && (! int64ValText.equals("")))
      assignInt64Parameters(randGen, int64ValText);

    // Instantiate driver
    try
    {
      // Set URL
      // Determine whether we are connecting via service name or port number
      try
      {
        // A numeric service is used as the port, for example host:12345;databaseName=db. Otherwise
        // port -1 is used with a serviceName attribute, for example
        // host:-1;databaseName=db;serviceName=mysvc.
        Integer.parseInt(service);
        URL = URLBASE + hostname + ":" + service + ";databaseName=" + dbname;
      }
      catch (NumberFormatException nfe)
      {
        URL = URLBASE + hostname + ":" + "-1" + ";databaseName=" + dbname + ";serviceName=" + service;
      }

      // The W attribute goes in before any SpyAttributes, so both can appear in the same URL.
      if (crashPoint > 0) URL += ";W=" + crashPoint;
      
      Class.forName(DRIVER);

      if (threadDebugFlag) logMessage("Driver instantiated");

      // Asks the driver to write a spy.log trace with thread names and timestamps.
      if (spyOn)
         URL = URL + ";SpyAttributes=(log=(file)spy.log" +
                     ";logTName=yes" +
                     ";timestamp=yes" +
                     ")";

      if (threadDebugFlag) logMessage("Connecting to " + URL);

      // Both realuser and realpass must be set to use them; otherwise the $username/$password pair
      // is used, even if it is null.
      if (realuser != null && realpass != null)
      {
        logMessage("Getting connection using user: " + realuser);
        con = DriverManager.getConnection(URL, realuser, realpass);
      }
      else
      {
        logMessage("Getting connection using user: " + username);
        con = DriverManager.getConnection(URL, username, password);
      }
      // With autocommit on, each insert commits on its own, unless finalAnswer later turns
      // autocommit off.
      con.setAutoCommit(true);
      st = con.createStatement();

      // Set up unique LOB file names (based on user ID)
      rs = st.executeQuery(USERIDQUERY);
      // A single row is expected; its integer user ID is what makes the LOB file names below
      // differ per user.
      rs.next();
      myUserID = rs.getInt(1);
      rs.close();
      // For example, user ID 7 gives sql_blob.7; a row's first LOB file is then sql_blob.7_1.
      blobFileName = "sql_blob." + myUserID;
      clobFileName = "sql_clob." + myUserID;

      if (threadDebugFlag) logMessage("User ID is " + myUserID + "...");

      if (threadDebugFlag) logMessage("Obtaining DatabaseMetaData object...");
      // Metadata is only used for column sizes; types, extents and decimals come from the catalog
      // query.
      dbmd = con.getMetaData();

      if (threadDebugFlag) logMessage("Obtaining table column list...");

      // Switch to uppercase before query
      schemaName = schemaName.toUpperCase();
      // The uppercased tableName is also the value compared with _File-Name in the catalog query
      // and the name used in the INSERT.
      tableName = tableName.toUpperCase();

      // A null catalog and the pattern "%" return every column of the table in the given schema.
      dbmdrs = dbmd.getColumns(null,
                               schemaName,
                               tableName,
                               "%");
      // Later entries overwrite earlier ones with the same name, so the hash holds one size per
      // column name.
      while (dbmdrs.next())
        dbmdHash.put(dbmdrs.getString(4),
                     new Integer(dbmdrs.getInt(7)));
      dbmdrs.close();

      // Get the columns in the table in field position order
      rs = st.executeQuery(METAQUERY1 +
                           tableName.replace("'", "''") +
                           METAQUERY2);

      if (threadDebugFlag) logMessage("Processing table column list...");

      // tableFieldCount ends up counting only the columns added to the vectors, so recordseq is
      // excluded.
      tableFieldCount = 0;
      while (rs.next())
      {
        // Catalog columns are name, type code (compared with ProTypes constants), extent (element
        // count, 0 for a scalar) and decimals.
        fieldName = rs.getString(1);
        sqlType = rs.getInt(2);
        sqlArraySize = rs.getInt(3);
        decimalPlaces = rs.getInt(4);
        // wasNull refers to the decimals column just read, so a null decimals value becomes 0
        // rather than relying on getInt's result.
        if (rs.wasNull())
          decimalPlaces = 0;

        // Detect multi-tenant tables by their tenant/group columns
        if (fieldName.equalsIgnoreCase("TenID") ||
            fieldName.equalsIgnoreCase("TenName") ||
            fieldName.equalsIgnoreCase("GrpID") ||
            fieldName.equalsIgnoreCase("GrpName"))
        {
          // Any one of the four tenant or group column names marks the table as multi-tenant.
          tableIsMultiTenant = true;
        }

        // Obtain size of string fields from DatabaseMetaData object
        tsize = (Integer)dbmdHash.get(fieldName);
        // A column missing from the metadata ends the thread before any row is inserted.
        if (tsize == null)
        {
          logMessage("Unable to find field " + fieldName + " in DatabaseMetaData result set");
          System.out.println("Unable to find field " + fieldName + " in DatabaseMetaData result set");
          rs.close();
          return;
        }
        // For an array column the metadata size covers the whole extent, so it is split per
        // element; for example size 100 with extent 4 gives 100/4 - 2 = 23 using integer division.
        sqlSize = tsize.intValue();
        // Length of an array element is size divided by element count, less two
        if (sqlArraySize > 0)
          sqlSize = (sqlSize / sqlArraySize) - 2;

        // Cannot synthesize anything for recordseq
        if (! fieldName.equalsIgnoreCase("recordseq"))
        {
          // Skipping recordseq here keeps it out of the INSERT entirely, so the database supplies
          // its value.
          tableFieldCount++;
          fieldNameVector.add(fieldName);
          typeVector.add(new Integer(sqlType));
          sizeVector.add(new Integer(sqlSize));
          arraySizeVector.add(new Integer(sqlArraySize));
          decimalPlaceVector.add(new Integer(decimalPlaces));
        }
      }
      rs.close();

      // If the table is multi-tenant, look up the tenant/group ID and name
      if (tableIsMultiTenant)
      {
        // Reads the current tenant's ID and name from the _Db row; every generated row is then
        // tagged with that tenant and with group 0 and an empty group name.
        rs = st.executeQuery(TENANTQUERY);
        rs.next();
        // Use the current tenant and no group
        tenantID = rs.getInt(1);
        groupID = 0;
        tenantName = rs.getString(2);
        groupName = "";
        rs.close();
      }

      // The plain statement is no longer needed; all inserts go through pst.
      st.close();

      // Zero covers both an unknown table and a table whose only column is recordseq.
      if (tableFieldCount == 0)
      {
        logMessage("Table " + schemaName + "." + tableName + " not found");
        return;
      }

      // With columns A and B this builds "insert into PUB.T(A, B) values (?, ?)". tableFieldCount
      // is at least 1 here, so the closing parentheses are always appended.
      insertSQL = "insert into " + schemaName + "." + tableName + "(";
      markerStr = " values (";

      for (int i=0; i<tableFieldCount; i++)
      {
        fieldName = (String)fieldNameVector.elementAt(i);
        insertSQL += fieldName;
        markerStr += "?";
        if (i < tableFieldCount - 1)
        {
          insertSQL += ", ";
          markerStr += ", ";
        }
        else
        {
          insertSQL += ")";
          markerStr += ")";
        }
      }

      rs.close();

      // Joins the column list and the marker list into the final statement text.
      insertSQL += markerStr;

      pst = con.prepareStatement(insertSQL);

      // With finalAnswer set, every insert of the run belongs to one transaction that is committed
      // or rolled back after the loop.
      if (finalAnswer != null)
        con.setAutoCommit(false);

      // Only a successful single-row insert advances createCount; absorbed errors and odd insert
      // counts rebuild the row with fresh values and try again.
      while (createCount < recordCount)
      {
        // Parameters are cleared and the LOB counter reset so nothing from a failed attempt leaks
        // into this row.
        pst.clearParameters();
        lobCount = 0;

        // Streams from the previous attempt are closed here; after an absorbed SQLException the
        // success-path cleanup did not run for them.
        for (int j=1; j<=fileInputStreamVector.size(); j++)
        {
          try
          {
            ((FileInputStream)fileInputStreamVector.elementAt(j-1)).close();
          }
          catch (IOException ioe)
          {
          }
        }
        fileInputStreamVector.clear();

        // j is the 1-based JDBC parameter index; the metadata vectors are 0-based, hence j-1.
        for (int j=1; j<=tableFieldCount; j++)
        {
          fieldName = (String)fieldNameVector.elementAt(j-1);
          // The vectors hold Integer objects, unboxed into the int locals by these casts.
          sqlType = (Integer)typeVector.elementAt(j-1);
          sqlSize = (Integer)sizeVector.elementAt(j-1);
          sqlArraySize = (Integer)arraySizeVector.elementAt(j-1);
          decimalPlaces = (Integer)decimalPlaceVector.elementAt(j-1);

          // If the table is multi-tenant, populate the tenant/group ID and name
          if (fieldName.equalsIgnoreCase("TenID") ||
              fieldName.equalsIgnoreCase("TenName") ||
              fieldName.equalsIgnoreCase("GrpID") ||
              fieldName.equalsIgnoreCase("GrpName"))
          {
            // Tenant and group columns get the same fixed values on every row and bypass the
            // null-percentage draw.
            if (fieldName.equalsIgnoreCase("TenID"))
               pst.setInt(j, tenantID);
            if (fieldName.equalsIgnoreCase("TenName"))
               pst.setString(j, tenantName);
            if (fieldName.equalsIgnoreCase("GrpID"))
               pst.setInt(j, groupID);
            if (fieldName.equalsIgnoreCase("GrpName"))
               pst.setString(j, groupName);
          }

          // All other columns are generated here; nothing after this block binds the four tenant
          // and group columns.
          if (! fieldName.equalsIgnoreCase("TenID") &&
              ! fieldName.equalsIgnoreCase("TenName") &&
              ! fieldName.equalsIgnoreCase("GrpID") &&
              ! fieldName.equalsIgnoreCase("GrpName") &&
              ! fieldName.equalsIgnoreCase("recordseq"))
          {
            // An array column gets one string covering all its elements, bound with setString;
            // scalar columns below use typed setters.
            if (sqlArraySize > 0)
            {
              switch (sqlType)
              {
                case ProTypes.VARCHAR:   // char
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.VARCHAR);
                    debugVector.add("null");
                  }
                  else
                  {
                    // Cyclical values come from the index createCount + seqOffset, so a row
                    // retried after an absorbed error is built from the same index unless
                    // seqOffset has since moved.
                    if (cyclicalSynthesis)
                      tArrayStr = randGen.makeString(createCount + seqOffset,
                                                     sqlSize,
                                                     compressionOff,
                                                     wordSize,
                                                     sqlArraySize);
                    else
                      tArrayStr = randGen.getVariableString(sqlSize,
                                                            compressionOff,
                                                            wordSize,
                                                            sqlArraySize);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.DATE:   // date
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.DATE);
                    debugVector.add("null");
                  }
                  else
                  {
                    // The generator is given the extent and returns the whole array as one string.
                    tArrayStr = randGen.getDate(sqlArraySize);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.BOOLEAN:   // logical
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.BOOLEAN);
                    debugVector.add("null");
                  }
                  else
                  {
                    tArrayStr = randGen.getBoolean(sqlArraySize);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.INTEGER:   // integer
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.INTEGER);
                    debugVector.add("null");
                  }
                  else
                  {
                    if (cyclicalSynthesis)
                      tArrayStr = randGen.makeInteger(createCount + seqOffset, sqlArraySize);
                    else
                      tArrayStr = randGen.getInteger(sqlArraySize);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.DECIMAL:   // decimal
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.DECIMAL);
                    debugVector.add("null");
                  }
                  else
                  {
                    // decimalPlaces from the catalog fixes the scale of each generated element.
                    if (cyclicalSynthesis)
                      tArrayStr = randGen.makeDecimal(createCount + seqOffset, sqlArraySize, decimalPlaces);
                    else
                      tArrayStr = randGen.getBigDecimal(sqlArraySize, decimalPlaces);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.TINYINT:   // tinyint
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.TINYINT);
                    debugVector.add("null");
                  }
                  else
                  {
                    tArrayStr = randGen.getTinyInteger(sqlArraySize);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.SMALLINT:   // smallint
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.SMALLINT);
                    debugVector.add("null");
                  }
                  else
                  {
                    tArrayStr = randGen.getSmallInteger(sqlArraySize);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.REAL:   // float
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.REAL);
                    debugVector.add("null");
                  }
                  else
                  {
                    // REAL and DOUBLE arrays use the same decimal generators as DECIMAL.
                    if (cyclicalSynthesis)
                      tArrayStr = randGen.makeDecimal(createCount + seqOffset, sqlArraySize, decimalPlaces);
                    else
                      tArrayStr = randGen.getBigDecimal(sqlArraySize, decimalPlaces);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.DOUBLE:   // double
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.DOUBLE);
                    debugVector.add("null");
                  }
                  else
                  {
                    if (cyclicalSynthesis)
                      tArrayStr = randGen.makeDecimal(createCount + seqOffset, sqlArraySize, decimalPlaces);
                    else
                      tArrayStr = randGen.getBigDecimal(sqlArraySize, decimalPlaces);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.CHAR:   // fixed char
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.CHAR);
                    debugVector.add("null");
                  }
                  else
                  {
                    // Cyclical CHAR and VARCHAR share makeString; in random mode CHAR uses
                    // getFixedString where VARCHAR uses getVariableString.
                    if (cyclicalSynthesis)
                      tArrayStr = randGen.makeString(createCount + seqOffset,
                                                     sqlSize,
                                                     compressionOff,
                                                     wordSize,
                                                     sqlArraySize);
                    else
                      tArrayStr = randGen.getFixedString(sqlSize,
                                                         compressionOff,
                                                         wordSize,
                                                         sqlArraySize);
                     pst.setString(j, tArrayStr);
                     debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.TIME:   // time
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.TIME);
                    debugVector.add("null");
                  }
                  else
                  {
                    tArrayStr = randGen.getTime(sqlArraySize);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.TIMESTAMP:   // timestamp
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.TIMESTAMP);
                    debugVector.add("null");
                  }
                  else
                  {
                    tArrayStr = randGen.getTimestamp(sqlArraySize);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.DATETIMETZ:   // timestamp w/time zone
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.CHAR);
                    debugVector.add("null");
                  }
                  else
                  {
                    // Time-zone timestamps are generated and bound as text in both the array and
                    // scalar forms.
                    tArrayStr = randGen.getTimestampTZ(sqlArraySize);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
                break;

                case ProTypes.BIGINT:   // bigint
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.BIGINT);
                    debugVector.add("null");
                  }
                  else
                  {
                    // The 64-bit generators use the ranges set by assignInt64Parameters.
                    if (cyclicalSynthesis)
                      tArrayStr = randGen.makeInt64(createCount + seqOffset, sqlArraySize);
                    else
                      tArrayStr = randGen.getBigint(sqlArraySize);
                    pst.setString(j, tArrayStr);
                    debugVector.add(tArrayStr);
                  }
              }
              // The offset grows by the extent after every array column, even one set to null, and
              // accumulates across rows. With two extent-3 columns and offset 0, row 0 uses index
              // 0 for the first column and 3 for the second, and row 1's first column uses 1 + 6 =
              // 7.
              seqOffset += sqlArraySize;
            }
            else
              switch(sqlType)
              {
                case ProTypes.VARCHAR:   // char
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.VARCHAR);
                    debugVector.add("null");
                  }
                  else
                  {
                    // The four-argument makeString and getVariableString produce one scalar string
                    // sized by sqlSize.
                    if (cyclicalSynthesis)
                      tString = randGen.makeString(createCount + seqOffset,
                                                   sqlSize,
                                                   compressionOff,
                                                   wordSize);
                    else
                      tString = randGen.getVariableString(sqlSize, compressionOff, wordSize);
                    pst.setString(j, tString);
                    debugVector.add(tString);
                  }
                break;

                case ProTypes.DATE:   // date
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.DATE);
                    debugVector.add("null");
                  }
                  else
                  {
                    // Scalar date, time and timestamp values are bound with their typed setters;
                    // their toString text goes into debugVector.
                    tDate = randGen.getDate();
                    pst.setDate(j, tDate);
                    debugVector.add(tDate.toString());
                  }
                break;

                case ProTypes.BOOLEAN:   // logical
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.BOOLEAN);
                    debugVector.add("null");
                  }
                  else
                  {
                    tBoolean = randGen.getBoolean();
                    pst.setBoolean(j, tBoolean);
                    debugVector.add("" + tBoolean);
                  }
                break;

                case ProTypes.INTEGER:   // integer
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.INTEGER);
                    debugVector.add("null");
                  }
                  else
                  {
                    if (cyclicalSynthesis)
                      tInteger = randGen.makeInteger(createCount + seqOffset);
                    else
                      tInteger = randGen.getInteger();
                    pst.setInt(j, tInteger);
                    debugVector.add(tInteger + "");
                  }
                break;

                case ProTypes.DECIMAL:   // decimal
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.DECIMAL);
                    debugVector.add("null");
                  }
                  else
                  {
                    // BigDecimal values are bound with setBigDecimal, so the scale from
                    // decimalPlaces is kept.
                    if (cyclicalSynthesis)
                      tBigDecimal = randGen.makeDecimal(createCount + seqOffset, decimalPlaces);
                    else
                      tBigDecimal = randGen.getBigDecimal(decimalPlaces);
                    pst.setBigDecimal(j, tBigDecimal);
                    debugVector.add(tBigDecimal.toString());
                  }
                break;

                // BLOB and CLOB share the one lobCount numbering; a row with a BLOB then a CLOB
                // uses sql_blob.U_1 and sql_clob.U_2, where U is the user ID.
                case ProTypes.BLOB:  // blob
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.LONGVARBINARY);
                    debugVector.add("null");
                  }
                  else
                  {
                    // Generate a BLOB and its associated file

                    // Keep track of number of LOBs per record so they can be deleted
                    lobCount++;

                    // The returned stream is bound with length sqlSize and kept in
                    // fileInputStreamVector so it can be closed after the insert.
                    fin = randGen.getBlob(blobFileName + "_" + lobCount, sqlSize);
                    if (fin != null)
                    {
                      pst.setBinaryStream(j, fin, sqlSize);
                      debugVector.add("blob");
                      fileInputStreamVector.add(fin);
                    }
                    else
                    {
                      // A missing stream ends the whole run, closing the statement and connection
                      // without further cleanup.
                      System.out.println("Unable to synthesize blob");
                      pst.close();
                      con.close();
                      return;
                    }
                  }
                break;

                case ProTypes.CLOB:  // clob
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.LONGVARBINARY);
                    debugVector.add("null");
                  }
                  else
                  {
                    // Generate a CLOB and its associated file

                    // Keep track of number of LOBs per record so they can be deleted
                    lobCount++;

                    // CLOB content is bound through setAsciiStream with length sqlSize, mirroring
                    // the BLOB case.
                    fin = randGen.getClob(clobFileName + "_" + lobCount, sqlSize);
                    if (fin != null)
                    {
                      pst.setAsciiStream(j, fin, sqlSize);
                      debugVector.add("clob");
                      fileInputStreamVector.add(fin);
                    }
                    else
                    {
                      System.out.println("Unable to synthesize clob");
                      pst.close();
                      con.close();
                      return;
                     }
                  }
                break;

                case ProTypes.TINYINT:  // tinyint
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.TINYINT);
                    debugVector.add("null");
                  }
                  else
                  {
                    // Tinyint and smallint scalars are bound with setByte and setShort; only the
                    // random generators are used, even in cyclical mode.
                    tTinyint = randGen.getTinyInteger();
                    pst.setByte(j, tTinyint);
                    debugVector.add("" + tTinyint);
                  }
                break;

                case ProTypes.SMALLINT:  // smallint
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.SMALLINT);
                    debugVector.add("null");
                  }
                  else
                  {
                    tSmallint = randGen.getSmallInteger();
                    pst.setShort(j, tSmallint);
                    debugVector.add("" + tSmallint);
                  }
                break;

                case ProTypes.REAL:   // float
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.REAL);
                    debugVector.add("null");
                  }
                  else
                  {
                    if (cyclicalSynthesis)
                      tBigDecimal = randGen.makeDecimal(createCount + seqOffset, decimalPlaces);
                    else
                      tBigDecimal = randGen.getBigDecimal(decimalPlaces);
                    pst.setBigDecimal(j, tBigDecimal);
                    debugVector.add(tBigDecimal.toString());
                  }
                break;

                case ProTypes.DOUBLE:   // double
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.DOUBLE);
                    debugVector.add("null");
                  }
                  else
                  {
                    if (cyclicalSynthesis)
                      tBigDecimal = randGen.makeDecimal(createCount + seqOffset, decimalPlaces);
                    else
                      tBigDecimal = randGen.getBigDecimal(decimalPlaces);
                    pst.setBigDecimal(j, tBigDecimal);
                    debugVector.add(tBigDecimal.toString());
                  }
                break;

                case ProTypes.CHAR:   // fixed char
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.CHAR);
                    debugVector.add("null");
                  }
                  else
                  {
                    if (cyclicalSynthesis)
                      tString = randGen.makeString(createCount + seqOffset,
                                                   sqlSize,
                                                   compressionOff,
                                                   wordSize);
                    else
                      tString = randGen.getFixedString(sqlSize, compressionOff, wordSize);
                     pst.setString(j, tString);
                     debugVector.add(tString);
                  }
                break;

                case ProTypes.TIME:   // time
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.TIME);
                    debugVector.add("null");
                  }
                  else
                  {
                    tTime = randGen.getTime();
                    pst.setTime(j, tTime);
                    debugVector.add(tTime.toString());
                  }
                break;

                case ProTypes.TIMESTAMP:   // timestamp
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.TIMESTAMP);
                    debugVector.add("null");
                  }
                  else
                  {
                    tTimestamp = randGen.getTimestamp();
                    pst.setTimestamp(j, tTimestamp);
                    debugVector.add(tTimestamp.toString());
                  }
                break;

                case ProTypes.DATETIMETZ:   // timestamp w/ time zone
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.CHAR);
                    // Null time-zone timestamps are bound with the CHAR SQL type, matching the
                    // array case.
                    debugVector.add("null");
                  }
                  else
                  {
                    tTimestampTZ = randGen.getTimestampTZ();
                    pst.setString(j, tTimestampTZ);
                    debugVector.add(tTimestampTZ);
                  }
                 break;

                case ProTypes.BIGINT:   // bigint
                  if (randGen.getRand(1L, 100L) <= nullPercent)
                  {
                    pst.setNull(j, java.sql.Types.BIGINT);
                    debugVector.add("null");
                  }
                  else
                  {
                    // makeInt64 maps the same createCount + seqOffset index used by the other
                    // cyclical generators to a long.
                    if (cyclicalSynthesis)
                      tBigint = randGen.makeInt64(createCount + seqOffset);
                    else
                      tBigint = randGen.getBigint();
                    pst.setLong(j, tBigint);
                    debugVector.add("" + tBigint);
                  }
                break;
              }
          }
        }   // for loop

        try
        {
          // Exactly one inserted row counts as success; any other count is logged and the row is
          // retried.
          insertRowCount = pst.executeUpdate();
          if (insertRowCount == 1)
          {
            createCount++;
            // Progress is logged every 100 successful rows, for example at 100, 200 and so on.
            if (createCount % 100 == 0)
              logMessage("Created " + createCount + " records out of " + recordCount);
          }
          else
          {
            logMessage("Internal error - insert count: " + insertRowCount);
            System.out.println("Thread " + threadID + " Internal error - insert count: " + insertRowCount);
          }
          // Clean up
          debugVector.removeAllElements();

          // Any insert that returns without an exception resets the run of successive constraint
          // failures.
          duplicateCount = 0;

          // The streams are closed before the files they read are deleted below.
          for (int j=1; j<=fileInputStreamVector.size(); j++)
          {
            try
            {
              fin = (FileInputStream)fileInputStreamVector.elementAt(j-1);
              fin.close();
            }
            catch (IOException ioe)
            {
            }
          }
          // Both the blob and clob names are deleted for every index up to lobCount, so each file
          // is removed whichever type used that number.
          for (int j=1; j<=lobCount; j++)
          {
            blobFileHandle = new File(blobFileName + "_" + j);
            blobFileHandle.delete();
            clobFileHandle = new File(clobFileName + "_" + j);
            clobFileHandle.delete();
          }
        }

        catch (SQLException se)
        {
          // Unlisted error codes propagate to the outer handler, which cleans up the row's LOB
          // files, logs the error and ends the thread.
          if (se.getErrorCode() != CONSTRFAIL &&
              se.getErrorCode() != PRIMKEYNULL &&
              se.getErrorCode() != KEYTOOBIG)
             throw se;
          else
          {
            // Logs the values bound to the failed row in generation order; tenant and group
            // columns are not listed, and LOB columns show as blob or clob.
            if (se.getErrorCode() == KEYTOOBIG)
            {
              logMessage("Key too large for record with values:");
              for (int k=0; k<debugVector.size(); k++)
                logMessage("  Field " + (k+1) + ": " + (String)debugVector.elementAt(k));

              debugVector.removeAllElements();
            }

            if (se.getErrorCode() == CONSTRFAIL)
            {
              // Only constraint failures count toward DUPKEYLIMIT; null-key and key-too-large
              // errors are retried without a limit.
              duplicateCount++;
              if (duplicateCount > DUPKEYLIMIT)
              {
                // The run stops with createCount rows inserted, short of the requested count.
                logMessage("Unable to continue data synthesis due to duplicate key constraint errors");
                logMessage("Synthesized " + createCount + " records");
                pst.close();
                con.close();
                return;
              }
            }
          }
        }
      }  // while loop

      if (finalAnswer != null)
      {
        // Only "rollback", in any case, rolls back; any other non-null finalAnswer commits.
        if (finalAnswer.equalsIgnoreCase("rollback"))
          con.rollback();
        else
          con.commit();
      }

      // The count is reported even after a rollback, since it reflects inserts made before the
      // transaction was discarded.
      if (finalAnswer != null)
      {
        if (finalAnswer.equalsIgnoreCase("rollback"))
          logMessage("Synthesized " + createCount + " records with rollback");
        else
          logMessage("Synthesized " + createCount + " records");
      }
      else
        logMessage("Synthesized " + createCount + " records");

      // Statement and connection are closed only on this normal path and the early-abort paths
      // above.
      pst.close();
      con.close();
    }  // try block
    catch(SQLException ex)
    {
      // Clean up anything left on the record
      for (int j=1; j<=fileInputStreamVector.size(); j++)
      {
        try
        {
           // Closes the streams and deletes the LOB files of the row in progress when the error
           // struck.
           fin = (FileInputStream)fileInputStreamVector.elementAt(j-1);
           fin.close();
        }
        catch (IOException ioe)
        {
        }
      }

      // Uses the same blob-and-clob-per-index deletion as after a successful insert.
      for (int j=1; j<=lobCount; j++)
      {
        blobFileHandle = new File(blobFileName + "_" + j);
        blobFileHandle.delete();
        clobFileHandle = new File(clobFileName + "_" + j);
        clobFileHandle.delete();
      }

      // Exception has occurred
      logMessage("SQL Exception caught");
      // SQLState, message and vendor error code are logged separately so an unlisted code can be
      // matched against the constants above.
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());
      ex.printStackTrace();

      return;
    }
    catch(ClassNotFoundException cnfe)
    {
      // Raised by Class.forName when the DRIVER class is not on the classpath.
      logMessage("Unable to instantiate JDBC driver");
      return;
    }
    catch(Throwable excp)
    {
      // Any other failure, including runtime exceptions from the loop, is only printed before the
      // thread ends.
      excp.printStackTrace();
      return;
    }
  }
}
