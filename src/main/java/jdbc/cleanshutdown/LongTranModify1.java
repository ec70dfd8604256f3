/*
 * Runs a database workload as one worker thread: it reads its settings from argList, opens a JDBC
 * connection with auto-commit off and a chosen isolation level, then runs one prepared insert,
 * update or delete for every record id from start to end. run parses and checks the settings,
 * builds the SQL text from the field list, prepares it and hands it to doInsert, doUpdate or
 * doDelete. doInsert and doUpdate fill each row's placeholders through doSetTypes, which turns
 * comma-separated type codes into values, most of them drawn from a RandomGenerator built from the
 * seed. Update and delete retry a record when the driver reports error -210015 and skip it after
 * 1000 failures; any other error ends the loop. The statement and the connection are closed at the
 * end of run, in that order.
 */
package jdbc.cleanshutdown;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

/**
 * Each instance is one worker thread; argList, threadID and logMessage are inherited from
 * ThreadParent, and progress and errors go through logMessage, with some also printed to
 * System.out.
 */
public class LongTranModify1 extends ThreadParent {

    // Generate a random string
    // Parms: The length of random string
    public String localRandomString(int len) {
        // Draws len characters from this 62-character set using a new, unseeded Random, so the
        // output changes on every call and does not follow the seed used by randGen; a len of 0 or
        // less returns the empty string.
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        String returnVal = "";
        // Instantiate Random Number Generator
        Random randomGen = new Random();

        for (int i = 0; i < len; i++) {
            int stridx = randomGen.nextInt(randomChars.length());
            returnVal += randomChars.charAt(stridx);
        }

        return returnVal;

    }

    /**
     * Binds one parameter for each entry of vtypes, with entry i going to parameter i + 1, so
     * vtypes must hold exactly as many codes as the statement has placeholders, in the same order;
     * for example [i, cv, d] binds recid, then a variable string built with len, then a decimal.
     */
    public void doSetTypes(PreparedStatement pst, Vector vtypes, RandomGenerator randGen,
            int recid, int len, String task) throws SQLException {

        int i;

        for (i = 0; i < vtypes.size(); i++) {
            // Codes are compared exactly and case-sensitively, so "d" (decimal) and "D" (date)
            // differ, as do "b" (bytes) and "B" (boolean).
            if (((String) vtypes.get(i)).equals("i")) {
                pst.setInt(i + 1, recid);
            } else if (((String) vtypes.get(i)).equals("iv")) {
                pst.setInt(i + 1, randGen.getInteger());
            } else if (((String) vtypes.get(i)).equals("l")) {
                pst.setLong(i + 1, randGen.getBigint());
            } else if (((String) vtypes.get(i)).equals("c")) {
                // The text of a "c" column depends on the task: recid 42 gives "Insert Rec 42"
                // under insert, "Update Rec 42" under update, and the X prefix for any other task.
                if (task.equalsIgnoreCase("insert")) {
                    pst.setString(i + 1, "Insert Rec " + Integer.toString(recid));
                } else if (task.equalsIgnoreCase("update")) {
                    pst.setString(i + 1, "Update Rec " + Integer.toString(recid));
                } else {
                    pst.setString(i + 1, "XXXXXXXXXX " + Integer.toString(recid));
                }

            } else if (((String) vtypes.get(i)).equals("cf")) {
                pst.setString(i + 1, randGen.getFixedString(len, false, 5));
            } else if (((String) vtypes.get(i)).equals("cv")) {
                pst.setString(i + 1, randGen.getVariableString(len, false, 5));
            } else if (((String) vtypes.get(i)).equals("d")) {
                pst.setBigDecimal(i + 1, randGen.getBigDecimal(5));
            } else if (((String) vtypes.get(i)).equals("B")) {
                pst.setBoolean(i + 1, randGen.getBoolean());
            } else if (((String) vtypes.get(i)).equals("D")) {
                pst.setDate(i + 1, randGen.getDate());
            } else if (((String) vtypes.get(i)).equals("T")) {
                pst.setTime(i + 1, randGen.getTime());
            } else if (((String) vtypes.get(i)).equals("DT")) {
                pst.setTimestamp(i + 1, randGen.getTimestamp());
            } else if (((String) vtypes.get(i)).equals("DTTZ")) {
                pst.setString(i + 1, randGen.getTimestampTZ());
            } else if (((String) vtypes.get(i)).equals("b")) {
                // Every row gets the same bytes; the array created on the next line is replaced by
                // the one getBytes returns.
                String paramBytes = "0123456789ABCDEF";
                byte[] parambData = new byte[paramBytes.length()];
                parambData = paramBytes.getBytes();
                pst.setBytes(i + 1, parambData);
            } else if (((String) vtypes.get(i)).equals("bl")) {
                // Blob and clob streams are fixed at 25000 bytes and named from threadID, so each
                // thread asks for its own name.
                pst.setBinaryStream(i + 1, randGen.getBlob("testblob" + threadID.trim(), 25000), 25000);
            } else if (((String) vtypes.get(i)).equals("cl")) {
                pst.setAsciiStream(i + 1, randGen.getClob("testclob" + threadID.trim(), 25000), 25000);
            } else if (((String) vtypes.get(i)).substring(0, 2).equals("Ac")) {
                // fixed char array
                int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
                // For "Ac7", substring(2) gives "7" and so nelem = 7. This and the other array
                // codes bind a string built by randGen, not a JDBC Array.
                String fixstr = randGen.getFixedString(len, true, 0, nelem);
                pst.setString(i + 1, fixstr);
            } else if (((String) vtypes.get(i)).substring(0, 2).equals("Ai")) {
                // integer array
                int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
                pst.setString(i + 1, randGen.getInteger(nelem));
            } else if (((String) vtypes.get(i)).substring(0, 2).equals("Al")) {
                // bigint array
                int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
                pst.setString(i + 1, randGen.getBigint(nelem));
            } else if (((String) vtypes.get(i)).substring(0, 2).equals("AB")) {
                // boolean array
                int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
                pst.setString(i + 1, randGen.getBoolean(nelem));
            } else if (((String) vtypes.get(i)).substring(0, 2).equals("Ad")) {
                // decimal array
                int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
                // The decimal array passes 2 as its second argument, where the scalar "d" code
                // passes 5.
                pst.setString(i + 1, randGen.getBigDecimal(nelem, 2));
            } else if (((String) vtypes.get(i)).substring(0, 2).equals("AD")
                    && !((String) vtypes.get(i)).startsWith("ADT")) {
                // date array
                int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
                // The AD branch excludes the ADT prefix because "ADT3".substring(0, 2) is also
                // "AD"; without that test a timestamp array would try to parse "T3" and throw
                // NumberFormatException.
                pst.setString(i + 1, randGen.getDate(nelem));
            } else if (((String) vtypes.get(i)).substring(0, 2).equals("AT")) {
                // time array
                int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(2));
                pst.setString(i + 1, randGen.getTime(nelem));
            } else if (((String) vtypes.get(i)).startsWith("ADT")
                    && !((String) vtypes.get(i)).startsWith("ADTTZ")) {
                // timestamp array
                int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(3));
                // ADTTZ is excluded for the same reason. The count follows the prefix: "ADT4"
                // parses substring(3) as 4, and "ADTTZ2" parses substring(5) as 2.
                pst.setString(i + 1, randGen.getTimestamp(nelem));
            } else if (((String) vtypes.get(i)).startsWith("ADTTZ")) {
                // timestamp with time zone array
                int nelem = Integer.parseInt(((String) vtypes.get(i)).substring(5));
                pst.setString(i + 1, randGen.getTimestampTZ(nelem));
            } else {
                // An unknown code is only logged, and parameter i + 1 is left as it was. A
                // one-character code that matched none of the exact checks reaches substring(0, 2)
                // first and throws StringIndexOutOfBoundsException, which the callers' generic
                // catch turns into a stop.
                logMessage("Not implemented type!");

            }

        }

    }
    // Execute an insert statement

    public void doInsert(Connection con, PreparedStatement pst, int start, int end,
            boolean commitFlag, RandomGenerator randGen, int len, String typesText, String task) {

        // subphase names the step under way, so an error message can say whether binding or
        // execution failed.
        String subphase = "";
        int serrorcode = 0;
        boolean stopflag = false;

        Vector vtypes = new Vector();
        String token = "";

        int recid;

        // Inline variables
        StringTokenizer typeTokens = new StringTokenizer(typesText);
        logMessage("Enter doInsert");

        // Build types vector
        while (typeTokens.hasMoreTokens()) {
            // nextToken(",") switches the tokenizer's delimiter to the comma from then on, so
            // whitespace stays inside codes: "i,cv,d" gives [i, cv, d], but "i, cv" gives " cv",
            // which matches no code.
            token = typeTokens.nextToken(",");
            vtypes.add(token);
        }

        recid = start;

        // The range includes end; if start is greater than end, nothing runs. stopflag ends the
        // loop after the first failure.
        while ((recid <= end) && !stopflag) {
            try {

                subphase = "Set type";
                doSetTypes(pst, vtypes, randGen, recid, len, task);

                subphase = "Execute Update";
                pst.executeUpdate();


                // Logs progress on every 100th id; the range 1..250 logs 100 and 200.
                if ((recid % 100) == 0) {
                    logMessage("Record " + Integer.toString(recid) + " was inserted OK...");
                }

                // recid only moves on after a successful execute. Insert has no retry: any failure
                // sets stopflag, and the same record is never tried again.
                recid += 1;



            } catch (SQLException ex) {
                // Rows already inserted stay in the open transaction, because the shown methods
                // issue no commit.
                serrorcode = ex.getErrorCode();
                // stop processing on any SQL error
                logMessage("SQL Exception received while " + subphase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + serrorcode);
                stopflag = true;
            } catch (Exception e) {
                // subphase is joined to the message with no space in between.
                logMessage("Unexpected exception when" + subphase);
                stopflag = true;
            }
        }

    }

    // Execute an update statement
    public void doUpdate(Connection con, PreparedStatement pst, int start, int end,
            boolean commitFlag, RandomGenerator randGen, int len, String typesText, String task) {

        String subphase = "";
        int serrorcode = 0;
        // retry counts consecutive lock failures on the current recid; 0 means the record has not
        // yet failed, so fresh values must be bound.
        int retry = 0; // set max try for get locks
        boolean stopflag = false;

        Vector vtypes = new Vector();
        String token = "";

        int recid;

        // Inline variables
        StringTokenizer typeTokens = new StringTokenizer(typesText);

        // Build types vector
        while (typeTokens.hasMoreTokens()) {
            token = typeTokens.nextToken(",");
            vtypes.add(token);
        }

        recid = start;

        while ((recid <= end) && !stopflag) {
            try {
                // A retry skips rebinding. A PreparedStatement keeps its parameter values until
                // they are cleared or set again, so the retry runs the same values, and randGen is
                // not advanced.
                if (retry == 0) { // if the update is not a retry, set the new values
                    subphase = "Set type";
                    doSetTypes(pst, vtypes, randGen, recid, len, task);

                }

                subphase = "Execute Update";
                pst.executeUpdate();

                // Resetting here makes the next record bind fresh values.
                retry = 0;

                if ((recid % 100) == 0) {
                    logMessage("Record " + Integer.toString(recid) + " was updated OK...");
                }

                recid += 1;



            } catch (SQLException ex) {
                serrorcode = ex.getErrorCode();
                // -210015 is the only code treated as retryable, and it is logged as a lock
                // failure. The same recid is tried again at once, with no pause.
                if (serrorcode == -210015) {
                    retry += 1;
                    logMessage("can't get lock, try: " + Integer.toString(retry)
                            + " at recid " + Integer.toString(recid));

                    // After the 1000th failure on one record, it is skipped: if recid 57 fails
                    // 1000 times, the loop moves to 58 with retry back at 0, and row 57 is left
                    // unchanged.
                    if (retry >= 1000) {
                        logMessage("SQL Exception received while " + subphase);
                        logMessage("SQLState: " + ex.getSQLState());
                        logMessage("Message:  " + ex.getMessage());
                        logMessage("Error Code:   " + serrorcode);
                        recid += 1;
                        retry = 0;
                        logMessage("give up after try 1000 times to get the locks, move to the next record.");
                    }

                } else {
                    // stop processing on any other SQL error
                    logMessage("SQL Exception received while " + subphase);
                    logMessage("SQLState: " + ex.getSQLState());
                    logMessage("Message:  " + ex.getMessage());
                    logMessage("Error Code:   " + serrorcode);
                    stopflag = true;
                }
            } catch (Exception e) {
                logMessage("Unexpected exception when" + subphase);
                stopflag = true;
            }
        }

    }

    // Execute a delete statement
    public void doDelete(Connection con, PreparedStatement pst, int start, int end,
            boolean commitFlag, RandomGenerator randGen) {

        String subphase = "";
        int serrorcode = 0;
        // Same retry counter and policy as doUpdate.
        int retry = 0; // set max try for get locks
        boolean stopflag = false;

        int recid;

        recid = start;

        while ((recid <= end) && !stopflag) {
            try {
                if (retry == 0) {
                    subphase = "Set type";
                    // Delete binds only recid, into the single placeholder on the search field.
                    pst.setInt(1, recid);
                }

                subphase = "Execute Update";
                pst.executeUpdate();

                retry = 0;

                if ((recid % 100) == 0) {
                    logMessage("Record " + Integer.toString(recid) + " was deleted OK...");
                }

                recid += 1;



            } catch (SQLException ex) {
                serrorcode = ex.getErrorCode();
                if (serrorcode == -210015) {
                    retry += 1;
                    logMessage("can't get lock, try: " + Integer.toString(retry)
                            + " at recid " + Integer.toString(recid));

                    if (retry >= 1000) {
                        logMessage("SQL Exception received while " + subphase);
                        logMessage("SQLState: " + ex.getSQLState());
                        logMessage("Message:  " + ex.getMessage());
                        logMessage("Error Code:   " + serrorcode);
                        recid += 1;
                        retry = 0;
                        logMessage("give up after try 1000 times to get the locks, move to the next record.");
                    }

                } else {
                    // stop processing on any other SQL error
                    logMessage("SQL Exception received while " + subphase);
                    logMessage("SQLState: " + ex.getSQLState());
                    logMessage("Message:  " + ex.getMessage());
                    logMessage("Error Code:   " + serrorcode);
                    stopflag = true;
                }
            } catch (Exception e) {
                logMessage("Unexpected exception when" + subphase);
                stopflag = true;
            }
        }

    }

    /**
     * Parses numeric settings, then the isolation level, then checks required settings; each of
     * these steps returns before connecting if it fails. It then connects, builds and prepares the
     * statement, runs the chosen task and closes everything.
     */
    public void run() {

        //Inline variables
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String driverClass = null;
        String url = null;
        String table = null;
        String seedText = null;
        String alphabet = null;
        String task = null;
        String startText = null;
        String endText = null;
        String fields = null;
        String types = null;
        String sfield = "nothing";
        String stype = "notype";
        String til = null;
        String commitText = null;
        String lenText = null;

        RandomGenerator randGen = null;
        Connection con = null;
        PreparedStatement pst = null;

        // READ UNCOMMITTED stays in force when TIL is missing or empty.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        int len = 0;
        int defaultLen = 20;  // Default string length if not specified
        int seed = 0;
        int start = 0;
        int end = 0;
        boolean commitFlag = false;
        String stmtText = "";
        String phase = "";
        String parmTranslated = "";

        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url = (String) argList.get("url");
        table = (String) argList.get("table");
        seedText = (String) argList.get("seed");
        alphabet = (String) argList.get("alphabet");
        task = (String) argList.get("task");
        startText = (String) argList.get("start");
        endText = (String) argList.get("end");
        lenText = (String) argList.get("len");
        fields = (String) argList.get("fields");
        types = (String) argList.get("types");
        sfield = (String) argList.get("sfield");
        stype = (String) argList.get("stype");
        til = (String) argList.get("TIL");
        commitText = (String) argList.get("commit");


        try {
            // parmTranslated holds the setting being parsed, so the error names it; settings that
            // are missing stay 0.
            parmTranslated = "len";
            if (lenText != null) {
                len = Integer.parseInt(lenText);
            }

            parmTranslated = "seed";
            if (seedText != null) {
                seed = Integer.parseInt(seedText);
            }

            parmTranslated = "start record";
            if (startText != null) {
                start = Integer.parseInt(startText);
            }

            parmTranslated = "end record";
            if (endText != null) {
                end = Integer.parseInt(endText);
            }


        } catch (NumberFormatException e) {
            System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            return;
        }




        // Any value for commit, even an empty one, sets commitFlag; only its presence is checked.
        if (commitText != null) {
            commitFlag = true;
        }

        // An absent or empty til keeps READ UNCOMMITTED.
        if (til == null) {
            til = "";
        }
        // TIL codes ignore case, so "rc" works like "RC"; any other non-empty value ends the
        // thread.
        if (til.equalsIgnoreCase("RU")) {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        } else if (til.equalsIgnoreCase("RC")) {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        } else if (til.equalsIgnoreCase("RR")) {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        } else if (til.equalsIgnoreCase("S")) {
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        } else if (!til.equals("")) {
            System.out.println("Thread " + threadID + "Invalid transaction isolation level "
                    + "specified: " + til);
            logMessage("Invalid transaction isolation level specified: " + til);
            return;
        } else {
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
        }



        // username, dbname, host and service are compared with the empty string, while driver,
        // url, table and task are checked for null. The message lists every missing item; missing
        // table and url gives "... missing parameters: table url".
        if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("")
                || (driverClass == null) || (url == null) || (table == null) || (task == null)) {

            String errorString = "sqlencryptverify1 - missing parameters:";

            if (username.equals("")) {
                errorString += " username";
            }
            if (dbname.equals("")) {
                errorString += " dbname";
            }
            if (hostname.equals("")) {
                errorString += " hostname";
            }
            if (service.equals("")) {
                errorString += " service";
            }
            if (table == null) {
                errorString += " table";
            }
            if (task == null) {
                errorString += " task";
            }
            if (driverClass == null) {
                errorString += " driver";
            }
            if (url == null) {
                errorString += " url";
            }
            System.out.println(errorString);
            logMessage(errorString);

            return;

        }


        // A len of 0 covers both a missing and an explicit 0 and becomes 20; a negative len is
        // kept.
        if (len == 0) {
            logMessage("String length not specified - assuming default bytes " + defaultLen);
            len = defaultLen;
        }

        //
        // Echo parameters
        //
        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Driver class: " + driverClass);
        logMessage("URL: " + url);
        logMessage("Primary table: " + table);

        logMessage("task: " + task);
        logMessage("table: " + table);
        logMessage("fields: " + fields);
        logMessage("field types: " + types);
        logMessage("search field: " + sfield);
        logMessage("search type: " + stype);
        logMessage("seed: " + Integer.toString(seed));
        logMessage("alphabet: " + alphabet);
        logMessage("start rec: " + Integer.toString(start));
        logMessage("end rec: " + Integer.toString(end));
        logMessage("String length: " + len);
        logMessage("Commit: " + commitFlag);

        try {
            // Load Driver class
            Class.forName(driverClass);


            // Get Connection
            phase = "creating connection";


            con = DriverManager.getConnection(url, username, password);

            logMessage("IS CONNECTED");

            // Set Connection to given isolation level
            con.setTransactionIsolation(isolationLevel);

            // Turn off auto commit
            con.setAutoCommit(false);

            //Check isolation level
            int currentTIL = con.getTransactionIsolation();
            // The cases 1, 2, 4 and 8 are the values of the JDBC TRANSACTION_ constants. This
            // reports the level the driver actually applied, which may differ from the one
            // requested.
            switch (currentTIL) {
                case 1:
                    logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                    break;
                case 2:
                    logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                    break;
                case 4:
                    logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                    break;
                case 8:
                    logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                    break;
                default:
                    logMessage("Transaction isolation set to nothing");
                    break;
            }


            // The seed parsed above, 0 when missing, sets up the generator used by doSetTypes.
            randGen = new RandomGenerator(seed);
            // Set the alphabet for the random string generator
            if (alphabet != null && !alphabet.equals("")) {
                randGen.setAlphabet(alphabet);
            }

            // The field list is used only by insert and update; delete builds its SQL from sfield
            // alone.
            StringTokenizer fieldTokens = new StringTokenizer(fields);
            if (task.equalsIgnoreCase("insert")) {
                // Construct the insert statement

                int fcount = 0;


                // fields "id,name,amt" on table T gives "insert into T (id,name,amt) values
                // (?,?,?)". The list is copied as given, and one placeholder is added per comma
                // token.
                stmtText = "insert into " + table + " (" + fields + ") values (";
                while (fieldTokens.hasMoreTokens()) {
                    // One placeholder per field
                    fcount += 1;
                    fieldTokens.nextToken(",");

                    if (fcount == 1) {
                        stmtText += "?";
                    } else {
                        stmtText += ",?";
                    }

                }

                // Close off statement
                stmtText += ")";

            } else if (task.equalsIgnoreCase("update")) {
                // Construct the update statement

                int fcount = 0;


                // fields "name,amt" with sfield "id" gives "update T set name = ?, amt = ? where
                // id =?".
                stmtText = "update " + table + " set ";
                while (fieldTokens.hasMoreTokens()) {
                    // Next field will come from the field list
                    fcount += 1;
                    String t = fieldTokens.nextToken(",");

                    if (fcount == 1) {
                        stmtText += t + " = ?";
                    } else {
                        stmtText += ", " + t + " = ?";
                    }

                }

                // Close off statement
                stmtText += " where " + sfield + " =?";
            } else {
                // Construct the delete statement

                stmtText = "delete from " + table + " where " + sfield + " = ?";
            }

            logMessage(stmtText);

            // Prepare the statement
            phase = "creating prepare statement";
            pst = con.prepareStatement(stmtText);

            // Execute the statement


            if (task.equalsIgnoreCase("insert")) {
                doInsert(con, pst, start, end, commitFlag, randGen, len, types, task);
            } else if (task.equalsIgnoreCase("update")) {
                // Appending stype makes types one code longer than fields, so the last code binds
                // the where placeholder; with stype "i" that is recid, so each update targets the
                // row whose search field equals the current id.
                types += "," + stype;
                doUpdate(con, pst, start, end, commitFlag, randGen, len, types, task);
            } else {
                // Any task other than insert or update runs as a delete; for example, "remove"
                // deletes rows.
                doDelete(con, pst, start, end, commitFlag, randGen);
            }


        } catch (SQLException ex) {
            // phase says whether connecting or preparing failed.
            System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        } catch (ClassNotFoundException fex) {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }

        try {
            // The statement is closed before the connection it belongs to.
            phase = "Close the statement";
            pst.close();

            phase = "Close the connection";
            con.close();
        } catch (SQLException ex) {
            System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        } catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }

        // Logged whether or not the closes succeeded.
        logMessage("disconnect");

    }
}
