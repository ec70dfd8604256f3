/*
 * Generates a 4GL program that gives one shadow table and its Enc, EncAud, Pre and Post
 * counterparts the same random values, and appends it to the file named by -Dsource. main works in
 * a fixed order: check the system properties, read the table's fields through JDBC into five
 * parallel vectors, close the connection, then write the 4GL. Each pass over the fields uses the
 * same 1-based index j, which ties a variable fieldjval or fieldjval_k declared in one pass to the
 * one filled and assigned in later passes. Exit status 1 marks bad settings or an unopenable file,
 * 2 SQL or field errors, 3 an absent driver class and 4 anything else.
 */
package jdbc.crypt;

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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds no instance state. The query text and the ignore list are constants, and every other value
 * lives in local variables of main, so each run starts from scratch.
 */
public class SynthCryptUpdate4GL {

    /**
     * First half of the catalog query. It selects name, data type code, extent and decimal count
     * from pub._Field for the rows whose _File-recid is the rowid of the _File row with the name
     * appended after the opening quote. The identifiers are double-quoted because they start with
     * an underscore and contain hyphens, which plain SQL identifiers cannot.
     */
    public static final String METAQUERY1 =
        "select \"_Field\".\"_Field-Name\", " +
        "    \"_Field\".\"_Dtype\", " +
        "    \"_Field\".\"_Extent\", " +
        "    \"_Field\".\"_Decimals\" from pub.\"_Field\" where " +
        "\"_Field\".\"_File-recid\" in " +
        "    (select rowid from pub.\"_File\" where \"_File\"" +
        ".\"_File-Name\"='";

    /**
     * Closes the quoted table name and the subquery, and orders the fields by _Field-Rpos. That
     * ordering fixes the vector order and therefore the field numbers j used in every generated
     * variable name.
     */
    public static final String METAQUERY2 =
        "') order by \"_Field-Rpos\"";

    /**
     * Fields skipped in every pass, matched without regard to case. They are the key columns the
     * emitted find statements use to locate records, so the generated assigns never overwrite
     * them.
     */
    public static final String[] IGNOREDFIELDS = {
        "usernum", "recordseq" };

    /**
     * Runs start to finish in one call and leaves through System.exit on every path, including
     * success. Because exit does not flush the PrintWriter, each exit that follows the opening of
     * the 4GL file closes the writer first, so any text already written reaches the file.
     */
    public static void main (String[] args){
        // URL prefix only; host, then either a numeric port or -1 with a service name, and the
        // database name are appended further down before connecting.
        String URL = "jdbc:datadirect:openedge://";

        // Loaded by name at run time through Class.forName, so a driver class absent from the
        // class path surfaces as ClassNotFoundException and exit status 3, not as a compile error.
        final String DRIVER =
                "com.ddtek.jdbc.openedge.OpenEdgeDriver";

        /* Set up defaults */
        String host = System.getProperty("host", "localhost");
        // Port, dbname and table have no default and are tested for null before use. The port text
        // may be a number or a service name, and which one it is chooses the form of the URL built
        // later.
        String port = System.getProperty("port");
        String dbname = System.getProperty("dbname");
        // Falls back to the operating-system account name from the user.name property when
        // -Dusername is not given.
        String username = System.getProperty("username",
                System.getProperty("user.name"));
        String password = System.getProperty("password", "");
        String schemaName = System.getProperty("schema", "pub");
        String tableName = System.getProperty("table");
        String specificFieldList =
            System.getProperty("fields", "");
        // Kept as text until the range check below; the parsed number is later written literally
        // into every emitted null test.
        String nullPercentText = System.getProperty("nullpct", "0");
        // Only the text true, in any case, selects one-transaction mode, which wraps the whole
        // query loop in a single transaction; every other value gives one transaction per query
        // pair.
        String oneXactText = System.getProperty("onexact", "false");
        // Only true, in any case, appends the driver's spy logging attributes to the URL.
        String spyOn = System.getProperty("spy", "false");
        // Path of the 4GL file the generated text is appended to.
        String source4GL = System.getProperty("source", "");

        Connection con = null;
        DatabaseMetaData dbmd = null;
        Statement st = null;
        ResultSet rs = null;
        ResultSet dbmdrs = null;

        // Numeric part of the table name, e.g. 12 from ShadowAbl12. It is joined to every prefix
        // to form table names and also picks which family of target tables is used.
        int tableNumber = 0;
        int sqlType = 0;
        int sqlSize = 0;
        int sqlArraySize = 0;
        int decimalPlaces = 0;
        int currentRow = 0;
        // Percentage of generated values the emitted code sets to the unknown value ?, checked to
        // lie in 0 to 100 before use.
        int nullPercent = 0;
        int genCount = 0;

        // Reset for each catalog row, then set by the ignore-list test and cleared again only if
        // the -Dfields list names the field.
        boolean fieldShouldBeIgnored = false;
        boolean LOBFieldFound = false;
        // Becomes true once a pass has written the assign keyword, so later fields in the same
        // pass are written as continuation lines of that single statement. It is reset before
        // every assign pass, one per table and database.
        boolean assignVerbWritten = false;

        String sqlTypeString = null;
        String fieldName = null;
        String fName = null;
        // Leading spaces for the current nesting depth of the emitted 4GL. One-transaction mode
        // adds four spaces at each depth because of the extra outer transaction block.
        String indent = null;
        // shadowTablePrefix is the first nine characters of the table name as typed. The other
        // four prefixes depend on the table number and, joined with it, name the Enc, EncAud, Pre
        // and Post tables the program compares and updates.
        String shadowTablePrefix = null;
        String encTablePrefix = null;
        String encAudTablePrefix = null;
        String preTablePrefix = null;
        String postTablePrefix = null;

        // Five parallel vectors with one entry per kept field in catalog order: name, type code,
        // per-element size, extent and decimals. Index j-1 in each refers to the same field.
        // Unsupported types stay in them too, so numbering never shifts between passes.
        Vector nameVector = new Vector();
        // Field names taken from -Dfields; when it stays empty every field not in IGNOREDFIELDS is
        // kept.
        Vector specificNameVector = new Vector();
        Vector typeVector = new Vector();
        Vector sizeVector = new Vector();
        Vector arraySizeVector = new Vector();
        Vector decimalPlaceVector = new Vector();

        // Maps each column name to its COLUMN_SIZE from DatabaseMetaData.getColumns, because the
        // catalog query does not return a size.
        Hashtable dbmdHash = new Hashtable();

        Integer tsize = null;

        StringTokenizer stok = null;

        Enumeration enames = null;

        PrintWriter srcFileHandle = null;
        FileOutputStream fileOut = null;

        // -help as the first argument prints the usage text and exits with status 0 before any
        // property is checked or any connection is made.
        if ((args.length > 0) &&
            (args[0].equalsIgnoreCase("-help")))
        {
            // Usage text only; it lists every property read above and the defaults applied when
            // one is left out.
            System.out.println("Invocation:");
            System.out.println("java -Dhost=<host> -Dport=<service> " +
                "-Ddbname=<database>");
            System.out.println("  -Dusername=<user> -Dpassword=<pass> " +
                "-Dschema=<schema>");
            System.out.println("  -Dtable=<table> -Dnullpct=<null%> " +
                "-Dspy=<true|false>");
            System.out.println("  -Donexact=<true|false> -Dsource=" +
                "<4glprog> -Dfields=<list>");
            System.out.println("jdbc.largedbutils.SynthCryptUpdate4GL");
            System.out.println();
            System.out.println("If unspecified, host=localhost, " +
                "username=your-name");
            System.out.println("password=\"\", schema=pub, nullpct=0,");
            System.out.println("onexact=false and spy=false");
            System.out.println("Port, database name, table name " +
                "and 4GL source file are required");
            System.out.println("The table name must be either " +
                "ShadowAblnn or ShadowSqlnn");
            System.exit(0);
        }

        try {
            /*
             * Convert the percentage of null entries we're asked
             * to generate from a string to an integer
             */

            nullPercent = Integer.parseInt(nullPercentText);
            // Values outside 0 to 100, e.g. 150 or -5, exit with status 1. Text that is not an
            // integer never reaches this test; it lands in the catch below with the same message
            // and status.
            if ((nullPercent < 0) || (nullPercent > 100)) {
                System.out.println("Illegal null percentage: " +
                                    nullPercentText);
                System.exit(1);
            }
        }
        catch (NumberFormatException nfe) {
            /*
             * If we got an exception then the string wasn't
             * an integer
             */
            System.out.println("Illegal null percentage: " +
                                nullPercentText);
            // Integer.parseInt accepts only an optional sign followed by decimal digits, so input
            // such as 10% or 12.5 ends here.
            System.exit(1);
        }

        // Every unset required value gets its own message before a single exit with status 1, so
        // one run reports all of them at once.
        if ((port == null) ||
            (dbname == null) ||
            (source4GL == null) ||
            (tableName == null))
        {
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

        // Accepts only names of ten or more characters whose first nine are ShadowSql or
        // ShadowAbl, in any case, and whose remainder parses as an integer. Every other form
        // prints the same two lines and exits 1. ShadowAbl on its own, at nine characters, fails
        // this length test.
        if (tableName.length() >= 10) {
            if (tableName.substring(0,9).
                    equalsIgnoreCase("ShadowSql") ||
                tableName.substring(0,9).
                    equalsIgnoreCase("ShadowAbl"))
            {
                try {
                    // Parses everything after the prefix, so ShadowAbl07 gives 7 and every emitted
                    // table name loses the leading zero: ShadowAbl7, EncAbl7 and so on. A
                    // non-numeric tail such as ShadowAblX throws NumberFormatException and exits
                    // 1.
                    tableNumber =
                        Integer.parseInt(tableName.
                                         substring(9,tableName.length()));
                    // Kept with the caller's capitalisation, because tableName is uppercased only
                    // later, for the metadata lookups; the generated 4GL uses this form.
                    shadowTablePrefix = tableName.substring(0,9);
                    // The target family is chosen by the number alone. Below 17 the targets are
                    // the Abl tables, 17 and above the Sql tables. For example ShadowAbl5 maps to
                    // EncAbl5, EncAudAbl5, PreAbl5 and PostAbl5, and ShadowSql20 to EncSql20,
                    // EncAudSql20, PreSql20 and PostSql20.
                    if (tableNumber < 17) {
                        encTablePrefix = "EncAbl";
                        encAudTablePrefix = "EncAudAbl";
                        preTablePrefix = "PreAbl";
                        postTablePrefix = "PostAbl";
                    } else {
                        encTablePrefix = "EncSql";
                        encAudTablePrefix = "EncAudSql";
                        preTablePrefix = "PreSql";
                        postTablePrefix = "PostSql";
                    }
                }
                catch (NumberFormatException nfe) {
                    // Reached when the part after the nine-character prefix is not an integer.
                    System.out.println("Invalid table name: " +
                                        tableName);
                    System.out.println("Table name must be " +
                        "ShadowSqlnn or ShadowAblnn");
                    System.exit(1);
                }
            } else {
                System.out.println("Invalid table name: " +
                                    tableName);
                System.out.println("Table name must be " +
                                    "ShadowSqlnn or ShadowAblnn");
                System.exit(1);
            }
        } else {
            System.out.println("Invalid table name: " +
                                tableName);
            System.out.println("Table name must be " +
                                "ShadowSqlnn or ShadowAblnn");
            System.exit(1);
        }


        // An empty -Dfields leaves specificNameVector empty, which the field loop reads as keep
        // every field.
        if (!specificFieldList.equals("")) {
            stok = new StringTokenizer(specificFieldList);
            while (stok.hasMoreTokens()) {
                // nextToken with a comma argument makes the comma the only delimiter from here on,
                // so a list such as name,amount yields the two entries name and amount.
                specificNameVector.add(stok.nextToken(","));
            }
        }

        /*
         * The database portion we form depends on whether
         * 'port' is an integer or a string
         */

        try {
            /*
             * See if it's an integer.  If we get an exception when
             * we try to convert then it must be a string with a
             * symbolic service name
             */

            Integer.parseInt(port);

            // A numeric port goes straight into host:port, e.g. localhost:5000;databaseName=demo.
            URL = URL +
                host + ":" +
                port + ";databaseName=" +
                dbname;

        }
        catch (NumberFormatException nfe ) {
            // A non-numeric value is taken as a service name: the port slot gets -1 and the text
            // goes into serviceName, e.g. localhost:-1;databaseName=demo;serviceName=demosvc.
            URL = URL +
                host + ":-1;databaseName=" +
                dbname + ";serviceName=" +
                port;
        }

        try {
            // Loads the driver class so DriverManager can find it; this has to happen before
            // getConnection.
            Class.forName(DRIVER);
            System.out.println("Driver instantiated");

            System.out.println("Connecting to " + URL);

            // The spy attributes are added after the URL has been printed, so the console line
            // shows the URL without them. The driver writes its log to spy.log.
            if (spyOn.equalsIgnoreCase("true")) {
                URL = URL + ";SpyAttributes=(log=(file)spy.log" +
                        ";logTName=yes;timestamp=yes)";
            }
            con = DriverManager.getConnection (URL, username, password);
            System.out.println("Connected...");

            // Auto-commit is set explicitly; this connection only reads metadata and catalog rows.
            con.setAutoCommit(true);
            System.out.println("Set AutoCommit...");

            // The metadata object supplies the column sizes, which the catalog query does not
            // return.
            dbmd = con.getMetaData();
            System.out.println("Obtained DatabaseMetaData object...");

            // One Statement serves the catalog query below and is closed before the connection.
            st = con.createStatement();
            System.out.println("Created metadata statement...");

            // Both names are uppercased before getColumns and the catalog query, so the lookups
            // use the uppercase form whatever the user typed.
            schemaName = schemaName.toUpperCase();
            tableName = tableName.toUpperCase();

            // The % pattern matches every column name, so every column of the table is returned.
            dbmdrs = dbmd.getColumns(null, schemaName,
                                        tableName, "%");
            while (dbmdrs.next()) {
                // Index 4 is COLUMN_NAME and 7 is COLUMN_SIZE in the getColumns result. The map
                // key is the name exactly as the metadata spells it, and the later lookup is
                // case-sensitive.
                dbmdHash.put(dbmdrs.getString(4),
                             new Integer(dbmdrs.getInt(7)));
            }

            // Closed once every size has been copied into dbmdHash, before the catalog query opens
            // its own result set.
            dbmdrs.close();

            System.out.println("Obtained metadata...");

            System.out.println("Obtaining table column list...");

            // Runs the catalog query with the uppercased table name spliced between the two
            // halves. If no row matches, the loop below never runs and the vectors stay empty.
            rs = st.executeQuery(METAQUERY1 + tableName + METAQUERY2);

            System.out.println("Processing table column list...");

            /*
             * For each field in the table, store its name, type,
             * size, extent and decimal places.  The variable
             * declarations and the code that uses them are written
             * out later from this stored information.
             */

            while (rs.next()) {
                // Columns come back in the select-list order of METAQUERY1: name, type code,
                // extent, decimals.
                fieldName = rs.getString(1);
                // Numeric type code, turned into a label by the switch below and into a 4GL data
                // type in the declaration pass.
                sqlType = rs.getInt(2);
                // Values above 0 mark an array field with that many elements; every later pass
                // branches on that test, and the size split below only applies above 1.
                sqlArraySize = rs.getInt(3);
                // Decimal places, used only to build the randomDecimal calls.
                decimalPlaces = rs.getInt(4);

                // Has to be reset here, otherwise the result for the previous field would carry
                // over.
                fieldShouldBeIgnored = false;

                /*
                 * Check to see if the current field is in the list
                 * of fields to ignore.  If it is, skip it.
                 */

                for (int i = 0; i < IGNOREDFIELDS.length; i++) {
                    // Case-insensitive match, so UserNum or USERNUM is skipped just like usernum.
                    if (fieldName.
                        equalsIgnoreCase(IGNOREDFIELDS[i]))
                    {
                        fieldShouldBeIgnored = true;
                        break;
                    }
                }

                /*
                 * If we haven't found the field in the list of fields
                 * to ignore, check to see if the field is in the
                 * list of fields to use.  If not, exclude it.
                 * Don't bother with the check if we already know we're
                 * going to exclude it.
                 */

                if (!fieldShouldBeIgnored &&
                        (specificNameVector.size() != 0)) {
                    // When a field list was given, a field is dropped unless some entry matches it
                    // without regard to case. For example with -Dfields=amount only amount
                    // survives, apart from nothing else.
                    fieldShouldBeIgnored = true;
                    enames = specificNameVector.elements();
                    while (enames.hasMoreElements()) {
                        fName = (String) enames.nextElement();
                        if (fName.equalsIgnoreCase(fieldName)) {
                            fieldShouldBeIgnored = false;
                            break;
                        }
                    }
                    enames = null;
                }

                if (!fieldShouldBeIgnored) {
                    // Looks up the size by the catalog's spelling of the name. A field the
                    // metadata did not report stops the run with status 1, since no size can be
                    // derived for it.
                    tsize = (Integer) dbmdHash.get(fieldName);
                    if (tsize == null) {
                        System.out.println("Unable to find field " +
                            fieldName +
                            " in DatabaseMetaData result set");
                        // The result set is closed before exiting.
                        rs.close();
                        System.exit(1);
                    } else {
                        sqlSize = tsize.intValue();
                    }

                    // The reported size is shared among the array's elements. Size 30 with extent
                    // 3 gives 10 per element; size 2 with extent 3 divides to 0 and is raised to
                    // 1, so no element gets a size of 0.
                    if (sqlArraySize > 1) {
                        sqlSize = sqlSize / sqlArraySize;
                        if (sqlSize == 0) {
                            sqlSize = 1;
                        }
                    }

                    // Stored before the type check, so unsupported types also occupy a slot. Later
                    // passes skip them with the same type test, and j stays equal to the field's
                    // position among the kept fields.
                    nameVector.add(fieldName);
                    typeVector.add(new Integer(sqlType));
                    sizeVector.add(new Integer(sqlSize));
                    arraySizeVector.add(new Integer(sqlArraySize));
                    decimalPlaceVector.add(new Integer(decimalPlaces));

                    // Maps the catalog type code to a label used only in messages. Any code not
                    // listed exits with status 2, so by the time writing starts every stored code
                    // is one of these sixteen.
                    switch (sqlType) {
                        case 41:
                            sqlTypeString = "Bigint/Int64";
                            break;
                        case 18:
                            sqlTypeString = "Blob";
                            break;
                        case 31:
                            sqlTypeString = "Char";
                            break;
                        case 19:
                            sqlTypeString = "Clob";
                            break;
                        case 2:
                            sqlTypeString = "Date";
                            break;
                        case 5:
                            sqlTypeString = "Decimal/Numeric";
                            break;
                        case 25:
                            sqlTypeString = "Double/Float";
                            break;
                        case 4:
                            sqlTypeString = "Integer";
                            break;
                        case 24:
                            sqlTypeString = "Real";
                            break;
                        case 22:
                            sqlTypeString = "Smallint";
                            break;
                        case 33:
                            sqlTypeString = "Time";
                            break;
                        case 34:
                            sqlTypeString = "Datetime";
                            break;
                        case 21:
                            sqlTypeString = "Tinyint";
                            break;
                        case 1:
                            sqlTypeString = "Varchar";
                            break;
                        case 3:
                            sqlTypeString = "Logical/Boolean";
                            break;
                        case 40:
                            sqlTypeString = "DateTimeTZ";
                            break;
                        default:
                            System.out.println("Unrecognized data type: " +
                                                sqlType +
                                                " on field " + fieldName);
                            // The field has already been added to the vectors, but no 4GL text has
                            // been written yet when this exit runs.
                            System.exit(2);
                    }

                    /*
                     * These data types are not supported and
                     * will not be populated.
                     */

                    if ((sqlType == 21) ||
                        (sqlType == 22) ||
                        (sqlType == 24) ||
                        (sqlType == 31) ||
                        (sqlType == 25) ||
                        (sqlType == 25) ||
                        (sqlType == 33))
                    {
                        // Tinyint, Smallint, Real, Char, Double/Float and Time fields get this
                        // notice; every writing pass below skips the same codes.
                        System.out.println("Field " + fieldName +
                                           " is declared to be of type " +
                                           sqlTypeString +
                                           " (type=" + sqlType +
                                           ") and will not " +
                                           "be populated");
                        // The field has already been stored in the vectors, so this only ends the
                        // current row's processing.
                        continue;
                    }


                }
            }

            // All database work ends here, before any output is written, so no connection is held
            // while the 4GL text is produced.
            rs.close();
            dbmdrs.close();
            st.close();
            con.close();

            // Empty when the catalog returned no rows for the name, but also when IGNOREDFIELDS
            // and -Dfields removed every field; both cases exit with status 2 under the same
            // message.
            if (typeVector.size() == 0) {
                System.out.println("Table " + schemaName + "." +
                    tableName + " not found");
                System.exit(2);
            }

            /*
             * Open the source 4GL file
             */
            try {
                // Opened in append mode, so anything already in the file stays ahead of the
                // generated text. The appended code uses names it never declares, such as usernum,
                // numQueries, driverfile, randomGen and the timing totals, so the file has to
                // define them before this text.
                fileOut = new FileOutputStream(source4GL, true);
                srcFileHandle = new PrintWriter(fileOut);
            }
            catch (FileNotFoundException fnf) {
                // FileOutputStream raises FileNotFoundException whenever the path cannot be opened
                // or created for writing, not only when the file does not exist.
                System.out.println("Error - 4GL source file '" +
                                    source4GL +
                                    "' not found");
                // The run stops here before any text is written.
                System.exit(1);
            }
            catch (IOException e) {
                System.out.println("IO Exception received when opening " +
                                    source4GL);
                System.exit(1);
            }

            /*
             * Write out the declarations of the interim variables
             * that hold the random values used by the 'assign'
             * statements.  Unsupported data types get no variable;
             * array fields get one variable per extent.
             */

            srcFileHandle.println("/* Interim variables to allow one assign */");
            srcFileHandle.println();

            // Declaration pass: one no-undo variable per supported scalar field and one per
            // element of an array field, named from the field's position j. For example field 3
            // with extent 4 gives field3val_1 through field3val_4, a scalar field 5 gives
            // field5val.
            for (int j = 1; j < typeVector.size()+1; j++) {
                // Values are read back with j-1 because j counts from 1 for the 4GL names while
                // vectors count from 0.
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                // Skips exactly the codes the metadata loop reported as not populated, so those
                // fields get no variable but still use up their number j.
                if ((sqlType == 21) ||
                    (sqlType == 22) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 25) ||
                    (sqlType == 25) ||
                    (sqlType == 33))
                {
                    // Ignore this variable
                } else if (sqlArraySize > 0) {
                    // An extent above zero means an array field; each element gets its own
                    // variable, k running from 1 to the extent.
                    for (int k = 1; k <= sqlArraySize; k++) {
                        srcFileHandle.print("define variable field" + j + "val_" + k + " as ");
                        switch (sqlType) {
                            case 2:
                                srcFileHandle.println("date no-undo.");
                                break;
                            case 1:
                                // Character, numeric and logical variables get an explicit initial
                                // value; date, datetime, datetime-tz and memptr variables do not.
                                srcFileHandle.println("character initial \"\" no-undo.");
                                break;
                            case 4:
                                srcFileHandle.println("integer initial 0 no-undo.");
                                break;
                            case 41:
                                srcFileHandle.println("int64 initial 0 no-undo.");
                                break;
                            case 34:
                                srcFileHandle.println("datetime no-undo.");
                                break;
                            case 5:
                                srcFileHandle.println("decimal initial 0.0 no-undo.");
                                break;
                            case 3:
                                srcFileHandle.println("logical initial false no-undo.");
                                break;
                            case 40:
                                srcFileHandle.println("datetime-tz no-undo.");
                                break;
                            default:
                                ;
                        }
                    }
                } else {
                    // Scalar fields: the 4GL type follows the catalog code, Varchar as character,
                    // Bigint as int64, Decimal as decimal, Logical as logical.
                    srcFileHandle.print("define variable field" + j + "val as ");
                    switch (sqlType) {
                        case 2:
                            srcFileHandle.println("date no-undo.");
                            break;
                        case 1:
                            srcFileHandle.println("character initial \"\" no-undo.");
                            break;
                        case 4:
                            srcFileHandle.println("integer initial 0 no-undo.");
                            break;
                        case 41:
                            srcFileHandle.println("int64 initial 0 no-undo.");
                            break;
                        case 34:
                            srcFileHandle.println("datetime no-undo.");
                            break;
                        case 5:
                            srcFileHandle.println("decimal initial 0.0 no-undo.");
                            break;
                        case 3:
                            srcFileHandle.println("logical initial false no-undo.");
                            break;
                        // BLOB and CLOB values are held in memptr variables; they are filled like
                        // the others but are later moved into the records with copy-lob, not with
                        // assign.
                        case 18:
                            srcFileHandle.println("memptr no-undo.");
                            break;
                        case 19:
                            srcFileHandle.println("memptr no-undo.");
                            break;
                        case 40:
                            srcFileHandle.println("datetime-tz no-undo.");
                            break;
                        default:
                            ;
                    }
                }
            }

            srcFileHandle.println();
            srcFileHandle.println("/* Set the target table name for error messages */");
            srcFileHandle.println();
            // Emits the four target table names as string assignments, e.g. encTableName =
            // "EncAbl5", which the loop's messages print.
            srcFileHandle.println("encTableName = \"" + encTablePrefix + tableNumber + "\".");
            srcFileHandle.println("encaudTableName = \"" + encAudTablePrefix + tableNumber + "\".");
            srcFileHandle.println("preTableName = \"" + preTablePrefix + tableNumber + "\".");
            srcFileHandle.println("postTableName = \"" + postTablePrefix + tableNumber + "\".");
            srcFileHandle.println();
            // Start of the run's total elapsed time, paired with totalEndTime after the loop.
            srcFileHandle.println("totalStartTime = mtime(now).");
            srcFileHandle.println();
            // The usernum and recordseq pairs come from the stream opened on driverfile; it is
            // closed again after the loop.
            srcFileHandle.println("input stream inputStream from value(driverfile) no-echo.");
            srcFileHandle.println();
            // In one-transaction mode the whole query loop is wrapped in the labelled block
            // oneXactBlock, so every line written after this is indented four more spaces.
            if (oneXactText.equalsIgnoreCase("true")) {
                srcFileHandle.println("oneXactBlock: do transaction:");
                indent = "    ";
            } else {
                indent = "";
            }
            // Repeats numQueries times; queriesExecuted counts the passes and feeds the progress
            // message, the last-query test and the averages.
            srcFileHandle.println(indent + "repeat queriesExecuted = 1 to numQueries:");
            // Both keys are cleared at the start of every pass, before the reader fills them.
            srcFileHandle.println(indent + "    usernum = 0.");
            srcFileHandle.println(indent + "    recordseq = 0.");
            srcFileHandle.println();
            // The emitted code treats a result of 0 as a pair read, BADVALUESREAD as an unreadable
            // token and ? as a condition worth one retry.
            srcFileHandle.println(indent + "    readerRc = getUsernumRecordseqPair().");
            // A ? result triggers exactly one more call before the checks below.
            srcFileHandle.println(indent + "    if (readerRc = ?) then do:");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        /* The ABL seems to throw some sort of error " +
                                            "condition");
            srcFileHandle.println(indent + "           that causes the return code to be set " +
                                            "to ?.  All we");
            srcFileHandle.println(indent + "           need to do is catch this and re-execute " +
                                            "the call to ");
            srcFileHandle.println(indent + "           getUsernumRecordseqPair() */");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        readerRc = getUsernumRecordseqPair().");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            // Nonzero results never reach the update. BADVALUESREAD prints the offending token and
            // line number and, with no quit, lets the repeat go on to the next pair.
            srcFileHandle.println(indent + "    if (readerRc <> 0) then do:");
            srcFileHandle.println(indent + "        if (readerRc = BADVALUESREAD) then do:");
            srcFileHandle.println(indent + "            message \"Invalid token\" badToken \"on line\" linecount.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "        else do:");
            if (oneXactText.equalsIgnoreCase("true")) {
                srcFileHandle.println(indent + "            message \"Unknown return from " +
                                                "getUsernumRecordseqPair():\"");
                srcFileHandle.println(indent + "                     readerRc.");
            } else {
                srcFileHandle.println(indent + "            message \"Unknown return from " +
                                                "getUsernumRecordseqPair():\"");
                srcFileHandle.println(indent + "                     readerRc.");
            }
            // Any other nonzero result ends the 4GL session with quit after printing the code.
            srcFileHandle.println(indent + "            quit.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    end.");
            // Per-query mode opens a transaction for each pair here; one-transaction mode uses a
            // plain do block that sits inside the outer transaction.
            if (oneXactText.equalsIgnoreCase("true")) {
                srcFileHandle.println(indent + "    else do:");
            } else {
                srcFileHandle.println(indent + "    else do transaction:");
            }
            // Body depth inside that block: 8 spaces per query, 12 in one-transaction mode.
            if (oneXactText.equalsIgnoreCase("true")) {
                indent = "            ";
            } else {
                indent = "        ";
            }
            srcFileHandle.println(indent + "message \"Usernum:\" usernum \"recordseq:\" recordseq.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "/* Execute the query for the shadow table */");
            srcFileHandle.println();
            // Finds the shadow record by both keys through the userrecord index with an exclusive
            // lock, so the same pass can change it in place.
            srcFileHandle.println(indent + "find first DictDB." + shadowTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "     DictDB." + shadowTablePrefix + tableNumber + ".usernum = usernum and");
            srcFileHandle.println(indent + "     DictDB." + shadowTablePrefix + tableNumber + ".recordseq = recordseq");
            srcFileHandle.println(indent + "         use-index userrecord exclusive-lock.");
            srcFileHandle.println();
            // Blocks are wrapped in 4GL preprocessor tests, so the second database TwoPCDB and
            // each target kind are compiled in or out by DB_HAS_2PC, DB_HAS_ENC_TABS,
            // DB_HAS_ENCAUD_TABS, DB_HAS_PRE_TABS and DB_HAS_POST_TABS. This Java code writes
            // every block regardless of how those names are set.
            srcFileHandle.println(indent + "&IF {&DB_HAS_2PC} = \"true\" &THEN");
            // The TwoPCDB shadow record is found by the same keys, index and lock when 2PC is
            // compiled in.
            srcFileHandle.println(indent + "    find first TwoPCDB." + shadowTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "         TwoPCDB." + shadowTablePrefix + tableNumber + ".usernum = usernum and");
            srcFileHandle.println(indent + "         TwoPCDB." + shadowTablePrefix + tableNumber + ".recordseq = recordseq");
            srcFileHandle.println(indent + "                 use-index userrecord exclusive-lock.");
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // This test checks only the DictDB shadow record.
            srcFileHandle.println(indent + "if available(DictDB." + shadowTablePrefix + tableNumber + ") then do:");
            // The recids before the update are saved here for the messages printed when the pass
            // finishes, either way.
            srcFileHandle.println(indent + "    origShadowRecid = recid(DictDB." + shadowTablePrefix + tableNumber + ").");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        orig2ShadowRecid = recid(TwoPCDB." + shadowTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            // Every found and equal flag starts true, so a target kind compiled out by its
            // preprocessor test contributes true to the and that forms recordsAreEqual and leaves
            // it unchanged.
            srcFileHandle.println(indent + "    encAndShadowAreEqual = true.");
            srcFileHandle.println(indent + "    encaudAndShadowAreEqual = true.");
            srcFileHandle.println(indent + "    preAndShadowAreEqual = true.");
            srcFileHandle.println(indent + "    postAndShadowAreEqual = true.");
            srcFileHandle.println();
            // The flags with a 2 in the name track the TwoPCDB copies in the same way.
            srcFileHandle.println(indent + "    enc2AndShadow2AreEqual = true.");
            srcFileHandle.println(indent + "    encaud2AndShadow2AreEqual = true.");
            srcFileHandle.println(indent + "    pre2AndShadow2AreEqual = true.");
            srcFileHandle.println(indent + "    post2AndShadow2AreEqual = true.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    encRecordFound = true.");
            srcFileHandle.println(indent + "    encaudRecordFound = true.");
            srcFileHandle.println(indent + "    preRecordFound = true.");
            srcFileHandle.println(indent + "    postRecordFound = true.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    enc2RecordFound = true.");
            srcFileHandle.println(indent + "    encaud2RecordFound = true.");
            srcFileHandle.println(indent + "    pre2RecordFound = true.");
            srcFileHandle.println(indent + "    post2RecordFound = true.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    /* Since we found the shadow record, we know there should be a");
            // The emitted 4GL comment names the real target tables, e.g. EncAbl5, EncAudAbl5,
            // PreAbl5 and PostAbl5.
            srcFileHandle.println(indent + "       corresponding record in the target tables (either " + encTablePrefix + tableNumber + ",");
            srcFileHandle.println(indent + "       " + encAudTablePrefix + tableNumber + ", " + preTablePrefix + tableNumber + " or " + postTablePrefix + tableNumber + ") */");
            srcFileHandle.println();
            // Each enabled target kind clears its own flags first, so they turn true only when its
            // record is found and buffer-compare reports equality.
            srcFileHandle.println(indent + "    &IF {&DB_HAS_ENC_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "        encRecordFound = false.");
            srcFileHandle.println(indent + "        encAndShadowAreEqual = false.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "            enc2RecordFound = false.");
            srcFileHandle.println(indent + "            enc2AndShadow2AreEqual = false.");
            srcFileHandle.println(indent + "        &ENDIF");
            srcFileHandle.println();
            // Same key lookup, index and exclusive lock as the shadow find, against the Enc table
            // with the same number.
            srcFileHandle.println(indent + "        find first DictDB." + encTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "             DictDB." + encTablePrefix + tableNumber + ".usernum = usernum and");
            srcFileHandle.println(indent + "             DictDB." + encTablePrefix + tableNumber + ".recordseq = recordseq");
            srcFileHandle.println(indent + "                 use-index userrecord exclusive-lock.");
            srcFileHandle.println();
            // When the Enc record exists its recid is saved and it is compared with the shadow.
            // When it does not, encRecordFound stays false, though recordFound may still be made
            // true by another kind.
            srcFileHandle.println(indent + "        if available(DictDB." + encTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "            origEncRecid = recid(DictDB." + encTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "            encRecordFound = true.");
            // buffer-compare saves its logical result in encAndShadowAreEqual, which then feeds
            // recordsAreEqual.
            srcFileHandle.println(indent + "            buffer-compare DictDB." + shadowTablePrefix +
                                                tableNumber + " to DictDB." + encTablePrefix + tableNumber);
            srcFileHandle.println(indent + "                save result in encAndShadowAreEqual.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        &IF {&DB_HAS_2PC} = \"true\" &THEN");
            // The TwoPCDB Enc lookup gets four extra spaces because it sits inside the nested 2PC
            // test.
            srcFileHandle.println(indent + "    " + "        find first TwoPCDB." + encTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "    " + "             TwoPCDB." + encTablePrefix + tableNumber + ".usernum = usernum and");
            srcFileHandle.println(indent + "    " + "             TwoPCDB." + encTablePrefix + tableNumber + ".recordseq = recordseq");
            srcFileHandle.println(indent + "    " + "                 use-index userrecord exclusive-lock.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "            if available(TwoPCDB." + encTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "                orig2EncRecid = recid(TwoPCDB." + encTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "                enc2RecordFound = true.");
            srcFileHandle.println(indent + "                buffer-compare TwoPCDB." + shadowTablePrefix +
                                                tableNumber + " to");
            srcFileHandle.println(indent + "                    TwoPCDB." + encTablePrefix + tableNumber);
            srcFileHandle.println(indent + "                    save result in enc2AndShadow2AreEqual.");
            srcFileHandle.println(indent + "            end.");
            srcFileHandle.println(indent + "        &ENDIF");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            // EncAud block: the same reset, find and compare steps as the Enc block, using the
            // EncAud prefix and its own recid and flag variables.
            srcFileHandle.println(indent + "    &IF {&DB_HAS_ENCAUD_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "        encaudRecordFound = false.");
            srcFileHandle.println(indent + "        encaudAndShadowAreEqual = false.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "            encaud2RecordFound = false.");
            srcFileHandle.println(indent + "            encaud2AndShadow2AreEqual = false.");
            srcFileHandle.println(indent + "        &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        find first DictDB." + encAudTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "             DictDB." + encAudTablePrefix + tableNumber + ".usernum = usernum and");
            srcFileHandle.println(indent + "             DictDB." + encAudTablePrefix + tableNumber + ".recordseq = recordseq");
            srcFileHandle.println(indent + "                 use-index userrecord exclusive-lock.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        if available(DictDB." + encAudTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "            origEncaudRecid = recid(DictDB." + encAudTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "            encaudRecordFound = true.");
            srcFileHandle.println(indent + "            buffer-compare DictDB." + shadowTablePrefix + tableNumber + " to");
            srcFileHandle.println(indent + "                DictDB." + encAudTablePrefix + tableNumber);
            srcFileHandle.println(indent + "                save result in encaudAndShadowAreEqual.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "            find first TwoPCDB." + encAudTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "                TwoPCDB." + encAudTablePrefix + tableNumber + ".usernum = usernum and");
            srcFileHandle.println(indent + "                TwoPCDB." + encAudTablePrefix + tableNumber + ".recordseq = recordseq");
            srcFileHandle.println(indent + "                    use-index userrecord exclusive-lock.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "            if available(TwoPCDB." + encAudTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "                orig2EncaudRecid = recid(TwoPCDB." + encAudTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "                encaud2RecordFound = true.");
            srcFileHandle.println(indent + "                buffer-compare TwoPCDB." + shadowTablePrefix + tableNumber + " to");
            srcFileHandle.println(indent + "                    TwoPCDB." + encAudTablePrefix + tableNumber);
            srcFileHandle.println(indent + "                    save result in encaud2AndShadow2AreEqual.");
            srcFileHandle.println(indent + "            end.");
            srcFileHandle.println(indent + "        &ENDIF");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            // Pre block, identical in shape to the Enc and EncAud blocks.
            srcFileHandle.println(indent + "    &IF {&DB_HAS_PRE_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "        preRecordFound = false.");
            srcFileHandle.println(indent + "        preAndShadowAreEqual = false.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "            pre2RecordFound = false.");
            srcFileHandle.println(indent + "            pre2AndShadow2AreEqual = false.");
            srcFileHandle.println(indent + "        &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        find first DictDB." + preTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "            DictDB." + preTablePrefix + tableNumber + ".usernum = usernum and");
            srcFileHandle.println(indent + "            DictDB." + preTablePrefix + tableNumber + ".recordseq = recordseq");
            srcFileHandle.println(indent + "                use-index userrecord exclusive-lock.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        if available(DictDB." + preTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "            origPreRecid = recid(DictDB." + preTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "            preRecordFound = true.");
            srcFileHandle.println(indent + "            buffer-compare DictDB." + shadowTablePrefix + tableNumber + " to DictDB." + preTablePrefix + tableNumber);
            srcFileHandle.println(indent + "                save result in preAndShadowAreEqual.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "            find first TwoPCDB." + preTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "                TwoPCDB." + preTablePrefix + tableNumber + ".usernum = usernum and");
            srcFileHandle.println(indent + "                TwoPCDB." + preTablePrefix + tableNumber + ".recordseq = recordseq");
            srcFileHandle.println(indent + "                    use-index userrecord exclusive-lock.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "            if available(TwoPCDB." + preTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "                orig2PreRecid = recid(TwoPCDB." + preTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "                pre2RecordFound = true.");
            srcFileHandle.println(indent + "                buffer-compare TwoPCDB." + shadowTablePrefix + tableNumber + " to");
            srcFileHandle.println(indent + "                    TwoPCDB." + preTablePrefix + tableNumber);
            srcFileHandle.println(indent + "                    save result in pre2AndShadow2AreEqual.");
            srcFileHandle.println(indent + "            end.");
            srcFileHandle.println(indent + "        &ENDIF");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            // Post block, the last of the four target kinds checked before the update.
            srcFileHandle.println(indent + "    &IF {&DB_HAS_POST_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "        postRecordFound = false.");
            srcFileHandle.println(indent + "        postAndShadowAreEqual = false.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "            post2RecordFound = false.");
            srcFileHandle.println(indent + "            post2AndShadow2AreEqual = false.");
            srcFileHandle.println(indent + "        &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        find first DictDB." + postTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "             DictDB." + postTablePrefix + tableNumber + ".usernum = usernum and");
            srcFileHandle.println(indent + "             DictDB." + postTablePrefix + tableNumber + ".recordseq = recordseq");
            srcFileHandle.println(indent + "                 use-index userrecord exclusive-lock.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        if available(DictDB." + postTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "            origPostRecid = recid(DictDB." + postTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "            postRecordFound = true.");
            srcFileHandle.println(indent + "            buffer-compare DictDB." + shadowTablePrefix + tableNumber + " to DictDB." + postTablePrefix + tableNumber);
            srcFileHandle.println(indent + "                save result in postAndShadowAreEqual.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "        &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "            find first TwoPCDB." + postTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "                 TwoPCDB." + postTablePrefix + tableNumber + ".usernum = usernum and");
            srcFileHandle.println(indent + "                 TwoPCDB." + postTablePrefix + tableNumber + ".recordseq = recordseq");
            srcFileHandle.println(indent + "                     use-index userrecord exclusive-lock.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "            if available(TwoPCDB." + postTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "                orig2PostRecid = recid(TwoPCDB." + postTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "                post2RecordFound = true.");
            srcFileHandle.println(indent + "                buffer-compare TwoPCDB." + shadowTablePrefix + tableNumber + " to");
            srcFileHandle.println(indent + "                    TwoPCDB." + postTablePrefix + tableNumber);
            srcFileHandle.println(indent + "                    save result in post2AndShadow2AreEqual.");
            srcFileHandle.println(indent + "            end.");
            srcFileHandle.println(indent + "        &ENDIF");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            // With 2PC the equality has to hold for both databases across all four kinds;
            // otherwise only the DictDB flags take part.
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        recordsAreEqual =");
            srcFileHandle.println(indent + "           encAndShadowAreEqual and enc2AndShadow2AreEqual and");
            srcFileHandle.println(indent + "           encaudAndShadowAreEqual and encaud2AndShadow2AreEqual and");
            srcFileHandle.println(indent + "           preAndShadowAreEqual and pre2AndShadow2AreEqual and");
            srcFileHandle.println(indent + "           postAndShadowAreEqual and post2AndShadow2AreEqual.");
            srcFileHandle.println(indent + "    &ELSE");
            srcFileHandle.println(indent + "        recordsAreEqual =");
            srcFileHandle.println(indent + "           encAndShadowAreEqual and encaudAndShadowAreEqual and");
            srcFileHandle.println(indent + "           preAndShadowAreEqual and postAndShadowAreEqual.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            // True when at least one kind's record was found. A kind compiled out keeps the true
            // given above and so makes this true by itself.
            srcFileHandle.println(indent + "    recordFound =");
            srcFileHandle.println(indent + "        encRecordFound or encaudRecordFound or");
            srcFileHandle.println(indent + "        preRecordFound or postRecordFound.");
            srcFileHandle.println();
            // The update runs only when the targets matched the shadow beforehand; otherwise the
            // else branch written further down reports which lookup or comparison failed.
            srcFileHandle.println(indent + "    if (recordFound and recordsAreEqual) then do:");
            // Body depth for the update section: 12 spaces per query, 16 in one-transaction mode.
            if (oneXactText.equalsIgnoreCase("true")) {
                indent = "                ";
            } else {
                indent = "            ";
            }
            // Value pass: for each supported field, or each element of an array field, emits a
            // choice between ? and a random value for its interim variable. Generating the values
            // once here is what lets every table later receive identical data.
            for (int j = 1; j < typeVector.size()+1; j++) {
                // Reads the field's stored attributes by j-1; sqlSize here is the per-element size
                // computed in the metadata loop.
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlSize = ((Integer) sizeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                decimalPlaces = ((Integer) decimalPlaceVector.elementAt(j-1)).intValue();

                // Same type test as the declaration pass, so no value is generated for a variable
                // that was never declared.
                if ((sqlType == 21) ||
                    (sqlType == 22) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 25) ||
                    (sqlType == 25) ||
                    (sqlType == 33))
                {
                    // Ignore this variable
                } else {
                    // Array fields get one null-or-random choice per element, so elements of one
                    // field can differ and some can be ? while others are not.
                    if (sqlArraySize > 0) {
                        for (int k = 1; k <= sqlArraySize; k++) {
                            // nullpct is baked in as a literal: with -Dnullpct=25 the emitted test
                            // reads randomGen(1, 100) <= 25, and when it holds the variable gets ?
                            // instead of a random value.
                            srcFileHandle.println(indent + "    if (randomGen(1, 100) <= " + nullPercent + ") then do:");
                            srcFileHandle.println(indent + "        field" + j + "val_" + k + " = ?.");
                            srcFileHandle.println(indent + "    end.");
                            srcFileHandle.println(indent + "    else do:");
                            switch (sqlType) {
                                case 2:
                                    srcFileHandle.println(indent + "        field" + j + "val_" + k +
                                                                " = randomDate() no-error.");
                                    srcFileHandle.println(indent + "    end.");
                                    break;
                                case 1:
                                    // Text length is half the per-element size: a Varchar of size
                                    // 80 becomes randomText(40), and an extent-3 field of total
                                    // size 240 also gets randomText(40) per element.
                                    srcFileHandle.println(indent + "        field" + j + "val_" + k +
                                                                " = randomText(" + sqlSize/2 + ") no-error.");
                                    srcFileHandle.println(indent + "    end.");
                                    break;
                                case 4:
                                    srcFileHandle.println(indent + "        field" + j + "val_" + k +
                                                                " = randomInteger() no-error.");
                                    srcFileHandle.println(indent + "    end.");
                                    break;
                                case 41:
                                    srcFileHandle.println(indent + "        field" + j + "val_" + k +
                                                                " = randomInt64() no-error.");
                                    srcFileHandle.println(indent + "    end.");
                                    break;
                                case 34:
                                    srcFileHandle.println(indent + "        field" + j + "val_" + k +
                                                                " = randomDatetime() no-error.");
                                    srcFileHandle.println(indent + "    end.");
                                    break;
                                case 5:
                                    // Decimal places from the catalog are passed through, so a
                                    // field with two decimals gets randomDecimal(2).
                                    srcFileHandle.println(indent + "        field" + j + "val_" + k +
                                                                " = randomDecimal(" + decimalPlaces + ") " +
                                                                "no-error.");
                                    srcFileHandle.println(indent + "    end.");
                                    break;
                                case 3:
                                    srcFileHandle.println(indent + "        field" + j + "val_" + k +
                                                                " = randomLogical() no-error.");
                                    srcFileHandle.println(indent + "    end.");
                                    break;
                                case 18:
                                    // BLOB and CLOB generators receive the full per-element size,
                                    // unlike text, which receives half.
                                    srcFileHandle.println(indent + "        field" + j + "val_" + k +
                                                                " = randomBlob(" + sqlSize + ") no-error.");
                                    srcFileHandle.println(indent + "    end.");
                                    break;
                                case 19:
                                    srcFileHandle.println(indent + "        field" + j + "val_" + k +
                                                                " = randomClob(" + sqlSize + ") no-error.");
                                    srcFileHandle.println(indent + "    end.");
                                    break;
                                case 40:
                                    srcFileHandle.println(indent + "        field" + j + "val_" + k +
                                                                " = randomDatetimeTZ() no-error.");
                                    srcFileHandle.println(indent + "    end.");
                                    break;
                                default:
                                    ;
                            }
                        }
                    } else {
                        // Scalar form of the same choice, writing fieldjval without an element
                        // suffix.
                        srcFileHandle.println(indent + "    if (randomGen(1, 100) <= " + nullPercent + ") then do:");
                        srcFileHandle.println(indent + "        field" + j + "val = ?.");
                        srcFileHandle.println(indent + "    end.");
                        srcFileHandle.println(indent + "    else do:");
                        switch (sqlType) {
                            case 2:
                                srcFileHandle.println(indent + "        field" + j +
                                                            "val = randomDate() no-error.");
                                srcFileHandle.println(indent + "    end.");
                                break;
                            case 1:
                                srcFileHandle.println(indent + "        field" + j +
                                                            "val = randomText(" + sqlSize/2 + ") no-error.");
                                srcFileHandle.println(indent + "    end.");
                                break;
                            case 4:
                                srcFileHandle.println(indent + "        field" + j +
                                                            "val = randomInteger() no-error.");
                                srcFileHandle.println(indent + "    end.");
                                break;
                            case 41:
                                srcFileHandle.println(indent + "        field" + j +
                                                            "val = randomInt64() no-error.");
                                srcFileHandle.println(indent + "    end.");
                                break;
                            case 34:
                                srcFileHandle.println(indent + "        field" + j +
                                                            "val = randomDatetime() no-error.");
                                srcFileHandle.println(indent + "    end.");
                                break;
                            case 5:
                                srcFileHandle.println(indent + "        field" + j +
                                                            "val = randomDecimal(" + decimalPlaces + ") " +
                                                            "no-error.");
                                srcFileHandle.println(indent + "    end.");
                                break;
                            case 3:
                                srcFileHandle.println(indent + "        field" + j +
                                                            "val = randomLogical() no-error.");
                                srcFileHandle.println(indent + "    end.");
                                break;
                            case 18:
                                srcFileHandle.println(indent + "        field" + j +
                                                            "val = randomBlob(" + sqlSize + ") no-error.");
                                srcFileHandle.println(indent + "    end.");
                                break;
                            case 19:
                                srcFileHandle.println(indent + "        field" + j +
                                                            "val = randomClob(" + sqlSize + ") no-error.");
                                srcFileHandle.println(indent + "    end.");
                                break;
                            case 40:
                                srcFileHandle.println(indent + "        field" + j +
                                                            "val = randomDatetimeTZ() no-error.");
                                srcFileHandle.println(indent + "    end.");
                                break;
                            default:
                                ;
                        }
                    }
                    srcFileHandle.println();
                }
            }
            // The shadow timing starts after every value has been generated, so generation time is
            // not counted in it.
            srcFileHandle.println(indent + "    shadowQueryStartTime = mtime(now).");
            srcFileHandle.println();

            // Reset so the DictDB shadow pass opens a fresh assign statement.
            assignVerbWritten = false;

            // Assign pass for the DictDB shadow table: one assign statement lists every supported
            // non-LOB field, array elements as name[k], each set from its interim variable.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                // Adds codes 18 and 19 to the skip list; LOB fields are written by the copy-lob
                // pass that follows, not by assign.
                if ((sqlType == 21) ||
                    (sqlType == 22) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 25) ||
                    (sqlType == 25) ||
                    (sqlType == 33) ||
                    (sqlType == 18) ||
                    (sqlType == 19))
                {
                // Ignore - either not supported or handled separately
                } else if (sqlArraySize > 0) {
                    for (int k = 1; k <= sqlArraySize; k++) {
                        if (!assignVerbWritten) {
                            // Only the first line carries the assign keyword; the rest are
                            // indented to line up as continuation lines of the same statement,
                            // e.g. DictDB.ShadowAbl5.qty[2] = field4val_2.
                            srcFileHandle.println(indent + "    assign DictDB." + shadowTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                            assignVerbWritten = true;
                        } else {
                            srcFileHandle.println(indent + "           DictDB." + shadowTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                        }
                    }
                } else {
                    if (!assignVerbWritten) {
                        // Scalar fields are written without a subscript, e.g.
                        // DictDB.ShadowAbl5.name = field2val.
                        srcFileHandle.println(indent + "    assign DictDB." + shadowTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                        assignVerbWritten = true;
                    } else {
                        srcFileHandle.println(indent + "           DictDB." + shadowTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                    }
                }
            }

            // Ends the single assign statement; no-error leaves any failure in error-status for
            // the check written below instead of raising it.
            srcFileHandle.println(indent + "    no-error.");


            // Tracks whether the blank line before the copy-lob lines has been printed, so it
            // appears once and only when a LOB field exists.
            LOBFieldFound = false;

            // LOB pass for the DictDB shadow table: each BLOB or CLOB field, or each element of
            // one, gets a copy-lob from its memptr variable.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 18) ||
                    (sqlType == 19))
                {
                    if (!LOBFieldFound) {
                        srcFileHandle.println();
                        LOBFieldFound = true;
                    }
                    if (sqlArraySize > 0) {
                        for (int k = 1; k <= sqlArraySize; k++) {
                            srcFileHandle.println("        copy-lob from field" + j + "val_" + k +
                                                    " to DictDB." + shadowTablePrefix +
                                                    tableNumber + "." + fieldName + ".");
                        }
                    } else {
                        // Shadow LOB copies are written with a fixed eight-space indent instead of
                        // the indent variable.
                        srcFileHandle.println("        copy-lob from field" + j + "val to DictDB." + shadowTablePrefix + tableNumber + "." + fieldName + ".");
                    }
                }
            }

            srcFileHandle.println();
            // Depth for the error check after the shadow update: 16 spaces per query, 20 in
            // one-transaction mode.
            if (oneXactText.equalsIgnoreCase("true")) {
                indent = "                    ";
            } else {
                indent = "                ";
            }
            // updateFailed is cleared just before each check, so it holds the outcome of the most
            // recent checked statement when the commit decision reads it.
            srcFileHandle.println(indent + "updateFailed = false.");
            // error-status:error reflects the no-error assign above; get-number(1) gives the first
            // error number for the message.
            srcFileHandle.println(indent + "if error-status:error then do:");
            srcFileHandle.println(indent + "    errorCode = error-status:get-number(1).");
            srcFileHandle.println(indent + "    message \"DictDB.Shadow update failed - error:\"");
            srcFileHandle.println(indent + "             errorCode.");
            srcFileHandle.println(indent + "    updateFailed = true.");
            // A failed update records recid 0 instead of the record's recid.
            srcFileHandle.println(indent + "    shadowRecid = 0.");
            srcFileHandle.println(indent + "end.");
            srcFileHandle.println(indent + "else do:");
            // The recid is taken before release, while the buffer still holds the record, so the
            // record can be found again for the second comparison.
            srcFileHandle.println(indent + "    shadowRecid = recid(DictDB." + shadowTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "    release DictDB." + shadowTablePrefix + tableNumber + " no-error.");
            srcFileHandle.println(indent + "end.");
            srcFileHandle.println();
            // The TwoPCDB shadow update is emitted only for 2PC builds and reads the same interim
            // variables, so both databases receive identical values.
            srcFileHandle.println(indent + "&IF {&DB_HAS_2PC} = \"true\" &THEN");

            // Reset so the TwoPCDB shadow pass opens its own assign statement.
            assignVerbWritten = false;

            // Assign pass for the TwoPCDB shadow table, the same shape as the DictDB one with the
            // database name changed.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 21) ||
                    (sqlType == 22) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 25) ||
                    (sqlType == 25) ||
                    (sqlType == 33) ||
                    (sqlType == 18) ||
                    (sqlType == 19))
                {
                // Ignore - either not supported or handled separately
                } else if (sqlArraySize > 0) {
                    for (int k = 1; k <= sqlArraySize; k++) {
                        if (!assignVerbWritten) {
                            srcFileHandle.println(indent + "    assign TwoPCDB." + shadowTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                            assignVerbWritten = true;
                        } else {
                            srcFileHandle.println(indent + "           TwoPCDB." + shadowTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                        }
                    }
                } else {
                    if (!assignVerbWritten) {
                        srcFileHandle.println(indent + "    assign TwoPCDB." + shadowTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                        assignVerbWritten = true;
                    } else {
                        srcFileHandle.println(indent + "           TwoPCDB." + shadowTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                    }
                }
            }
            // Closes the TwoPCDB shadow assign with no-error for the check below.
            srcFileHandle.println(indent + "    no-error.");


            // Reset so the TwoPCDB LOB pass prints its own leading blank line.
            LOBFieldFound = false;

            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 18) ||
                    (sqlType == 19))
                {
                    if (!LOBFieldFound) {
                        srcFileHandle.println();
                        LOBFieldFound = true;
                    }
                    if (sqlArraySize > 0) {
                        for (int k = 1; k <= sqlArraySize; k++) {
                            srcFileHandle.println("        copy-lob from field" + j + "val_" + k +
                                                    " to TwoPCDB." + shadowTablePrefix + tableNumber +
                                                    "." + fieldName + ".");
                        }
                    } else {
                        srcFileHandle.println("        copy-lob from field" + j + "val to TwoPCDB." + shadowTablePrefix + tableNumber + "." + fieldName + ".");
                    }

                }
            }

            srcFileHandle.println();
            if (oneXactText.equalsIgnoreCase("true")) {
                indent = "                    ";
            } else {
                indent = "                ";
            }
            // Same error check as for DictDB, four spaces deeper because it sits inside the 2PC
            // test, setting shadow2Recid.
            srcFileHandle.println(indent + "    updateFailed = false.");
            srcFileHandle.println(indent + "    if error-status:error then do:");
            srcFileHandle.println(indent + "        errorCode = error-status:get-number(1).");
            srcFileHandle.println(indent + "        message \"TwoPCDB.Shadow update failed - error:\"");
            srcFileHandle.println(indent + "                 errorCode.");
            srcFileHandle.println(indent + "        updateFailed = true.");
            srcFileHandle.println(indent + "        shadow2Recid = 0.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println(indent + "    else do:");
            srcFileHandle.println(indent + "        shadow2Recid = recid(TwoPCDB." + shadowTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "        release TwoPCDB." + shadowTablePrefix + tableNumber + " no-error.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // Taken after both shadow updates, so the shadow time covers DictDB and, with 2PC,
            // TwoPCDB.
            srcFileHandle.println(indent + "shadowQueryEndTime = mtime(now).");
            srcFileHandle.println();
            srcFileHandle.println(indent + "/* Calculate the delta time and do some bookkeeping */");
            srcFileHandle.println();
            // Elapsed time is end minus start; a negative difference is set to 0 so it cannot
            // lower the minimum or the total.
            srcFileHandle.println(indent + "deltaTime = shadowQueryEndTime - shadowQueryStartTime.");
            srcFileHandle.println(indent + "if (deltaTime < 0) then do:");
            srcFileHandle.println(indent + "    deltaTime = 0.");
            srcFileHandle.println(indent + "end.");
            srcFileHandle.println();
            // The per-query time is printed only when debugFlag is true.
            srcFileHandle.println(indent + "if (debugFlag) then do:");
            srcFileHandle.println(indent + "    message \"Shadow query time (msec):\" deltaTime.");
            srcFileHandle.println(indent + "end.");
            srcFileHandle.println();
            // Running minimum, maximum and total across passes; the total is divided by
            // queriesExecuted in the summary after the loop.
            srcFileHandle.println(indent + "if (deltaTime < shadowMinTime) then do:");
            srcFileHandle.println(indent + "    shadowMinTime = deltaTime.");
            srcFileHandle.println(indent + "end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "if (deltaTime > shadowMaxTime) then do:");
            srcFileHandle.println(indent + "    shadowMaxTime = deltaTime.");
            srcFileHandle.println(indent + "end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "shadowTotalTime = shadowTotalTime + deltaTime.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "/* We've updated the shadow record, now update the target */");
            srcFileHandle.println();
            // Each target kind's update is timed between its own start and end times, inside its
            // own preprocessor test, so those variables are touched only when that kind is
            // compiled in.
            srcFileHandle.println(indent + "&IF {&DB_HAS_ENC_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "    encQueryStartTime = mtime(now).");
            srcFileHandle.println();

            // Same depth as the shadow update, so each target block lines up with it.
            if (oneXactText.equalsIgnoreCase("true")) {
                indent = "                    ";
            } else {
                indent = "                ";
            }

            // Reset so the DictDB Enc pass opens its own assign statement.
            assignVerbWritten = false;

            // Assign pass for the DictDB Enc table: the same fields and interim variables as the
            // shadow, so both hold identical values afterwards.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 21) ||
                    (sqlType == 22) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 25) ||
                    (sqlType == 25) ||
                    (sqlType == 33) ||
                    (sqlType == 18) ||
                    (sqlType == 19))
                {
                // Ignore - either not supported or handled separately
                } else if (sqlArraySize > 0) {
                    for (int k = 1; k <= sqlArraySize; k++) {
                        if (!assignVerbWritten) {
                            srcFileHandle.println(indent + "    assign DictDB." + encTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                            assignVerbWritten = true;
                        } else {
                            srcFileHandle.println(indent + "           DictDB." + encTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                        }
                    }
                } else {
                    if (!assignVerbWritten) {
                        srcFileHandle.println(indent + "    assign DictDB." + encTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                        assignVerbWritten = true;
                    } else {
                        srcFileHandle.println(indent + "           DictDB." + encTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                    }
                }
            }
            // Ends the DictDB Enc assign; errors are left in error-status for the check below.
            srcFileHandle.println(indent + "    no-error.");

            // LOB pass for the DictDB Enc table, copying from the same memptr variables used for
            // the shadow.
            LOBFieldFound = false;

            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 18) ||
                    (sqlType == 19))
                {
                    if (!LOBFieldFound) {
                        srcFileHandle.println();
                        LOBFieldFound = true;
                    }
                    if (sqlArraySize > 0) {
                        for (int k = 1; k <= sqlArraySize; k++) {
                            // Enc LOB copies use the indent variable, so they line up with the Enc
                            // assign.
                            srcFileHandle.println(indent + "    copy-lob from " +
                                                    "field" + j + "val_" + k +
                                                    " to DictDB." + encTablePrefix +
                                                    tableNumber + "." + fieldName + ".");
                        }
                    } else {
                        srcFileHandle.println(indent + "    copy-lob from " +
                                                "field" + j + "val to DictDB." +
                                                encTablePrefix + tableNumber + "." +
                                                fieldName + ".");
                    }
                }

            }

            srcFileHandle.println();
            srcFileHandle.println(indent + "    updateFailed = false.");
            srcFileHandle.println(indent + "    if error-status:error then do:");
            srcFileHandle.println(indent + "        errorCode = error-status:get-number(1).");
            // The error message names the actual table, e.g. DictDB.EncAbl5 update failed.
            srcFileHandle.println(indent + "        message \"DictDB." + encTablePrefix + tableNumber + " update failed - error:\"");
            srcFileHandle.println(indent + "                 errorCode.");
            srcFileHandle.println(indent + "        updateFailed = true.");
            srcFileHandle.println(indent + "        encRecid = 0.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println(indent + "    else do:");
            // encRecid is read before release and is what the second comparison finds the record
            // by.
            srcFileHandle.println(indent + "        encRecid = recid(DictDB." + encTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "        release DictDB." + encTablePrefix + tableNumber + " no-error.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            // Nested 2PC block inside the Enc test; its lines get four more spaces.
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");

            // Reset so the TwoPCDB Enc pass opens its own assign statement.
            assignVerbWritten = false;

            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                // Unsupported and LOB codes are skipped here as in every other assign pass.
                if ((sqlType == 21) ||
                    (sqlType == 22) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 25) ||
                    (sqlType == 25) ||
                    (sqlType == 33) ||
                    (sqlType == 18) ||
                    (sqlType == 19))
                {
                // Ignore - either not supported or handled separately
                } else if (sqlArraySize > 0) {
                    for (int k = 1; k <= sqlArraySize; k++) {
                        if (!assignVerbWritten) {
                            // Eight spaces after indent, four more than the DictDB form, because
                            // of the nested test.
                            srcFileHandle.println(indent + "        assign TwoPCDB." + encTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                            assignVerbWritten = true;
                        } else {
                            srcFileHandle.println(indent + "               TwoPCDB." + encTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                        }
                    }
                } else {
                    if (!assignVerbWritten) {
                        srcFileHandle.println(indent + "        assign TwoPCDB." + encTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                        assignVerbWritten = true;
                    } else {
                        srcFileHandle.println(indent + "               TwoPCDB." + encTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                    }
                }
            }

            // Ends the TwoPCDB Enc assign.
            srcFileHandle.println(indent + "        no-error.");


            LOBFieldFound = false;

            // LOB pass for the TwoPCDB Enc table.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 18) ||
                    (sqlType == 19))
                {
                    if (!LOBFieldFound) {
                        srcFileHandle.println();
                        LOBFieldFound = true;
                    }
                    if (sqlArraySize > 0) {
                        for (int k = 1; k <= sqlArraySize; k++) {
                            srcFileHandle.println(indent + "        copy-lob from " +
                                                    "field" + j + "val_" + k +
                                                    " to TwoPCDB." +
                                                    encTablePrefix + tableNumber + "." +
                                                    fieldName + ".");
                        }
                    } else {
                        srcFileHandle.println(indent + "        copy-lob from " +
                                                "field" + j + "val to TwoPCDB." +
                                                encTablePrefix + tableNumber + "." +
                                                fieldName + ".");
                    }

                }
            }

            srcFileHandle.println();
            // Error check for the TwoPCDB Enc update, setting enc2Recid or 0.
            srcFileHandle.println(indent + "        updateFailed = false.");
            srcFileHandle.println(indent + "        if error-status:error then do:");
            srcFileHandle.println(indent + "            errorCode = error-status:get-number(1).");
            srcFileHandle.println(indent + "            message \"TwoPCDB." + encTablePrefix + tableNumber + " update failed - error:\"");
            srcFileHandle.println(indent + "                     errorCode.");
            srcFileHandle.println(indent + "            updateFailed = true.");
            srcFileHandle.println(indent + "            enc2Recid = 0.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "        else do:");
            srcFileHandle.println(indent + "            enc2Recid = recid(TwoPCDB." + encTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "            release TwoPCDB." + encTablePrefix + tableNumber + " no-error.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            // End time taken after both Enc updates, so the Enc timing includes the TwoPCDB write
            // when 2PC is on.
            srcFileHandle.println(indent + "    encQueryEndTime = mtime(now).");
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // EncAud block: same structure as the Enc block above with the EncAud prefix and
            // encaud variables.
            srcFileHandle.println(indent + "&IF {&DB_HAS_ENCAUD_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "    encaudQueryStartTime = mtime(now).");
            srcFileHandle.println();

            if (oneXactText.equalsIgnoreCase("true")) {
                indent = "                    ";
            } else {
                indent = "                ";
            }

            // Reset so the DictDB EncAud pass opens its own assign statement.
            assignVerbWritten = false;

            // Assign pass for the DictDB EncAud table, same fields and interim variables as every
            // other table.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 21) ||
                    (sqlType == 22) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 25) ||
                    (sqlType == 25) ||
                    (sqlType == 33) ||
                    (sqlType == 18) ||
                    (sqlType == 19))
                {
                // Ignore - either not supported or handled separately
                } else if (sqlArraySize > 0) {
                    for (int k = 1; k <= sqlArraySize; k++) {
                        if (!assignVerbWritten) {
                            srcFileHandle.println(indent + "    assign DictDB." + encAudTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                            assignVerbWritten = true;
                        } else {
                            srcFileHandle.println(indent + "           DictDB." + encAudTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                        }
                    }
                } else {
                    if (!assignVerbWritten) {
                        srcFileHandle.println(indent + "    assign DictDB." + encAudTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                        assignVerbWritten = true;
                    } else {
                        srcFileHandle.println(indent + "           DictDB." + encAudTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                    }
                }
            }
            // Ends the DictDB EncAud assign.
            srcFileHandle.println(indent + "    no-error.");

            LOBFieldFound = false;

            // LOB pass for the DictDB EncAud table.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 18) ||
                    (sqlType == 19))
                {
                    if (!LOBFieldFound) {
                        srcFileHandle.println();
                        LOBFieldFound = true;
                    }
                    if (sqlArraySize > 0) {
                        for (int k = 1; k <= sqlArraySize; k++) {
                            srcFileHandle.println("        copy-lob from field" + j + "val_" + k +
                                                    " to DictDB." + encAudTablePrefix +
                                                    tableNumber + "." + fieldName + ".");
                        }
                    } else {
                        srcFileHandle.println("        copy-lob from field" + j + "val to DictDB." + encAudTablePrefix + tableNumber + "." + fieldName + ".");
                    }
                }

            }

            srcFileHandle.println();
            // Error check for the DictDB EncAud update, setting encaudRecid or 0.
            srcFileHandle.println(indent + "    updateFailed = false.");
            srcFileHandle.println(indent + "    if error-status:error then do:");
            srcFileHandle.println(indent + "        errorCode = error-status:get-number(1).");
            srcFileHandle.println(indent + "        message \"DictDB." + encAudTablePrefix + tableNumber + " update failed - error:\"");
            srcFileHandle.println(indent + "                 errorCode.");
            srcFileHandle.println(indent + "        updateFailed = true.");
            srcFileHandle.println(indent + "        encaudRecid = 0.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println(indent + "    else do:");
            srcFileHandle.println(indent + "        encaudRecid = recid(DictDB." + encAudTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "        release DictDB." + encAudTablePrefix + tableNumber + " no-error.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            // 2PC part of the EncAud block.
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");

            // Reset so the TwoPCDB EncAud pass opens its own assign statement.
            assignVerbWritten = false;

            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 21) ||
                    (sqlType == 22) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 25) ||
                    (sqlType == 25) ||
                    (sqlType == 33) ||
                    (sqlType == 18) ||
                    (sqlType == 19))
                {
                // Ignore - either not supported or handled separately
                } else if (sqlArraySize > 0) {
                    for (int k = 1; k <= sqlArraySize; k++) {
                        if (!assignVerbWritten) {
                            srcFileHandle.println(indent + "        assign TwoPCDB." + encAudTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                            assignVerbWritten = true;
                        } else {
                            srcFileHandle.println(indent + "               TwoPCDB." + encAudTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                        }
                    }
                } else {
                    if (!assignVerbWritten) {
                        srcFileHandle.println(indent + "        assign TwoPCDB." + encAudTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                        assignVerbWritten = true;
                    } else {
                        srcFileHandle.println(indent + "               TwoPCDB." + encAudTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                    }
                }
            }

            // Ends the TwoPCDB EncAud assign.
            srcFileHandle.println(indent + "        no-error.");



            LOBFieldFound = false;

            // LOB pass for the TwoPCDB EncAud table.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 18) ||
                    (sqlType == 19))
                {
                    if (!LOBFieldFound) {
                        srcFileHandle.println();
                        LOBFieldFound = true;
                    }
                    if (sqlArraySize > 0) {
                        for (int k = 1; k <= sqlArraySize; k++) {
                            srcFileHandle.println("            copy-lob from field" + j + "val_" + k +
                                                    " to TwoPCDB." + encAudTablePrefix +
                                                    tableNumber + "." + fieldName + ".");
                        }
                    } else {
                        srcFileHandle.println("            copy-lob from field" + j + "val to TwoPCDB." + encAudTablePrefix + tableNumber + "." + fieldName + ".");
                    }

                }
            }

            srcFileHandle.println();
            // Error check for the TwoPCDB EncAud update, setting encaud2Recid or 0.
            srcFileHandle.println(indent + "        updateFailed = false.");
            srcFileHandle.println(indent + "        if error-status:error then do:");
            srcFileHandle.println(indent + "            errorCode = error-status:get-number(1).");
            srcFileHandle.println(indent + "            message \"TwoPCDB." + encAudTablePrefix + tableNumber + " update failed - error:\"");
            srcFileHandle.println(indent + "                     errorCode.");
            srcFileHandle.println(indent + "            updateFailed = true.");
            srcFileHandle.println(indent + "            encaud2Recid = 0.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "        else do:");
            srcFileHandle.println(indent + "            encaud2Recid = recid(TwoPCDB." + encAudTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "            release TwoPCDB." + encAudTablePrefix + tableNumber + " no-error.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            // EncAud time covers both of its updates.
            srcFileHandle.println(indent + "    encaudQueryEndTime = mtime(now).");
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // Pre block, built the same way with the Pre prefix.
            srcFileHandle.println(indent + "&IF {&DB_HAS_PRE_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "    preQueryStartTime = mtime(now).");
            srcFileHandle.println();

            if (oneXactText.equalsIgnoreCase("true")) {
                indent = "                    ";
            } else {
                indent = "                ";
            }

            // Reset so the DictDB Pre pass opens its own assign statement.
            assignVerbWritten = false;

            // Assign pass for the DictDB Pre table.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 21) ||
                    (sqlType == 22) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 25) ||
                    (sqlType == 25) ||
                    (sqlType == 33) ||
                    (sqlType == 18) ||
                    (sqlType == 19))
                {
                // Ignore - either not supported or handled separately
                } else if (sqlArraySize > 0) {
                    for (int k = 1; k <= sqlArraySize; k++) {
                        if (!assignVerbWritten) {
                            srcFileHandle.println(indent + "    assign DictDB." + preTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                            assignVerbWritten = true;
                        } else {
                            srcFileHandle.println(indent + "           DictDB." + preTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                        }
                    }
                } else {
                    if (!assignVerbWritten) {
                        srcFileHandle.println(indent + "    assign DictDB." + preTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                        assignVerbWritten = true;
                    } else {
                        srcFileHandle.println(indent + "           DictDB." + preTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                    }
                }
            }

            // Ends the DictDB Pre assign.
            srcFileHandle.println(indent + "    no-error.");

            LOBFieldFound = false;

            // LOB pass for the DictDB Pre table.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 18) ||
                    (sqlType == 19))
                {
                    if (!LOBFieldFound) {
                        srcFileHandle.println();
                        LOBFieldFound = true;
                    }
                    if (sqlArraySize > 0) {
                        for (int k = 1; k <= sqlArraySize; k++) {
                            srcFileHandle.println("        copy-lob from field" + j + "val_" + k +
                                                    " to DictDB." + preTablePrefix +
                                                    tableNumber + "." + fieldName + ".");
                        }
                    } else {
                        srcFileHandle.println("        copy-lob from field" + j + "val to DictDB." + preTablePrefix + tableNumber + "." + fieldName + ".");
                    }
                }

            }

            srcFileHandle.println();
            // Error check for the DictDB Pre update, setting preRecid or 0.
            srcFileHandle.println(indent + "    updateFailed = false.");
            srcFileHandle.println(indent + "    if error-status:error then do:");
            srcFileHandle.println(indent + "        errorCode = error-status:get-number(1).");
            srcFileHandle.println(indent + "        message \"DictDB." + preTablePrefix + tableNumber + " update failed - error:\"");
            srcFileHandle.println(indent + "                 errorCode.");
            srcFileHandle.println(indent + "        updateFailed = true.");
            srcFileHandle.println(indent + "        preRecid = 0.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println(indent + "    else do:");
            srcFileHandle.println(indent + "        preRecid = recid(DictDB." + preTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "        release DictDB." + preTablePrefix + tableNumber + " no-error.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            // 2PC part of the Pre block.
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");

            // Reset so the TwoPCDB Pre pass opens its own assign statement.
            assignVerbWritten = false;

            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 21) ||
                    (sqlType == 22) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 25) ||
                    (sqlType == 25) ||
                    (sqlType == 33) ||
                    (sqlType == 18) ||
                    (sqlType == 19))
                {
                // Ignore - either not supported or handled separately
                } else if (sqlArraySize > 0) {
                    for (int k = 1; k <= sqlArraySize; k++) {
                        if (!assignVerbWritten) {
                            srcFileHandle.println(indent + "        assign TwoPCDB." + preTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                            assignVerbWritten = true;
                        } else {
                            srcFileHandle.println(indent + "               TwoPCDB." + preTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                        }
                    }
                } else {
                    if (!assignVerbWritten) {
                        srcFileHandle.println(indent + "        assign TwoPCDB." + preTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                        assignVerbWritten = true;
                    } else {
                        srcFileHandle.println(indent + "               TwoPCDB." + preTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                    }
                }
            }

            // Ends the TwoPCDB Pre assign.
            srcFileHandle.println(indent + "        no-error.");

            LOBFieldFound = false;

            // LOB pass for the TwoPCDB Pre table.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 18) ||
                    (sqlType == 19))
                {
                    if (!LOBFieldFound) {
                        srcFileHandle.println();
                        LOBFieldFound = true;
                    }
                    if (sqlArraySize > 0) {
                        for (int k = 1; k <= sqlArraySize; k++) {
                            srcFileHandle.println("            copy-lob from field" + j + "val_" + k +
                                                    " to TwoPCDB." + preTablePrefix +
                                                    tableNumber + "." + fieldName + ".");
                        }
                    } else {
                        srcFileHandle.println("            copy-lob from field" + j + "val to TwoPCDB." + preTablePrefix + tableNumber + "." + fieldName + ".");
                    }

                }
            }

            srcFileHandle.println();
            // Error check for the TwoPCDB Pre update, setting pre2Recid or 0.
            srcFileHandle.println(indent + "        updateFailed = false.");
            srcFileHandle.println(indent + "        if error-status:error then do:");
            srcFileHandle.println(indent + "            errorCode = error-status:get-number(1).");
            srcFileHandle.println(indent + "            message \"TwoPCDB." + preTablePrefix + tableNumber + " update failed - error:\"");
            srcFileHandle.println(indent + "                     errorCode.");
            srcFileHandle.println(indent + "            updateFailed = true.");
            srcFileHandle.println(indent + "            pre2Recid = 0.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "        else do:");
            srcFileHandle.println(indent + "            pre2Recid = recid(TwoPCDB." + preTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "            release TwoPCDB." + preTablePrefix + tableNumber + " no-error.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            // Pre time covers both Pre updates.
            srcFileHandle.println(indent + "    preQueryEndTime = mtime(now).");
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // Post block, the last of the four target kinds updated.
            srcFileHandle.println(indent + "&IF {&DB_HAS_POST_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "    postQueryStartTime = mtime(now).");
            srcFileHandle.println();

            if (oneXactText.equalsIgnoreCase("true")) {
                indent = "                    ";
            } else {
                indent = "                ";
            }

            // Reset so the DictDB Post pass opens its own assign statement.
            assignVerbWritten = false;

            // Assign pass for the DictDB Post table.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 21) ||
                    (sqlType == 22) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 25) ||
                    (sqlType == 25) ||
                    (sqlType == 33) ||
                    (sqlType == 18) ||
                    (sqlType == 19))
                {
                // Ignore - either not supported or handled separately
                } else if (sqlArraySize > 0) {
                    for (int k = 1; k <= sqlArraySize; k++) {
                        if (!assignVerbWritten) {
                            srcFileHandle.println(indent + "    assign DictDB." + postTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                            assignVerbWritten = true;
                        } else {
                            srcFileHandle.println(indent + "           DictDB." + postTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                        }
                    }
                } else {
                    if (!assignVerbWritten) {
                        srcFileHandle.println(indent + "    assign DictDB." + postTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                        assignVerbWritten = true;
                    } else {
                        srcFileHandle.println(indent + "           DictDB." + postTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                    }
                }
            }

            // Ends the DictDB Post assign.
            srcFileHandle.println(indent + "    no-error.");

            LOBFieldFound = false;
            // LOB pass for the DictDB Post table.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 18) ||
                    (sqlType == 19))
                {
                    if (!LOBFieldFound) {
                        srcFileHandle.println();
                        LOBFieldFound = true;
                    }
                    if (sqlArraySize > 0) {
                        for (int k = 1; k <= sqlArraySize; k++) {
                            srcFileHandle.println("        copy-lob from field" + j + "val_" + k +
                                                    " to DictDB." + postTablePrefix +
                                                    tableNumber + "." + fieldName + ".");
                        }
                    } else {
                        srcFileHandle.println("        copy-lob from field" + j + "val to DictDB." + postTablePrefix + tableNumber + "." + fieldName + ".");
                    }
                }

            }

            srcFileHandle.println();
            // Error check for the DictDB Post update, setting postRecid or 0.
            srcFileHandle.println(indent + "    updateFailed = false.");
            srcFileHandle.println(indent + "    if error-status:error then do:");
            srcFileHandle.println(indent + "        errorCode = error-status:get-number(1).");
            srcFileHandle.println(indent + "        message \"DictDB." + postTablePrefix + tableNumber + " update failed - error:\"");
            srcFileHandle.println(indent + "                 errorCode.");
            srcFileHandle.println(indent + "        updateFailed = true.");
            srcFileHandle.println(indent + "        postRecid = 0.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println(indent + "    else do:");
            srcFileHandle.println(indent + "        postRecid = recid(DictDB." + postTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "        release DictDB." + postTablePrefix + tableNumber + " no-error.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            // 2PC part of the Post block.
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");

            // Reset so the TwoPCDB Post pass opens its own assign statement.
            assignVerbWritten = false;

            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 21) ||
                    (sqlType == 22) ||
                    (sqlType == 24) ||
                    (sqlType == 31) ||
                    (sqlType == 25) ||
                    (sqlType == 25) ||
                    (sqlType == 33) ||
                    (sqlType == 18) ||
                    (sqlType == 19))
                {
                // Ignore - either not supported or handled separately
                } else if (sqlArraySize > 0) {
                    for (int k = 1; k <= sqlArraySize; k++) {
                        if (!assignVerbWritten) {
                            srcFileHandle.println(indent + "        assign TwoPCDB." + postTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                            assignVerbWritten = true;
                        } else {
                            srcFileHandle.println(indent + "               TwoPCDB." + postTablePrefix + tableNumber + "." + fieldName + "[" + k + "] = field" + j + "val_" + k);
                        }
                    }
                } else {
                    if (!assignVerbWritten) {
                        srcFileHandle.println(indent + "        assign TwoPCDB." + postTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                        assignVerbWritten = true;
                    } else {
                        srcFileHandle.println(indent + "               TwoPCDB." + postTablePrefix + tableNumber + "." + fieldName + " = field" + j + "val");
                    }
                }
            }

            // Ends the TwoPCDB Post assign.
            srcFileHandle.println(indent + "        no-error.");



            LOBFieldFound = false;

            // LOB pass for the TwoPCDB Post table.
            for (int j = 1; j <= typeVector.size(); j++) {
                fieldName = (String) nameVector.elementAt(j-1);
                sqlType = ((Integer) typeVector.elementAt(j-1)).intValue();
                sqlArraySize = ((Integer) arraySizeVector.elementAt(j-1)).intValue();
                if ((sqlType == 18) ||
                    (sqlType == 19))
                {
                    if (!LOBFieldFound) {
                        srcFileHandle.println();
                        LOBFieldFound = true;
                    }
                    if (sqlArraySize > 0) {
                        for (int k = 1; k <= sqlArraySize; k++) {
                            srcFileHandle.println("            copy-lob from field" + j + "val_" + k +
                                                    " to TwoPCDB." + postTablePrefix +
                                                    tableNumber + "." + fieldName + ".");
                        }
                    } else {
                        srcFileHandle.println("            copy-lob from field" + j + "val to TwoPCDB." + postTablePrefix + tableNumber + "." + fieldName + ".");
                    }

                }
            }

            srcFileHandle.println();
            // Error check for the TwoPCDB Post update, setting post2Recid or 0.
            srcFileHandle.println(indent + "        updateFailed = false.");
            srcFileHandle.println(indent + "        if error-status:error then do:");
            srcFileHandle.println(indent + "            errorCode = error-status:get-number(1).");
            srcFileHandle.println(indent + "            message \"TwoPCDB." + postTablePrefix + tableNumber + " update failed - error:\"");
            srcFileHandle.println(indent + "                     errorCode.");
            srcFileHandle.println(indent + "            updateFailed = true.");
            srcFileHandle.println(indent + "            post2Recid = 0.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "        else do:");
            srcFileHandle.println(indent + "            post2Recid = recid(TwoPCDB." + postTablePrefix + tableNumber + ").");
            srcFileHandle.println(indent + "            release TwoPCDB." + postTablePrefix + tableNumber + " no-error.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            // Post time covers both Post updates.
            srcFileHandle.println(indent + "    postQueryEndTime = mtime(now).");
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();

            // Depth for the statistics and second-comparison code that follows the updates.
            if (oneXactText.equalsIgnoreCase("true")) {
                indent = "                    ";
            } else {
                indent = "                ";
            }

            srcFileHandle.println(indent + "/* Calculate the delta time and do some bookkeeping */");
            srcFileHandle.println();
            // Statistics for each kind are written inside that kind's preprocessor test, matching
            // where its start and end times were set.
            srcFileHandle.println(indent + "&IF {&DB_HAS_ENC_TABS} = \"true\" &THEN");
            srcFileHandle.println();
            srcFileHandle.println(indent + "/* Display stats from the Encrypted table delete */");
            srcFileHandle.println();
            // The flags still hold the results of the first comparison. Without 2PC,
            // enc2RecordFound keeps the true given when the shadow was found, so the DictDB flag
            // decides alone.
            srcFileHandle.println(indent + "if (encRecordFound and enc2RecordFound) then do:");
            // Each kind's time is end minus start, with a negative difference set to 0 as for the
            // shadow.
            srcFileHandle.println(indent + "    deltaTime = encQueryEndTime - encQueryStartTime.");
            srcFileHandle.println(indent + "    if (deltaTime < 0) then do:");
            srcFileHandle.println(indent + "        deltaTime = 0.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (debugFlag) then do:");
            srcFileHandle.println(indent + "        message \"Encrypted query time (msec):\" deltaTime.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            // Each pass can only lower encMinTime and raise encMaxTime.
            srcFileHandle.println(indent + "    if (deltaTime < encMinTime) then do:");
            srcFileHandle.println(indent + "        encMinTime = deltaTime.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (deltaTime > encMaxTime) then do:");
            srcFileHandle.println(indent + "        encMaxTime = deltaTime.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            // The Enc total accumulates for the average printed after the loop.
            srcFileHandle.println(indent + "    encTotalTime = encTotalTime + deltaTime.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (not encAndShadowAreEqual) then do:");
            srcFileHandle.println(indent + "        message \"DictDB Shadow record and record from \"");
            srcFileHandle.println(indent + "            encTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "            usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        if (not enc2AndShadow2AreEqual) then do:");
            srcFileHandle.println(indent + "            message \"TwoPCDB Shadow record and record from \"");
            srcFileHandle.println(indent + "                encTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "                usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println(indent + "end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // EncAud statistics, the same form as Enc.
            srcFileHandle.println(indent + "&IF {&DB_HAS_ENCAUD_TABS} = \"true\" &THEN");
            srcFileHandle.println();
            srcFileHandle.println(indent + "/* Display stats from the Encrypted-Audit table delete */");
            srcFileHandle.println();
            srcFileHandle.println(indent + "if (encaudRecordFound and encaud2RecordFound) then do:");
            srcFileHandle.println(indent + "    deltaTime = encaudQueryEndTime - encaudQueryStartTime.");
            srcFileHandle.println(indent + "    if (deltaTime < 0) then do:");
            srcFileHandle.println(indent + "        deltaTime = 0.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (debugFlag) then do:");
            srcFileHandle.println(indent + "        message \"Encrypted-audit query time (msec):\"");
            srcFileHandle.println(indent + "                 deltaTime.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (deltaTime < encaudMinTime) then do:");
            srcFileHandle.println(indent + "        encaudMinTime = deltaTime.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (deltaTime > encaudMaxTime) then do:");
            srcFileHandle.println(indent + "        encaudMaxTime = deltaTime.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    encaudTotalTime = encaudTotalTime + deltaTime.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (not encaudAndShadowAreEqual) then do:");
            srcFileHandle.println(indent + "        message \"Shadow record and record from \"");
            srcFileHandle.println(indent + "            encaudTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "            usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        if (not encaud2AndShadow2AreEqual) then do:");
            srcFileHandle.println(indent + "            message \"TwoPCDB Shadow record and record from \"");
            srcFileHandle.println(indent + "                encaudTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "                usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println(indent + "end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // Pre statistics, the same form as Enc.
            srcFileHandle.println(indent + "&IF {&DB_HAS_PRE_TABS} = \"true\" &THEN");
            srcFileHandle.println();
            srcFileHandle.println(indent + "/* Display stats from the Pre-encrypted table delete */");
            srcFileHandle.println();
            srcFileHandle.println(indent + "if (preRecordFound and pre2RecordFound) then do:");
            srcFileHandle.println(indent + "    deltaTime = preQueryEndTime - preQueryStartTime.");
            srcFileHandle.println(indent + "    if (deltaTime < 0) then do:");
            srcFileHandle.println(indent + "        deltaTime = 0.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (debugFlag) then do:");
            srcFileHandle.println(indent + "        message \"Pre-encrypted query time (msec):\" deltaTime.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (deltaTime < preMinTime) then do:");
            srcFileHandle.println(indent + "        preMinTime = deltaTime.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (deltaTime > preMaxTime) then do:");
            srcFileHandle.println(indent + "        preMaxTime = deltaTime.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    preTotalTime = preTotalTime + deltaTime.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (not preAndShadowAreEqual) then do:");
            srcFileHandle.println(indent + "        message \"DictDB Shadow record and record from \"");
            srcFileHandle.println(indent + "            preTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "            usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        if (not pre2AndShadow2AreEqual) then do:");
            srcFileHandle.println(indent + "            message \"TwoPCDB Shadow record and record from \"");
            srcFileHandle.println(indent + "                preTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "                usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println(indent + "end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // Post statistics, the same form as Enc.
            srcFileHandle.println(indent + "&IF {&DB_HAS_POST_TABS} = \"true\" &THEN");
            srcFileHandle.println();
            srcFileHandle.println(indent + "/* Display stats from the Post-encrypted table delete */");
            srcFileHandle.println();
            srcFileHandle.println(indent + "if (postRecordFound and post2RecordFound) then do:");
            srcFileHandle.println(indent + "    deltaTime = postQueryEndTime - postQueryStartTime.");
            srcFileHandle.println(indent + "    if (deltaTime < 0) then do:");
            srcFileHandle.println(indent + "        deltaTime = 0.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (debugFlag) then do:");
            srcFileHandle.println(indent + "        message \"Post-encrypted query time (msec):\"");
            srcFileHandle.println(indent + "                 deltaTime.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (deltaTime < postMinTime) then do:");
            srcFileHandle.println(indent + "        postMinTime = deltaTime.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (deltaTime > postMaxTime) then do:");
            srcFileHandle.println(indent + "        postMaxTime = deltaTime.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    postTotalTime = postTotalTime + deltaTime.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (not postAndShadowAreEqual) then do:");
            srcFileHandle.println(indent + "        message \"DictDB Shadow record and record from \"");
            srcFileHandle.println(indent + "            postTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "            usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        if (not post2AndShadow2AreEqual) then do:");
            srcFileHandle.println(indent + "            message \"TwoPCDB Shadow record and record from \"");
            srcFileHandle.println(indent + "                postTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "                usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println(indent + "end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "/* Display a message so we know something's happening */");
            srcFileHandle.println();
            // queriesExecuted modulo 100 is 0 on passes 100, 200, 300 and so on, so a run of 250
            // queries prints this line twice.
            srcFileHandle.println(indent + "if ((queriesExecuted modulo 100) = 0) then do:");
            srcFileHandle.println(indent + "    message \"Executed\" queriesExecuted");
            srcFileHandle.println(indent + "            \"queries out of\" numQueries.");
            srcFileHandle.println(indent + "end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "/* Review both records and confirm that they are the same */");
            srcFileHandle.println();
            // Second comparison: each record is found again by the recid saved after its update,
            // so the comparison sees the values just written.
            srcFileHandle.println(indent + "find first DictDB." + shadowTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "    recid(DictDB." + shadowTablePrefix + tableNumber + ") = shadowRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "&IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    find first TwoPCDB." + shadowTablePrefix + tableNumber + " where");
            // The TwoPCDB shadow is found again by shadow2Recid when 2PC is compiled in.
            srcFileHandle.println(indent + "        recid(TwoPCDB." + shadowTablePrefix + tableNumber + ") = shadow2Recid.");
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // Enc recheck: flags are cleared, the record is found by encRecid and compared with
            // the shadow again.
            srcFileHandle.println(indent + "&IF {&DB_HAS_ENC_TABS} = \"true\" &THEN");
            // The 2PC flags are cleared here even without 2PC; they stay false then, which does
            // not matter because the non-2PC form of recordsAreEqual below leaves them out.
            srcFileHandle.println(indent + "    encRecordFound = false.");
            srcFileHandle.println(indent + "    encAndShadowAreEqual = false.");
            srcFileHandle.println(indent + "    enc2RecordFound = false.");
            srcFileHandle.println(indent + "    enc2AndShadow2AreEqual = false.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    find first DictDB." + encTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "         recid(DictDB." + encTablePrefix + tableNumber + ") = encRecid.");
            srcFileHandle.println();
            // A record found by recid sets its found flag and is compared again; one not found
            // leaves both flags false, which makes recordsAreEqual false.
            srcFileHandle.println(indent + "    if available(DictDB." + encTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "        encRecordFound = true.");
            srcFileHandle.println(indent + "        buffer-compare DictDB." + shadowTablePrefix + tableNumber +
                                        " to DictDB." + encTablePrefix + tableNumber);
            srcFileHandle.println(indent + "            save result in encAndShadowAreEqual.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "    find first TwoPCDB." + encTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "    " + "         recid(TwoPCDB." + encTablePrefix + tableNumber + ") = enc2Recid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    " + "    if available(TwoPCDB." + encTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "    " + "        enc2RecordFound = true.");
            srcFileHandle.println(indent + "    " + "        buffer-compare TwoPCDB." + shadowTablePrefix + tableNumber + " to");
            srcFileHandle.println(indent + "    " + "            TwoPCDB." + encTablePrefix + tableNumber);
            srcFileHandle.println(indent + "    " + "            save result in enc2AndShadow2AreEqual.");
            srcFileHandle.println(indent + "    " + "    end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // EncAud recheck by encaudRecid and encaud2Recid.
            srcFileHandle.println(indent + "&IF {&DB_HAS_ENCAUD_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "    encaudRecordFound = false.");
            srcFileHandle.println(indent + "    encaudAndShadowAreEqual = false.");
            srcFileHandle.println(indent + "    encaud2RecordFound = false.");
            srcFileHandle.println(indent + "    encaud2AndShadow2AreEqual = false.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    find first DictDB." + encAudTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "         recid(DictDB." + encAudTablePrefix + tableNumber + ") = encaudRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if available(DictDB." + encAudTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "        encaudRecordFound = true.");
            srcFileHandle.println(indent + "        buffer-compare DictDB." + shadowTablePrefix + tableNumber + " to");
            srcFileHandle.println(indent + "            DictDB." + encAudTablePrefix + tableNumber);
            srcFileHandle.println(indent + "            save result in encaudAndShadowAreEqual.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "    find first TwoPCDB." + encAudTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "    " + "         recid(TwoPCDB." + encAudTablePrefix + tableNumber + ") = encaud2Recid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    " + "    if available(TwoPCDB." + encAudTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "    " + "        encaud2RecordFound = true.");
            srcFileHandle.println(indent + "    " + "        buffer-compare TwoPCDB." + shadowTablePrefix + tableNumber + " to");
            srcFileHandle.println(indent + "    " + "            TwoPCDB." + encAudTablePrefix + tableNumber);
            srcFileHandle.println(indent + "    " + "            save result in encaud2AndShadow2AreEqual.");
            srcFileHandle.println(indent + "    " + "    end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // Pre recheck by preRecid and pre2Recid.
            srcFileHandle.println(indent + "&IF {&DB_HAS_PRE_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "    preRecordFound = false.");
            srcFileHandle.println(indent + "    preAndShadowAreEqual = false.");
            srcFileHandle.println(indent + "    pre2RecordFound = false.");
            srcFileHandle.println(indent + "    pre2AndShadow2AreEqual = false.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    find first DictDB." + preTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "         recid(DictDB." + preTablePrefix + tableNumber + ") = preRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if available(DictDB." + preTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "        preRecordFound = true.");
            srcFileHandle.println(indent + "        buffer-compare DictDB." + shadowTablePrefix + tableNumber + " to");
            srcFileHandle.println(indent + "            DictDB." + preTablePrefix + tableNumber);
            srcFileHandle.println(indent + "            save result in preAndShadowAreEqual.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "    find first TwoPCDB." + preTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "    " + "         recid(TwoPCDB." + preTablePrefix + tableNumber + ") = pre2Recid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    " + "    if available(TwoPCDB." + preTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "    " + "        pre2RecordFound = true.");
            srcFileHandle.println(indent + "    " + "        buffer-compare TwoPCDB." + shadowTablePrefix + tableNumber + " to");
            srcFileHandle.println(indent + "    " + "            TwoPCDB." + preTablePrefix + tableNumber);
            srcFileHandle.println(indent + "    " + "            save result in pre2AndShadow2AreEqual.");
            srcFileHandle.println(indent + "    " + "    end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // Post recheck by postRecid and post2Recid.
            srcFileHandle.println(indent + "&IF {&DB_HAS_POST_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "    postRecordFound = false.");
            srcFileHandle.println(indent + "    postAndShadowAreEqual = false.");
            srcFileHandle.println(indent + "    post2RecordFound = false.");
            srcFileHandle.println(indent + "    post2AndShadow2AreEqual = false.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    find first DictDB." + postTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "         recid(DictDB." + postTablePrefix + tableNumber + ") = postRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if available(DictDB." + postTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "        postRecordFound = true.");
            srcFileHandle.println(indent + "        buffer-compare DictDB." + shadowTablePrefix + tableNumber + " to");
            srcFileHandle.println(indent + "            DictDB." + postTablePrefix + tableNumber);
            srcFileHandle.println(indent + "            save result in postAndShadowAreEqual.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "    find first TwoPCDB." + postTablePrefix + tableNumber + " where");
            srcFileHandle.println(indent + "    " + "         recid(TwoPCDB." + postTablePrefix + tableNumber + ") = post2Recid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    " + "    if available(TwoPCDB." + postTablePrefix + tableNumber + ") then do:");
            srcFileHandle.println(indent + "    " + "        post2RecordFound = true.");
            srcFileHandle.println(indent + "    " + "        buffer-compare TwoPCDB." + shadowTablePrefix + tableNumber + " to");
            srcFileHandle.println(indent + "    " + "            TwoPCDB." + postTablePrefix + tableNumber);
            srcFileHandle.println(indent + "    " + "            save result in post2AndShadow2AreEqual.");
            srcFileHandle.println(indent + "    " + "    end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // The heading is written only in per-query mode, where this branch is where a pass
            // gets undone; one-transaction mode decides after the last query.
            if (!oneXactText.equalsIgnoreCase("true")) {
                srcFileHandle.println(indent + "/* Decide whether to commit or rollback */");
                srcFileHandle.println();
            }
            // recordsAreEqual is recomputed from the second comparison, with the same 2PC and
            // non-2PC forms as before the update.
            srcFileHandle.println(indent + "&IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "recordsAreEqual =");
            srcFileHandle.println(indent + "    " + "   encAndShadowAreEqual and enc2AndShadow2AreEqual and");
            srcFileHandle.println(indent + "    " + "   encaudAndShadowAreEqual and encaud2AndShadow2AreEqual and");
            srcFileHandle.println(indent + "    " + "   preAndShadowAreEqual and pre2AndShadow2AreEqual and");
            srcFileHandle.println(indent + "    " + "   postAndShadowAreEqual and post2AndShadow2AreEqual.");
            srcFileHandle.println(indent + "&ELSE");
            srcFileHandle.println(indent + "    " + "recordsAreEqual =");
            srcFileHandle.println(indent + "    " + "   encAndShadowAreEqual and encaudAndShadowAreEqual and");
            srcFileHandle.println(indent + "    " + "   preAndShadowAreEqual and postAndShadowAreEqual.");
            srcFileHandle.println(indent + "&ENDIF");
            srcFileHandle.println();
            // A pass counts as failed when finalAnswer is rollback, the most recently checked
            // update failed, or the rechecked records differ; it then prints the recids held
            // before the update.
            srcFileHandle.println(indent + "if ((finalAnswer = \"rollback\") or");
            srcFileHandle.println(indent + "    (updateFailed) or (not recordsAreEqual)) then do:");
            srcFileHandle.println(indent + "    message \"DictDB." + shadowTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "             origShadowRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        message \"TwoPCDB." + shadowTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "                 orig2ShadowRecid.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_ENC_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "        message \"DictDB." + encTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "                 origEncRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    " + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "        message \"TwoPCDB." + encTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "    " + "                 orig2EncRecid.");
            srcFileHandle.println(indent + "    " + "    &ENDIF");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_ENCAUD_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "        message \"DictDB." + encAudTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "                 origEncaudRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    " + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "        message \"TwoPCDB." + encAudTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "    " + "                 orig2EncaudRecid.");
            srcFileHandle.println(indent + "    " + "    &ENDIF");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_PRE_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "        message \"DictDB." + preTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "                 origPreRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    " + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "        message \"TwoPCDB." + preTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "    " + "                 orig2PreRecid.");
            srcFileHandle.println(indent + "    " + "    &ENDIF");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_POST_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "        message \"DictDB." + postTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "                 origPostRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    " + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "        message \"TwoPCDB." + postTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "    " + "                 orig2PostRecid.");
            srcFileHandle.println(indent + "    " + "    &ENDIF");
            srcFileHandle.println(indent + "    &ENDIF");
            // Only per-query mode writes undo here; in one-transaction mode this branch only
            // reports, and the rollback is left to the check after the last query.
            if (!oneXactText.equalsIgnoreCase("true")) {
                srcFileHandle.println();
                srcFileHandle.println(indent + "    undo.");
            }
            srcFileHandle.println(indent + "end.");
            // Success branch: prints each table's recid before and after the update, for each kind
            // and database compiled in.
            srcFileHandle.println(indent + "else do:");
            srcFileHandle.println(indent + "    message \"DictDB." + shadowTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "             origShadowRecid.");
            srcFileHandle.println(indent + "    message \"DictDB." + shadowTablePrefix + tableNumber + " new recid:\"");
            srcFileHandle.println(indent + "             shadowRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "    message \"TwoPCDB." + shadowTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "    " + "             orig2ShadowRecid.");
            srcFileHandle.println(indent + "    " + "    message \"TwoPCDB." + shadowTablePrefix + tableNumber + " new recid:\"");
            srcFileHandle.println(indent + "    " + "             shadow2Recid.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_ENC_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "        message \"DictDB." + encTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "                 origEncRecid.");
            srcFileHandle.println(indent + "        message \"DictDB." + encTablePrefix + tableNumber + " new recid:\"");
            srcFileHandle.println(indent + "                 encRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    " + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "        message \"TwoPCDB." + encTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "    " + "                 orig2EncRecid.");
            srcFileHandle.println(indent + "    " + "        message \"TwoPCDB." + encTablePrefix + tableNumber + " new recid:\"");
            srcFileHandle.println(indent + "    " + "                 enc2Recid.");
            srcFileHandle.println(indent + "    " + "    &ENDIF");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_ENCAUD_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "        message \"DictDB." + encAudTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "                 origEncaudRecid.");
            srcFileHandle.println(indent + "        message \"DictDB." + encAudTablePrefix + tableNumber + " new recid:\"");
            srcFileHandle.println(indent + "                 encaudRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    " + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "        message \"TwoPCDB." + encAudTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "    " + "                 orig2EncaudRecid.");
            srcFileHandle.println(indent + "    " + "        message \"TwoPCDB." + encAudTablePrefix + tableNumber + " new recid:\"");
            srcFileHandle.println(indent + "    " + "                 encaud2Recid.");
            srcFileHandle.println(indent + "    " + "    &ENDIF");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_PRE_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "        message \"DictDB." + preTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "                 origPreRecid.");
            srcFileHandle.println(indent + "        message \"DictDB." + preTablePrefix + tableNumber + " new recid:\"");
            srcFileHandle.println(indent + "                 preRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    " + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "        message \"TwoPCDB." + preTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "    " + "                 orig2PreRecid.");
            srcFileHandle.println(indent + "    " + "        message \"TwoPCDB." + preTablePrefix + tableNumber + " new recid:\"");
            srcFileHandle.println(indent + "    " + "                 pre2Recid.");
            srcFileHandle.println(indent + "    " + "    &ENDIF");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_POST_TABS} = \"true\" &THEN");
            srcFileHandle.println(indent + "        message \"DictDB." + postTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "                 origPostRecid.");
            srcFileHandle.println(indent + "        message \"DictDB." + postTablePrefix + tableNumber + " new recid:\"");
            srcFileHandle.println(indent + "                 postRecid.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    " + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "        message \"TwoPCDB." + postTablePrefix + tableNumber + " original recid:\"");
            srcFileHandle.println(indent + "    " + "                 orig2PostRecid.");
            srcFileHandle.println(indent + "    " + "        message \"TwoPCDB." + postTablePrefix + tableNumber + " new recid:\"");
            srcFileHandle.println(indent + "    " + "                 post2Recid.");
            srcFileHandle.println(indent + "    " + "    &ENDIF");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println(indent + "end.");

            // Back to the depth of the if that guarded the update, to close it.
            if (oneXactText.equalsIgnoreCase("true")) {
                indent = "                ";
            } else {
                indent = "            ";
            }

            // Closes the update branch; the else that follows reports why the update was skipped.
            srcFileHandle.println(indent + "end.");
            srcFileHandle.println(indent + "else do:");
            // These DictDB checks are not inside preprocessor tests, but a kind compiled out keeps
            // its flags true from the start of the pass, so it prints nothing.
            srcFileHandle.println(indent + "    if (not encRecordFound) then do:");
            srcFileHandle.println(indent + "        message \"No record found in DictDB table\" encTableName");
            srcFileHandle.println(indent + "            \"for (usernum, recordseq) =\" usernum recordseq.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            // TwoPCDB lookups are reported only for 2PC builds.
            srcFileHandle.println(indent + "        if (not enc2RecordFound) then do:");
            srcFileHandle.println(indent + "            message \"No record found in TwoPCDB table\"");
            srcFileHandle.println(indent + "                encTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "                usernum recordseq.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            // Unequal first comparisons are reported separately from records not found, so one
            // pair can print both kinds of message.
            srcFileHandle.println(indent + "    if (not encAndShadowAreEqual) then do:");
            srcFileHandle.println(indent + "        message \"DictDB Shadow record and record from\"");
            srcFileHandle.println(indent + "            encTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "            usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        if (not enc2AndShadow2AreEqual) then do:");
            srcFileHandle.println(indent + "            message \"TwoPCDB Shadow record and record from\"");
            srcFileHandle.println(indent + "                encTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "                usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (not encaudRecordFound) then do:");
            srcFileHandle.println(indent + "        message \"No record found in DictDB table\" encaudTableName");
            srcFileHandle.println(indent + "            \"for (usernum, recordseq) =\" usernum recordseq.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        if (not encaud2RecordFound) then do:");
            srcFileHandle.println(indent + "            message \"No record found in TwoPCDB table\"");
            srcFileHandle.println(indent + "                encaudTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "                usernum recordseq.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (not encaudAndShadowAreEqual) then do:");
            srcFileHandle.println(indent + "        message \"DictDB Shadow record and record from\"");
            srcFileHandle.println(indent + "            encaudTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "            usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        if (not encaud2AndShadow2AreEqual) then do:");
            srcFileHandle.println(indent + "            message \"TwoPCDB Shadow record and record from\"");
            srcFileHandle.println(indent + "                encaudTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "                usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (not preRecordFound) then do:");
            srcFileHandle.println(indent + "        message \"No record found in DictDB table\" preTableName");
            srcFileHandle.println(indent + "            \"for (usernum, recordseq) =\" usernum recordseq.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        if (not pre2RecordFound) then do:");
            srcFileHandle.println(indent + "            message \"No record found in TwoPCDB table\"");
            srcFileHandle.println(indent + "                preTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "                usernum recordseq.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (not preAndShadowAreEqual) then do:");
            srcFileHandle.println(indent + "        message \"DictDB Shadow record and record from\"");
            srcFileHandle.println(indent + "            preTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "            usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        if (not pre2AndShadow2AreEqual) then do:");
            srcFileHandle.println(indent + "            message \"TwoPCDB Shadow record and record from\"");
            srcFileHandle.println(indent + "                preTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "                usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (not postRecordFound) then do:");
            srcFileHandle.println(indent + "        message \"No record found in DictDB table\" postTableName");
            srcFileHandle.println(indent + "            \"for (usernum, recordseq) =\" usernum recordseq.");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        if (not post2RecordFound) then do:");
            srcFileHandle.println(indent + "            message \"No record found in TwoPCDB table\"");
            srcFileHandle.println(indent + "                postTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "                usernum recordseq.");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    if (not postAndShadowAreEqual) then do:");
            srcFileHandle.println(indent + "        message \"DictDB Shadow record and record from\"");
            srcFileHandle.println(indent + "            postTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "            usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "    end.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "        if (not post2AndShadow2AreEqual) then do:");
            srcFileHandle.println(indent + "            message \"TwoPCDB Shadow record and record from\"");
            srcFileHandle.println(indent + "                postTableName \"for (usernum, recordseq) =\"");
            srcFileHandle.println(indent + "                usernum recordseq \"were not equal\".");
            srcFileHandle.println(indent + "        end.");
            srcFileHandle.println(indent + "    &ENDIF");

            srcFileHandle.println(indent + "end.");

            // Closes the block that ran when the DictDB shadow record was available, at 8 spaces
            // per query or 12 in one-transaction mode.
            if (oneXactText.equalsIgnoreCase("true")) {
                indent = "            ";
                srcFileHandle.println(indent + "end.");
            } else {
                indent = "        ";
                srcFileHandle.println(indent + "end.");
            }

            // Shadow not found: reports the keys and leaves every target table of this pair
            // untouched.
            srcFileHandle.println(indent + "else do:");
            // The message names the shadow table, e.g. No record found in DictDB table ShadowAbl5.
            srcFileHandle.println(indent + "    message \"No record found in " +
                                            "DictDB table " +
                                            shadowTablePrefix + tableNumber + "\"");
            srcFileHandle.println(indent + "            \"for (usernum, recordseq) =\" usernum recordseq.");
            srcFileHandle.println();
            srcFileHandle.println(indent + "    &IF {&DB_HAS_2PC} = \"true\" &THEN");
            srcFileHandle.println(indent + "    " + "    message \"No record found in " +
                                                    "TwoPCDB table " + shadowTablePrefix +
                                                    tableNumber + "\"");
            srcFileHandle.println(indent + "    " + "            \"for (usernum, recordseq) =\" usernum recordseq.");
            srcFileHandle.println(indent + "    &ENDIF");
            srcFileHandle.println(indent + "end.");

            // One-transaction mode checks after each pair but acts once: when finalAnswer is
            // rollback and this is the last query, the whole labelled block is undone.
            if (oneXactText.equalsIgnoreCase("true")) {
                indent = "            ";
                srcFileHandle.println();
                srcFileHandle.println(indent + "/* Decide whether to commit or rollback */");
                srcFileHandle.println();
                srcFileHandle.println(indent + "if ((finalAnswer = \"rollback\") and");
                srcFileHandle.println(indent + "    (queriesExecuted = numQueries)) then do:");
                // undo oneXactBlock, leave oneXactBlock backs out every pass made in the outer
                // transaction and exits it.
                srcFileHandle.println(indent + "    undo oneXactBlock, leave oneXactBlock.");
                srcFileHandle.println(indent + "end.");
                // Closes the inner do block opened for each pair in one-transaction mode.
                srcFileHandle.println("        end.");
            }
            // Closes the per-pair do transaction in per-query mode, or the repeat in
            // one-transaction mode.
            srcFileHandle.println("    end.");
            // Closes the repeat, or in one-transaction mode the labelled oneXactBlock.
            srcFileHandle.println("end.");
            srcFileHandle.println();
            // Closes the driver-file stream opened before the loop.
            srcFileHandle.println("input close.");
            srcFileHandle.println();
            // Total client time covers reading, checking, updating and rechecking every pair.
            srcFileHandle.println("totalEndTime = mtime(now).");
            srcFileHandle.println("totalDeltaTime = totalEndTime - totalStartTime.");
            srcFileHandle.println("message \"Client elapsed time (msec):\" totalDeltaTime.");
            srcFileHandle.println();
            // Shadow minimum, maximum and average are always printed; the target kinds' summaries
            // sit inside their preprocessor tests.
            srcFileHandle.println("message \"Minimum shadow query execution time (msec):\"");
            // Each value is turned into text with the display format given and then trimmed of
            // padding spaces.
            srcFileHandle.println("         trim(string(shadowMinTime, \"->,>>>,>>9.99\")).");
            srcFileHandle.println("message \"Maximum shadow query execution time (msec):\"");
            srcFileHandle.println("         trim(string(shadowMaxTime, \"->,>>>,>>9.99\")).");
            srcFileHandle.println("message \"Average query execution time (msec):\"");
            // The average is the running total divided by queriesExecuted, passed through
            // trimDigits with 3 before formatting.
            srcFileHandle.println("         trim(string(trimDigits(shadowTotalTime / queriesExecuted, 3),");
            srcFileHandle.println("                     \"->,>>>,>>9.99\")).");
            srcFileHandle.println();
            // Printed only when the Enc tables are compiled in, matching where encMinTime and the
            // related totals are updated.
            srcFileHandle.println("&IF {&DB_HAS_ENC_TABS} = \"true\" &THEN");
            srcFileHandle.println("    message \"Minimum encrypted query execution time (msec):\"");
            srcFileHandle.println("         trim(string(encMinTime, \"->,>>>,>>9.99\")).");
            srcFileHandle.println("    message \"Maximum encrypted query execution time (msec):\"");
            srcFileHandle.println("         trim(string(encMaxTime, \"->,>>>,>>9.99\")).");
            srcFileHandle.println("    message \"Average encrypted query execution time (msec):\"");
            srcFileHandle.println("         trim(string(trimDigits(encTotalTime / queriesExecuted, 3),");
            srcFileHandle.println("                     \"->,>>>,>>9.99\")).");
            srcFileHandle.println("&ENDIF");
            srcFileHandle.println();
            srcFileHandle.println("&IF {&DB_HAS_ENCAUD_TABS} = \"true\" &THEN");
            srcFileHandle.println("    message \"Minimum encrypted-audit query execution time (msec):\"");
            srcFileHandle.println("         trim(string(encaudMinTime, \"->,>>>,>>9.99\")).");
            srcFileHandle.println("    message \"Maximum encrypted-audit query execution time (msec):\"");
            srcFileHandle.println("         trim(string(encaudMaxTime, \"->,>>>,>>9.99\")).");
            srcFileHandle.println("    message \"Average encrypted-audit query execution time (msec):\"");
            srcFileHandle.println("         trim(string(trimDigits(encaudTotalTime / queriesExecuted, 3),");
            srcFileHandle.println("                     \"->,>>>,>>9.99\")).");
            srcFileHandle.println("&ENDIF");
            srcFileHandle.println();
            srcFileHandle.println("&IF {&DB_HAS_PRE_TABS} = \"true\" &THEN");
            srcFileHandle.println("    message \"Minimum pre-encrypted query execution time (msec):\"");
            srcFileHandle.println("         trim(string(preMinTime, \"->,>>>,>>9.99\")).");
            srcFileHandle.println("    message \"Maximum pre-encrypted query execution time (msec):\"");
            srcFileHandle.println("         trim(string(preMaxTime, \"->,>>>,>>9.99\")).");
            srcFileHandle.println("    message \"Average pre-encrypted query execution time (msec):\"");
            srcFileHandle.println("         trim(string(trimDigits(preTotalTime / queriesExecuted, 3),");
            srcFileHandle.println("                     \"->,>>>,>>9.99\")).");
            srcFileHandle.println("&ENDIF");
            srcFileHandle.println();
            srcFileHandle.println("&IF {&DB_HAS_POST_TABS} = \"true\" &THEN");
            srcFileHandle.println("    message \"Minimum post-encrypted query execution time (msec):\"");
            srcFileHandle.println("         trim(string(postMinTime, \"->,>>>,>>9.99\")).");
            srcFileHandle.println("    message \"Maximum post-encrypted query execution time (msec):\"");
            srcFileHandle.println("         trim(string(postMaxTime, \"->,>>>,>>9.99\")).");
            srcFileHandle.println("    message \"Average post-encrypted query execution time (msec):\"");
            srcFileHandle.println("         trim(string(trimDigits(postTotalTime / queriesExecuted, 3),");
            srcFileHandle.println("                     \"->,>>>,>>9.99\")).");
            srcFileHandle.println("&ENDIF");
            srcFileHandle.println();
            // quit ends the 4GL session after the summary.
            srcFileHandle.println("quit.");
            // Closing the PrintWriter flushes its buffer; System.exit on the next line would not.
            srcFileHandle.close();
            // Status 0 marks a complete run with the whole program written.
            System.exit(0);
        }
        catch (SQLException ex) {
            // SQL failures from connecting, reading metadata or running the catalog query print
            // state, message and vendor code, then exit with status 2.
            System.out.println("SQL Exception caught");
            System.out.println("SQLState:   " + ex.getSQLState());
            System.out.println("Message:    " + ex.getMessage());
            System.out.println("Error code: " + ex.getErrorCode());
            ex.printStackTrace();
            // Null when the failure came before the file was opened; otherwise closing flushes
            // whatever 4GL text was written.
            if (srcFileHandle != null) {
                srcFileHandle.close();
            }
            System.exit(2);
        }
        catch (ClassNotFoundException cnfe) {
            // Raised by Class.forName when the driver class is not on the class path.
            System.out.println("Unable to instantiate JDBC driver");
            if (srcFileHandle != null) {
                srcFileHandle.close();
            }
            System.exit(3);
        }
        catch (Throwable excp) {
            // Any other Throwable, including runtime exceptions raised while writing, prints its
            // stack trace and exits with status 4.
            excp.printStackTrace();
            if (srcFileHandle != null) {
                srcFileHandle.close();
            }
            System.exit(4);
        }
    }
}
