/*
 * Runs a two-connection JDBC scenario: one thread creates tables, indexes and grants inside an
 * open transaction while another thread reads, and the static syncPoint orders the steps between
 * them. Each instance joins the shared syncPoint when it is constructed. run() reads connection
 * settings from argList, maps the TIL code to a JDBC isolation level, opens a connection with
 * autocommit off, and then runs the branch for its threadID. The helpers selectquery, createquery
 * and commitTrans log their own SQL errors and return normally, so a failed statement does not
 * stop the scenario.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class SchemaOnlineRewrite5 extends ThreadParent {

    /**
     * One Rendezvous shared by every instance because it is static; each constructor call adds a
     * participant, and run() calls leave() on each of its exit paths.
     */
    static Rendezvous                   syncPoint = new Rendezvous();

    public SchemaOnlineRewrite5() {
        syncPoint.join();                   // Add self to the list of participants to synchronize with
    }

    /* Commit the current transaction */
    public void commitTrans(Connection con)
    {
        // phase is updated before each step so the catch blocks can report which step failed.
        String phase = "";
        try
        {
            System.out.println("commit transaction");
            phase = "commit the work";
            con.commit();
        } catch(SQLException ex)  {
            // Errors are logged but not rethrown, so the caller goes on with its next statement.
            System.out.println("Thread " + threadID + " failed while " + phase + " - message " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState " + ex.getSQLState());
            logMessage("Message  " + ex.getMessage());
            logMessage("Error Code   " + ex.getErrorCode());
        } catch(Exception e) {
            System.out.println("Unexpected exception received in " + phase);
            logMessage("Outer loop Unexpected exception received in " + phase);
            e.printStackTrace();
        }

    }/* commitTrans */


    /* Execute a select statement */
    public void selectquery(Connection con, PreparedStatement pst, String stmtText)
    {
        // prepare resultset.
        ResultSet    rs      = null;
        ResultSetMetaData rsmd   = null;
        int          TotalCol   = 0;
        String       phase      = "";

        try
        {
            System.out.println(stmtText);

            phase = "prepare " + stmtText;
            // Reassigning the pst parameter only changes the local copy; the caller's variable is
            // left as it was, and each call prepares its own statement.
            pst = con.prepareStatement(stmtText);

            phase = "execute " + stmtText;
            rs = pst.executeQuery();

            rsmd = rs.getMetaData();
            // The column count drives the print loop, so any select list works. For example,
            // "select custnum, name ..." gives 2 columns per row.
            TotalCol = rsmd.getColumnCount();

            phase = "fetch " + stmtText;
            while (rs.next()) {
                // JDBC columns are numbered from 1, so the loop runs 1..TotalCol inclusive. Each
                // row prints as tab-separated values followed by a newline.
                for (int i = 1; i <= TotalCol; i++) {
                    System.out.print(rs.getString(i)+"\t");
                }
                System.out.println();
            }

            phase = "close resultset";
            rs.close();

            phase = "close prepare statement";
            pst.close();

        } catch(SQLException ex)   {
            System.out.println("Thread " + threadID + " failed while " + phase + " - message " + ex.getMessage());

            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState " + ex.getSQLState());
            logMessage("Message  " + ex.getMessage());
            logMessage("Error Code   " + ex.getErrorCode());
        } catch(Exception e) {
            System.out.println("Unexpected exception received in " + phase);
            logMessage("Unexpected exception received in " + phase);
            e.printStackTrace();
        }

    }/* selectquery */


    /* Execute a DDL or update statement */
    public void createquery(Connection con, PreparedStatement pst, String stmtText)
    {
        String       phase      = "";

        try {
            System.out.println(stmtText);

            phase = "prepare " + stmtText;
            pst = con.prepareStatement(stmtText);

            phase = "execute " + stmtText;
            // executeUpdate serves DDL, grants and inserts alike; the returned row count is
            // ignored.
            pst.executeUpdate();

            phase = "close prepare statement";
            pst.close();

        } catch(SQLException ex)   {
            System.out.println("Thread " + threadID + " failed while " + phase + " - message " + ex.getMessage());

            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState " + ex.getSQLState());
            logMessage("Message  " + ex.getMessage());
            logMessage("Error Code   " + ex.getErrorCode());
        } catch(Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Outer loop Unexpected exception received");
            e.printStackTrace();
        }

    }/* createquery */

    @Override
    public void run() {

        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String driverClass = null;
        String url = null;
        String til = null;
        String commitText = null;

        Connection con = null;
        PreparedStatement pst = null;

        // READ UNCOMMITTED is the level used when TIL is absent or empty.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        boolean commitFlag = false;
        String stmtText = "";
        String phase = "";
        String parmTranslated = "";
        BufferedReader in = null;
        StringBuffer Buff = new StringBuffer();
        String str = "";

        String SQLFILE = "";

        // --------  Extract parameters...  -------------------

        password = (String) argList.get("$password");
        dbname   = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service  = (String) argList.get("$service");
        // A missing "user" becomes "", which the parameter check below reports as a missing
        // username.
        username = (String) argList.getOrDefault("user", "");

        driverClass = (String) argList.get("driver");            // Driver class name
        url = (String) argList.get ("url");                      // jdbc url
        til  = (String) argList.get("TIL");                      // Transaction isolation level
        commitText = (String) argList.get("commit");             // Commit or not
        // Any value for "commit", even "false", sets the flag; only its presence is tested.
        if (commitText != null)
        {
            commitFlag = true;
        }

        // ---------  Translate the transaction isolation level parameter  ------------

        if(til == null)
        {
            til = "";
        }
        // Matching ignores case, so "rc" and "RC" both select TRANSACTION_READ_COMMITTED.
        if(til.equalsIgnoreCase("RU"))
        {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        } else
            if(til.equalsIgnoreCase("RC"))
            {
                isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
            } else
                if(til.equalsIgnoreCase("RR"))
                {
                    isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
                } else
                    if(til.equalsIgnoreCase("S"))
                    {
                        isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
                    } else
                        if(!til.equals(""))
                        {
                            // Any other non-empty code, such as "XX", ends the thread before a
                            // connection is opened.
                            System.out.println("Thread " + threadID + "Invalid transaction isolation level specified: " + til);
                            logMessage("Invalid transaction isolation level specified: " + til);
                            // leave() balances the join made in the constructor on this early
                            // exit.
                            syncPoint.leave();
                            return;
                        } else
                        {
                            // Fall back to the default READ UNCOMMITTED level
                            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
                            logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
                        }

        // ------------  Now test if we have the minimum number of parameters  ------------

        if(username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("") ||
                driverClass == null || url == null)
        {
            // Names each missing item in turn. With no driver and no url, the message ends
            // "missing parameters: driver url".
            String errorString = "SchemaOnlineRewrite5 - missing parameters:";
            if(username.equals("")) errorString += " username";
            if(dbname.equals(""))   errorString += " dbname";
            if(hostname.equals("")) errorString += " hostname";
            if(service.equals(""))  errorString += " service";
            if(driverClass == null) errorString += " driver";
            if(url == null)         errorString += " url";
            System.out.println(errorString);
            logMessage(errorString);
            syncPoint.leave();
            return;
        }

        // -------------  Now, the connection establishment  ------------

        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Driver class:  " + driverClass);
        logMessage("URL:  " + url);
        logMessage("Commit: " + commitFlag);
        try {
            // Loading the class by name lets the driver register itself with DriverManager before
            // getConnection runs.
            Class.forName(driverClass);
            // phase is set only after the driver loads, because a missing driver class is reported
            // by its own catch block.
            phase = "creating connection!!!";
            con = DriverManager.getConnection(url, username, password);
            con.setTransactionIsolation(isolationLevel);              // Set the transaction isolation level
            // With autocommit off, every statement joins one open transaction until commitTrans.
            // This lets thread 2's DDL and inserts stay uncommitted while thread 1 reads.
            con.setAutoCommit(false);
            // Post-set information messages
            int currentTIL = con.getTransactionIsolation();
            // Logs the level the connection reports after the set, not the one requested, so a
            // driver that substitutes another level shows up here.
            switch (currentTIL)
            {
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                    break;
                case Connection.TRANSACTION_READ_COMMITTED:
                    logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                    break;
                case Connection.TRANSACTION_REPEATABLE_READ:
                    logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                    break;
                case Connection.TRANSACTION_SERIALIZABLE:
                    logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                    break;
                default:
                    logMessage("Transaction isolation set to nothing");
            }
        } catch(SQLException ex)   {
            System.out.println("outer try-catch");
            System.out.println("Thread " + threadID + " failed while " + phase + " - message " + ex.getMessage());

            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState " + ex.getSQLState());
            logMessage("Message  " + ex.getMessage());
            logMessage("Error Code   " + ex.getErrorCode());
        } catch(java.lang.ClassNotFoundException fex)   {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
        } catch(Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Outer loop Unexpected exception received");
            e.printStackTrace();
        }


        // -------------  Thread logic  ---------------

        if (threadID.trim().equals("1"))                  // Thread 1
        {
            // Thread 1 reads only. Its four rendezvous calls pair in order with the four in thread
            // 2's branch: a first read, a read while thread 2's work is uncommitted, and a final
            // read after thread 2 has committed.
            System.out.println("=== Thread 1 ===");
            stmtText = "select custnum, name from pub.customer where custnum = 5";
            selectquery(con, pst, stmtText);

            stmtText = "select  ordernum, linenum from pub.orderline where ordernum = 5";

            // The first pair releases thread 2 only after thread 1's first customer read. Thread 1
            // then waits at the second call until thread 2 finishes its uncommitted DDL and
            // inserts.
            syncPoint.rendezvous();
            syncPoint.rendezvous();


            System.out.println("=== Thread 1 ===");
            // These reads run while thread 2's grants, tables and rows are still uncommitted, so
            // what they show depends on the isolation level chosen by TIL.
            stmtText = "select custnum, name from pub.customer where custnum = 5";
            selectquery(con, pst, stmtText);

            stmtText = "select custnum, name from pub.customer where custnum < 5";
            selectquery(con, pst, stmtText);

            stmtText = "select  ordernum,  linenum from pub.orderline where ordernum = 5";
            selectquery(con, pst, stmtText);

            syncPoint.rendezvous();
            syncPoint.rendezvous();

            System.out.println("=== Thread 1 ===");
            stmtText = "select  ordernum,  linenum from pub.orderline where ordernum = 5";
            selectquery(con, pst, stmtText);

            // Reached only after the fourth pairing, which thread 2 makes after its commits, so
            // the tables it created should now be readable.
            stmtText = "select * from hum.junk_5b_1";
            selectquery(con, pst, stmtText);

            stmtText = "select * from hum.junk_5b_2";
            selectquery(con, pst, stmtText);

            // Ends thread 1's transaction before cleanup, which commits again.
            commitTrans(con);

        } else if (threadID.trim().equals("2"))       // Thread 2
        {

            // Thread 2 waits here until thread 1 has done its first read.
            syncPoint.rendezvous();
            System.out.println("=== Thread 2 ===");
            stmtText = "select custnum, name from pub.customer where custnum = 5";
            selectquery(con, pst, stmtText);

            // Grants, table creation, indexes and inserts all run in one uncommitted transaction
            // because autocommit is off.
            stmtText = "grant select on pub.orderline to hum2";
            createquery(con, pst, stmtText);

            // Reads the table-authorization catalog to show the grant just issued, still inside
            // the same transaction.
            stmtText = "select * from sysprogress.systabauth where  tbl = 'orderline' order by grantor";
            selectquery(con, pst, stmtText);

            stmtText = "grant dba to jones_5b";
            createquery(con, pst, stmtText);

            stmtText = "create table junk_5b_1 (f1 integer)";
            createquery(con, pst, stmtText);

            stmtText = "create table junk_5b_2 (f1 integer)";
            createquery(con, pst, stmtText);

            stmtText = "create index x100_5b on junk_5b_1(f1)";
            createquery(con, pst, stmtText);

            stmtText = "create index x101_5b on junk_5b_2(f1)";
            createquery(con, pst, stmtText);

            stmtText = "grant all privileges on junk_5b_1 to hum2";
            createquery(con, pst, stmtText);

            stmtText = "grant all privileges on junk_5b_2 to public";
            createquery(con, pst, stmtText);

            stmtText = "insert into junk_5b_1 values (1)";
            createquery(con, pst, stmtText);

            stmtText = "insert into junk_5b_1 values (2)";
            createquery(con, pst, stmtText);

            stmtText = "insert into junk_5b_2 values (100)";
            createquery(con, pst, stmtText);

            stmtText = "insert into junk_5b_2 values (200)";
            createquery(con, pst, stmtText);

            // Reading back the new tables within the same transaction shows its own uncommitted
            // rows.
            stmtText = "select * from junk_5b_1";
            selectquery(con, pst, stmtText);

            stmtText = "select * from junk_5b_2";
            selectquery(con, pst, stmtText);

            // Two calls in a row: the first lets thread 1 do its reads against the uncommitted
            // state, and the second waits until those reads are done.
            syncPoint.rendezvous();
            syncPoint.rendezvous();
            System.out.println("=== Thread 2 ===");

            // Commits only after thread 1's middle reads, so those reads saw the changes
            // uncommitted.
            commitTrans(con);

            stmtText = "select * from sysprogress.systabauth where tbl = 'orderline' order by grantor";
            selectquery(con, pst, stmtText);

            stmtText = "select * from junk_5b_1";
            selectquery(con, pst, stmtText);

            stmtText = "select * from junk_5b_2";
            selectquery(con, pst, stmtText);

            // The second commit ends the read-only transaction opened by the selects above. The
            // rendezvous after it lets thread 1 make its final reads.
            commitTrans(con);
            syncPoint.rendezvous();

        }   /* Thread Logic */

        // -------------  Clean up the connections  --------------

        try   {
            // Any threadID other than "1" or "2" skips both branches and comes straight here.
            // Leaving before the final commit takes this thread out of syncPoint, and the commit
            // covers any work still open.
            syncPoint.leave();
            phase = "last commit ";
            con.commit();

            phase = "Close the connection";
            con.close();
        } catch(SQLException ex)   {
            System.out.println("Thread " + threadID + " failed while " + phase + " - message " + ex.getMessage());

            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState " + ex.getSQLState());
            logMessage("Message  " + ex.getMessage());
            logMessage("Error Code   " + ex.getErrorCode());
        }  catch(Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }

    }   /* run() */

}/* SchemaOnlineRewrite5 */
