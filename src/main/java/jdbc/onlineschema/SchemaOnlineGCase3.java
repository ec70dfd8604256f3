/*
 * Runs one thread of a multi-threaded JDBC test in which a thread whose task is "create" executes
 * a DDL file named from schemaobj while insert, update, delete or select threads hold open
 * transactions on a table over an id range. Threads coordinate through three static flags, each
 * polled every three seconds, and through a shared Rendezvous that only non-create threads use.
 * Non-create threads do their DML and then set modifyflag. That releases the create thread, which
 * runs the DDL, lists locks, commits or rolls back, and sets commitflag. Insert threads then run a
 * check chosen by schemaobj and set examineflag. The final block of run sets all three flags, so
 * any thread that reaches it, even after an error, releases threads still polling them.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class SchemaOnlineGCase3 extends ThreadParent {

    /**
     * Shared by every non-create thread: joined before logging starts, met again after the DML
     * phase, and left after the transaction ends.
     */
    static Rendezvous syncPoint = new Rendezvous();
    /**
     * Set by the create thread once its DDL transaction has been committed or rolled back. Every
     * thread polls it before the examine phase.
     */
    static boolean commitflag   = false;
    /**
     * Lock object for writes to commitflag. Each flag has its own distinct Integer instance as its
     * lock.
     */
    static Integer commitflagSync = new Integer(0);
    /**
     * Set by a thread after its DML phase and rendezvous. The create thread polls it before it
     * opens its connection.
     */
    static boolean modifyflag   = false;
    static Integer modifyflagSync = new Integer(0);
    /**
     * Set by an insert thread after it has examined the new schema object. The create thread polls
     * it before it finishes.
     */
    static boolean examineflag  = false;
    static Integer examineflagSync = new Integer(0);

    /**
     * Prints every row of viewfoo ordered by id, with columns tab-separated. The rs argument is
     * only a local variable here, so the caller's reference does not change. Errors are printed
     * and not rethrown, so run goes on to set examineflag either way.
     */
    private synchronized void check_view (Connection con, ResultSet rs)
    {
        PreparedStatement lpst = null;
        ResultSetMetaData rsmd = null;
        int columnTotal = 0;
        String lsttext1 = "SELECT * FROM viewfoo ORDER BY id";

        System.out.println("CHECK VIEW");

        try {
            lpst = con.prepareStatement(lsttext1);
            rs = lpst.executeQuery() ;
            rsmd = rs.getMetaData();
            // The column count comes from the result metadata, so the loop prints however many
            // columns the view exposes.
            columnTotal = rsmd.getColumnCount();
            while (rs.next()) {
                for (int j = 1; j <= columnTotal; j++) {
                    System.out.print (rs.getString(j) + "\t") ;
                }
                System.out.println();
            }
            rs.close();
            lpst.close();
        }
        catch (SQLException sql) {
            System.out.println (sql.getMessage());
            System.out.println (sql.getSQLState());
            System.out.println (sql.getErrorCode());
        }
        catch (Exception e) {
            System.out.println (e) ;
        }
    }

    /**
     * Runs DML that names the addname column on pub.foo and then prints the table. These
     * statements succeed only if that column exists when this runs.
     */
    private synchronized void check_column (Connection con, ResultSet rs)
    {
        PreparedStatement lpst = null;
        ResultSetMetaData rsmd = null;
        int columnTotal = 0;
        // All five columns are named explicitly, so the insert depends on addname as well as the
        // four base columns.
        String lsttext1 = "INSERT into pub.foo (id,name,balance,schedule,addname) values (?,?,?,?,?)";
        // Only ids 1002 and 102 are touched. For example, after the inserts below, row 1002 ends
        // up with name and addname set to 'modify' and balance 789.10, while 1001 keeps 'xyz'.
        String lsttext2 = "UPDATE pub.foo SET name='modify', addname='modify', balance=789.10 where id = 1002 or id = 102";
        // Removes 1003, which was just inserted, and 103 if it exists. The printout that follows
        // therefore shows 1001 and 1002 from this method.
        String lsttext3 = "DELETE FROM pub.foo where id = 1003 or id = 103";
        String lsttext4 = "SELECT * FROM pub.foo ORDER BY id";

        System.out.println("CHECK COLUMN");

        try {
            // insert 3 new records into table pub.foo
            lpst = con.prepareStatement (lsttext1);
            // Ids 1001 to 1003 are reused by check_trigger. Running both checks in the same
            // transaction would therefore collide on these ids if id is unique.
            for (int c = 1001; c <= 1003; c++) {
                lpst.setInt (1, c);
                lpst.setString (2, "xyz");
                java.math.BigDecimal decimal_setty = new java.math.BigDecimal ("99.99");
                lpst.setBigDecimal (3, decimal_setty);
                java.sql.Date date_setty = new java.sql.Date (980366400000L);
                // valueOf is static and returns a new Date parsed from the string. The value built
                // from the millisecond constructor is therefore discarded.
                date_setty = date_setty.valueOf ("2005-07-12");
                lpst.setDate (4, date_setty);
                lpst.setString (5, "newxyz");
                // Runs inside the caller's open transaction, because autocommit is off. Whether
                // these rows persist depends on the commit or rollback in run's final block.
                lpst.executeUpdate ();
            }
            lpst.close();

            // update record id = 1002 or 102
            // modify the name field to modify and addname field to modify
            lpst = con.prepareStatement(lsttext2);
            lpst.executeUpdate();
            lpst.close();

            // delete record id = 1003 or 103
            lpst = con.prepareStatement(lsttext3);
            lpst.executeUpdate();
            lpst.close();

            // print out all records of table pub.foo
            lpst = con.prepareStatement(lsttext4);
            rs = lpst.executeQuery() ;
            rsmd = rs.getMetaData();
            columnTotal = rsmd.getColumnCount();
            while (rs.next()) {
                for (int j = 1; j <= columnTotal; j++) {
                    System.out.print (rs.getString(j) + "\t") ;
                }
                System.out.println();
            }
            rs.close();
            lpst.close();
        }
        catch (SQLException sql) {
            System.out.println (sql.getMessage());
            System.out.println (sql.getSQLState());
            System.out.println (sql.getErrorCode());
        }
        catch (Exception e) {
            System.out.println(e) ;
        }
    }

    /**
     * Calls procedure TP with no arguments and prints the result set it returns. If TP yields no
     * result set, executeQuery throws, and the SQLException is printed here.
     */
    private synchronized void check_proc (Connection con, ResultSet rs)
    {
        CallableStatement lcall = null;
        ResultSetMetaData rsmd = null;
        int columnTotal = 0;
        String lsttext1 = "{call TP ()}";

        System.out.println("CHECK PROCEDURE");

        try {
            // call the procedure TP
            lcall = con.prepareCall(lsttext1);
            rs = lcall.executeQuery() ;
            rsmd = rs.getMetaData();
            columnTotal = rsmd.getColumnCount();
            while (rs.next()) {
                for (int j = 1; j <= columnTotal; j++) {
                   System.out.print (rs.getString(j) + "\t") ;
                }
                System.out.println();
            }
            rs.close();
            lcall.close();
        }
        catch (SQLException sql) {
            System.out.println (sql.getMessage());
            System.out.println (sql.getSQLState());
            System.out.println (sql.getErrorCode());
        }
        catch (Exception e) {
            System.out.println (e) ;
        }
    }

    /**
     * Inserts rows into pub.foo, giving only four columns, and then prints all of pub.ffoo. Rows
     * in pub.ffoo thus show what, if anything, the inserts caused to be written there.
     */
    private synchronized void check_trigger (Connection con, ResultSet rs)
    {
        PreparedStatement lpst = null;
        ResultSetMetaData rsmd = null;
        int columnTotal = 0;
        // Unlike check_column, addname is left out, so this insert relies only on the base
        // columns.
        String lsttext1 = "INSERT into pub.foo (id,name,balance,schedule) values (?,?,?,?)";
        String lsttext2 = "SELECT * FROM pub.ffoo";

        System.out.println("CHECK TRIGGER");

        try {
            // insert 3 new records into table pub.foo
            lpst = con.prepareStatement (lsttext1);
            // Uses the same ids 1001 to 1003 and the same values as check_column.
            for (int c = 1001; c <= 1003; c++) {
                lpst.setInt (1, c);
                lpst.setString (2, "xyz");
                java.math.BigDecimal decimal_setty = new java.math.BigDecimal ("99.99");
                lpst.setBigDecimal (3, decimal_setty);
                java.sql.Date date_setty = new java.sql.Date (980366400000L);
                date_setty = date_setty.valueOf ("2005-07-12");
                lpst.setDate (4, date_setty);
                lpst.executeUpdate ();
            }
            lpst.close();

            // print out all records of table pub.ffoo
            lpst = con.prepareStatement(lsttext2);
            rs = lpst.executeQuery() ;
            rsmd = rs.getMetaData();
            columnTotal = rsmd.getColumnCount();
            while (rs.next()) {
                for (int j = 1; j <= columnTotal; j++) {
                    System.out.print (rs.getString(j) + "\t") ;
                }
                 System.out.println();
            }
            rs.close();
            lpst.close();
        }
        catch (SQLException sql) {
            System.out.println (sql.getMessage());
            System.out.println (sql.getSQLState());
            System.out.println (sql.getErrorCode());
        }
        catch (Exception e) {
            System.out.println (e) ;
        }
    }

    /**
     * Reports whether index fooidx on table foo, owner PUB, is active. It looks up the table's
     * ROWID in the _File catalog and then reads _Active from _Index for that record id.
     */
    private synchronized void check_idx (Connection con, ResultSet rs)
    {
        PreparedStatement lpst = null;
        ResultSetMetaData rsmd = null;
        int columnTotal = 0;
        int filerecid   = 0;
        boolean active  = false;
        String lsttext1 = "SELECT ROWID FROM pub.\"_File\" WHERE \"_File-name\" = 'foo' AND \"_Owner\" = 'PUB'";
        String lsttext2 = "SELECT \"_Active\" FROM pub.\"_Index\" WHERE \"_Index-name\" = 'fooidx' AND \"_File-recid\" = ?";

        System.out.println("CHECK INDEX");

        try {
            lpst = con.prepareStatement(lsttext1);
            rs = lpst.executeQuery();
            // If no catalog row matches, filerecid stays 0, and the second query is run with 0,
            // most likely printing nothing.
            if (rs.next())
                filerecid = rs.getInt(1);
            rs.close();
            lpst.close();

            lpst = con.prepareStatement(lsttext2);
            lpst.setInt (1, filerecid);
            rs = lpst.executeQuery() ;
            rsmd = rs.getMetaData();
            columnTotal = rsmd.getColumnCount();
            while (rs.next()) {
                for (int j = 1; j <= columnTotal; j++) {
                    // Each boolean is printed as 0 or 1 rather than through getString. An active
                    // index prints "1", and an inactive one prints "0".
                    active = rs.getBoolean(j);
                    if (!active)
                        System.out.print ("0\t");
                    else
                        System.out.print ("1\t");
                }
                System.out.println();
            }
            rs.close();
            lpst.close();
        }
        catch (SQLException sql) {
            System.out.println (sql.getMessage());
            System.out.println (sql.getSQLState());
            System.out.println (sql.getErrorCode());
        }
        catch (Exception e) {
            System.out.println (e) ;
        }
    }

    /**
     * Reads schemaobj + ".vst", where each line is spliced directly into two queries as a number.
     * For each line it prints the matching _file-name and every lock row whose flags are not 'S'.
     * Output goes both to stdout and to the file "debugout", which is recreated on each call. The
     * line, in and rs parameters are reassigned locally. The st parameter is closed before return,
     * so the caller must not reuse it.
     */
    private  synchronized void check_VST (Statement st, ResultSet rs, String line, String schemaobj,
                                             BufferedReader in) {
        try {
            String selectText1 = "";
            String selectText2 = "";
            String SQLVST      = schemaobj + ".vst";
            PrintWriter fHandle = null;

            try {
                // FileOutputStream truncates any existing "debugout". A failure to open it ends
                // the whole JVM through System.exit, not just this thread.
                FileOutputStream f = new FileOutputStream ("debugout");
                fHandle = new PrintWriter (f);
            } 
            catch (FileNotFoundException fi) {
                System.err.println("Unexpected out file create error: "+ fi.getMessage());
                System.exit(1);
            } 
            catch (IOException e) {
                System.err.println("Unexpected I/O exception: " + e.getMessage());
                System.exit(1);
            }

            in = new BufferedReader(new FileReader (SQLVST));
            // For example, a .vst line of "42" produces the conditions _file-number = 42 and
            // _lock-table = 42. The line must therefore be a bare numeric literal for the SQL to
            // parse.
            while ((line = in.readLine()) != null) {
                selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + line;
                rs = st.executeQuery (selectText1);
                while (rs.next()) {
                    System.out.println(rs.getString(1));
                    fHandle.println (rs.getString(1));
                    // Flushing after every row keeps debugout current even if a later query
                    // throws, since the writer is closed only on the normal path.
                    fHandle.flush();
                }
                rs.close();
                
                selectText2 = "SELECT \"_lock-usr\", \"_lock-type\", \"_lock-flags\"" +
                              " FROM PUB.\"_lock\" where \"_lock-flags\" <> 'S' AND " +
                              "\"_lock-table\" = " + line;
                rs = st.executeQuery (selectText2);
                while (rs.next()) {
                    // Stdout shows only the lock type and flags, while the debugout line below
                    // also includes _lock-usr in the first column.
                    System.out.println(rs.getString(2) + "\t" + rs.getString(3));
                    fHandle.println (rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3));
                    fHandle.flush();
                }
                rs.close();
            }
            fHandle.close();

            in.close ();
            line = "";
            st.close ();
        }
        catch (SQLException ex) {

            // SQL errors here are only logged. run continues and commits or rolls back as usual.
            logMessage("SQLState: " +  ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
        catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
    }

    /**
     * Drives one thread through parameter checks, connection setup, one task, and the flag-based
     * handshake described above. The transaction is always ended in the final block, commit or
     * rollback according to whether a commit parameter was given.
     */
    public void run() {
        String username = null;
        String password = null;
        String hostname = null;
        String service  = null;
        String dbname   = null;
        String driverClass = null;
        String url = null;
        String til = null;
        String commitText = null;
        String beginText  = null;
        String endText    = null;
        String task  = "";
        String table = "";
        String schemaobj = "";
        int begin = 0;
        int end   = 0;

        Connection con  = null;
        ResultSet  rs   = null;
        Statement st    = null;
        PreparedStatement pst = null;
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        boolean commitFlag = false;
        String  stmtText = "";
        String  phase    = "";
        String  parmTranslated = "";

        BufferedReader in = null;
        StringBuffer sb = new StringBuffer();
        String line = "";
        String SQLFILE = "";

        // Pull in parameters for easy access
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname   = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service  = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url = (String) argList.get("url");
        til = (String) argList.get("TIL");
        commitText = (String) argList.get("commit");
        beginText  = (String) argList.get("begin");
        endText    = (String) argList.get("end");
        // getOrDefault turns missing task, table and schemaobj into empty strings, so the check
        // below reports them as missing instead of failing on null.
        task   = (String) argList.getOrDefault("task", "");
        table  = (String) argList.getOrDefault("table", "");
        schemaobj = (String) argList.getOrDefault("schemaobj", "");

        try {
            // parmTranslated records which value was being parsed, so the error message names
            // begin or end.
            parmTranslated = "begin";
            // An absent begin or end stays 0. With both absent, each DML loop runs once, for id 0.
            // With begin=5 and end=3, the loops do not run at all.
            if (beginText != null)
                begin = Integer.parseInt(beginText);

            parmTranslated = "end";
            if (endText != null)
                end = Integer.parseInt(endText);
        }
        catch (NumberFormatException e) {
            System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            return;
        }

        // Only the presence of a commit parameter matters. Any value, including "false", turns
        // commit on.
        if (commitText != null)
            commitFlag = true;

        // An unset TIL keeps the READ UNCOMMITTED default. Any unrecognised code stops the thread
        // before it joins syncPoint.
        if (til == null) til = "";
        if (til.equalsIgnoreCase("RU"))
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        else if (til.equalsIgnoreCase("RC"))
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        else if (til.equalsIgnoreCase("RR"))
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        else if (til.equalsIgnoreCase("S"))
            isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        else if (til.equals("")){
            System.out.println ("Transaction isolation level not specified - " +
                                "using READ UNCOMMITTED");
            logMessage ("Transaction isolation level not specified - using READ UNCOMMITTED");
        }
        else {
            System.out.println ("Thread " + threadID + "Invalid transaction isolation " +
                                "level specified: " + til);
            logMessage ("Invalid transaction isolation level specified: " + til);
            return;
       }

       // We need all parms to run
       if (username.equals("") || dbname.equals("") || hostname.equals("") ||
                                      service.equals("") || task.equals("") ||
                                      table.equals("") || schemaobj.equals("") || 
                                      driverClass == null || url == null) {
            String errorString = "SchemaOnlineGCase3 - missing parameters:";
            if (username.equals(""))
                errorString = errorString + " username";
            if (dbname.equals(""))
                errorString = errorString + " dbname";
            if (hostname.equals(""))
                errorString = errorString + " hostname";
            if (service.equals(""))
                errorString = errorString + " service";
            if (task.equals(""))
                errorString = errorString + " task";
            if (table.equals(""))
                errorString = errorString + " table";
            if (schemaobj.equals(""))
                errorString = errorString + " schemaobj";
            if (driverClass == null)
                errorString = errorString + " driver";
            if (url == null)
                errorString = errorString + " url";
            System.out.println(errorString);
            logMessage(errorString);
            return;
        }

        // Only non-create threads join, so the create thread never blocks on syncPoint and never
        // calls rendezvous or leave on it.
        if (!task.equalsIgnoreCase("create"))
            syncPoint.join();   // sync all DML tasks to be ready

        logMessage("Username: " + username);
        logMessage("Database: " + dbname);
        logMessage("Host:     " + hostname);
        logMessage("Service:  " + service);
        logMessage("Driver class: " + driverClass);
        logMessage("URL: " + url);
        logMessage("Commit: " + commitFlag);
        logMessage("begin: " + beginText);
        logMessage("end: " + endText);
        logMessage("task: " + task);
        logMessage("table: " + table);
        logMessage("schemaobj: " + schemaobj);

        // begin test
        if (task.equalsIgnoreCase("create")) {
            logMessage ("Wait here for other threads operating first");
            // Polls every three seconds until some thread sets modifyflag. For a non-create thread
            // that happens only after its DML and rendezvous, while its transaction is still
            // uncommitted, so the DDL runs against tables other threads have modified but not
            // committed.
            while (!modifyflag) {
                try {
                    Thread.sleep(3000);
                }
                catch (InterruptedException ex) {
                }
            }
            logMessage ("Other threads are still in the transaction, now connect");
        }

        try {
            // Instantiate JDBC driver
            Class.forName(driverClass);

            // Get connection from DriverManager
            phase = "creating connection!!!";
            // Each thread opens its own connection, so the DDL transaction and the DML
            // transactions are separate.
            con = DriverManager.getConnection(url, username, password);

            if (task.equalsIgnoreCase("create")) {
                System.out.println("Getting connection!!!");
            }

            // Set transaction isolation level - default is uncommitted
            con.setTransactionIsolation(isolationLevel);
            // Autocommit is off, so every DML and check statement in this thread stays in one
            // transaction until the commit or rollback in the final block.
            con.setAutoCommit(false);
            // The level is read back and logged, because the driver may report a level different
            // from the one requested.
            int currentTIL = con.getTransactionIsolation();

            switch (currentTIL) {
                 case Connection.TRANSACTION_READ_UNCOMMITTED:
                 logMessage ("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                 break;

                 case Connection.TRANSACTION_READ_COMMITTED:
                 logMessage ("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                 break;

                 case Connection.TRANSACTION_REPEATABLE_READ:
                 logMessage ("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                 break;

                 case Connection.TRANSACTION_SERIALIZABLE:
                 logMessage ("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                 break;

                 default:
                 logMessage ("Transaction isolation set to nothing");
                 break;
             }


            if (task.equalsIgnoreCase("insert")) {
                // With no column list, each row supplies values for the columns in table order: an
                // int id from begin to end, "T1insert", and 123.45.
                stmtText = "INSERT into " + table + " values (?,?,?)";
                phase = "Prepare Statement for Insert";
                pst = con.prepareStatement(stmtText);
                // Insert records with ids begin..end into table
                for (int i = begin; i <= end; i++) {
                    pst.setInt(1, i);
                    pst.setString(2, "T1insert");
                    BigDecimal decimal_setty = new BigDecimal("123.45");
                    pst.setBigDecimal(3, decimal_setty);
                    pst.executeUpdate();
                }
            }
            else if (task.equalsIgnoreCase("update")) {
                // Every id from begin to end gets name "newupdate". Ids with no row simply update
                // nothing.
                stmtText = "UPDATE " + table + " SET name = ? WHERE id = ?";
                phase = "Prepare Statement for Update";
                pst = con.prepareStatement(stmtText);
                // Update records with ids begin..end in table
                for (int i = begin; i <= end; i++) {
                    pst.setString(1, "newupdate");
                    pst.setInt(2, i);
                    pst.executeUpdate();
                }
            }
            else if (task.equalsIgnoreCase("delete")) {
                stmtText = "DELETE from " + table + " WHERE id = ?";
                phase = "Prepare Statement for Delete";
                pst = con.prepareStatement(stmtText);
                for (int i = begin; i <= end; i++) {
                    pst.setInt(1, i);
                    pst.executeUpdate();
                }
            }
            else if (task.equalsIgnoreCase("select")) {
                // Prints the rows visible to this connection at its isolation level, which can
                // include other threads' uncommitted changes under READ UNCOMMITTED.
                stmtText = "SELECT * from " + table + " order by id";
                phase = "Prepare Statement for Select";
                pst = con.prepareStatement(stmtText);
                rs = pst.executeQuery() ;
                ResultSetMetaData mrs = rs.getMetaData();
                int colnum = mrs.getColumnCount ();
                while (rs.next()) {
                    for (int k = 1; k <= colnum; k++) {
                        System.out.print (rs.getString(k) + "\t") ;
                    }
                    System.out.println();
                }
                rs.close();
            }
            else {
                // Take a schema object SQL DDL statement file here.
                // This SQL ddl file can be a DDL for a view, a procedure or a column, etc.
                try {
                    SQLFILE = schemaobj + ".sql";
                    in = new BufferedReader(new FileReader(SQLFILE));
                    while ((line = in.readLine()) != null) {
                        // Lines are joined with newlines, and the whole file is sent below as a
                        // single statement.
                        sb.append(line);
                        sb.append("\n");
                    }
                    in.close();
                    line = "";
                } catch (IOException e) {
                    logMessage("Unable to read SQL file " + SQLFILE);
                    // The rethrown IOException is caught by the outer generic Exception handler,
                    // so this thread skips setting commitflag here and does so only in its final
                    // block.
                    throw e;
                }
                stmtText = sb.toString();
                pst = con.prepareStatement(stmtText);
                pst.executeUpdate();

                // Check VST
                st = con.createStatement();
                // check_VST closes st, and st is not used again afterwards. Passing rs, line and
                // in has no effect on the caller's variables.
                check_VST (st, rs, line, schemaobj, in);

                // Ends the DDL transaction now, before other threads examine the object, so a
                // rollback here means examiners see the schema without the new object.
                if (commitFlag) {
                    phase = "Commit the work";
                    con.commit();
                }
                else {
                    phase = "Rollback the work";
                    con.rollback();
                }

                // ready for examines
                synchronized (commitflagSync) {
                    // Releases every thread waiting in the loop before the examine phase.
                    commitflag = true;
                }

                logMessage("Wait here for other clients examine the new obj");
                // Only an insert thread sets examineflag on the normal path. With no insert
                // thread, this wait ends only when some thread reaches the end of run.
                while (!examineflag) {
                    try {
                        Thread.sleep (3000);
                    }
                    catch (InterruptedException ex) {
                    }
                }
                logMessage("Examine is done, continue to end");
            }

            // Non-create threads meet here after their DML, before any of them announces
            // modifyflag.
            if (!task.equalsIgnoreCase("create"))
                syncPoint.rendezvous();

            // Also runs for the create thread after it has finished, where it has no further
            // effect on the handshake.
            synchronized (modifyflagSync) {
                modifyflag = true;
            }

            // The create thread has already set commitflag, so only DML threads actually wait
            // here.
            if (!commitflag) {
                while (!commitflag) {
                    try {
                        Thread.sleep (3000);
                    }
                    catch (InterruptedException ex) {
                    }
                }
            }
            logMessage ("schema object is already created and committed");
            logMessage ("Now examine the new-created object");

            // Only insert threads examine the new object, and they do so inside their still-open
            // transaction, so check inserts and updates share its final commit or rollback.
            if (task.equalsIgnoreCase("insert")) {

                if (schemaobj.equalsIgnoreCase("view")) {
                    check_view (con, rs);
                }
                else if (schemaobj.equalsIgnoreCase("column")) {
                    check_column (con, rs);
                }
                else if (schemaobj.equalsIgnoreCase("procedure")) {
                    check_proc (con, rs);
                }
                else if (schemaobj.equalsIgnoreCase("trigger")) {
                    check_trigger (con, rs);
                }
                else if (schemaobj.equalsIgnoreCase("inactiveidx")) {
                    // An unrecognised schemaobj runs no check, but examineflag is still set below,
                    // so the create thread is released.
                    check_idx (con, rs);
                }

                // Lets the create thread finish its wait and end.
                synchronized (examineflagSync) {
                    examineflag = true;
                }
            }
        }
        catch (SQLException ex) {
            System.out.println("outer try-catch");
            System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " +  ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
        catch (ClassNotFoundException fex) {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage("Unable to instantiate JDBC driver");
        }
        catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }

        // Runs whether or not the main block threw, so the transaction is always ended before the
        // connection is closed.
        try {
            // Finish the transaction and close the connection
            if (con != null && commitFlag) {
                phase = "Commit the work";
                con.commit();
            }
            else if (con != null) {
                phase = "Rollback the work";
                con.rollback();
            }

            // Matches the join done earlier for non-create threads.
            if (!task.equalsIgnoreCase("create"))
                syncPoint.leave();
    
            phase = "Close the prepare statement";
            // Only the last prepared statement is closed here. The check methods close their own
            // statements.
            if (pst != null)
                pst.close();
            phase = "Close the connection";
            if (con != null)
                con.close();
        }
        catch (SQLException ex) {
            System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
            logMessage("SQL Exception received while " + phase);
            logMessage("SQLState: " +  ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
        catch (Exception e) {
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
        // Setting all three flags after every path means a thread that failed early still releases
        // threads polling any of them.
        synchronized (commitflagSync) {
            commitflag = true;
        }
        synchronized (modifyflagSync) {
            modifyflag = true;
        }
        synchronized (examineflagSync) {
            examineflag = true;
        }
    }
}
