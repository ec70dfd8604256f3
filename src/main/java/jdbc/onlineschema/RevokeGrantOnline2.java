/*
 * Runs one side of a two-thread online REVOKE test that meets at a shared static Rendezvous. With
 * task "insert", a thread inserts rows begin..end into a table; with any other task, a thread
 * revokes a privilege on that table from a victim user. The inserter finishes all its inserts and
 * then calls rendezvous twice. The revoker pairs with the first call, runs REVOKE, reports table
 * names and non-share locks listed in "<privilege>.vst" through check_VST, commits or rolls back,
 * and then makes the matching second call. After that second meeting the inserter can try to GRANT
 * the same privilege to the victim, then commits or rolls back.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * Which side an instance plays is decided only in run() from its task argument; the constructor
 * does nothing but join syncPoint.
 */
public class RevokeGrantOnline2
    extends ThreadParent
{
    /**
     * Static, so every instance of this class in the JVM shares one meeting point. The insert and
     * revoke paths each call rendezvous() exactly twice, so their calls pair up first with first
     * and second with last.
     */
    static Rendezvous syncPoint = new Rendezvous();

    public RevokeGrantOnline2()
    {
        // Joined at construction, before run(). Each early return in run() calls leave() to
        // withdraw from it again.
        syncPoint.join();
    }

    // Reads table file numbers from "<privilege>.vst" and reports each table's name
    // and its non-share locks to stdout and to the "debugout" file.
    private synchronized void check_VST(Statement st, ResultSet rs, String fileNumber, String privilege, BufferedReader in)
    {
        try
        {
            // The caller's rs, fileNumber and in values are overwritten before being read, so only
            // st and privilege carry input. st is closed at the end, so the caller must not reuse
            // it.
            String selectText1 = "";
            String selectText2 = "";
            String SQLVST = privilege + ".vst";

            PrintWriter fHandle = null;

            try
            {
                // FileOutputStream truncates "debugout", so after each call it holds only that
                // call's report. A failure to create it ends the whole JVM with status 1, not just
                // this thread.
                FileOutputStream f = new FileOutputStream("debugout");
                fHandle = new PrintWriter(f);

            }
            catch (FileNotFoundException fi)
            {
                System.err.println("Unexpected out file create error: " +
                                   fi.getMessage());
                System.exit(1);
            }
            catch (IOException e)
            {
                System.err.println("Unexpected I/O exception: " + e.getMessage());
                System.exit(1);
            }

            in = new BufferedReader(new FileReader(SQLVST));

            System.out.println("Checking lock for online REVOKE " + privilege);
            // Each line of the .vst file is one file number, appended unquoted to both queries; a
            // line "12" gives ... WHERE "_file-number" = 12. An empty file issues no queries and
            // leaves debugout empty.
            while ( (fileNumber = in.readLine()) != null)
            {
                selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " +
                    fileNumber;
                // Looks up the table name for this file number in the _file system table; the name
                // goes to both stdout and debugout.
                rs = st.executeQuery(selectText1);
                while (rs.next())
                {
                    System.out.println(rs.getString(1));
                    fHandle.println(rs.getString(1));
                    fHandle.flush();
                }
                // Each ResultSet is closed before rs is reassigned to the next query on the same
                // Statement.
                rs.close();

                // Lists locks on the same table whose flags are not 'S'. stdout gets type and
                // flags; debugout also gets the lock user as the first tab-separated column.
                selectText2 =
                    "SELECT \"_lock-usr\", \"_lock-type\", \"_lock-flags\" FROM PUB.\"_lock\" where \"_lock-flags\" <> 'S' AND \"_lock-table\" = " +
                    fileNumber;
                rs = st.executeQuery(selectText2);
                while (rs.next())
                {
                    System.out.println(rs.getString(2) + "\t" + rs.getString(3));
                    fHandle.println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3));
                    fHandle.flush();
                }
                rs.close();
            }
            fHandle.close();
            in.close();

            fileNumber = "";
            // Closes the Statement that run() created only for this call.
            st.close();

        }
        catch (SQLException ex)
        {
            // SQL failures are logged and swallowed, so run() still goes on to commit or roll back
            // the revoke.
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
        catch (Exception e)
        {
            // Also catches a missing "<privilege>.vst" file, which FileReader reports as
            // FileNotFoundException, and any read errors.
            System.out.println("Unexpected exception received");
            logMessage("Unexpected exception received");
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        String username = null;
        String password = null;
        String hostname = null;
        String service = null;
        String dbname = null;
        String driverClass = null;
        String url = null;
        String til = null;
        String commitText = null;
        String berevokedText = null;
        String beginText = null;
        String endText = null;
        String task = "";
        String table = "";
        String privilege = "";
        String victim = "auser";
        String option = null;
        int begin = 0;
        int end = 0;
        int count = 1;
        int mid = 1;
        Connection con = null;
        ResultSet rs = null;
        Statement st = null;
        PreparedStatement pst = null;
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        boolean commitFlag = false;
        boolean berevoked = false;
        String stmtText = "";
        String stmtText2 = "";
        String phase = "";
        String parmTranslated = "";
        BufferedReader in = null;
        String fileNumber = "";
        String SQLFILE = "";

        // dbname, host and service use plain get. username, task, table and privilege fall back to
        // "" through getOrDefault. Every other argument is null when absent.
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url = (String) argList.get("url");
        username = (String) argList.getOrDefault("username", "");
        password = (String) argList.get("password");
        til = (String) argList.get("TIL");
        commitText = (String) argList.get("commit");
        berevokedText = (String)argList.get("berevoked");
        beginText = (String) argList.get("begin");
        endText = (String) argList.get("end");
        task = (String) argList.getOrDefault("task", "");
        table = (String) argList.getOrDefault("table", "");
        privilege = (String) argList.getOrDefault("privilege", "");
        victim = (String) argList.get("victim");
        option = (String) argList.get("option");

        try
        {
            // parmTranslated names the value being parsed so the error message can say which one
            // failed; begin "1" with end "x" reports "end".
            parmTranslated = "begin";
            if (beginText != null)
            {
                // begin and end stay 0 when absent, so the insert loop then runs once, with i = 0.
                begin = Integer.parseInt(beginText);
            }
            parmTranslated = "end";
            if (endText != null)
            {
                end = Integer.parseInt(endText);
            }
        }
        catch (NumberFormatException e)
        {
            System.out.println("Thread " + threadID +
                " unable to translate " + parmTranslated + " value");
            logMessage("Unable to translate " + parmTranslated + " value");
            // Withdraws from syncPoint, joined in the constructor, before giving up.
            syncPoint.leave();
            return;
        }

        // Only presence matters: any commit value, even "false" or "", sets commitFlag.
        if (commitText != null)
        {
            commitFlag = true;
        }
        // Likewise any berevoked value turns the flag on, which enables the GRANT attempt after
        // the second rendezvous.
        if(berevokedText != null)
        {
        	berevoked = true;
        }

        // A missing TIL becomes "" and falls to the default branch. Codes RU, RC, RR and S match
        // case-insensitively, so "rc" also selects READ_COMMITTED.
        if (til == null) til = "";
        if (til.equalsIgnoreCase("RU"))
        {
            isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        }
        else if (til.equalsIgnoreCase("RC"))
        {
            isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
        }
        else if (til.equalsIgnoreCase("RR"))
        {
            isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
        }
        else if(til.equalsIgnoreCase("S"))
        {
        	isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
        }
        else if (!til.equals(""))
        {
            // Any other non-empty code ends the thread without connecting.
            System.out.println("Thread " + threadID +
                "Invalid transaction isolation level specified: " + til);
            logMessage("Invalid transaction isolation level specified: " +
                til);
            syncPoint.leave();
            return;
        }
        else
        {
            System.out.println(
                "Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage(
                "Transaction isolation level not specified - using READ UNCOMMITTED");
        }

        // Empty-string checks on username, dbname, hostname, service, task, table and privilege;
        // a missing username, task, table or privilege was read as "". Only driver and url are
        // checked for null.
        if (!username.equals("") && !dbname.equals("") && !hostname.equals("") &&
            !service.equals("") && !task.equals("") && !table.equals("") && !privilege.equals("") &&
            driverClass != null && url != null)
        {

            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);
            logMessage("Driver class: " + driverClass);
            logMessage("URL: " + url);
            logMessage("username: " + username);
            // The password itself is masked; the log shows only whether one was supplied.
            logMessage("password: " + (password == null ? "null" : "********"));
            logMessage("Commit: " + commitFlag);
            logMessage("Be revoked: " + berevoked);
            logMessage("begin: " + beginText);
            logMessage("end: " + endText);
            logMessage("task: " + task);
            logMessage("table: " + table);
            logMessage("privilege: " + privilege);

            try
            {

                // Loads the driver class by name; a wrong name lands in the ClassNotFoundException
                // branch below.
                Class.forName(driverClass);

                // phase is set before each step that can throw, so the catch blocks can report
                // which step failed.
                phase = "creating connection!!!";
                con = DriverManager.getConnection(url, username, password);
                System.out.println("Getting connection!!!");

                con.setTransactionIsolation(isolationLevel);
                // With autocommit off, the inserts, the revoke and the grant stay uncommitted
                // until the explicit commit or rollback chosen by commitFlag.
                con.setAutoCommit(false);

                // Logs the level the connection reports back, not the level that was requested.
                int currentTIL = con.getTransactionIsolation();
                switch (currentTIL)
                {
                case Connection.TRANSACTION_READ_COMMITTED:
                    logMessage(
                        "Transaction isolation set to TRANSACTION_READ_COMMITTED");
                    break;
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    logMessage(
                        "Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                    break;
                case Connection.TRANSACTION_REPEATABLE_READ:
                    logMessage(
                        "Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                    break;
                case Connection.TRANSACTION_SERIALIZABLE:
                    logMessage(
                        "Transaction isolation set to TRANSACTION_SERIALIZABLE");
                    break;
                default:
                    logMessage(
                        "Transaction isolation set to nothing");
                    break;
                }

				// Only task "insert", in any case, takes the inserting side; every other non-empty
				// task takes the revoking side.
				if(task.equalsIgnoreCase("insert"))
				{
                    // The target table must accept five values in order: three integers, then two
                    // strings.
                    stmtText = "INSERT into " + table + " values (?,?,?,?,?)";
                    logMessage(stmtText);
                    // Used only after the second rendezvous, and only when berevoked is set.
                    // Privilege INSERT, table t1 and victim user1 give "GRANT INSERT ON t1 TO
                    // user1".
                    stmtText2 = "GRANT " + privilege + " ON " + table + " TO " + victim;

                    phase = "Prepare Statement for Insert";
                    pst = con.prepareStatement(stmtText);

                    // Inclusive range: begin=1, end=3 inserts rows 1, 2 and 3, each as (i, i, i,
                    // "Testi", "Testi"), so row 2 is (2, 2, 2, 'Test2', 'Test2'). If end < begin,
                    // nothing is inserted.
                    for(int i = begin; i <= end; i++)
                    {
                    	 pst.setInt(1,i);
                    	 pst.setInt(2,i);
                    	 pst.setInt(3,i);
                    	 pst.setString(4,"Test" + Integer.toString(i));
                    	 pst.setString(5,"Test" + Integer.toString(i));
	                     phase = "Execute the insertion";
	                     pst.executeUpdate();
                    }
					// Closed here because pst is reassigned to the GRANT statement later.
					pst.close();

                    logMessage("Let revoke online occur");
					// Every row is inserted, but none committed, by this first call, which pairs
					// with the revoker's rendezvous made just before its REVOKE.
					syncPoint.rendezvous();

					logMessage("Wait here until revoke commit");
					// Pairs with the revoker's last rendezvous, which it makes after check_VST and
					// after committing or rolling back.
					syncPoint.rendezvous();
					
					// Runs the GRANT as this connection's user, inside the same open transaction
					// as the inserts.
					if(berevoked)
					{
						logMessage("See if user1 can grant "+ privilege + " to another user");
						logMessage(stmtText2);
						phase = "Prepare Statement for Grant";
						pst = con.prepareStatement(stmtText2);
						
						phase = "Execute the Grant statement";
						// If the GRANT is rejected, the SQLException branch logs phase "Execute
						// the Grant statement". The inserts are still committed or rolled back in
						// the second try block.
						pst.executeUpdate();
					}

                }
				else
				{
					// option is appended after the victim when given: privilege INSERT, table t1,
					// victim user1 and option X yield "REVOKE INSERT ON t1 FROM user1 X".
					if(option == null)
						stmtText = "REVOKE " + privilege + " ON " + table + " FROM " + victim;
					else
						stmtText = "REVOKE " + privilege + " ON " + table + " FROM " + victim + " " + option;

					logMessage("Wait till other clients have some insert");
					// Pairs with the inserter's first call, made after its rows are in, so the
					// REVOKE runs while those rows are still uncommitted.
					syncPoint.rendezvous();

					logMessage("Other clients are in the middle of insertion");
					logMessage("Revoke privilege from one of them");
					logMessage(stmtText);
					phase = "Prepare statement for revoke";
					pst = con.prepareStatement(stmtText);

					phase = "Execute the revoke";
					pst.executeUpdate();

					// A fresh Statement just for check_VST, which closes it.
					st = con.createStatement();
                    // The lock report is taken while the REVOKE's transaction is still open,
                    // before it is committed or rolled back.
                    check_VST(st, rs, fileNumber, privilege, in);

					// commitFlag decides whether the REVOKE is kept; with no commit argument, it
					// is rolled back.
					if(commitFlag)
					{
						phase = "Commit the work";
						con.commit();
						System.out.println("Revoke_Grant insert commit");
					}
					else
					{
						phase = "Rollback the work";
						con.rollback();
						System.out.println("Revoke_Grant insert rollback");
					}
				}

            }
            catch (SQLException ex)
            {
                System.out.println("user " + username +
                    " failed while " +
                    phase + " - message " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " +
                    ex.getErrorCode());
            }
            catch (ClassNotFoundException fex)
            {
                System.out.println("Unable to instantiate JDBC driver");
                logMessage("Unable to instantiate JDBC driver");
            }
            catch (Exception e)
            {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }

            logMessage("Total insert " + Integer.toString(--count));

            try
            {
				// The inserter ends its transaction here. The revoker already ended its own in the
				// try block above, so it makes its last rendezvous call instead.
				if(task.equalsIgnoreCase("insert"))
				{
					// con is null when connecting failed; then neither commit nor rollback is
					// tried.
					if(con != null && commitFlag)
					{
						phase = "Commit the work";
						con.commit();
					}
					else if(con != null)
					{
						phase = "Rollback the work";
						con.rollback();
					}
				}
				else
				{
					logMessage("Revoke ends");
					// The revoking side's last rendezvous releases the inserter from its second
					// wait.
					syncPoint.rendezvous();
					logMessage("Continue to exit");
				}

                phase = "Close the prepare statement";
                // pst and con are null if preparing or connecting failed; they are closed only
                // when present, so syncPoint.leave() is still reached.
                if (pst != null)
                {
                    pst.close();
                }

                phase = "Close the connection";
                if (con != null)
                {
                    con.close();
                }

                syncPoint.leave();
            }
            catch (SQLException ex)
            {
                // Errors from ending the transaction or from closing are logged along with the
                // phase that was running.
                System.out.println("Thread " + threadID +
                    " failed while " +
                    phase + " - message: " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " +
                    ex.getErrorCode());
            }
            catch (Exception e)
            {
                System.out.println("Unexpected exception received");
                logMessage("Unexpected exception received");
                e.printStackTrace();
            }
        }
        else
        {
            // Names every empty or null parameter in one message; missing task and url give
            // "RevokeGrantOnline2 - missing parameters: task url".
            String errorString = "RevokeGrantOnline2 - missing parameters:";
            if (username.equals(""))
            {
                errorString += " username";
            }
            if (dbname.equals(""))
            {
                errorString += " dbname";
            }
            if (hostname.equals(""))
            {
                errorString += " hostname";
            }
            if (service.equals(""))
            {
                errorString += " service";
            }

            if (task.equals(""))
            {
                errorString = errorString + " task";
            }
            if (table.equals(""))
            {
                errorString = errorString + " table";
            }
            if (privilege.equals(""))
            {
                errorString = errorString + " privilege";
            }

            if (driverClass == null)
            {
                errorString += " driver";
            }
            if (url == null)
            {
                errorString += " url";
            }

            System.out.println(errorString);
            logMessage(errorString);
            // Withdraws from syncPoint, since this thread will do no SQL work and make no
            // rendezvous calls.
            syncPoint.leave();
        }
    }
}
