/*
 * Runs one worker thread of a multi-threaded JDBC test in which one thread changes a table's
 * schema inside an open transaction while others insert, update, delete, select or show on the
 * same object. All of these threads step through the shared static Rendezvous together. run()
 * reads its settings from argList, picks an isolation level, connects with autocommit off, then
 * dispatches on the task name to one scripted sequence. SQL scripts are read from files named
 * after the object parameter and split at lines ending in ";". The static stopflag, guarded by
 * stopSync, ends the open-ended keep loops, and doneverify lets verify.sql run only once in the
 * process.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;
import java.util.StringTokenizer;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * Each instance is one thread. Only the static fields below are shared between threads. A thread's
 * behaviour is chosen entirely by its task parameter in run().
 */
public class onlinecrypt1a extends ThreadParent {

    /**
     * Shared by every thread of this class. The tasks insert, update, delete, select,
     * schemachange, showenc and lateconnect each call rendezvous() exactly four times between
     * join() and leave(), so the calls pair up by position across threads. The keep tasks and
     * execstatic never touch it after the parameter checks succeed.
     */
    static Rendezvous syncPoint = new Rendezvous();
    /**
     * Never reset once true. It is set by the first synchronized task to reach its final stopSync
     * block. The keep loops test it before each iteration, so keep threads run until it turns
     * true, the file endflagfile appears, or they hit an exception.
     */
    static boolean stopflag = false;
    /**
     * Makes doVerify run at most once in the JVM. The first thread to enter its stopSync block
     * runs verify.sql and sets this flag, and later threads skip the verify.
     */
    static boolean doneverify = false;
    /**
     * Serves only as the monitor for the blocks that test and set stopflag and doneverify. Because
     * it is one static object, every thread locks the same monitor.
     */
    static Integer stopSync = new Integer(0);
    /**
     * Numbers the checkVST output files as vst1.out, vst2.out and so on. A schemachange thread can
     * call checkVST twice, once during the change when checkvst is yes and once after commit or
     * rollback, so the two snapshots go to separate files.
     */
    static int ncvst = 0;

    /**
     * Returns len characters, each picked uniformly from the 62 letters and digits below. For
     * example, len 3 may give "aZ7", and len 0 or less gives an empty string. A fresh Random is
     * created on every call.
     */
    public String localRandomString(int len) {
        String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String returnVal = "";
        Random randomGen = new Random();
        for (int i = 0; i < len; i++) {
            int stridx = randomGen.nextInt(randomChars.length());
            returnVal += randomChars.charAt(stridx);
        }
        return returnVal;
    }

    // This method check the VST after schema change, in order to verify the schema lock has been release after the create table	
    public void checkVST(Connection con, String schemaobj) {
        try {

            Statement st = null;
            String selectText1 = "";
            String selectText2 = "";
            // The lock list comes from <schemaobj>.vst, next to the schema-change script
            // <schemaobj>.sql. One call to doSchemaChange and a later call here can therefore use
            // the same object name.
            String SQLVST = schemaobj + ".vst";
            BufferedReader invst = null;
            String str = "";
            ResultSet rs = null;
            PrintWriter getVST = null;
            FileOutputStream vf = null;

            // The counter is bumped before the file is opened, so the first call writes vst1.out.
            ncvst++;

            try {
                vf = new FileOutputStream("vst" + ncvst + ".out");
                getVST = new PrintWriter(vf);
            } // end try
            catch (java.io.FileNotFoundException fi) {
                System.err.println("Unexpected out file create error: " + fi.getMessage());
                // A failure to create the output file ends the whole JVM, not just this thread.
                System.exit(1);
            }    // end catch

            st = con.createStatement();

            // Read the object file to get VST object info
            invst = new BufferedReader(new FileReader(SQLVST));

            // Each line holds a file number
            while ((str = invst.readLine()) != null) {

                // Each line of the .vst file is spliced into the SQL as it stands. A line "12"
                // gives WHERE "_file-number" = 12, while a blank or non-numeric line makes an
                // invalid query that ends the method through the SQLException catch.
                selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE "
                        + "\"_file-number\" = " + str;

                rs = st.executeQuery(selectText1);

                while (rs.next()) {
                    System.out.println(rs.getString(1));
                    logMessage(rs.getString(1));
                }

                rs.close();

                // Selects the lock rows for that table whose flags contain no S. Every column goes
                // to the vst file, and columns 4 and 8 are also echoed to the console.
                selectText2 = "SELECT * FROM PUB.\"_lock\" where \"_lock-flags\" not like \'%S%\' AND "
                        + "\"_lock-table\" = " + str;

                logMessage(selectText2);

                getVST.println(selectText2);
                getVST.flush();

                rs = st.executeQuery(selectText2);

                ResultSetMetaData rsmd = rs.getMetaData();

                int tolcol = rsmd.getColumnCount();

                while (rs.next()) {

                    for (int nc = 1; nc <= tolcol; nc++) {
                        getVST.print(rs.getString(nc) + "\t");
                        getVST.flush();
                        if (nc == 4 || nc == 8) {
                            System.out.print(rs.getString(nc) + "\t");
                        }
                    }

                    getVST.println();
                    getVST.flush();
                    System.out.println();

                }

                rs.close();

                str = "";

            }

            invst.close();
            getVST.close();

            st.close();

        } catch (SQLException ex) {
            // Errors are logged rather than thrown, so the calling task carries on to its next
            // rendezvous() call even when the lock check fails.
            logMessage("Got SQLException in checkVST");
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            System.out.println("Got SQLException in checkVST: " + ex.getMessage());
            System.out.println(ex.getErrorCode());
        } // end catch
        catch (Exception e) {
            logMessage("checkVST, Unexpected exception received");
            System.out.println("checkVST, Unexpected exception received");
            e.printStackTrace();
        } // end catch
    }

    // This method runs the schema change statements from the object file and optionally checks the VST
    public void doSchemaChange(Connection con, String object, String checkvst) {
        PreparedStatement pst = null;
        String subphase = "";
        String SQLStmt = "";
        // Nothing is committed here. run() later commits or rolls back on the same connection, so
        // the change stays pending while the other threads keep working between rendezvous calls.
        String SQLFILE = object + ".sql";
        String str = "";
        String subSQL = "";
        BufferedReader in = null;

        try {

            // Read the object file to execute the SQL statement
            in = new BufferedReader(new FileReader(SQLFILE));

            // At the end of each sql statement, use ";" as pattern to fetch the sql from the sql file
            while ((str = in.readLine()) != null) {

                // Statements may span lines. Trimmed lines are joined with one space until a line
                // ends in ";", and that final ";" is dropped. For example, "alter table t"
                // followed by "add x int;" runs as "alter table t add x int". Text after the last
                // ";" in the file is never run.
                subSQL = str.trim();

                if (!subSQL.endsWith(";")) {
                    SQLStmt = SQLStmt + subSQL + " ";
                    continue;
                }

                subSQL = subSQL.substring(0, subSQL.lastIndexOf(";"));

                SQLStmt = SQLStmt + subSQL;

                logMessage(SQLStmt);
                System.out.println(SQLStmt);
                pst = con.prepareStatement(SQLStmt);
                subphase = "executeUpdate";
                // Each statement runs as soon as it is complete. The first failure skips the rest
                // of the script, while earlier statements stay in the open transaction.
                pst.executeUpdate();
                pst.close();

                SQLStmt = "";
            }

            in.close();

            // The comparison ignores case, so any value other than yes skips the lock check. run()
            // refuses to start when checkvst is missing, so it is never null here.
            if (checkvst.equalsIgnoreCase("yes")) {
                logMessage("Check the VST");
                checkVST(con, object);
                logMessage("Finish checking the VST");
            }

        } catch (SQLException ex) {
            //Catch any SQL Exceptions that may occur
            logMessage("Got SQLException in doSchemaChange");
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            System.out.println("Got SQLException in doSchemaChange: " + ex.getMessage());
            System.out.println(ex.getErrorCode());
        } // end catch
        catch (Exception e) {
            logMessage("doSchemaChange, Unexpected exception when" + subphase);
            System.out.println("doSchemaChange, Unexpected exception when" + subphase);
            e.printStackTrace();
        }  // end catch
    }

    /**
     * For each i from start to end inclusive, binds id i and name "Insert row"+i. For example,
     * 1..3 inserts (1,"Insert row1") through (3,"Insert row3"), and start > end inserts nothing.
     * No commit is made here. A failure logs and abandons the rest of the range without throwing.
     */
    public void doInsert(PreparedStatement pst, int start, int end) {
        String subphase = "";

        try {
            for (int i = start; i <= end; i++) {
                subphase = "Set type";
                pst.setInt(1, i);
                pst.setString(2, "Insert row" + Integer.toString(i));

                subphase = "Execute the insert";
                pst.executeUpdate();
            }

        } catch (SQLException ex) {
            logMessage("Got SQLException in doInsert");
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            System.out.println("Got SQLException in doInsert: " + ex.getMessage());
        } // end catch
        catch (Exception e) {
            logMessage("doInsert, Unexpected exception when" + subphase);
            System.out.println("doInsert, Unexpected exception when" + subphase);
            e.printStackTrace();
        }  // end catch
    }

    /**
     * The parameter order is name first, then id, matching "update ... set name = ? where id = ?"
     * as built in run(). Each id in start..end gets "Update row " plus the id, with a space, and
     * nothing is committed here.
     */
    public void doUpdate(PreparedStatement pst, int start, int end) {
        String subphase = "";

        try {
            for (int i = start; i <= end; i++) {
                subphase = "Set type";
                pst.setString(1, "Update row " + Integer.toString(i));
                pst.setInt(2, i);

                subphase = "Execute the update";
                pst.executeUpdate();
            }

        } catch (SQLException ex) {
            logMessage("Got SQLException in doUpdate");
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            System.out.println("Got SQLException in doUpdate: " + ex.getMessage());
        } // end catch
        catch (Exception e) {
            logMessage("doUpdate, Unexpected exception when" + subphase);
            System.out.println("doUpdate, Unexpected exception when" + subphase);
            e.printStackTrace();
        }  // end catch
    }

    /**
     * Deletes each id from start to end inclusive with the one-parameter statement from run().
     * Like the other do methods, it leaves the transaction open and stops at the first error.
     */
    public void doDelete(PreparedStatement pst, int start, int end) {
        String subphase = "";

        try {
            for (int i = start; i <= end; i++) {
                subphase = "Set type";
                pst.setInt(1, i);

                subphase = "Execute the delete";
                pst.executeUpdate();
            }

        } catch (SQLException ex) {
            logMessage("Got SQLException in doDelete");
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            System.out.println("Got SQLException in doDelete: " + ex.getErrorCode());
        } // end catch
        catch (Exception e) {
            logMessage("doDelete, Unexpected exception when" + subphase);
            System.out.println("doDelete, Unexpected exception when" + subphase);
            e.printStackTrace();
        }  // end catch
    }

    /**
     * Prepares sText once and runs it for each id in start..end. It reads columns 1 and 2 of each
     * row and discards them, so only success or failure of the query matters. sText needs an
     * integer placeholder as its first parameter.
     */
    public void doSelect(Connection con, String sText, int start, int end) {
        PreparedStatement spst = null;
        String subphase = "";
        ResultSet rs = null;

        try {
            spst = con.prepareStatement(sText);

            for (int i = start; i <= end; i++) {
                subphase = "Set type";
                spst.setInt(1, i);

                subphase = "Execute the select";
                rs = spst.executeQuery();

                while (rs.next()) {
                    int x = rs.getInt(1);
                    String y = rs.getString(2);
                }

                // Close the ResultSet
                rs.close();
            }

            spst.close();

        } catch (SQLException ex) {
            logMessage("Got SQLException in doSelect");
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            System.out.println("Got SQLException in doSelect: " + ex.getMessage());
        } // end catch
        catch (Exception e) {
            logMessage("doSelect, Unexpected exception when" + subphase);
            System.out.println("doSelect, Unexpected exception when" + subphase);
            e.printStackTrace();
        }  // end catch
    }

    /**
     * Runs every statement of <object>.sql as a query and writes the statement text, then its
     * rows, to fHandle. The writer is left open so the caller can call this repeatedly on one
     * file. Errors are also written to fHandle instead of the console.
     */
    public void doShow(Connection con, String object, PrintWriter fHandle) {
        Statement st = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        int columnTotal = 0;
        String subphase = "";
        String SQLStmt = "";
        String SQLFILE = object + ".sql";
        String str = "";
        String subSQL = "";
        BufferedReader inshow = null;

        try {

            st = con.createStatement();

            // Read the object file to get SHOW information
            inshow = new BufferedReader(new FileReader(SQLFILE));

            // At the end of each sql statement
            while ((str = inshow.readLine()) != null) {

                subSQL = str.trim();

                if (!subSQL.endsWith(";")) {
                    SQLStmt = SQLStmt + subSQL + " ";
                    continue;
                }

                subSQL = subSQL.substring(0, subSQL.lastIndexOf(";"));

                SQLStmt = SQLStmt + subSQL;
                logMessage(SQLStmt);
                fHandle.println(SQLStmt);
                fHandle.flush();

                rs = st.executeQuery(SQLStmt);


                rsmd = rs.getMetaData();
                columnTotal = rsmd.getColumnCount();

                while (rs.next()) {
                    for (int j = 1; j <= columnTotal; j++) {
                        // Column 5 is left out of every row, so a six-column row prints columns 1
                        // to 4 and 6, each followed by a tab.
                        if (j != 5) {
                            fHandle.print(rs.getString(j) + "\t");
                            fHandle.flush();
                        }
                    }
                    fHandle.println();
                    fHandle.flush();
                }

                rs.close();

                SQLStmt = "";

            }

            inshow.close();

            st.close();

        } catch (SQLException ex) {
            logMessage("Got SQLException in doShow");
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            fHandle.println("Got SQLException in doShow: " + ex.getMessage());
            fHandle.flush();
        } // end catch
        catch (IOException ioe) {
            logMessage("Unexpected I/O exception: " + ioe.getMessage());
            fHandle.println("Unexpected I/O exception: " + ioe.getMessage());
            fHandle.flush();
        } // end catch
        catch (Exception e) {
            logMessage("Unexpected exception when" + subphase);
            fHandle.println("Unexpected exception when" + subphase);
            fHandle.flush();
            e.printStackTrace();
        }  // end catch
    }

    /**
     * Reads verify.sql from the working directory. Statements beginning with lowercase "select"
     * run as queries printed to the console, and anything else, including "SELECT", goes to
     * executeUpdate.
     */
    public void doVerify(Connection con) {
        Statement st = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        int columnTotal = 0;
        String subphase = "";
        String SQLStmt = "";
        String SQLFILE = "verify.sql";
        String str = "";
        String subSQL = "";
        BufferedReader inverify = null;

        try {

            st = con.createStatement();

            // Read verify.sql to get the verify statements
            inverify = new BufferedReader(new FileReader(SQLFILE));

            // At the end of each sql statement
            while ((str = inverify.readLine()) != null) {

                subSQL = str.trim();

                if (!subSQL.endsWith(";")) {
                    SQLStmt = SQLStmt + subSQL + " ";
                    continue;
                }

                subSQL = subSQL.substring(0, subSQL.lastIndexOf(";"));

                SQLStmt = SQLStmt + subSQL;
                logMessage(SQLStmt);
                System.out.println(SQLStmt);

                if (SQLStmt.startsWith("select")) {

                    rs = st.executeQuery(SQLStmt);

                    rsmd = rs.getMetaData();
                    columnTotal = rsmd.getColumnCount();

                    while (rs.next()) {
                        for (int j = 1; j <= columnTotal; j++) {
                            System.out.print(rs.getString(j) + "\t");
                        }
                        System.out.println();
                    }

                    rs.close();

                } else {
                    st.executeUpdate(SQLStmt);
                }

                SQLStmt = "";

                // Commits after every statement. This also commits work still pending on this
                // connection, such as the calling task's last round of inserts.
                con.commit();

            }

            inverify.close();
            st.close();

        } catch (SQLException ex) {
            //Catch any SQL Exceptions that may occur
            logMessage("Got SQLException in doVerify");
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            System.out.println("Got SQLException in doVerify: " + ex.getMessage());
            System.out.println(ex.getErrorCode());
        } // end catch
        catch (Exception e) {
            logMessage("doVerify, Unexpected exception when" + subphase);
            System.out.println("doVerify, Unexpected exception when" + subphase);
            e.printStackTrace();
        }  // end catch

    }

    /**
     * Inserts ids 1, 2, 3 and so on, committing after each row, until stopflag is set, endflagfile
     * exists, or an unignored exception occurs. Ids grow without reset, and an id whose insert
     * failed is not retried.
     */
    public void keepInsert(Connection con, PreparedStatement pst, boolean keepIgnore) {
        String subphase = "";
        int icount = 0;
        File fexist = new File("endflagfile");
        boolean exceptionflag = false;
        int errorCode = 0;

        // The file endflagfile is checked in the working directory before every row. Creating it
        // stops the keep threads even when no synchronized task has set stopflag.
        while (!stopflag && !fexist.exists() && !exceptionflag) {
            try {

                icount++;
                subphase = "Set type";
                pst.setInt(1, icount);
                pst.setString(2, "Insert row" + Integer.toString(icount));

                subphase = "Execute the insert";
                pst.executeUpdate();

                con.commit();
            } // end try
            catch (SQLException ex) {
                errorCode = ex.getErrorCode();
                // Only when keepIgnore is set is an SQLException with error code -210065
                // swallowed, and the loop then moves on to the next id. Any other code, or that
                // code without keepIgnore, logs the error and ends the loop.
                if (errorCode != -210065 || !keepIgnore) {
                    System.out.println("Got SQLException in keepInsert at " + Integer.toString(icount));
                    logMessage("SQL Exception received while " + subphase + " at " + icount);
                    logMessage("SQLState: " + ex.getSQLState());
                    logMessage("Message:  " + ex.getMessage());
                    logMessage("Error Code:   " + ex.getErrorCode());
                    System.out.println("Got SQLException in keepInsert: " + ex.getMessage());
                    System.out.println(ex.getErrorCode());
                    exceptionflag = true;
                }
            } // end catch
            catch (Exception e) {
                logMessage("keepInsert, Unexpected exception when" + subphase);
                System.out.println("keepInsert, Unexpected exception when" + subphase);
                e.printStackTrace();
                exceptionflag = true;
            }  // end catch
        }
    }

    /**
     * Updates name to "update row"+id, committing each one, until stopflag, endflagfile or an
     * unignored exception stops it. The error handling matches keepInsert.
     */
    public void keepUpdate(Connection con, PreparedStatement pst, boolean keepIgnore) {
        String subphase = "";
        int icount = 0;
        File fexist = new File("endflagfile");
        boolean exceptionflag = false;
        int errorCode = 0;

        while (!stopflag && !fexist.exists() && !exceptionflag) {
            try {

                icount++;

                subphase = "Set type";
                pst.setString(1, "update row" + Integer.toString(icount));
                pst.setInt(2, icount);

                subphase = "Execute the update";
                pst.executeUpdate();

                // Ids cycle through 1..100. After the update for id 100, icount drops to 0, so the
                // next iteration uses id 1 again.
                if (icount % 100 == 0) {
                    icount = 0;
                }

                con.commit();
            } catch (SQLException ex) {
                errorCode = ex.getErrorCode();
                if (errorCode != -210065 || !keepIgnore) {
                    System.out.println("Got SQLException in keepUpdate");
                    logMessage("SQL Exception received while " + subphase);
                    logMessage("SQLState: " + ex.getSQLState());
                    logMessage("Message:  " + ex.getMessage());
                    logMessage("Error Code:   " + ex.getErrorCode());
                    System.out.println("Got SQLException in keepUpdate: " + ex.getMessage());
                    System.out.println(ex.getErrorCode());
                    exceptionflag = true;
                }
            } // end catch
            catch (Exception e) {
                logMessage("keepUpdate, Unexpected exception when" + subphase);
                System.out.println("keepUpdate, Unexpected exception when" + subphase);
                e.printStackTrace();
                exceptionflag = true;
            }  // end catch
        }
    }

    /**
     * Deletes ids 1, 2, 3 and so on, one per transaction, without ever resetting the counter. The
     * stop conditions and the -210065 handling are the same as in keepInsert.
     */
    public void keepDelete(Connection con, PreparedStatement pst, boolean keepIgnore) {
        String subphase = "";
        int icount = 0;
        File fexist = new File("endflagfile");
        boolean exceptionflag = false;
        int errorCode = 0;

        while (!stopflag && !fexist.exists() && !exceptionflag) {
            try {
                icount++;

                subphase = "Set type";
                pst.setInt(1, icount);

                subphase = "Execute the delete";
                pst.executeUpdate();

                con.commit();

            } catch (SQLException ex) {
                errorCode = ex.getErrorCode();
                if (errorCode != -210065 || !keepIgnore) {
                    System.out.println("Got SQLException in keepDelete");
                    logMessage("SQL Exception received while " + subphase);
                    logMessage("SQLState: " + ex.getSQLState());
                    logMessage("Message:  " + ex.getMessage());
                    logMessage("Error Code:   " + ex.getErrorCode());
                    System.out.println("Got SQLException in keepDelete: " + ex.getMessage());
                    System.out.println(ex.getErrorCode());
                    exceptionflag = true;
                }
            } // end catch
            catch (Exception e) {
                logMessage("keepDelete, Unexpected exception when" + subphase);
                System.out.println("keepDelete, Unexpected exception when" + subphase);
                e.printStackTrace();
                exceptionflag = true;
            }  // end catch	   
        }
    }

    /**
     * Runs the select for ids cycling 1..100, as in keepUpdate, and reads and discards each row.
     * It commits after every query, which ends each read transaction.
     */
    public void keepSelect(Connection con, PreparedStatement pst, boolean keepIgnore) {
        String subphase = "";
        ResultSet rs = null;
        int icount = 0;
        File fexist = new File("endflagfile");
        boolean exceptionflag = false;
        int errorCode = 0;

        while (!stopflag && !fexist.exists() && !exceptionflag) {
            try {

                icount++;

                subphase = "Set type";
                pst.setInt(1, icount);

                subphase = "Execute the select";
                rs = pst.executeQuery();

                while (rs.next()) {
                    int x = rs.getInt(1);
                    String y = rs.getString(2);
                }

                if (icount % 100 == 0) {
                    icount = 0;
                }

                con.commit();
            } catch (SQLException ex) {
                errorCode = ex.getErrorCode();
                if (errorCode != -210065 || !keepIgnore) {
                    System.out.println("Got SQLException in keepSelect");
                    logMessage("SQL Exception received while " + subphase);
                    logMessage("SQLState: " + ex.getSQLState());
                    logMessage("Message:  " + ex.getMessage());
                    logMessage("Error Code:   " + ex.getErrorCode());
                    System.out.println("Got SQLException in keepSelect: " + ex.getMessage());
                    System.out.println(ex.getErrorCode());
                    exceptionflag = true;
                }
            } // end catch
            catch (Exception e) {
                logMessage("keepSelect, Unexpected exception when" + subphase);
                System.out.println("keepSelect, Unexpected exception when" + subphase);
                e.printStackTrace();
                exceptionflag = true;
            }  // end catch
        }
    }

    // Execute static Sql	
    public void doExecStaticSql(Connection con, String object) {
        // Runs <object>.sql statement by statement and writes each one, plus any query rows, to
        // <object>.out. Some lines are directives rather than SQL: sendnotify, waitfornotify, wait
        // N, commit and rollback. The first error ends the script.
        PreparedStatement pst = null;
        String subphase = "";
        String SQLStmt = "";
        String SQLFILE = object + ".sql";
        String OUTFILE = object + ".out";
        String SIGNALFILE = object + ".sig";
        String str = "";
        String subSQL = "";
        BufferedReader in = null;
        PrintWriter getHandle = null;
        FileOutputStream fn = null;
        PrintWriter notifyHandle = null;
        FileOutputStream fnotify = null;
        // waitfornotify ignores the .sig files. It waits for a file named exactly signalflag in
        // the working directory, while sendnotify only writes a line to <object>.sig.
        File fsignal = new File("signalflag");
        try {
            fn = new FileOutputStream(OUTFILE);
            getHandle = new PrintWriter(fn);
            fnotify = new FileOutputStream(SIGNALFILE);
            notifyHandle = new PrintWriter(fnotify);
        } catch (java.io.FileNotFoundException fi) {
            System.err.println("Unexpected out file create error: " + fi.getMessage());
            System.exit(1);
        }

        try {

            // Read the object file to execute the SQL statement
            in = new BufferedReader(new FileReader(SQLFILE));

            // At the end of each sql statement, use ";" as pattern to fetch the sql from the sql file
            while ((str = in.readLine()) != null) {

                subSQL = str.trim();

                if (!subSQL.endsWith(";")) {
                    SQLStmt = SQLStmt + subSQL + " ";
                    continue;
                }

                subSQL = subSQL.substring(0, subSQL.lastIndexOf(";"));

                SQLStmt = SQLStmt + subSQL;
                logMessage(SQLStmt);
                getHandle.println(SQLStmt);
                getHandle.flush();


                // Order matters here: waitfornotify is tested before wait because it also starts
                // with "wait". Swapping them would send it to the wait branch, whose second
                // nextToken() would throw.
                if (SQLStmt.startsWith("sendnotify")) {
                    logMessage("Enter sendnotify");
                    notifyHandle.println("SQL send signal");
                    notifyHandle.flush();
                } else if (SQLStmt.startsWith("waitfornotify")) {
                    logMessage("Enter waitfornotify");
                    // Polls once a second with no time limit. An interrupt is only logged, and
                    // polling continues.
                    while (!fsignal.exists()) {
                        try {
                            Thread.sleep(1000, 0);
                        } catch (InterruptedException x) {
                            logMessage(" Error: interrupted while sleeping");
                        }
                    }
                } else if (SQLStmt.startsWith("wait")) {
                    logMessage("Enter wait");
                    // For "wait 500", the first token is discarded and the second is parsed as
                    // milliseconds to sleep. A missing or non-numeric value throws and ends the
                    // script through the generic catch.
                    StringTokenizer strtk = new StringTokenizer(SQLStmt);
                    String tk = strtk.nextToken();
                    tk = strtk.nextToken();
                    try {
                        Thread.sleep(Integer.parseInt(tk), 0);
                    } catch (InterruptedException x) {
                        logMessage(" Error: interrupted while sleeping");
                    }


                } else if (SQLStmt.startsWith("commit") || SQLStmt.startsWith("COMMIT") || SQLStmt.startsWith("Commit")) {
                    con.commit();
                } else if (SQLStmt.startsWith("rollback") || SQLStmt.startsWith("ROLLBACK") || SQLStmt.startsWith("Rollback")) {
                    con.rollback();
                } else if (SQLStmt.startsWith("show") || SQLStmt.startsWith("SHOW") || SQLStmt.startsWith("Show") || SQLStmt.startsWith("select") || SQLStmt.startsWith("SELECT") || SQLStmt.startsWith("Select")) {
                    pst = con.prepareStatement(SQLStmt);

                    ResultSet rs = pst.executeQuery();

                    ResultSetMetaData rsmd = rs.getMetaData();
                    int TotalColumn = rsmd.getColumnCount();

                    while (rs.next()) {
                        for (int n = 1; n <= TotalColumn; n++) {
                            getHandle.print(rs.getString(n) + "\t");
                            getHandle.flush();
                        }
                        getHandle.println();
                        getHandle.flush();
                    }

                    rs.close();
                    pst.close();

                } else {
                    pst = con.prepareStatement(SQLStmt);
                    subphase = "executeUpdate";
                    pst.executeUpdate();
                    pst.close();
                }

                SQLStmt = "";
            }

            in.close();
            getHandle.close();
            notifyHandle.close();
        } //  end try
        catch (SQLException ex) {
            logMessage("Got SQLException in doExecStaticSql");
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
            // Errors are written to the .out file, not the console, and the remaining statements
            // are skipped.
            getHandle.println("Got SQLException in doExecStaticSql: " + ex.getMessage());
            getHandle.println(ex.getErrorCode());
        } // end catch
        catch (Exception e) {
            logMessage("doExecStaticSql, Unexpected exception when" + subphase);
            getHandle.println("doExecStaticSql, Unexpected exception when" + subphase);
            e.printStackTrace();
        }  // end catch

        getHandle.close();
    } // end doExecStaticSql

    /**
     * Collects the string parameters, parses the numeric ones, maps TIL to a JDBC level and checks
     * required values, then connects and runs one task by name. Synchronized tasks join syncPoint
     * first and leave it at the end. Each early return also calls leave().
     */
    @Override
    public void run() {
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String driverClass = null;
        String url = null;
        String object = null;
        String task = null;
        String checkvst = null;
        String startText = null;
        String endText = null;
        String til = null;
        String commitText = null;
        String keepIgnoreText = null;
        String lenText = null;
        Connection con = null;
        PreparedStatement pst = null;
        // The default is READ UNCOMMITTED. It is kept when TIL is missing or an empty string.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        int len = 0;
        int defaultLen = 20;
        int start = 0;
        int end = 0;
        boolean commitFlag = false;
        boolean keepIgnore = false;
        String phase = ""; //describes which phase of the test we're in.
        String parmTranslated = "";

        // Only start, end and len are parsed as numbers. The commit and keepIgnore values count as
        // set whenever present, whatever their text, so commit=no still commits.
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url = (String) argList.get("url");
        object = (String) argList.get("object");
        task = (String) argList.get("task");
        checkvst = (String) argList.get("checkvst");
        startText = (String) argList.get("start");
        endText = (String) argList.get("end");
        lenText = (String) argList.get("len");
        til = (String) argList.get("TIL");
        commitText = (String) argList.get("commit");
        keepIgnoreText = (String) argList.get("keepIgnore");

        // The keep tasks and execstatic neither join the rendezvous group nor sleep, so they start
        // at once and run in the background. The matching check before leave() at the end of run()
        // also skips them.
        if (task.equalsIgnoreCase("keepinsert") || task.equalsIgnoreCase("keepupdate") || task.equalsIgnoreCase("keepdelete") || task.equalsIgnoreCase("keepselect") || task.equalsIgnoreCase("execstatic")) {
        } // if keeptask do nothing
        else {
            // Synchronized tasks join and then sleep ten seconds before parsing or connecting. The
            // tasks in the empty branch above start at once.
            syncPoint.join();
            // Sleep for a while
            try {
                Thread.sleep(10000, 0);
            } //  end try
            catch (InterruptedException x) {
                logMessage(" Error: interrupted while sleeping");
            }
        } // end else

        //	         Try to convert the parms that should be integers into integers
        try {
            // parmTranslated names the value being parsed, so the error message can say which one
            // was bad. Absent values stay 0.
            parmTranslated = "len";
            if (lenText != null) {
                len = Integer.parseInt(lenText);
            }

            parmTranslated = "start record";
            if (startText != null) {
                start = Integer.parseInt(startText);
            }

            parmTranslated = "end record";
            if (endText != null) {
                end = Integer.parseInt(endText);
            }

        } // end try
        catch (NumberFormatException e) {
            System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");

            // A bad number ends the thread before it connects, after it leaves syncPoint.
            syncPoint.leave();
            return;
        } // end catch

        if (commitText != null) {
            commitFlag = true;
        }

        if (keepIgnoreText != null) {
            keepIgnore = true;
        }

        // If no transaction isolation level was supplied, assume "read uncommitted"
        if (til == null) {
            til = "";
        }
        // TIL accepts RU, RC, RR or S in any case. An empty value keeps READ UNCOMMITTED. Any
        // other value leaves syncPoint and returns before connecting.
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

            syncPoint.leave();
            return;
        } else {
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
        } // end else

        // If any required value is missing, the thread prints the list of missing names, leaves
        // syncPoint and never connects.
        if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") || driverClass == null || url == null || object == null || task == null || checkvst == null) {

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
            if (object == null) {
                errorString += " object";
            }
            if (task == null) {
                errorString += " task";
            }
            if (checkvst == null) {
                errorString += " checkvst";
            }
            if (driverClass == null) {
                errorString += " driver";
            }
            if (url == null) {
                errorString += " url";
            }
            System.out.println(errorString);
            logMessage(errorString);

            syncPoint.leave();
        } // end if
        else {
            // A len of 0, whether absent or given as 0, becomes defaultLen, which is 20.
            if (len == 0) {
                logMessage("String length not specified - assuming 50 bytes");
                len = defaultLen;
            }

            logMessage("Username: " + username);
            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);
            logMessage("Driver class: " + driverClass);
            logMessage("URL: " + url);
            logMessage("task: " + task);
            logMessage("checkvst: " + checkvst);
            logMessage("object: " + object);
            logMessage("start rec: " + Integer.toString(start));
            logMessage("end rec: " + Integer.toString(end));
            logMessage("String length: " + len);
            logMessage("Commit: " + commitFlag);
            logMessage("Ignore schema lock: " + keepIgnore);


            // The late connection task waits at the rendezvous before it connects
            if (task.equalsIgnoreCase("lateconnect")) {
                // The first two of lateconnect's four rendezvous() calls come before it connects.
                // It therefore opens its connection at the point where the schema-change thread
                // has run its script but not yet ended the transaction.
                syncPoint.rendezvous();
                syncPoint.rendezvous();
            }

            try {

                // Get an instance of the driver.  Newer JDBC drivers
                // will automatically register themselves with the DriverManager.
                Class.forName(driverClass);

                // phase names the current step so the outer catch can report where a failure
                // happened.
                phase = "creating connection";
                // Create a connection to the database and begin the transaction
                con = DriverManager.getConnection(url, username, password);

                // Autocommit is turned off just below, so all work on this connection stays in one
                // transaction until an explicit commit or rollback. The schemachange task depends
                // on this to keep its change open across its rendezvous calls.
                logMessage("IS CONNECTED");

                // Set the transaction isolation level accordingly
                con.setTransactionIsolation(isolationLevel);

                // For this thread, we're going to set up to do transactions
                // manually, so turn off autocommit
                con.setAutoCommit(false);

                // See what the transaction isolation was set to
                int currentTIL = con.getTransactionIsolation();
                // Logs the level the driver reports back, which can differ from the one requested.
                switch (currentTIL) {
                    case Connection.TRANSACTION_READ_UNCOMMITTED:
                        logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                        break;
                    case Connection.TRANSACTION_READ_COMMITTED:
                        logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                        break;
                    case Connection.TRANSACTION_REPEATABLE_READ:
                        logMessage("Transaction isolation set to TRANSACTION_REPEAobject_READ");
                        break;
                    case Connection.TRANSACTION_SERIALIZABLE:
                        logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                        break;
                    default:
                        logMessage("Transaction isolation set to nothing");
                        break;
                } // end switch

                // The insert task does one round, waits for the schema change, does a second round
                // plus a select on pub.Tcacheverify, waits for the commit or rollback, then does a
                // third round. Each round reuses the same prepared statement.
                if (task.equalsIgnoreCase("insert")) {

                    String failText = "select * from pub.Tcacheverify where id = ?";

                    // Prepare the Insert statement to be used later in the method
                    String stmtText = "insert into " + object + " values (?,?)";
                    pst = con.prepareStatement(stmtText);


                    // Execute the SQL after encrypt
                    doInsert(pst, start, end);

                    logMessage("Done 1st round insert");

                    // This is the first of four calls. The schema-change thread runs its script
                    // between the first and second calls, and ends its transaction between the
                    // third and fourth.
                    syncPoint.rendezvous();

                    logMessage("Wait for the schema change");

                    syncPoint.rendezvous();

                    // Execute the SQL after encrypt
                    doInsert(pst, start, end);

                    logMessage("Done 2nd round insert");

                    try {
                        Thread.sleep(2000, 0);
                    } // end try
                    catch (InterruptedException x) {
                    } // end catch

                    logMessage("Select from pub.Tcacheverify, expect errors");

                    // Also select from Tcacheverify
                    doSelect(con, failText, start, end);

                    syncPoint.rendezvous();

                    logMessage("Wait for schema change commit");

                    syncPoint.rendezvous();

                    // Execute the SQL after encrypt after ALTER COMMIT
                    doInsert(pst, start, end);

                    // The first thread into this block sets stopflag, which stops any keep
                    // threads, and runs verify.sql. Later threads find both flags already set and
                    // only log.
                    synchronized (stopSync) {
                        logMessage("Thread " + threadID + " enters synchronized to verify the new object");

                        if (!stopflag) {
                            logMessage("Thread " + threadID + " does verify");
                            stopflag = true;
                        } //end if

                        if (!doneverify) {
                            doVerify(con);
                            doneverify = true;
                        }

                    } // end synchronized

                    // For the thread that ran doVerify, its rows were already committed there. For
                    // the others, this commit is what makes the third round permanent.
                    con.commit();

                    pst.close();

                } //end insert task
                else if (task.equalsIgnoreCase("schemachange")) {

                    // The schemachange task runs <object>.sql after the others' first round and
                    // holds it uncommitted through their second round. It then commits or rolls
                    // back, rechecks the locks, and finally releases the others for their last
                    // round.
                    logMessage("Wait at rendezvous");

                    syncPoint.rendezvous();

                    logMessage("Do change schema");

                    doSchemaChange(con, object, checkvst);

                    logMessage("Done change schema but not commit");

                    syncPoint.rendezvous();

                    logMessage("Wait at rendezvous");

                    syncPoint.rendezvous();

                    // The commit parameter alone picks commit or rollback. Either way, checkVST
                    // then writes a fresh vst file for the post-transaction locks.
                    if (commitFlag) {
                        logMessage("Commit the schema change");
                        con.commit();
                    } else {
                        logMessage("Rollback the schema change");
                        con.rollback();
                    }

                    logMessage("transaction ended!");
                    logMessage("Check VST again to make sure the locks are all released");
                    System.out.println("Check VST again to make sure the locks are all released");

                    checkVST(con, object);

                    // This fourth call pairs with the other tasks' fourth call. It comes after the
                    // commit or rollback and the lock recheck, and the others run their final
                    // round after that call.
                    syncPoint.rendezvous();

                    synchronized (stopSync) {
                        logMessage("Thread " + threadID + " enters synchronized to flag stop");
                        if (!stopflag) {
                            stopflag = true;
                        }
                    } // end synchronized
                } // end else if
                else if (task.equalsIgnoreCase("showenc")) {

                    // Setup the out files handle
                    PrintWriter fHandle = null;
                    FileOutputStream f = null;
                    try {
                        // All three doShow rounds below write to this one <object>.out file, one
                        // after another.
                        f = new FileOutputStream(object + ".out");
                        fHandle = new PrintWriter(f);
                    } // end try
                    catch (java.io.FileNotFoundException fi) {
                        System.err.println("Unexpected out file create error: " + fi.getMessage());
                        System.exit(1);
                    }	   // end catch	   

                    doShow(con, object, fHandle);

                    logMessage("Done 1st round show");

                    syncPoint.rendezvous();

                    syncPoint.rendezvous();


                    doShow(con, object, fHandle);

                    logMessage("Done 3nd round show");

                    syncPoint.rendezvous();

                    logMessage("Wait!!");

                    syncPoint.rendezvous();

                    doShow(con, object, fHandle);

                    logMessage("Done 4th round show");

                    logMessage("Show encrypt does not depend on transaction, but still test with commit/rollback");

                    // Only queries ran on this connection, so commit and rollback end a read-only
                    // transaction here.
                    if (commitFlag) {
                        logMessage("Commit the schema change");
                        con.commit();
                    } else {
                        logMessage("Rollback the schema change");
                        con.rollback();
                    }

                    logMessage("transaction ended!");

                    synchronized (stopSync) {
                        logMessage("Thread " + threadID + " enter synchronized to flag stop");
                        if (!stopflag) {
                            stopflag = true;
                        }
                    } // end synchronized

                    fHandle.close();

                } // end else if
                else if (task.equalsIgnoreCase("lateconnect")) {
                    // Prepare the Insert statement to be used later in the method
                    String stmtText = "insert into " + object + " values (?,?)";
                    phase = "Pass Connection, now prepare the statement";
                    try {
                        // A failed first prepare is only logged, so the task still reaches its
                        // rendezvous calls. The statement is prepared again after the schema
                        // transaction ends.
                        pst = con.prepareStatement(stmtText);
                    } // end try
                    catch (SQLException ex) {
                        logMessage("SQL Exception received while " + phase);
                        logMessage("SQLState: " + ex.getSQLState());
                        logMessage("Message:  " + ex.getMessage());
                        logMessage("Error Code:   " + ex.getErrorCode());
                        System.out.println("Got SQLException in late connect when prepare statment: " + ex.getMessage());
                    } // end catch	   

                    syncPoint.rendezvous();

                    logMessage("Wait for schema change commit");

                    syncPoint.rendezvous();

                    phase = "prepare statement again after schema change commit";
                    // A failure in this second prepare goes to the outer catch, which skips the
                    // insert round and the verify block.
                    pst = con.prepareStatement(stmtText);

                    // Execute the SQL after encrypt after ALTER COMMIT
                    doInsert(pst, start, end);

                    synchronized (stopSync) {
                        logMessage("Thread " + threadID + " enters synchronized to verify the new object");

                        if (!stopflag) {
                            logMessage("Thread " + threadID + " does verify");
                            stopflag = true;
                        } //end if

                        if (!doneverify) {
                            doVerify(con);
                            doneverify = true;
                        }

                    } // end synchronized

                    con.commit();

                    pst.close();
                } // end late connection task
                else if (task.equalsIgnoreCase("update")) {

                    // The update task follows the same four-call sequence as the insert task, with
                    // doUpdate in each round. It has no two-second pause before the Tcacheverify
                    // select.
                    String failText = "select * from pub.Tcacheverify where id = ?";

                    // Prepare the update statement to be used later in the method
                    String stmtText = "update " + object + " set name = ? where id = ?";
                    pst = con.prepareStatement(stmtText);

                    // Execute the SQL after encrypt
                    doUpdate(pst, start, end);

                    logMessage("Done 1st round update");

                    syncPoint.rendezvous();

                    logMessage("Wait for the schema change");

                    syncPoint.rendezvous();

                    // Execute the SQL after encrypt
                    doUpdate(pst, start, end);

                    logMessage("Done 2nd round update");

                    logMessage("Select from pub.Tcacheverify, expect errors");

                    // Also select from Tcacheverify
                    doSelect(con, failText, start, end);

                    syncPoint.rendezvous();

                    logMessage("Wait for schema change commit");

                    syncPoint.rendezvous();


                    // Execute the SQL after encrypt after ALTER COMMIT
                    doUpdate(pst, start, end);

                    synchronized (stopSync) {
                        logMessage("Thread " + threadID + " enters synchronized to verify the new object");

                        if (!stopflag) {
                            logMessage("Thread " + threadID + " does verify");
                            stopflag = true;
                        } //end if

                        if (!doneverify) {
                            doVerify(con);
                            doneverify = true;
                        }

                    } // end synchronized

                    con.commit();

                    pst.close();

                } // end upate task
                else if (task.equalsIgnoreCase("delete")) {

                    // The delete task follows the same sequence with doDelete. Ids already deleted
                    // in an earlier round match no rows in later rounds.
                    String failText = "select * from pub.Tcacheverify where id = ?";

                    // Prepare the delete statement to be used later in the method
                    String stmtText = "delete from " + object + " where id = ?";
                    pst = con.prepareStatement(stmtText);

                    // Execute the SQL after encrypt
                    doDelete(pst, start, end);

                    logMessage("Done 1st round delete");

                    syncPoint.rendezvous();

                    logMessage("Wait for the schema change");

                    syncPoint.rendezvous();

                    // Execute the SQL after encrypt
                    doDelete(pst, start, end);

                    logMessage("Done 2nd round delete");

                    logMessage("Select from pub.Tcacheverify, expect errors");

                    // Also select from Tcacheverify
                    doSelect(con, failText, start, end);

                    syncPoint.rendezvous();

                    logMessage("Wait for schema change commit");

                    syncPoint.rendezvous();

                    // Execute the SQL after encrypt after ALTER COMMIT
                    doDelete(pst, start, end);

                    synchronized (stopSync) {
                        logMessage("Thread " + threadID + " enters synchronized to verify the new object");

                        if (!stopflag) {
                            logMessage("Thread " + threadID + " does verify");
                            stopflag = true;
                        } //end if

                        if (!doneverify) {
                            doVerify(con);
                            doneverify = true;
                        }

                    } // end synchronized

                    con.commit();

                    pst.close();

                } // end delete task
                else if (task.equalsIgnoreCase("select")) {

                    // The select task passes its SQL text to doSelect, which prepares its own
                    // statement. pst therefore stays null here, which is why the close below is
                    // guarded.
                    String failText = "select * from pub.Tcacheverify where id = ?";

                    // Prepare the select statement to be used later in the method
                    String stmtText = "select * from " + object + " where id = ?";

                    // Execute the SQL after encrypt
                    doSelect(con, stmtText, start, end);

                    logMessage("Done 1st round select");

                    syncPoint.rendezvous();

                    logMessage("Wait for the schema change");

                    syncPoint.rendezvous();

                    // Execute the SQL after encrypt
                    doSelect(con, stmtText, start, end);

                    logMessage("Done 2nd round select");

                    logMessage("Select from pub.Tcacheverify, expect errors");

                    // Also select from Tcacheverify
                    doSelect(con, failText, start, end);

                    syncPoint.rendezvous();

                    logMessage("Wait for schema change commit");

                    syncPoint.rendezvous();

                    // Execute the SQL after encrypt after ALTER COMMIT
                    doSelect(con, stmtText, start, end);

                    synchronized (stopSync) {
                        logMessage("Thread " + threadID + " enters synchronized to verify the new object");

                        if (!stopflag) {
                            logMessage("Thread " + threadID + " does verify");
                            stopflag = true;
                        } //end if

                        if (!doneverify) {
                            doVerify(con);
                            doneverify = true;
                        }

                    } // end synchronized

                    con.commit();

                    if (pst != null) {
                        pst.close();
                    }

                } // end select task	    
                else if (task.equalsIgnoreCase("execstatic")) {

                    // execstatic runs its script straight through with no rendezvous calls and no
                    // stopflag handling.
                    doExecStaticSql(con, object);

                } // end execstatic task
                else if (task.equalsIgnoreCase("keepinsert")) {

                    // Each keep task prepares one statement and loops until stopflag or
                    // endflagfile. These tasks never call rendezvous().
                    String stmtText = "insert into " + object + " values (?,?)";
                    pst = con.prepareStatement(stmtText);

                    keepInsert(con, pst, keepIgnore);

                } // end keepinsert task
                else if (task.equalsIgnoreCase("keepupdate")) {

                    String stmtText = "update " + object + " set name = ? where id = ?";
                    pst = con.prepareStatement(stmtText);

                    keepUpdate(con, pst, keepIgnore);

                } // end keepupdate task
                else if (task.equalsIgnoreCase("keepdelete")) {

                    String stmtText = "delete from " + object + " where id = ?";
                    pst = con.prepareStatement(stmtText);

                    keepDelete(con, pst, keepIgnore);

                } // end keepdelete task
                else if (task.equalsIgnoreCase("keepselect")) {

                    String stmtText = "select * from " + object + " where id = ?";
                    pst = con.prepareStatement(stmtText);

                    keepSelect(con, pst, keepIgnore);

                } // end keepselect task
            } // end try
            catch (SQLException ex) {
                // A failure that escapes a task ends it here and skips its remaining rendezvous()
                // calls. The thread still closes the connection and leaves syncPoint below.
                System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            } // end catch
            catch (ClassNotFoundException fex) {
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
            } // end catch
            catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }  // end catch

            try {
                // The connection is closed whichever task ran and however it ended.
                phase = "Close the connection";
                // Close the connection to the database.
                con.close();
            } // end try
            catch (SQLException ex) {
                System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            } // end catch
            catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }  // end catch

            // The tasks skipped here must be the same ones that skipped join() at the top.
            // Otherwise leave() is called by a thread that never joined.
            if (task.equalsIgnoreCase("keepinsert") || task.equalsIgnoreCase("keepupdate") || task.equalsIgnoreCase("keepdelete") || task.equalsIgnoreCase("keepselect") || task.equalsIgnoreCase("execstatic")) {
            } // Do nothing if keeptask
            else {
                // This is only reached by threads that joined at the top of run().
                syncPoint.leave();
                logMessage("leave syncPoint and disconnect");
            } // end else  
        } // end else

    } // end run
} // end onlinecrypt1a class
