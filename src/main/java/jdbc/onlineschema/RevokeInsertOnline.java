/*
 * Runs one side of a two-thread online REVOKE test that meets at a shared static Rendezvous. With
 * task "insert", a thread inserts rows begin..end into a table; with any other task, a thread
 * revokes a privilege on that table from a victim user. The inserter stops after its mid-th row to
 * make two rendezvous calls. The revoker pairs with the first call, runs REVOKE, reports table
 * names and non-share locks listed in "<privilege>.vst" through check_VST, commits or rolls back,
 * sleeps 30 seconds, and then makes the matching second call. The inserter then inserts the
 * remaining rows and commits or rolls back.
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
 * Which side an instance plays is chosen in run() from its task argument; the constructor only
 * joins syncPoint.
 */
public class RevokeInsertOnline
    extends ThreadParent
{
    /**
     * Static and shared by all instances in the JVM. The inserter's two calls inside its loop pair
     * with the revoker's call before REVOKE and its call at the end.
     */
    static Rendezvous syncPoint = new Rendezvous();

    public RevokeInsertOnline()
    {
        // Joined before run(). Each early return in run() calls leave(), and the finally block
        // after the SQL work calls it as well.
        syncPoint.join();
    }

    // Reads table file numbers from "<privilege>.vst" and reports each table's name
    // and its non-share locks to stdout and to the "debugout" file.
    private synchronized void check_VST(Statement st, ResultSet rs, String fileNumber, String privilege, BufferedReader in)
    {
        try
        {
            // The rs, fileNumber and in arguments are overwritten before use, so only st and
            // privilege are real inputs. st is closed at the end and must not be reused by the
            // caller.
            String selectText1 = "";
            String selectText2 = "";
            String SQLVST = privilege + ".vst";

            PrintWriter fHandle = null;

            try
            {
                // Truncates "debugout" on every call. A failure to create it exits the whole JVM
                // with status 1.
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
            // Each line is one file number, placed unquoted into both queries, so a line "12"
            // gives ... = 12. An empty .vst file runs no queries.
            while ( (fileNumber = in.readLine()) != null)
            {
                selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " +
                    fileNumber;
                // Finds the table name for this file number in the _file system table.
                rs = st.executeQuery(selectText1);
                while (rs.next())
                {
                    System.out.println(rs.getString(1));
                    fHandle.println(rs.getString(1));
                    fHandle.flush();
                }
                rs.close();

                // Non-share locks on that table. stdout gets type and flags; debugout also gets
                // the lock user, tab-separated.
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
            // Closes the Statement run() made only for this call.
            st.close();

        }
        catch (SQLException ex)
        {
            // Logged and swallowed, so the revoking side still goes on to commit or roll back.
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + ex.getErrorCode());
        }
        catch (Exception e)
        {
            // Also covers a missing "<privilege>.vst", which FileReader reports as
            // FileNotFoundException.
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
        String stmtText = "";
        String phase = "";
        String parmTranslated = "";
        BufferedReader in = null;
        String fileNumber = "";
        String SQLFILE = "";

        // username, task, table and privilege default to "" through getOrDefault. The other
        // arguments read with get are null when absent.
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url = (String) argList.get("url");
        username = (String) argList.getOrDefault("username", "");
        password = (String) argList.get("password");
        til = (String) argList.get("TIL");
        commitText = (String) argList.get("commit");
        beginText = (String) argList.get("begin");
        endText = (String) argList.get("end");
        task = (String) argList.getOrDefault("task", "");
        table = (String) argList.getOrDefault("table", "");
        privilege = (String) argList.getOrDefault("privilege", "");
        victim = (String) argList.get("victim");
        option = (String) argList.get("option");

        try
        {
            // parmTranslated records which value is being parsed so the error names it; begin "5"
            // with end "abc" reports "end".
            parmTranslated = "begin";
            if (beginText != null)
            {
                // Without begin and end, both stay 0 and the loop inserts one row with i = 0.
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
            // Withdraws from the syncPoint joined in the constructor before returning.
            syncPoint.leave();
            return;
        }

        // Any commit value at all, even "false", turns commitFlag on.
        if (commitText != null)
        {
            commitFlag = true;
        }

        // A missing TIL becomes "" and uses the READ UNCOMMITTED default. RU, RC, RR and S match
        // in any case.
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
            // Any other non-empty code stops this thread before connecting.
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

        // A missing username, task, table or privilege was read as "", so it gets the
        // missing-parameters message too.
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
            // Only whether a password was given is logged; its text is masked.
            logMessage("password: " + (password == null ? "null" : "********"));
            logMessage("Commit: " + commitFlag);
            logMessage("begin: " + beginText);
            logMessage("end: " + endText);
            logMessage("task: " + task);
            logMessage("table: " + table);
            logMessage("privilege: " + privilege);

            try
            {

                // A wrong driver name ends in the ClassNotFoundException branch.
                Class.forName(driverClass);

                // phase tracks the current step for the error messages in the catch blocks.
                phase = "creating connection!!!";
                con = DriverManager.getConnection(url, username, password);
                System.out.println("Getting connection!!!");

                con.setTransactionIsolation(isolationLevel);
                // Autocommit off keeps the inserts and the revoke uncommitted until the explicit
                // commit or rollback.
                con.setAutoCommit(false);

                // Logs the isolation level the connection actually reports.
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

				// Only "insert", in any case, selects the inserting side; any other non-empty task
				// revokes.
				if(task.equalsIgnoreCase("insert"))
				{
					// The table must take five values in order: three integers, then two strings.
					stmtText = "INSERT into " + table + " values (?,?,?,?,?)";
					logMessage(stmtText);
					phase = "Prepare Statement for Insert";
					pst = con.prepareStatement(stmtText);

					// mid counts rows, not values of i. begin=1, end=10 gives (10-1)/2+1 = 5,
					// pausing after i=5; begin=11, end=20 also gives 5, pausing after i=15;
					// begin=end gives 1, pausing after the only row.
					mid = (end - begin)/2 + 1;
					// Inclusive range, each row being (i, i, i, "Testi", "Testi"). If end < begin,
					// nothing is inserted and the rendezvous calls inside the loop are never
					// reached.
					for(int i = begin; i <= end; i++)
					{
						 pst.setInt(1,i);
						 pst.setInt(2,i);
						 pst.setInt(3,i);
						 pst.setString(4,"Test" + Integer.toString(i));
						 pst.setString(5,"Test" + Integer.toString(i));
						 phase = "Execute the insertion";
						 pst.executeUpdate();

						 // Halfway through the inserts, let the revoking thread run and wait for it to finish
						 if(count == mid)
						 {
                 			logMessage("Mid value: " + Integer.toString(mid));
              	 			logMessage("Let revoke online occur");
		     	  			// Pairs with the revoker's first rendezvous, while the rows inserted
		     	  			// so far are uncommitted.
		     	  			syncPoint.rendezvous();

			      			logMessage("Wait here until revoke commit");
		         			// Pairs with the revoker's last rendezvous, which follows its commit
		         			// or rollback and its 30-second sleep.
		         			syncPoint.rendezvous();

			      			logMessage("Continue to insert");
						 }
						 // count is 1 for the first row and ends one past the number of rows
						 // inserted.
						 count++;
					}

                }
				else
				{
					// With an option, it follows the victim: privilege INSERT, table t1, victim
					// user1 and option X give "REVOKE INSERT ON t1 FROM user1 X".
					if(option == null)
						stmtText = "REVOKE " + privilege + " ON " + table + " FROM " + victim;
					else
						stmtText = "REVOKE " + privilege + " ON " + table + " FROM " + victim + " " + option;

					logMessage("Wait till other clients have some insert");
					// Pairs with the inserter's first call at its mid-th row.
					syncPoint.rendezvous();

					logMessage("Other clients are in the middle of insertion");
					logMessage("Revoke privilege from one of them");
					logMessage(stmtText);
					phase = "Prepare statement for revoke";
					pst = con.prepareStatement(stmtText);

					phase = "Execute the revoke";
					pst.executeUpdate();

					// A new Statement for check_VST, which closes it.
					st = con.createStatement();
                    // Locks are reported while the revoke's transaction is still open.
                    check_VST(st, rs, fileNumber, privilege, in);

					// Without a commit argument, the REVOKE is rolled back.
					if(commitFlag)
					{
						phase = "Commit the work";
						con.commit();
						System.out.println("Revoke insert commit");
					}
					else
					{
						phase = "Rollback the work";
						con.rollback();
						System.out.println("Revoke select rollback");
					}


					logMessage("Sleep after end revoking");
					try
					{
						// Sleeps 30 seconds before the final rendezvous; an interruption just ends
						// the sleep early.
						Thread.sleep(30000);
					}
					catch(InterruptedException ex)
					{}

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

            // Pre-decrement turns count back into rows inserted: begin=1, end=10 leaves count at
            // 11 and logs 10. After a failed insert it logs the rows done before it, and the
            // revoking side logs 0.
            logMessage("Total insert " + Integer.toString(--count));

            try
            {
				if(task.equalsIgnoreCase("insert"))
				{
					// All inserted rows, both before and after the pause, are committed or rolled
					// back together according to this thread's commitFlag.
					if(commitFlag)
					{
						phase = "Commit the work";
						con.commit();
					}
					else
					{
						phase = "Rollback the work";
						con.rollback();
					}
				}
				else
				{
					logMessage("Revoke ends");
					// This releases the inserter's second wait.
					syncPoint.rendezvous();
					logMessage("Continue to exit");
				}

                phase = "Close the prepare statement";
                // pst is null if no statement was prepared; closing it is skipped then.
                if (pst != null)
                {
                    pst.close();
                }
            }
            catch (SQLException ex)
            {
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
            finally
            {
                // The connection is closed and the rendezvous left however the steps above ended.
                try
                {
                    // Skipped when con is null, as it is when connecting failed.
                    phase = "Close the connection";
                    if (con != null)
                    {
                        con.close();
                    }
                }
                catch (SQLException ex)
                {
                    // A close failure is only logged; leave() below still runs.
                    logMessage("SQL Exception received while " + phase);
                    logMessage("Message:  " + ex.getMessage());
                }
                syncPoint.leave();
            }
        }
        else
        {
            // Lists every empty or null parameter in one message; missing table and driver give
            // "RevokeInsertOnline - missing parameters: table driver".
            String errorString = "RevokeInsertOnline - missing parameters:";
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
            // Withdraws from syncPoint, since this thread will make no rendezvous calls.
            syncPoint.leave();
        }
    }
}
