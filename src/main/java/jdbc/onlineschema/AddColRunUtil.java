/*
 * Reads mytab, adds an integer column v3 to it, runs one database utility chosen by the "command"
 * argument, then reads mytab again, all on one connection with auto-commit off. run() takes its
 * settings from argList and, when the jtaon switch is present, binds a JNDI data source and does
 * all the work inside one XA branch; otherwise it commits plain JDBC work after each read.
 * displayTableContents prints the rows before and after the change, and runCommand executes each
 * utility and echoes its output and error lines to the log and console. Failures end the process
 * through System.exit with a code per exception type, after rolling back any XA branch still open.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jdbc.jdriver.ErrorDrainer;
import jdbc.jta.JTAHelper;
import jdbc.jta.XidImpl;

public class AddColRunUtil extends OnlineSQLParent
{
   /**
    * Passed as the database kind to every JTAHelper call that takes one; it is public, static and
    * not final, so it can be reassigned before run() is called.
    */
   public static String DBTYPE = "progress";

   /**
    * Prints each row of mytab in v1 order to the log and console and returns the number of rows
    * read, which is zero for an empty table. The column count from the result metadata decides
    * whether a third column is printed, so the same method works before the alter (two columns)
    * and after it (three). Columns are read by position, so the first two are printed as v1 and
    * v2.
    */
   public int displayTableContents(Statement stmt) throws SQLException {
      ResultSet rs = null;
      ResultSetMetaData rsmd = null;
      int columnCount = 0;
      int rowCount = 0;
      int v1 = 0;
      int v2 = 0;
      int v3 = 0;
      boolean v3WasNull = false;

      logMessage("Table contents:");
      System.out.println("Table contents:");
      rs = stmt.executeQuery("select * from mytab order by v1");
      rsmd = rs.getMetaData();
      columnCount = rsmd.getColumnCount();
      
      while (rs.next()) {
         rowCount++;
         v1 = rs.getInt(1);
         v2 = rs.getInt(2);
         if (columnCount > 2) {
            v3 = rs.getInt(3);
            // wasNull must be checked right after getInt(3), because getInt returns 0 for SQL
            // NULL; without the check a row with no v3 value would print as "v3: 0" instead of
            // "v3: null".
            v3WasNull = rs.wasNull();
            if (v3WasNull) {
               logMessage("v1: " + v1 + " v2: " + v2 + " v3: null");
               System.out.println("v1: " + v1 + " v2: " + v2 + " v3: null");
            } else {
               logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3);
               System.out.println("v1: " + v1 + " v2: " + v2 + " v3: " + v3);
            }
         } else {
            logMessage("v1: " + v1 + " v2: " + v2);
            System.out.println("v1: " + v1 + " v2: " + v2);
         }
      }

      rs.close();

      return rowCount;
   }

   /**
    * Runs one external command through Runtime.exec(String), which splits the string on whitespace
    * and uses no shell, so no argument can contain a space and ./idxfix.sh must be directly
    * executable. Each stdout line is logged as "Command: ..." as it arrives; the stderr lines
    * gathered by the ErrorDrainer thread are logged as "Error: ..." only after stdout ends and
    * that thread has finished. An IOException is logged and not rethrown, so run() goes on to its
    * next step either way.
    */
   public void runCommand(String proCommand) 
   {
      BufferedReader myMessageReader = null;
      BufferedReader myErrorReader = null;
      Runtime        rt           = null;
      Process        process      = null;
      String         responseLine = null;

      try {
         rt = Runtime.getRuntime();
         process = rt.exec(proCommand);
         myMessageReader = new BufferedReader(
            new InputStreamReader(process.getInputStream()));
         // Standard error is drained on a separate thread while standard output is read; its
         // lines are reported after the output.
         myErrorReader = new BufferedReader (
            new InputStreamReader(process.getErrorStream()));
         ErrorDrainer errorDrainer = new ErrorDrainer(myErrorReader);
         errorDrainer.start();
         // readLine returns null only once the process closes its stdout. Reading stdout on this
         // thread while stderr is read on another keeps either pipe from filling up and stalling
         // the child.
         while ( (responseLine = myMessageReader.readLine()) != null) {
             responseLine = "Command: " + responseLine;
             logMessage(responseLine);
             System.out.println(responseLine);
         }
         try {
            // join makes the drainer's lines complete before they are read below; if the wait is
            // interrupted, the interrupt flag is restored and only the lines gathered so far are
            // printed.
            errorDrainer.join();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         for (int i = 0; i < errorDrainer.lines.size(); i++) {
             responseLine = "Error: " + errorDrainer.lines.elementAt(i);
             logMessage(responseLine);
             System.out.println(responseLine);
         }
         // A failure the drainer recorded while reading stderr is rethrown on this thread, but
         // only after its collected lines have been printed.
         if (errorDrainer.failure != null) {
            throw errorDrainer.failure;
         }
         // Reached only when no exception was thrown above, so destroy is skipped on the failure
         // path.
         process.destroy();
      } catch (IOException e) {
         logMessage("Command \"" + proCommand + "\" failed " +
                    "due to an I/O exception while reading " +
                    "command output");
         logMessage("Error: " + e.getMessage());
      }
   }

   @Override
   public void run()
   {
      XAConnection         xaCon = null;
      XAResource           xaRes = null;
      Connection           con   = null;
      Statement            stmt  = null;
      JTAHelper            helper = new JTAHelper();
      XidImpl              xid = null;
      String               dbname = null;
      String               host = null;
      String               service = null;
      String               username = null;
      String               password = null;
      String               jtaReqTxt = null;
      String               spyLogFile = null;
      String               spyOnTxt = null;
      String               proCommand = null;
      boolean              spyOn = false;
      boolean              jtaRequired = false;
      int                  ret = 0;
      int                  updateCount = 0;
      int                  serverNum = 0;
      boolean              xactStarted = false;
      String               realCommand = null;

      dbname = (String) argList.get("$dbname");
      host = (String) argList.get("$host");
      service = (String) argList.get("$service");
      username = (String) argList.get("$username");
      password = (String) argList.get("$password");
      spyLogFile = (String) argList.get("spylog");
      spyOnTxt = (String) argList.get("spyon");
      jtaReqTxt = (String) argList.get("jtaon");
      proCommand = (String) argList.get("command");

      // These two keys act as switches: any value, even an empty string, turns the option on, and
      // only a missing key leaves it off.
      if (spyOnTxt != null) spyOn = true;
      if (jtaReqTxt != null) jtaRequired = true;

      // A missing or empty command stops the process with exit code 1 before any database work. A
      // non-empty value that matches none of the four recognised names passes this check and later
      // runs no utility at all.
      if (proCommand != null) {
         if (proCommand.equals("")) {
            System.out.println("No Progress command specified");
            logMessage("No Progress command specified");
            System.exit(1);
         }
      } else {
         System.out.println("No Progress command specified");
         logMessage("No Progress command specified");
         System.exit(1);
      }

      // In JTA mode the data source and its pooled-connection source are bound first, because
      // getXAConnection below is given the same dbname. Each binding error exits with its own
      // code.
      if (jtaRequired) {
         try {
            logMessage("Binding datasource and pooled connection");
            helper.bindDataSource(DBTYPE, dbname, host, service, username, password);
            helper.bindPooledConnectionDataSource(dbname);
            if (spyOn) {
               logMessage("Setting JDBCSpy attributes on DataSource");
               helper.setDataSourceSpyAttributes(DBTYPE, dbname, spyLogFile, true, true);
            }
            logMessage("Bound datasource and pooled connection");
         } catch (NamingException ne) {
            logMessage("Naming exception binding DataSource");
            System.exit(NAMINGEXCEPTION);
         } catch (NumberFormatException nfe) {
            logMessage("Invalid numeric value supplied to DataSource");
            System.exit(INVALIDVALUE);
         } catch (IllegalArgumentException iae) {
            logMessage("Illegal argument supplied to DataSource");
            System.exit(ILLEGALARGUMENT);
         }
      }

      try {
         //--------------------------------------------------------
         // Get a connection ready for the test
         //--------------------------------------------------------
         if (jtaRequired) {
            logMessage("Obtaining XAConnection");
            xaCon = helper.getXAConnection(dbname);
            logMessage("Obtaining XAResource");
            xaRes = xaCon.getXAResource();
            logMessage("Obtaining Connection");
            con = xaCon.getConnection();
            serverNum = getServerNumber(con);
            logMessage("Connected to server " + serverNum);
            System.out.println("Connected to server " + serverNum);
            logMessage("Setting AutoCommit to false");
            con.setAutoCommit(false);
            logMessage("Creating Statement");
            stmt = con.createStatement();
            logMessage("Got XAConnection, XAResource, Connection and Statement");
            // This Xid names the branch in every later start, end, prepare, commit and rollback
            // call of this method, including those in the catch handlers.
            xid = helper.getXid(1, dbname);
            logMessage("Got Xid for test");
            // TMNOFLAGS starts a new branch instead of joining or resuming one. xactStarted
            // records that the branch is open, so the catch handlers know to end it and roll it
            // back.
            xaRes.start(xid, XAResource.TMNOFLAGS);
            xactStarted = true;
            logMessage("Started XA transaction");
         } else {
            logMessage("Obtaining Connection");
            con = helper.getConnection(DBTYPE, dbname, host, service, username, password);
            logMessage("Setting AutoCommit to false");
            con.setAutoCommit(false);
            serverNum = getServerNumber(con);
            logMessage("Connected to server " + serverNum);
            System.out.println("Connected to server " + serverNum);
            logMessage("Creating Statement");
            stmt = con.createStatement();
            logMessage("Got Connection and Statement");
         }

         //--------------------------------------------------------
         // Get the table contents before the alter
         //--------------------------------------------------------
         ret = displayTableContents(stmt);
         // Without JTA, committing after the first read releases the locks taken by the select
         // before the alter is issued. Inside an XA branch the branch itself is completed below.
         if (!jtaRequired) {
            con.commit();
         }

         //---------------------------------------------------------
         // Add column to table
         //---------------------------------------------------------
         logMessage("Adding column to table");
         System.out.println("Adding column to table");
         // The alter runs inside the still-open transaction or XA branch. JDBC reports an update
         // count of 0 for statements that return nothing, so any other value ends the process with
         // TESTFAILURE.
         updateCount = stmt.executeUpdate("alter table mytab add column (v3 int)");
         if (updateCount != 0) {
            logMessage("Illegal update count: " + updateCount + " program exiting");
            System.out.println("Client 1 illegal update count: " + updateCount + " program exiting");
            System.exit(TESTFAILURE);
         } else {
            logMessage("New column added successfully");
            System.out.println("Client 1 new column added successfully");
         }

         //---------------------------------------------------------
         // Run the requested Progress command
         //---------------------------------------------------------

         if (proCommand.equalsIgnoreCase("tablemove")) {
            realCommand = "_proutil " + dbname + " -C tablemove mytab2 TableArea2";
            runCommand(realCommand);
         }

         if (proCommand.equalsIgnoreCase("idxmove")) {
            realCommand = "_proutil " + dbname + " -C idxmove mytab2.myindex IndexArea2";
            runCommand(realCommand);
         }

         if (proCommand.equalsIgnoreCase("idxfix")) {
            realCommand = "./idxfix.sh";
            runCommand(realCommand);
         }

         if (proCommand.equalsIgnoreCase("bdl")) {
            realCommand = "_proutil " + dbname + " -C dump mytab2 .";
            runCommand(realCommand);
            // The load file name is built from the upper-cased user name: for username "joe" the
            // command loads JOE_mytab2.bd, the file the dump step is expected to have written.
            realCommand = "_proutil " + dbname + " -C load " + username.toUpperCase() + "_mytab2.bd";
            runCommand(realCommand);
         }
         //---------------------------------------------------------
         // Now query the table again
         //---------------------------------------------------------
         ret = displayTableContents(stmt);
         if (!jtaRequired) {
            con.commit();
         }

         // end with TMSUCCESS must come before prepare. Only XA_OK is followed by commit(xid,
         // false), the second phase of a two-phase commit, and every other prepare result takes
         // the rollback branch. xactStarted is cleared either way, so an exception while closing
         // below does not try to end the branch again.
         if (jtaRequired) {
            xaRes.end(xid, XAResource.TMSUCCESS);
            logMessage("Called XAResource.end()");
            ret = xaRes.prepare(xid);
            logMessage("Called XAResource.prepare()");
            if (ret == XAResource.XA_OK) {
               xaRes.commit(xid, false);
               logMessage("XAResource.prepare() succeeded and transaction committed");
               xactStarted = false;
            } else {
               xaRes.rollback(xid);
               logMessage("XAResource.prepare() failed - return code: " + ret);
               logMessage("Transaction rolled back");
               xactStarted = false;
            }

            // Closing happens only after the branch is complete: first the statement, then the
            // logical connection, then the XA connection that owns it.
            stmt.close();
            con.close();
            xaCon.close();
         } else {
            // Without JTA the second read was already committed just above, so this final commit
            // has none of this method's work left pending.
            stmt.close();
            con.commit();
            con.close();
         }

         //--------------------------------------------------------
         // Leave the aligned control points
         //--------------------------------------------------------
         controlPoint[0].leave();
         controlPoint[1].leave();

      } catch (ClassNotFoundException cnfe) {
         logMessage("Unable to instantiate JDBC driver");
         System.out.println("Unable to instantiate JDBC driver");
         System.exit(DRIVERNOTFOUND);
      } catch (XAException xe) {
         logMessage("XAException received");
         System.out.println("XAException received");
         xe.printStackTrace();
         if (xaRes != null) {
            if (xactStarted) {
               logMessage("Rolling back transaction");
               try {
                  xaRes.end(xid, XAResource.TMFAIL);
                  ret = xaRes.prepare(xid);
                  xaRes.rollback(xid);
               } catch (XAException xe2) {
                  logMessage("Unable to complete transaction rollback");
               }
            }
         }
         System.exit(XAEXCEPTION);
      } catch (NamingException ne) {
         logMessage("Naming exception looking up DataSource");
         System.out.println("Naming exception looking up DataSource");
         System.exit(NAMINGEXCEPTION);
      } catch (SQLException ex) {
         System.out.println("SQL Exception received");
         System.out.println("SQLState:   " + ex.getSQLState());
         System.out.println("Message:    " + ex.getMessage());
         System.out.println("Error code: " + ex.getErrorCode());
         logMessage("SQL Exception received");
         logMessage("SQLState:   " + ex.getSQLState());
         logMessage("Message:    " + ex.getMessage());
         logMessage("Error code: " + ex.getErrorCode());
         if (xaRes != null) {
            if (xactStarted) {
               logMessage("Rolling back transaction");
               try {
                  xaRes.end(xid, XAResource.TMFAIL);
                  ret = xaRes.prepare(xid);
                  xaRes.rollback(xid);
               } catch (XAException xe2) {
                  logMessage("Unable to complete transaction rollback");
               }
            }
         }
         System.exit(SQLEXCEPTION);
      }
   }
}
