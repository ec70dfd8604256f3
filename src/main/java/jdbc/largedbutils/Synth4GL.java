/*
 * Generates OpenEdge 4GL code that fills one database table with synthesized rows, with every
 * setting taken from system properties. main connects over JDBC and reads each column's type,
 * extent, decimals and size, combining a query on the _Field and _File system tables with
 * DatabaseMetaData.getColumns. It keeps the results in five parallel vectors that share one index.
 * After closing the connection it writes the mtenabled.i include, then makes four passes over
 * those vectors, appending variable definitions, per-field value generation, one combined assign
 * plus copy-lob for LOBs, and error, progress and transaction-ending code to the target source
 * file. The process always ends through System.exit, with a status that tells which step stopped
 * it.
 */
package jdbc.largedbutils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All work is done in the static main method; the class itself holds only the query fragments and
 * the include-file name that main uses.
 */
public class Synth4GL {
    /**
     * Leading half of the column-list query: it selects name, data type, extent and decimals for
     * every _Field row whose _File-recid is the rowid of the _File row named by the literal main
     * splices in after the quote left open at the end.
     */
    public final static String METAQUERY1 = "select \"_Field\".\"_Field-Name\",     " +
                                            "\"_Field\".\"_Dtype\",     " + 
                                            "\"_Field\".\"_Extent\",     " + 
                                            "\"_Field\".\"_Decimals\" from pub.\"_Field\" " +
                                            "where \"_Field\".\"_File-recid\" in     " +
                                            "(select rowid from pub.\"_File\" where \"_File\".\"_File-Name\"='";
    /**
     * Closes the quoted table name and the subquery, and orders rows by _Field-Rpos, which fixes
     * the order of the parallel vectors and therefore the j number inside every generated variable
     * name.
     */
    public final static String METAQUERY2 = "') order by \"_Field-Rpos\"";
    /**
     * Include file written to the current working directory and replaced on each run; it defines
     * the MT_ENABLED preprocessor name that the generated &IF blocks test.
     */
    public final static String MTMACROFILE = "mtenabled.i";
    
    /**
    * Reads the metadata of a named table and appends to a 4GL source file the
    * code (no schema included) to create a number of synthesized records for
    * that table.
    * 
    * Parameters to the program are passed as system properties and so are in the 
    * Java -D format.
    * 
    * host     TCP/IP address of OpenEdge communication port
    *          If specified as either a TCP/IP address or a DNS name, use 
    *          the standard format, e.g., 127.0.0.1 or dbserver.example
    *          
    * port     Communication port or service number
    * dbname   Empirical name of the database to connect to
    * username Optional user name of user to connect as
    * password Optional password of user to connect with
    * schema   Optional name, otherwise assume pub
    * table    Name of table to generate code for
    * nullpct  Optional percent of time to make nullable-field null, default = 0
    * spy      Optional boolean to activate spying
    * mt       Optional boolean to activate assignment of multi-tenant groupId
    *          and tenantId for rows written to the table
    * source   Program source file to write 4GL code to
    * finalanswer Optional. Use one of commit or rollback and do trx, commit or
    *             rollback trx appropriately, if not present use transaction for
    *             each record to be created
    * synthmethod Use random values for attributes when present, otherwise used
    *             a semi-predictable mapping of records 1->n to values.  Use 
    *             one of 'random' or 'cyclical', default = 'random'
    * 
    * recordCount in the generated program is a cap on the number of records to be created  
    * and represents the number of record attempted to be created,
    * not necessarily the number actually created in the event of an error on a create. 
    */

    public static void main (String args[]) {
        // Base JDBC URL; host, port or service name and database name are appended further down
        // once it is known whether the port is numeric.
        String URL = "jdbc:datadirect:openedge://";
        // Driver class name, loaded through Class.forName before the first getConnection call so
        // DriverManager can find it.
        String DRIVER = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
        String host = System.getProperty("host", "localhost");
        String port = System.getProperty("port");
        String dbname = System.getProperty("dbname");
        // The user name falls back to the JVM's user.name property and the password to an empty
        // string, so only port, dbname, table and source need to be given.
        String username = System.getProperty("username", System.getProperty("user.name"));
        String password = System.getProperty("password", "");
        String schemaName = System.getProperty("schema", "pub");
        // Table name as given; it is upper-cased before the metadata lookups and that upper-cased
        // form is what appears in all generated 4GL text.
        String tableName = System.getProperty("table");
        // Kept as text so that both a parse failure and an out-of-range number can be reported
        // with the value the user typed.
        String nullPercentText = System.getProperty("nullpct", "0");
        String spyOn = System.getProperty("spy", "false");
        String mtOn = System.getProperty("mt", "false");
        String source4GL = System.getProperty("source", "");
        // Null means no final answer, which selects one transaction per record; any value other
        // than rollback, compared ignoring case, is treated as commit.
        String finalAnswer = System.getProperty("finalanswer");
        // Only "cyclical", in any case, turns random synthesis off; every other value leaves
        // synthRandom true.
        String synthMethod = System.getProperty("synthmethod", "random");
        Connection con = null;
        DatabaseMetaData dbmd = null;
        Statement st = null;
        ResultSet rs = null;
        ResultSet dbmdrs = null;
        int sqlType = 0;
        int sqlSize = 0;
        int sqlArraySize = 0;
        int decimalPlaces = 0;
        int currentRow = 0;
        // Whole percent from 0 to 100 inclusive, written literally into each generated null test.
        int nullPercent = 0;
        int genCount = 0;
        boolean synthRandom = true;
        boolean LOBFieldFound = false;
        // Tracks whether the generated assign statement already has its leading keyword, so later
        // fields are written as continuation lines of the same statement.
        boolean assignVerbWritten = false;
        String sqlTypeString = null;
        String fieldName = null;
        String fName = null;
        String indent = null;
        // Five parallel vectors: element i of each describes the same collected column, and i+1 is
        // the j used in generated names such as field3val or field3val_2.
        Vector nameVector = new Vector();
        Vector typeVector = new Vector();
        Vector sizeVector = new Vector();
        Vector arraySizeVector = new Vector();
        Vector decimalPlaceVector = new Vector();
        // Maps a column name, as returned by getColumns, to its COLUMN_SIZE so each _Field row can
        // be given a size.
        Hashtable dbmdHash = new Hashtable();
        Integer tsize = null;
        // Reused for two files in turn, first the include file and then the appended 4GL source;
        // the catch blocks close whichever one it still refers to.
        PrintWriter srcFileHandle = null;
        FileOutputStream fileOut = null;
        
        /*
        * Allow simple command line help to be looked for.
        */
        if (args.length > 0) {
            // Only the first argument is inspected, ignoring case; all other command-line
            // arguments are ignored because every setting comes from -D properties.
            if (args[0].equalsIgnoreCase("-help")) {
                System.out.println("Invocation:");
                System.out.println("java -Dhost=<host> -Dport=<service> -Ddbname=<database>");
                System.out.println("  -Dusername=<user> -Dpassword=<pass> -Dschema=<schema>");
                System.out.println("  -Dtable=<table> -Dnullpct=<null%> -Dspy=<true|false>");
                System.out.println("  -Dsource=<4glprog> jdbc.largedbutils.Synth4GL");
                System.out.println();
                System.out.println("If unspecified, host=localhost, username=your-name");
                System.out.println("password=\"\", schema=pub, nullpct=0 and spy=false");
                System.out.println("Port, database name, table name and 4GL source file are required");
                System.exit(0);
            }
        }
        try {
            // Non-numeric text throws NumberFormatException and numbers outside 0..100 fail the
            // range check; both paths exit with status 1, e.g. nullpct=150 or nullpct=ten.
            nullPercent = Integer.parseInt(nullPercentText);
             if ((nullPercent < 0) || (nullPercent > 100)) {
                System.out.println("Illegal null percentage: "+nullPercentText);
                System.exit(1);
            }
        }
        catch (NumberFormatException nfe) {
            System.out.println("Illegal null percentage: "+nullPercentText);
            System.exit(1);
        }
        if (synthMethod.equalsIgnoreCase("cyclical")) {
            synthRandom = false;
        }
        // Each missing required property is reported before the single exit, so one run lists all
        // of them at once.
        if ((port == null) || (dbname == null) || (source4GL == null) || (tableName == null)) {
            if (port == null) {
                System.out.println("No port specified");
            }
            if (dbname == null) {
                System.out.println("No database name specified");
            }
            if (source4GL == null) {
                System.out.println("No source 4GL filename specified");
            }
            if (tableName == null) {
                System.out.println("No table name specified");
            }
            System.exit(1);
        }
        try {
            Integer.parseInt(port);
            URL = URL + host + ":" + port + ";databaseName="+dbname;
        }
        catch (NumberFormatException nfe) {
            // A port that does not parse is taken as a service name: -1 is written as the port and
            // the name goes into serviceName, e.g. db1:-1;databaseName=sales;serviceName=salessvc.
            URL = URL + host + ":-1;databaseName="+dbname+";serviceName="+port;
        }
        try {
            // A missing driver class throws ClassNotFoundException here, which is handled by the
            // exit-status-3 catch below.
            Class.forName(DRIVER);
            System.out.println("Driver instantiated");
            // The URL is printed before the spy attributes are added, so the console never shows
            // them.
            System.out.println ("Connecting to " + URL);
            if (spyOn.equalsIgnoreCase("true")) {
                // Appends the driver's spy attributes, naming spy.log as the log file, only when
                // the spy property is "true" in any case.
                URL = URL + ";SpyAttributes=(log=(file)spy.log"+
                    ";logTName=yes;timestamp=yes)";
            }
            // Connection is used only to read metadata; it is closed before any output file is
            // opened.
            con = DriverManager.getConnection(URL, username, password);
            System.out.println("Connected...");
            /*
            * Create statement and run query to fetch metadata for 
            * desired table.
            */
            con.setAutoCommit(true);
            System.out.println("Set AutoCommit...");
            dbmd = con.getMetaData();
            System.out.println("Obtained DatabaseMetaData object...");
            // A plain Statement is used because the table name is embedded in the query text as a
            // quoted literal rather than bound as a parameter.
            st = con.createStatement();
            System.out.println("Created metadata statement...");
            /*
            * Now get table metadata
            * First get the column sizes
            */
            schemaName = schemaName.toUpperCase();
            // Both names are upper-cased before use; getColumns receives them as patterns in that
            // form, and the upper-cased table name is also the literal matched against _File-Name.
            tableName = tableName.toUpperCase();
            // "%" matches every column; in the JDBC getColumns result, column 4 is COLUMN_NAME and
            // column 7 is COLUMN_SIZE.
            dbmdrs = dbmd.getColumns(null, schemaName, tableName, "%");
            while (dbmdrs.next()) {
                // If the same column name comes back twice, the later size overwrites the earlier
                // one in the table.
                dbmdHash.put(dbmdrs.getString(4), new Integer(dbmdrs.getInt(7)));
            }
            // Closed before the second query runs, since from here on only the stored sizes are
            // needed.
            dbmdrs.close();
            System.out.println("Obtained metadata...");
            System.out.println ("Obtaining table column list...");
            // Single quotes in the table name are doubled so it stays one SQL string literal, e.g.
            // O'NEIL becomes O''NEIL between the quotes.
            rs = st.executeQuery (METAQUERY1 + tableName.replace("'", "''") + METAQUERY2);
            System.out.println("Processing table column list...");
            /*
            * Go through table metadata query result set and deal with selected 
            * attibutes of those fields that need to be populated. This is 
            * determined by both the field name and its data type. The sequence 
            * and MT fields are special cased.
            */
            while (rs.next()) {
                // Each row is one field of the table, arriving in _Field-Rpos order.
                fieldName = rs.getString(1);
                /*
                * Add field to list of fields and populate with attributes. The
                * size is taken from the DatabaseMetaData column list.
                */
                if (fieldName.equalsIgnoreCase("recordseq") || 
                    fieldName.equalsIgnoreCase("TenID") || 
                    fieldName.equalsIgnoreCase("TenName") || 
                    fieldName.equalsIgnoreCase("GrpID") || 
                    fieldName.equalsIgnoreCase("GrpName")) {
                    // The sequence field and the four multi-tenant fields, compared ignoring case,
                    // never enter the vectors, so they get no variables or generated values; with
                    // mt=true the tenant and group fields are set by their own block near the end.
                    continue;
                }
                else {
                    // Data type, extent and decimals come from the _Field query; an extent of 0
                    // marks a scalar field.
                    sqlType = rs.getInt(2);
                    sqlArraySize = rs.getInt(3);
                    decimalPlaces = rs.getInt(4);
                    // The lookup uses the exact string, so the _Field name must match the
                    // getColumns name character for character; a miss closes the result set and
                    // exits with status 1.
                    tsize = (Integer)(dbmdHash.get(fieldName));
                    if (tsize == null) {
                        rs.close();
                        System.out.println("Unable to find field "+fieldName+" in DatabaseMetaData result set");
                        System.exit(1);
                    }
                    else {
                        sqlSize = tsize.intValue();
                    }
                    /*
                    * Build a metadata list (as parallel vectors).
                    */ 
                    if (sqlArraySize > 0) {
                        // For an extent character field the getColumns size covers the whole
                        // array, so it is split across elements, halved, reduced by one and
                        // doubled back: size 200 with extent 5 gives ((200/5)/2-1)*2 = 38, later
                        // emitted as randomText(19).
                        if ((sqlType == ProTypes.VARCHAR) || (sqlType == ProTypes.CHAR)) {
                            /*
                            * Generate a size per extent element that is one less 
                            * than maximum.
                            */
                            sqlSize = ((sqlSize/sqlArraySize)/2-1)*2;
                        }    
                    }
                    // Unpopulated types are still added so that j stays aligned with each field's
                    // position in all five vectors; every later pass filters them out by type
                    // instead.
                    nameVector.add(fieldName);
                    typeVector.add(new Integer(sqlType));
                    sizeVector.add(new Integer(sqlSize));
                    arraySizeVector.add(new Integer(sqlArraySize));
                    decimalPlaceVector.add(new Integer(decimalPlaces));
                    // Maps the type code to a label used only in console messages; any code not
                    // listed stops the run with status 2 before either output file is touched.
                    switch (sqlType) {
                        case ProTypes.VARCHAR: sqlTypeString = "Varchar";
                                break;
                        case ProTypes.DATE: sqlTypeString = "Date";
                                break;
                        case ProTypes.BOOLEAN: sqlTypeString = "Logical/Boolean";
                                break;
                        case ProTypes.INTEGER: sqlTypeString = "Integer";
                                break;
                        case ProTypes.DECIMAL: sqlTypeString = "Decimal/Numeric";
                                break;
                        case ProTypes.BLOB: sqlTypeString = "Blob";
                                 break;
                        case ProTypes.CLOB: sqlTypeString = "Clob";
                                 break;
                        case ProTypes.TINYINT: sqlTypeString = "Tinyint";
                                 break;
                        case ProTypes.SMALLINT: sqlTypeString = "Smallint";
                                 break;
                        case ProTypes.REAL: sqlTypeString = "Real";
                                 break;
                        case ProTypes.DOUBLE: sqlTypeString = "Double/Float";
                                 break;
                        case ProTypes.CHAR: sqlTypeString = "Char";
                                 break;
                        case ProTypes.TIME: sqlTypeString = "Time";
                                 break;
                        case ProTypes.TIMESTAMP: sqlTypeString = "Datetime";
                                 break;
                        case ProTypes.DATETIMETZ: sqlTypeString = "DateTimeTZ";
                                 break;
                        case ProTypes.BIGINT: sqlTypeString = "Bigint/Int64";
                                 break;
                        default: System.out.println("Unrecognized data type: "+sqlType+" on field "+tableName+"."+fieldName);
                                 System.exit(2);
                    }
                    // Fields of these types stay in the vectors, but each generation pass below
                    // skips them, so the generated program never assigns them.
                    if ((sqlType == ProTypes.TINYINT) || // TinyInt
                        (sqlType == ProTypes.SMALLINT) || // SmallInt
                        (sqlType == ProTypes.REAL) || // Real
                        (sqlType == ProTypes.CHAR) || // Char
                        (sqlType == ProTypes.DOUBLE) || // Float
                        (sqlType == ProTypes.FLOAT) || // Float
                        (sqlType == ProTypes.TIME))   // Time
                    {
                        System.out.println("Field "+fieldName+" is declared to be of type "+
                            sqlTypeString+" (type="+sqlType+") and will not be populated");
                    }
                }
            }
            // Everything after this point works from the vectors alone; the result set, statement
            // and connection are all released first.
            rs.close();
            st.close();
            con.close();
            // Empty vectors are taken to mean the table was not found; a table whose only fields
            // are the name-skipped ones also reaches this exit with status 2.
            if (typeVector.size() == 0) {
                System.out.println("Table "+schemaName+"."+tableName+" not found");
                System.exit(2);
            }
            try {
                // Opened without append, so any earlier mtenabled.i is replaced by the single
                // define written below.
                fileOut = new FileOutputStream(MTMACROFILE);
                srcFileHandle = new PrintWriter(fileOut);
            }
            catch (FileNotFoundException fnf) {
                System.out.println("FileNotFoundException opening"+MTMACROFILE);
                System.exit(1);
            }
            /*
            * Write the preprocessor include file defining whether or
            * not the program is multi-tenant-enabled.
            */
            if (mtOn.equalsIgnoreCase("true")) {
                // A define is written for either value of mt, so code that includes mtenabled.i
                // always finds MT_ENABLED set to "true" or "false".
                srcFileHandle.println("&GLOBAL-DEFINE MT_ENABLED \"true\"");
                srcFileHandle.close();
            }
            else {
                srcFileHandle.println("&GLOBAL-DEFINE MT_ENABLED \"false\"");
                srcFileHandle.close();
            }
            try {
                // Opened in append mode, so the generated code goes after whatever the file
                // already holds; it relies on names such as createCount, recordCount, seqOffset,
                // randomGen and the tenant variables, which this generator never declares.
                fileOut = new FileOutputStream(source4GL, true);
                srcFileHandle = new PrintWriter(fileOut);
            }
            catch (FileNotFoundException fnf) {
                System.out.println("Error - 4GL source file '"+source4GL+"' not found");
                System.exit(1);
            }
            catch (IOException e) {
                System.out.println("IO Exception received when opening "+source4GL);
                System.exit(1);
            }
            srcFileHandle.println("/* Interim variables to allow one assign */");
            srcFileHandle.println();
            /*
            * Define needed generation variables
            */
            for (int j=1;j<(typeVector.size()+1);j++) {
                sqlType = ((Integer)(typeVector.elementAt(j-1))).intValue();
                sqlArraySize = ((Integer)(arraySizeVector.elementAt(j-1))).intValue();
                /*
                * Don't create variables for certain field types
                */
                if ((sqlType == ProTypes.TINYINT) || // TinyInt
                    (sqlType == ProTypes.SMALLINT) || // SmallInt
                    (sqlType == ProTypes.REAL) || // Real
                    (sqlType == ProTypes.CHAR) || // Char
                    (sqlType == ProTypes.DOUBLE) || // Float
                    (sqlType == ProTypes.FLOAT) || // Float
                    (sqlType == ProTypes.TIME))   // Time
                {
                    continue; // not created
                }
                else {
                    // An extent field gets element variables field{j}val_1 to field{j}val_N, e.g.
                    // extent 3 on the fourth field gives field4val_1, field4val_2 and field4val_3,
                    // so the later assign can set each element separately.
                    if (sqlArraySize > 0) {
                        /*
                        * Define a series of variables to assign so we can assign as a
                        * list.
                        */
                        for (int k=1;k<=sqlArraySize;k++) {
                            srcFileHandle.print("define variable field"+j+"val_"+k+" as ");
                            // Each type maps to a 4GL variable type marked no-undo; date and
                            // datetime variables get no initial value while the others start at an
                            // empty or zero value.
                            switch (sqlType) {
                                case ProTypes.VARCHAR: srcFileHandle.println("character initial \"\" no-undo.");
                                        break;
                                case ProTypes.DATE: srcFileHandle.println("date no-undo.");
                                        break;
                                case ProTypes.BOOLEAN: srcFileHandle.println("logical initial false no-undo.");
                                        break;
                                case ProTypes.INTEGER: srcFileHandle.println("integer initial 0 no-undo.");
                                        break;
                                case ProTypes.DECIMAL: srcFileHandle.println("decimal initial 0.0 no-undo.");
                                        break;
                                case ProTypes.TIMESTAMP: srcFileHandle.println("datetime no-undo.");
                                         break;
                                case ProTypes.DATETIMETZ: srcFileHandle.println("datetime-tz no-undo.");
                                         break;
                                case ProTypes.BIGINT: srcFileHandle.println("int64 initial 0 no-undo.");
                                         break;
                            }
                        }
                        srcFileHandle.println();
                    }
                    else {
                        // A scalar field gets one variable field{j}val; BLOB and CLOB content is
                        // held in memptr variables and moved into the record later with copy-lob.
                        srcFileHandle.print("define variable field"+j+"val as ");
                        switch (sqlType) {
                            case ProTypes.VARCHAR: srcFileHandle.println("character initial \"\" no-undo.");
                                    break;
                            case ProTypes.DATE: srcFileHandle.println("date no-undo.");
                                    break;
                            case ProTypes.BOOLEAN: srcFileHandle.println("logical initial false no-undo.");
                                    break;
                            case ProTypes.INTEGER: srcFileHandle.println("integer initial 0 no-undo.");
                                    break;
                            case ProTypes.DECIMAL: srcFileHandle.println("decimal initial 0.0 no-undo.");
                                    break;
                            case ProTypes.BLOB: srcFileHandle.println("memptr no-undo.");
                                     break;
                            case ProTypes.CLOB: srcFileHandle.println("memptr no-undo.");
                                     break;
                            case ProTypes.TIMESTAMP: srcFileHandle.println("datetime no-undo.");
                                     break;
                            case ProTypes.DATETIMETZ: srcFileHandle.println("datetime-tz no-undo.");
                                     break;
                            case ProTypes.BIGINT: srcFileHandle.println("int64 initial 0 no-undo.");
                                     break;
                        }
                    }
                }
            }
            srcFileHandle.println();
            // The tenant and group lookup is emitted only when mt is true and is also wrapped in
            // &IF on MT_ENABLED, so compiling with MT_ENABLED "false" drops it. It reads the
            // session's tenant id and name, then finds the table's _File row, its type 1 storage
            // object and the matching _Partition-Set to get the group id and name.
            if (mtOn.equalsIgnoreCase("true")) {
                srcFileHandle.println("&IF {&MT_ENABLED} = \"true\" &THEN");
                srcFileHandle.println("    myTenantID = tenant-id().");
                srcFileHandle.println("    myTenantName = tenant-name().");
                srcFileHandle.println();
                srcFileHandle.println("    find first _File where _File._File-Name = \""+tableName+"\" no-error.");
                srcFileHandle.println("    find first _StorageObject where _StorageObject._Object-Type = 1 and");
                srcFileHandle.println("               _StorageObject._Object-Number = _File._File-Num no-error.");
                srcFileHandle.println();
                srcFileHandle.println("    if (available(_File) and available(_StorageObject)) then do:");
                srcFileHandle.println("        find first _Partition-Set where _Partition-Set._Object-Type = 1 and");
                srcFileHandle.println("            _Partition-Set._Object-Number = _StorageObject._Object-Number and");
                srcFileHandle.println("            _Partition-Set._PsetID = _StorageObject._PartitionID no-error.");
                srcFileHandle.println("        if (available(_Partition-Set)) then do:");
                srcFileHandle.println("            myGroupID = _Partition-Set._PsetID.");
                srcFileHandle.println("            myGroupName = _Partition-Set._Pset-Name.");
                srcFileHandle.println("        end.");
                srcFileHandle.println("    end.");
                srcFileHandle.println("&ENDIF");
                srcFileHandle.println();
            }
            /*
            * Create initial transaction
            */
            if (finalAnswer != null) {
                /*
                * If a final answer was found, use the do transaction form.
                */
                srcFileHandle.println("do transaction:");
                // With a final answer, all records are created inside one outer do transaction, so
                // the whole run commits or rolls back as a unit; the inner loop is one level
                // deeper, and the indent string carries that depth into every body line.
                srcFileHandle.println("    do while (createCount < recordCount):");
                srcFileHandle.println("        create "+tableName+".");
                srcFileHandle.println();
                // Four spaces are prefixed to each body line written below so it sits inside the
                // inner loop.
                indent = "    ";
            }
            else {
                /*
                * If no final answer was found, use the do transaction while form.
                */
                srcFileHandle.println("do transaction while (createCount < recordCount):");
                // Without a final answer, do transaction while makes each loop pass its own
                // transaction, so every created record is committed separately.
                srcFileHandle.println("    create "+tableName+".");
                srcFileHandle.println();
                // No extra indent is needed because the body sits directly inside the single do
                // transaction while block.
                indent = "";
            }
            /*
            * Write code to create values for fields
            */
            for (int j=1;j<(typeVector.size()+1);j++) {
                fieldName = (String)nameVector.elementAt(j-1);
                sqlType = ((Integer)(typeVector.elementAt(j-1))).intValue();
                sqlSize = ((Integer)(sizeVector.elementAt(j-1))).intValue();
                sqlArraySize = ((Integer)(arraySizeVector.elementAt(j-1))).intValue();
                decimalPlaces = ((Integer)(decimalPlaceVector.elementAt(j-1))).intValue();
                /*
                * Don't create values for certain field types
                */
                if ((sqlType == ProTypes.TINYINT) || // TinyInt
                    (sqlType == ProTypes.SMALLINT) || // SmallInt
                    (sqlType == ProTypes.REAL) || // Real
                    (sqlType == ProTypes.CHAR) || // Char
                    (sqlType == ProTypes.DOUBLE) || // Float
                    (sqlType == ProTypes.FLOAT) || // Float
                    (sqlType == ProTypes.TIME))   // Time
                {
                    continue; // not created
                }
                else {
                    if (sqlArraySize > 0) {
                        for (int k=1;k<=sqlArraySize;k++) {
                            // With nullpct 25 the generated test reads if (randomGen(1, 100) <=
                            // 25) then do:, and the ? assigned in that branch is the 4GL unknown
                            // value.
                            srcFileHandle.println(indent+"    if (randomGen(1, 100) <= "+nullPercent+") then do:");
                            srcFileHandle.println(indent+"        field"+j+"val_"+k+" = ?.");
                            srcFileHandle.println(indent+"    end.");
                            srcFileHandle.println(indent+"    else do:");
                            /*
                            * Now write out code to generate data based on the various types. Here
                            * we only support the types most likely to be used, some types are not
                            * supported for now.
                            */
                            switch (sqlType) {
                                // Character values are generated at half the stored size, e.g.
                                // size 80 gives randomText(40); cyclical mode passes seqOffset +
                                // createCount to makeString instead, so each record number maps to
                                // a value.
                                case ProTypes.VARCHAR: /* Varchar */
                                        if (synthRandom) {
                                            srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                                "randomText("+(sqlSize/2)+") no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        else {
                                            srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                                "makeString(seqOffset + createCount,"+(sqlSize/2)+") no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        break;
                                // Dates, logicals, datetimes and LOBs only have random generators,
                                // so synthmethod makes no difference to them.
                                case ProTypes.DATE: /* Date */
                                        srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                            "randomDate() no-error.");
                                        srcFileHandle.println(indent+"    end.");
                                        break;
                                case ProTypes.BOOLEAN: /* Boolean/Logical */
                                        srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                            "randomLogical() no-error.");
                                        srcFileHandle.println(indent+"    end.");
                                        break;
                                case ProTypes.INTEGER: /* Integer */
                                        if (synthRandom) {
                                            srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                                "randomInteger() no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        else {
                                            srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                                "makeInteger(seqOffset + createCount) "+
                                                "no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        break;
                                case ProTypes.BIGINT: /* Int64 */
                                        if (synthRandom) {
                                            srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                                "randomInt64() no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        else {
                                            srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                                "makeInt64(seqOffset + createCount) "+
                                                "no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        break;
                                // decimalPlaces from _Decimals is passed through so generated
                                // values follow the field's scale, e.g. randomDecimal(2) or
                                // makeDecimal(seqOffset + createCount, 2).
                                case ProTypes.DECIMAL: /* Decimal/Numeric */
                                        if (synthRandom) {
                                            srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                                "randomDecimal("+decimalPlaces+") "+
                                                "no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        else {
                                            srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                                "makeDecimal(seqOffset + createCount, "+decimalPlaces+") "+
                                                "no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        break;
                                // LOB generators receive the full COLUMN_SIZE, not the halved size
                                // used for character fields.
                                case ProTypes.BLOB: /* Blob */
                                        srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                            "randomBlob("+sqlSize+") no-error.");
                                        srcFileHandle.println(indent+"    end.");
                                        break;
                                case ProTypes.CLOB: /* Clob */
                                        srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                            "randomClob("+sqlSize+") no-error.");
                                        srcFileHandle.println(indent+"    end.");
                                        break;
                                case ProTypes.TIMESTAMP: /* DateTime */
                                        srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                            "randomDatetime() no-error.");
                                        srcFileHandle.println(indent+"    end.");
                                        break;
                                case ProTypes.DATETIMETZ: /* DateTimeTZoffset */
                                        srcFileHandle.println(indent+"        field"+j+"val_"+k+" = "+
                                            "randomDatetimeTZ() no-error.");
                                        srcFileHandle.println(indent+"    end.");
                                        break;
                                default: break;
                            }
                        }
                    }
                    else {
                        // Same null test and generator choice as the extent branch, but targeting
                        // the single variable field{j}val.
                        srcFileHandle.println(indent+"    if (randomGen(1, 100) <= "+nullPercent+") then do:");
                        srcFileHandle.println(indent+"        field"+j+"val = ?.");
                        srcFileHandle.println(indent+"    end.");
                        srcFileHandle.println(indent+"    else do:");
                        /*
                        * Now write out code to generate data based on the various types. Here
                        * we only support the types most likely to be used, some types are not
                        * supported for now.
                        */
                        switch (sqlType) {
                            case ProTypes.VARCHAR: /* Varchar */
                                        if (synthRandom) {
                                            srcFileHandle.println(indent+"        field"+j+"val = "+
                                                "randomText("+(sqlSize/2)+") no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        else {
                                            srcFileHandle.println(indent+"        field"+j+"val = "+
                                                "makeString(seqOffset + createCount,"+(sqlSize/2)+") no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        break;
                            case ProTypes.DATE: /* Date */
                                        srcFileHandle.println(indent+"        field"+j+"val = "+
                                            "randomDate() no-error.");
                                        srcFileHandle.println(indent+"    end.");
                                        break;
                            case ProTypes.BOOLEAN: /* Boolean/Logical */
                                        srcFileHandle.println(indent+"        field"+j+"val = "+
                                            "randomLogical() no-error.");
                                        srcFileHandle.println(indent+"    end.");
                                        break;
                            case ProTypes.INTEGER: /* Integer */
                                        if (synthRandom) {
                                            srcFileHandle.println(indent+"        field"+j+"val = "+
                                                "randomInteger() no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        else {
                                            srcFileHandle.println(indent+"        field"+j+"val = "+
                                                "makeInteger(seqOffset + createCount) "+
                                                "no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        break;
                            case ProTypes.BIGINT: /* Int64 */
                                        if (synthRandom) {
                                            srcFileHandle.println(indent+"        field"+j+"val = "+
                                                "randomInt64() no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        else {
                                            srcFileHandle.println(indent+"        field"+j+"val = "+
                                                "makeInt64(seqOffset + createCount) "+
                                                "no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        break;
                            case ProTypes.DECIMAL: /* Decimal/Numeric */
                                        if (synthRandom) {
                                            srcFileHandle.println(indent+"        field"+j+"val = "+
                                                "randomDecimal("+decimalPlaces+") "+
                                                "no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        else {
                                            srcFileHandle.println(indent+"        field"+j+"val = "+
                                                "makeDecimal(seqOffset + createCount, "+decimalPlaces+") "+
                                                "no-error.");
                                            srcFileHandle.println(indent+"    end.");
                                        }
                                        break;
                            case ProTypes.BLOB: /* Blob */
                                        srcFileHandle.println(indent+"        field"+j+"val = "+
                                            "randomBlob("+sqlSize+") no-error.");
                                        srcFileHandle.println(indent+"    end.");
                                        break;
                            case ProTypes.CLOB: /* Clob */
                                        srcFileHandle.println(indent+"        field"+j+"val = "+
                                            "randomClob("+sqlSize+") no-error.");
                                        srcFileHandle.println(indent+"    end.");
                                        break;
                            case ProTypes.TIMESTAMP: /* DateTime */
                                        srcFileHandle.println(indent+"        field"+j+"val = "+
                                            "randomDatetime() no-error.");
                                        srcFileHandle.println(indent+"    end.");
                                        break;
                            case ProTypes.DATETIMETZ: /* DateTimeTZoffset */
                                        srcFileHandle.println(indent+"        field"+j+"val = "+
                                            "randomDatetimeTZ() no-error.");
                                        srcFileHandle.println(indent+"    end.");
                                        break;
                            default: break;
                        }
                    }
                }
                // A blank line separates each field's generated block in the output.
                srcFileHandle.println();
            }
            /*
            * Write out setting values for each of the fields in the table in one
            * assign. LOBs are special cased and copied afterwards with copy-lob
            * from the memptr variables holding their content.
            */
            assignVerbWritten = false;
            // Third pass: all non-LOB fields go into one assign statement; the first target
            // carries the assign keyword, later ones are aligned continuation lines, and extent
            // elements are assigned by subscript, e.g. ORDERS.NOTE[2] = field4val_2.
            for (int j=1;j<=typeVector.size();j++) {
                fieldName = (String)nameVector.elementAt(j-1);
                sqlType = ((Integer)(typeVector.elementAt(j-1))).intValue();
                sqlArraySize = ((Integer)(arraySizeVector.elementAt(j-1))).intValue();
                /*
                * Don't assign values for certain field types
                */
                if ((sqlType == ProTypes.TINYINT) || // TinyInt
                    (sqlType == ProTypes.SMALLINT) || // SmallInt
                    (sqlType == ProTypes.REAL) || // Real
                    (sqlType == ProTypes.CHAR) || // Char
                    (sqlType == ProTypes.DOUBLE) || // Float
                    (sqlType == ProTypes.FLOAT) || // Float
                    (sqlType == ProTypes.TIME) || // Time
                    (sqlType == ProTypes.BLOB) || // Blob
                    (sqlType == ProTypes.CLOB))   // Clob
                {
                    // BLOB and CLOB fields are left out of the assign because their memptr content
                    // is copied with copy-lob after it.
                    continue; // not created
                }
                else {
                    if (sqlArraySize > 0) {
                        for (int k=1;k<=sqlArraySize;k++) {
                            if (assignVerbWritten == false) {
                                srcFileHandle.println(indent+"    assign "+tableName+"."+fieldName+"["+k+"] = field"+j+"val_"+k);
                                assignVerbWritten = true;
                            }
                            else {
                                srcFileHandle.println(indent+"           "+tableName+"."+fieldName+"["+k+"] = field"+j+"val_"+k);
                            }
                        }
                    }
                    else {
                        if (assignVerbWritten == false) {
                            srcFileHandle.println(indent+"    assign "+tableName+"."+fieldName+" = field"+j+"val");
                            assignVerbWritten = true;
                        }
                        else {
                            srcFileHandle.println(indent+"           "+tableName+"."+fieldName+" = field"+j+"val");
                        }
                    }
                }
            }
            // Ends the combined assign; its no-error leaves any failure in error-status for the
            // check written below.
            srcFileHandle.println(indent+"    no-error.");
            // Fourth pass: LOB fields in vector order, with a blank separator line written before
            // the first one found.
            LOBFieldFound = false;
            for (int j=1;j<=typeVector.size();j++) {
                fieldName = (String)nameVector.elementAt(j-1);
                sqlType = ((Integer)(typeVector.elementAt(j-1))).intValue();
                sqlArraySize = ((Integer)(arraySizeVector.elementAt(j-1))).intValue();
                if ((sqlType == ProTypes.BLOB) || // Blob
                    (sqlType == ProTypes.CLOB))   // Clob
                {
                    if (LOBFieldFound == false) {
                        srcFileHandle.println();
                        LOBFieldFound = true;
                    }
                    if (sqlArraySize > 0) {
                        for (int k=1;k<=sqlArraySize;k++) {
                            // copy-lob moves each memptr variable's content into the field of the
                            // record just created.
                            srcFileHandle.println("        copy-lob from field"+j+"val_"+k+" to "+fieldName+".");
                        }
                    }
                    else {
                        srcFileHandle.println("        copy-lob from field"+j+"val to "+fieldName+".");
                    }
                }
            }
            srcFileHandle.println();
            // Sets the four multi-tenant fields that were kept out of the vectors, using the
            // values found by the lookup near the top; the &IF removes this block when MT_ENABLED
            // is "false".
            if (mtOn.equalsIgnoreCase("true")) {
                srcFileHandle.println("        &IF {&MT_ENABLED} = \"true\" &THEN");
                srcFileHandle.println("            assign");
                srcFileHandle.println("                "+tableName+".TenID = myTenantID");
                srcFileHandle.println("                "+tableName+".TenName = myTenantName");
                srcFileHandle.println("                "+tableName+".GrpID = myGroupID");
                srcFileHandle.println("                "+tableName+".GrpName = myGroupName.");
                srcFileHandle.println("        &ENDIF");
                srcFileHandle.println();
            }
            // Error branch: a CONSTRAINTFAILURE increments duplicateCount, and once that passes
            // DUPKEYLIMIT the program reports and leaves with undo; other error numbers are only
            // reported. Failed attempts do not raise createCount, so the loop keeps going until
            // that many records succeed.
            srcFileHandle.println(indent+"    if error-status:error then do:");
            srcFileHandle.println(indent+"        errorCode = error-status:get-number(1).");
            srcFileHandle.println(indent+"        if errorCode = CONSTRAINTFAILURE then do:");
            srcFileHandle.println(indent+"            duplicateCount = duplicateCount + 1.");
            srcFileHandle.println(indent+"            if (duplicateCount > DUPKEYLIMIT) then do:");
            srcFileHandle.println(indent+"                "+"message \"Unable to continue data synthesis\"");
            srcFileHandle.println(indent+"                    "+"\"due to duplicate key constraint errors\".");
            srcFileHandle.println(indent+"                "+"message \"Synthesized\" createCount \"records\".");
            srcFileHandle.println(indent+"                undo, leave.");
            srcFileHandle.println(indent+"            end.");
            srcFileHandle.println(indent+"        end.");
            srcFileHandle.println(indent+"        else do:");
            srcFileHandle.println(indent+"            message \"Insert failed - error:\" errorCode.");
            srcFileHandle.println(indent+"        end.");
            srcFileHandle.println(indent+"    end.");
            srcFileHandle.println(indent+"    else do:");
            // On success createCount rises and duplicateCount resets to 0, so DUPKEYLIMIT counts
            // consecutive duplicate failures; progress is reported at each multiple of 100, e.g.
            // 100, 200 and 300.
            srcFileHandle.println(indent+"        createCount = createCount + 1.");
            srcFileHandle.println(indent+"        duplicateCount = 0.");
            srcFileHandle.println();
            srcFileHandle.println(indent+"        if ((createCount modulo 100) = 0) then do:");
            srcFileHandle.println(indent+"            message \"Created\" createCount "+
                "\"records out of\" recordCount.");
            srcFileHandle.println(indent+"        end.");
            srcFileHandle.println(indent+"    end.");
            if (finalAnswer != null) {
                // For rollback, once createCount reaches recordCount the generated code runs undo,
                // leave to undo the transaction; commit or any other value writes nothing here,
                // and the transaction ends normally.
                if (finalAnswer.equalsIgnoreCase("rollback")) {
                    srcFileHandle.println();
                    srcFileHandle.println(indent+"    if (createCount = recordCount) then do:");
                    srcFileHandle.println(indent+"        undo, leave.");
                    srcFileHandle.println(indent+"    end.");
                }
                // Closes the inner do while; the unindented end. that always follows closes the
                // outer do transaction or, with no final answer, the do transaction while.
                srcFileHandle.println(indent+"end.");
            }
            srcFileHandle.println("end.");
            srcFileHandle.println();
            /*
            * Determine if rollback is needed
            */
            if (finalAnswer != null) {
                // The closing message differs only for rollback; every path, including the
                // no-final-answer case, ends the generated program with quit.
                if (finalAnswer.equalsIgnoreCase("rollback")) {
                    srcFileHandle.println("message \"Synthesized\" createCount \"records with rollback\".");
                }
                else {
                    srcFileHandle.println("message \"Synthesized\" createCount \"records\".");
                }
                srcFileHandle.println("quit.");
            }
            else {
                srcFileHandle.println("message \"Synthesized\" createCount \"records\".");
                srcFileHandle.println("quit.");
            }
            // Closing the PrintWriter flushes the appended code to disk; exit status 0 reports
            // success.
            srcFileHandle.close();
            System.exit(0);
        }
        /*
        * Process SQL Exception if we see one
        */
        catch (SQLException ex) {
            // Status 2 covers any SQL failure, from connecting through both metadata queries;
            // SQLState, message and vendor error code are printed first.
            System.out.println("SQL Exception caught");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            ex.printStackTrace();
            if (srcFileHandle != null) {
                srcFileHandle.close();
            }
            System.exit(2);
        }
        /*
        * Process Class Not Found Exception if driver can't be loaded
        */
        catch(ClassNotFoundException cnfe) {
            // Status 3 is used only when Class.forName cannot load the driver class.
            System.out.println("Unable to instantiate JDBC driver");
            if (srcFileHandle != null) {
                srcFileHandle.close();
            }
            System.exit(3);
        }
        /*
        * Process any other exception if we see one
        */
        catch (Throwable excp) {
            // Any other throwable ends the run with status 4; the source handle is closed first so
            // code written up to that point is flushed to the file.
            excp.printStackTrace();
            if (srcFileHandle != null) {
                srcFileHandle.close();
            }
            System.exit(4);
        }
    }
}
