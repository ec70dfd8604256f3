/*
 * Drives a concurrent test in which insert threads load rows into a table while a schemachange
 * thread runs DDL from a file against it, with a third mode that keeps inserting until told to
 * stop. run() reads and validates its arguments, connects with auto-commit off and branches on
 * task: insert and schemachange threads join the shared Rendezvous and each make four rendezvous()
 * calls, while any other task runs keepInsert. The first insert thread to reach the verify block
 * with stopflag still false runs doVerify and sets stopflag, which is what ends keepInsert loops.
 * doSchemaChange and doVerify read semicolon-terminated SQL from files, and checkVST prints file
 * and lock details for the file numbers listed in a .vst file.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * The static fields are shared by all instances, so the stopflag set by one insert thread is the
 * value every keepInsert loop tests.
 */
public class onlinecrypt1 extends ThreadParent
{
    /**
     * Joined only by insert and schemachange threads, at the start of run().
     */
    static Rendezvous syncPoint = new Rendezvous();
    /**
     * Starts false and is set to true inside synchronized (stopSync) after the verify step;
     * nothing resets it.
     */
    static  boolean stopflag = false;
    /**
     * Lock object ensuring that only one insert thread runs doVerify.
     */
    static  Integer stopSync = new Integer(0);

     /**
     * Builds a random alphanumeric string
     *
     * @param len int length of string
     */

    public String localRandomString(int len) {
       // 62 candidate characters; each position is picked independently with nextInt(62), which
       // returns 0 to 61.
       String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
       String returnVal = "";
       // A fresh Random is created on each call; a len of 0 or less returns the empty string.
       Random randomGen = new Random();
       for (int i = 0; i < len; i++) {
          int stridx = randomGen.nextInt(randomChars.length());
          // Appends one character per iteration, so len 3 yields a three-character string such as
          // "a9Q".
          returnVal = returnVal + randomChars.charAt(stridx);
       }
       return returnVal;
    }

     /**
     * Prints file names and lock info for each file number listed
     * in the schemaobj.vst file
     *
     * @param con Connection
     * @param schemaobj String
     */

    public void checkVST(Connection con, String schemaobj) {
      try {
           Statement st = null;
           String selectText1 = "";
           String selectText2 = "";
           // The file name is the object argument plus .vst, e.g. object "pub.t1" reads pub.t1.vst
           // from the working directory; each line is used as a file number.
           String SQLVST = schemaobj + ".vst";
           BufferedReader invst = null;
           ResultSet rs = null;
           st = con.createStatement();

           invst = new BufferedReader(new FileReader(SQLVST));
           String str="";
           while( (str = invst.readLine()) != null )
              {
                 // The line is pasted into the WHERE clause unchanged, so a line of 12 queries
                 // _file-number = 12; a blank line produces invalid SQL, and the resulting
                 // SQLException ends the whole scan.
                 selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + str;
                 rs = st.executeQuery(selectText1);

                 while (rs.next()) {
                     System.out.println(rs.getString(1));
                 }
                 rs.close();
                 // Lists locks on the same table number whose flags are not 'S'; only columns 2
                 // and 3, the type and the flags, are printed, separated by a tab.
                 selectText2 = "SELECT \"_lock-usr\", \"_lock-type\", \"_lock-flags\" FROM PUB.\"_lock\" where \"_lock-flags\" <> 'S' AND \"_lock-table\" = " + str;
                 rs =  st.executeQuery(selectText2);
                 while (rs.next()) {
                     System.out.println(rs.getString(2) + "\t" + rs.getString(3));
                 }
                 rs.close();
                 str = "";
              }
            invst.close();
            st.close();
      } catch (SQLException ex) {
        logMessage("Got SQLException in checkVST");
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
        System.out.println("Got SQLException in checkVST, see log file for detail");
        System.out.println(ex.getErrorCode());
      } catch (Exception e) {
          logMessage ("Unexpected exception received");
          e.printStackTrace();
      }
   }


     /**
     * Runs the semicolon-terminated statements from the object.sql file,
     * then checks the VST
     *
     * @param con Connection
     * @param object String
     */

    public void doSchemaChange(Connection con, String object) {
    PreparedStatement pst = null;
    String subphase = "";
    String SQLStmt = "";
    // Statements are read from object plus .sql, e.g. object "pub.t1" reads pub.t1.sql.
    String SQLFILE = object + ".sql";
    String str = "";
    String subSQL = "";
    BufferedReader in = null;
      try {
        in = new BufferedReader(new FileReader(SQLFILE));
        while( (str = in.readLine()) != null )
           {
              // Lines are trimmed and collected until one ends with a semicolon, with the earlier
              // lines joined by single spaces, e.g. "alter table t1" followed by "add column c
              // int;" becomes "alter table t1 add column c int".
              subSQL = str.trim();
              if (subSQL.endsWith(";") != true) {
                  SQLStmt = SQLStmt + subSQL + " ";
              } else {
                 // Cuts at the last semicolon on the line, dropping it and anything after it. A
                 // statement runs only when such a line arrives, so text after the final semicolon
                 // in the file is never executed.
                 subSQL = subSQL.substring(0, subSQL.lastIndexOf(";"));
                 SQLStmt = SQLStmt + subSQL;

                 logMessage(SQLStmt);
                 // Each statement gets its own PreparedStatement, closed right after it executes;
                 // with auto-commit off, the changes stay uncommitted until run() commits.
                 pst = con.prepareStatement(SQLStmt);
                 subphase = "executeUpdate";
                 pst.executeUpdate();
                 pst.close();
                 // Reset so the next statement starts from empty text.
                 SQLStmt = "";
              }
           }
         in.close();

    logMessage("Check the VST");
    // The VST check runs only after every statement in the file has executed; an SQL failure jumps
    // past it.
    checkVST(con, object);
    logMessage("Finish checking the VST");

      }
      catch (SQLException ex) {
        // The first failing statement stops the file: later statements are not run, and the
        // earlier ones remain in the open transaction.
        logMessage("Got SQLException in doSchemaChange");
        logMessage("SQL Exception received while " + subphase);
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
        System.out.println("Got SQLException in doSchemaChange, see log file for detail");
        System.out.println(ex.getErrorCode());
      } catch (Exception e) {
          logMessage("Unexpected exception when" + subphase);
          e.printStackTrace();
      }
   }

    /**
     * Inserts rows with keys start through end inclusive, e.g. start 1 and end 3 insert (1,
     * "Insert into row1") through (3, "Insert into row3"); if end is below start, nothing is
     * inserted. The first failing row stops the loop and is only logged, so run() carries on.
     */
    public void doInsert(PreparedStatement pst, int start, int end) {
     String subphase = "";
     try {
        for (int i = start; i <= end; i++ ) {
           subphase  = "Set type";
           pst.setInt(1, i);
           pst.setString(2, "Insert into row"+Integer.toString(i));
           subphase = "Execute the insert";
           pst.executeUpdate();
        }
      } catch (SQLException ex) {
        logMessage("Got SQLException in doInsert");
        logMessage("SQL Exception received while " + subphase);
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());

        System.out.println("Got SQLException in doInsert, see log file for detail");
        System.out.println(ex.getErrorCode());

      } catch (Exception e) {
          logMessage("Unexpected exception when" + subphase);
          e.printStackTrace();
      }


    }

    /**
     * Runs each semicolon-terminated query from verify.sql, using the same line-joining rules as
     * doSchemaChange, and prints every row as tab-separated columns, one line per row.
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
        inverify = new BufferedReader(new FileReader(SQLFILE));
        while( (str = inverify.readLine()) != null )
           {
              subSQL = str.trim();
              if (subSQL.endsWith(";") != true) {
                  SQLStmt = SQLStmt + subSQL + " ";
              } else {
                 subSQL = subSQL.substring(0, subSQL.lastIndexOf(";"));
                 SQLStmt = SQLStmt + subSQL;
                 logMessage(SQLStmt);
                 rs = st.executeQuery(SQLStmt);
                 rsmd = rs.getMetaData();
                 // The column count is read per query, so queries in the file may return different
                 // numbers of columns.
                 columnTotal = rsmd.getColumnCount();
                 while (rs.next()) {
                     for(int j = 1; j <= columnTotal; j++) {
                       System.out.print(rs.getString(j)+ "\t");
                     }
                     System.out.println();
                 }
                 rs.close();
                 SQLStmt = "";
              }
           }
         inverify.close();
         st.close();

      } catch (SQLException ex) {
        // A failing query ends the verify step, and later queries in the file are not run.
        logMessage("Got SQLException in doVerify");
        logMessage("SQL Exception received while " + subphase);
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());
        System.out.println("Got SQLException in doVerify, see log file for detail");
        System.out.println(ex.getErrorCode());
      } catch (Exception e) {
          logMessage("Unexpected exception when" + subphase);
          e.printStackTrace();
      }
   }

    /**
     * Inserts rows with keys 1, 2, 3 and onward until stopflag becomes true, then commits or rolls
     * all of them back at once depending on commitFlag; an insert failure stops the loop and skips
     * both.
     */
    public void keepInsert(Connection con, PreparedStatement pst, boolean commitFlag) {
      String subphase = "";
      int icount = 0;
      try {
        // stopflag is set only by an insert-task thread after its verify step, so this loop runs
        // until such a thread reaches that point.
        while (!stopflag) {
           icount++;
           subphase  = "Set type";
           pst.setInt(1, icount);
           pst.setString(2, "Insert into row"+Integer.toString(icount));
           subphase = "Execute the insert";
           pst.executeUpdate();
        }

        if (commitFlag)
        {
            subphase = "Commit the work";
            con.commit();
        } else {
            subphase = "Rollback the work";
            con.rollback();
        }

      } catch (SQLException ex) {
        System.out.println("Got SQLException in keepInsert");
        logMessage("SQL Exception received while " + subphase);
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + ex.getErrorCode());

        System.out.println("Got SQLException in keepInsert, see log file for detail");
        System.out.println(ex.getErrorCode());

      } catch (Exception e) {
          logMessage("Unexpected exception when" + subphase);
          e.printStackTrace();
      }


    }

    /**
     * Main driver thread code for updaters
     */

    @Override
    public void run()
    {
        //Connection properties
            String username = null;
            String password = null;
            String hostname = null;
            String service = null;
            String dbname = null;
            String driverClass = null;
            String url = null;
            String object = null;
            String task = null;
            String startText = null;
            String endText = null;
            String til = null;
            String commitText = null;
            String lenText = null;

        //Statement properties

            Connection con = null;
            PreparedStatement pst = null;
            int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
            int len = 0;
            int defaultLen = 20;
            int start = 0;
            int end = 0;
            boolean commitFlag = false;

            String phase = "";
            String parmTranslated = "";

            // object names the target table and is also the prefix of the .sql and .vst files;
            // task picks the branch below.
            username = (String)argList.get("$username");
            password = (String)argList.get("$password");
            dbname = (String)argList.get("$dbname");
            hostname = (String)argList.get("$host");
            service = (String)argList.get("$service");
            driverClass = (String)argList.get("driver");
            url = (String)argList.get("url");
            object = (String)argList.get("object");
            task = (String)argList.get("task");
            startText = (String)argList.get("start");
            endText = (String)argList.get("end");
            lenText = (String)argList.get("len");
            til = (String)argList.get("TIL");
            commitText = (String)argList.get("commit");

            // Only insert and schemachange threads take part in the rendezvous; other tasks run
            // keepInsert without joining.
            if (task.equalsIgnoreCase("insert") ||
                task.equalsIgnoreCase("schemachange")) {
               this.syncPoint.join();
            }


            try {

                // parmTranslated records which value is being parsed so the error message can name
                // it, e.g. start=abc reports "unable to translate start record value".
                parmTranslated = "len";

                if (lenText != null)
                    len = Integer.parseInt(lenText);

                parmTranslated = "start record";

                if (startText != null)
                    start = Integer.parseInt(startText);

                parmTranslated = "end record";

                // When start and end are absent they stay 0, so doInsert inserts the single key 0.
                if (endText != null)
                    end = Integer.parseInt(endText);


            } catch (NumberFormatException e) {
                System.out.println("Thread " + this.threadID + " unable to translate " + parmTranslated + " value");
                logMessage("Unable to translate " + parmTranslated + " value");
                // Early exits leave the rendezvous before any connection is made.
                this.syncPoint.leave();
                return;
            }

            // The presence of the commit argument alone turns this on, and it affects only
            // keepInsert; the insert and schemachange branches commit unconditionally.
            if (commitText != null) {
                commitFlag = true;
            }
            // null becomes the empty string so the checks below need no null test; empty selects
            // READ UNCOMMITTED.
            if (til == null) {
                til = "";
            }
            // Codes RU, RC, RR and S are matched case-insensitively; any other non-empty value
            // ends the thread.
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
            else if (til.equalsIgnoreCase("S"))
            {
                isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
            }
            else
            {
                if (!til.equals(""))
                {
                    System.out.println("Thread " + this.threadID +
                    "Invalid transaction isolation level "+
                        "specified: " + til);
                    logMessage ("Invalid transaction isolation level specified: " + til);
                    this.syncPoint.leave();
                    return;
                }
                else
                {
                    System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
                    logMessage ("Transaction isolation level not specified - using READ UNCOMMITTED");
                }
            }


            // username, dbname, hostname and service must be non-empty, while driver, url, object
            // and task must be present; every missing name goes into one message.
            if (username.equals("") || dbname.equals("") || hostname.equals("")
               || service.equals("") ||  (driverClass == null) || (url == null) ||
               (object == null) ||  (task == null))
            {

                String errorString = "sqlencryptverify1 - missing parameters:";
                if (username.equals(""))
                    errorString = errorString + " username";
                if (dbname.equals(""))
                    errorString = errorString + " dbname";
                if (hostname.equals(""))
                    errorString = errorString + " hostname";
                if (service.equals(""))
                    errorString = errorString + " service";
                if (object == null)
                    errorString = errorString + " object";
                if (task == null)
                    errorString = errorString + " task";
                if (driverClass == null)
                    errorString = errorString + " driver";
                if (url == null)
                    errorString = errorString + " url";

                System.out.println(errorString);

                logMessage (errorString);

                this.syncPoint.leave();
                return;
            }


            // A len of 0, whether absent or given as 0, falls back to defaultLen, which is 20.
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
            logMessage("object: " + object);
            logMessage("start rec: " + Integer.toString(start));
            logMessage("end rec: " + Integer.toString(end));

            logMessage("String length: " + len);
            logMessage("Commit: " + commitFlag);

            try
            {
                String stmtText = "";

                Class.forName(driverClass);

                phase = "creating connection";

                con = DriverManager.getConnection(url, username, password);

                logMessage("IS CONNECTED");

                //Set up the transaction isolation level to what was asked for

                con.setTransactionIsolation(isolationLevel);

                // Auto-commit off keeps each thread's inserts or DDL in one transaction until the
                // explicit commit or rollback in its branch.
                con.setAutoCommit(false);

                // Logs the level the driver reports after the set call, not the requested one.
                int currentTIL = con.getTransactionIsolation();

                switch(currentTIL)
                {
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
                }

                if (task.equalsIgnoreCase("insert")) {

                   // object is pasted in as the table name, e.g. object pub.t1 gives "insert into
                   // pub.t1 values (?,?)", with an int key and a string bound by doInsert.
                   stmtText = "insert into " + object + " values (?,?)";

                   pst = con.prepareStatement(stmtText);
                   // First round; the same prepared statement and key range are reused for all
                   // three rounds.
                   doInsert(pst, start, end);
                   logMessage("Done 1st round insert");
                   // These two calls correspond to the schemachange branch's first two, between
                   // which its DDL runs, so the second round below falls after the change is made
                   // and before it is committed.
                   syncPoint.rendezvous();
                   logMessage("Wait for the schema change");
                   syncPoint.rendezvous();
                   logMessage("Continue 2nd round insert");

                   doInsert(pst, start, end);
                   logMessage("Done 2nd round insert");

                   // The third and fourth calls bracket the schemachange thread's commit, which
                   // sits between its own third and fourth calls.
                   syncPoint.rendezvous();
                   logMessage("Wait for schema change commit");
                   syncPoint.rendezvous();


                   // Third round, after the commit point.
                   doInsert(pst, start, end);
                   //Need to have one thread do the verify step
                   synchronized (stopSync) {
                      logMessage("Thread " + threadID + " enters synchronized");
                      // Only the first thread through this lock with stopflag still false runs
                      // doVerify; setting the flag afterwards makes later insert threads skip it
                      // and ends keepInsert loops.
                      if (!stopflag) {
                          doVerify(con);
                          stopflag = true;
                      }
                   }

                   // Commits all three rounds of this thread's inserts, regardless of the commit
                   // argument.
                   con.commit();

                   pst.close();


                } else if (task.equalsIgnoreCase("schemachange")) {

                   logMessage("Wait at rendezvous");
                   // First of four rendezvous() calls, matching the four in the insert branch.
                   syncPoint.rendezvous();

                   logMessage("Do change schema");
                   // Runs the DDL from the object's .sql file and checks the VST while the change
                   // is still uncommitted.
                   doSchemaChange (con, object);
                   logMessage("Done change schema but not commit");
                   syncPoint.rendezvous();

                   logMessage("Wait at rendezvous");
                   syncPoint.rendezvous();

                   logMessage("Commit the schema change");
                   // The commit sits between the third and fourth rendezvous calls, the span in
                   // which insert threads wait before their last round.
                   con.commit();

                   logMessage("Done commit");

                   syncPoint.rendezvous();


                } else {

                   // Any other task value uses the same insert statement, but rows keep coming
                   // from keepInsert until stopflag is set.
                   stmtText = "insert into " + object + " values (?,?)";

                   pst = con.prepareStatement(stmtText);
                   keepInsert(con, pst, commitFlag);


                }

            }
            catch (SQLException ex)
            {
                System.out.println("Thread " + this.threadID +
                                    " failed while " + phase +
                                    " - message: " + ex.getMessage());

                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            } catch (ClassNotFoundException fex) {
                System.out.println("Unable to instantiate JDBC driver");
                logMessage ("Unable to instantiate JDBC driver");
            } catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage ("Unexpected exception received");
                e.printStackTrace();
            }

            // Close runs on every path that reaches the end of the branch, including after handled
            // failures.
            try {

                phase = "Close the connection";
                con.close();

            }
            catch (SQLException ex)
            {
                System.out.println("Thread " + this.threadID +
                                    " failed while " + phase +
                                    " - message: " + ex.getMessage());

                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState: " + ex.getSQLState());
                logMessage("Message:  " + ex.getMessage());
                logMessage("Error Code:   " + ex.getErrorCode());
            } catch (Exception e) {
                System.out.println("Unexpected exception received");
                logMessage ("Unexpected exception received");
                e.printStackTrace();
            }

            // Normal exit for all tasks, after the close attempt.
            syncPoint.leave();
            logMessage("leave syncPoint and disconnect");

    } // end run


}
