/*
 * Runs the second client of an online schema test against the Progress driver. After the
 * constructor joins both control points, run waits at controlPoint[0] for client 1. Then, on one
 * connection, it adds column v3 to mytab, creates a trigger whose SQL is read from the inputfile
 * argument, and inserts one row. All three statements share one transaction, committed either by
 * Connection.commit or, when jtaon is set, by the XA end, prepare and commit sequence. Only after
 * that commit does it meet client 1 at controlPoint[1] and leave both control points, and any
 * unexpected update count or exception ends the process through System.exit with a code inherited
 * from OnlineSQLParent.
 */
package jdbc.onlineschema;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jdbc.jta.JTAHelper;
import jdbc.jta.XidImpl;

/**
 * Test on-line schema operations using Progress JDBC driver.
 *
 */

public class AddColTrig2 extends OnlineSQLParent
{

  //======================================================================//
  // Constants

  public static String DBTYPE = "progress";
  /**
   * Becomes the value of fieldChanged when the fieldchanged argument is absent.
   */
  public static String DEFFIELDCHANGED = "old";  // call old value 'old'

  //======================================================================//
  // Constructor
  //
  //======================================================================//

  public AddColTrig2()
  {
    // On this side of the join point
    controlPoint[0].join();

    // On this side of the join point
    controlPoint[1].join();
  }

  //======================================================================//
  // Main run method
  //
  //======================================================================//

  @Override
  public void run()
  {
    XAConnection xaCon = null;
    XAResource xaRes = null;
    Connection con = null;
    Statement stmt = null;
    JTAHelper helper = new JTAHelper();
    XidImpl xid = null;
    String dbname = null;
    String host = null;
    String service = null;
    String username = null;
    String password = null;
    String jtaReqTxt = null;
    String inputFile = null;
    String fieldChanged = null;
    String spyLogFile = null;
    String spyOnTxt = null;
    boolean spyOn = false;
    boolean jtaRequired = false;
    BufferedReader reader = null;
    int ret = 0;          // prepare(Xid) return code
    int updateCount = 0;  // executeUpdate() return code
    int serverNum = 0;
    // True only between a successful XA start and the point where the branch is committed or
    // rolled back; both catch blocks read it to decide whether an XA rollback is still owed.
    boolean xactStarted = false;
    String queryString = null;
    String currentString = null;

    // Fetch inputs
    dbname = (String)argList.get("$dbname");
    host = (String)argList.get("$host");
    service = (String)argList.get("$service");
    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    spyLogFile = (String)argList.get("spylog");
    spyOnTxt = (String)(argList.get("spyon"));
    jtaReqTxt = (String)(argList.get("jtaon"));
    inputFile = (String)(argList.get("inputfile"));
    fieldChanged = (String)(argList.get("fieldchanged"));

    // Only the presence of the spyon and jtaon keys matters here: any value turns the flag on, and
    // an absent key leaves it false.
    if (spyOnTxt != null)
    {
      spyOn = true;
    }

    if (jtaReqTxt != null)
    {
      jtaRequired = true;
    }

    // A supplied fieldchanged value is compared case-insensitively, so 'NEW' passes while 'new1'
    // is rejected.
    if (fieldChanged != null)
    {
      if (!(fieldChanged.equalsIgnoreCase("old") || 
            fieldChanged.equalsIgnoreCase("new"))) 
      {
        System.out.println("Invalid change specified - must be either");
        System.out.println("'old' or 'new'");
        // Bad input returns before any rendezvous and before a connection is opened.
        return;
      }
    }
    else
    {
      // default to old
      fieldChanged = DEFFIELDCHANGED;
    }

    // Each catch below ends the process with System.exit, so the leave calls at the end of this
    // block run only when every step succeeded.
    try
    {
      // Wait for client1
      controlPoint[0].rendezvous();

      // Test
      if (jtaRequired)
      {
        // In XA mode only dbname is passed to the helper, so host, service and credentials are
        // used on the plain JDBC path alone.
        logMessage("Obtaining XAConnection");
        xaCon = helper.getXAConnection(dbname);
        logMessage("Obtaining XAResource");
        xaRes = xaCon.getXAResource();
        logMessage("Obtaining Connection");
        con = xaCon.getConnection();
        serverNum = getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 2 connected to server " + serverNum);
        logMessage("Setting AutoCommit to false");
        // Auto-commit is off on both paths so the ALTER, the trigger and the INSERT form one unit
        // that is committed together further down.
        con.setAutoCommit(false);
        logMessage("Creating Statement");
        stmt = con.createStatement();
        logMessage("Got XAConnection, XAResource, Connection and Statement");

        // Obtain the transaction ID to use
        xid = helper.getXid(2, dbname);
        logMessage("Got Xid for test");

        // Start the transaction
        xaRes.start(xid, XAResource.TMNOFLAGS);
        // Set right after start returns, so an XAException thrown by start itself skips the
        // rollback attempt in the catch block.
        xactStarted = true;
        logMessage("Started XA transaction");
      }
      else
      {
        logMessage("Obtaining Connection");
        con = helper.getConnection(DBTYPE, dbname, host, service,
                          username, password);
        serverNum = getServerNumber(con);
        logMessage("Connected to server " + serverNum);
        System.out.println("Client 2 connected to server " + serverNum);
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
        logMessage("Creating Statement");
        stmt = con.createStatement();
        logMessage("Got Connection and Statement");
      }

      // Update the table
      updateCount = stmt.executeUpdate("alter table mytab add column (v3 int)");

      // DDL such as ALTER TABLE returns no rows, so JDBC reports 0; any other count is a test
      // failure and ends the process at once with the work uncommitted.
      if (updateCount != 0)
      {
        logMessage("Illegal update count when adding column: " + 
                   updateCount + " program exiting");
        System.exit(TESTFAILURE);
      }
      else
      {
        logMessage("Column added successfully");
        System.out.println("Client 2 column added successfully");
      }

      // Create and execute the trigger
      try
      {
        reader = new BufferedReader(new FileReader(inputFile));
        // Throws IOException

        // Build the trigger SQL statement from the file
        queryString = "";
        // Lines are read in order. For example, the lines 'CREATE TRIGGER t', '  BEGIN ', '' and
        // 'commit;' give queryString '\nCREATE TRIGGER t\nBEGIN', so a kept statement always
        // starts with a newline.
        while ((currentString = reader.readLine()) != null)
        {
          // The match is on the untrimmed line and ignores case, so 'COMMIT;' is dropped but '
          // commit;' is kept and appended as 'commit;'.
          if (currentString.equalsIgnoreCase("commit;"))
          {
            // Skip 'commit;' lines in the trigger file
            currentString = "";
          }

          // Only zero-length lines are skipped; a line of spaces passes this test and adds just a
          // newline once trimmed.
          if (currentString.length() > 0)
          {
            // Append a new line character to the statement
            queryString += "\n" + currentString.trim();
          }
        }

        // Done with the file
        reader.close();

        // The whole file runs as a single statement on the same Statement and transaction as the
        // ALTER, so the trigger is created inside the same uncommitted unit as the new column.
        updateCount = stmt.executeUpdate(queryString);

        if (updateCount != 0)
        {
          logMessage("Illegal update count when creating trigger: " + 
                     updateCount + " program exiting");
          System.exit(TESTFAILURE);
        }
        else
        {
          logMessage("Trigger added successfully");
          System.out.println("Client 2 trigger added successfully");
        }

      }
      catch (FileNotFoundException fnx)
      {
        // File errors exit with 99 directly, without the XA rollback that the outer catch blocks
        // attempt.
        logMessage("File " + inputFile + " not found");
        System.out.println("Client 2 - file " + inputFile + " not found");
        System.exit(99);
      }
      catch (SecurityException sxc)
      {
        // Raised when a security manager denies read access as the FileReader is opened.
        logMessage("Unable to access file " + inputFile);
        System.out.println("Client 2 - unable to access file " + inputFile);
        System.exit(99);
      }
      catch (IOException iox)
      {
        logMessage("Unable to access file " + inputFile);
        System.out.println("Client 2 - unable to access file " + inputFile);
        iox.printStackTrace();
        System.exit(99);
      }

      // Update the table
      //   populate the new column with some values
      updateCount = stmt.executeUpdate("insert into mytab values (11, 11, 11)");

      // A single-row insert must report exactly 1; anything else is a test failure.
      if (updateCount != 1)
      {
        logMessage("Illegal update count when adding new row: " + 
                   updateCount + " program exiting");
        System.exit(TESTFAILURE);
      }
      else
      {
        logMessage("New row added successfully");
        System.out.println("Client 2 new row added successfully");
      }

      // Close the statement
      stmt.close();

      // Commit the transaction
      if (!jtaRequired)
      {
        // In plain JDBC mode this commit makes the column, trigger and row durable before the
        // rendezvous below.
        con.commit();
      }

      // Runs before the rendezvous at controlPoint[1]; in XA mode the column and trigger are
      // committed here, when this client ends its branch, so client 1 can observe them.
      if (jtaRequired)
      {
        // Mark end
        xaRes.end(xid, XAResource.TMSUCCESS);
        logMessage("Called XAResource.end()");

        // Prepare
        ret = xaRes.prepare(xid);
        logMessage("Called XAResource.prepare()");

        // Only XA_OK leads to the two-phase commit (onePhase false, since prepare already ran);
        // any other return code takes the rollback branch.
        if (ret == XAResource.XA_OK)
        {
          // Commit
          xaRes.commit(xid, false);
          logMessage("XAResource.prepare() succeeded and transaction committed");
          // Cleared once the branch is finished so neither catch block tries to end or roll back a
          // completed branch if a later close fails.
          xactStarted = false;
        }
        else
        {
          // Roll back
          xaRes.rollback(xid);
          logMessage("XAResource.prepare() failed - return code: " + ret);
          logMessage("Transaction rolled back");
          xactStarted = false;
        }

        // Close the connection and XA connection
        con.close();
        // The statement was closed before end(); here the logical Connection is closed first, then
        // the XAConnection that produced it.
        xaCon.close();
      }
      else
      {
        // In non-XA mode the work was already committed above; this second commit has no pending
        // changes.
        con.commit();
        con.close();
      }

      // Sync up with client1
      controlPoint[1].rendezvous();

      // On this side of the join point
      controlPoint[0].leave();

      // On this side of the join point
      controlPoint[1].leave();
    }
    catch (ClassNotFoundException cnfe)
    {
      // Each catch logs and prints its message and then exits with its own code, so
      // controlPoint[1] is never reached on these paths.
      logMessage("Unable to instantiate JDBC driver");
      System.out.println("Unable to instantiate JDBC driver");
      System.exit(DRIVERNOTFOUND);
    }
    catch (XAException xe)
    {
      logMessage("XAException received");
      System.out.println("XAException received");
      xe.printStackTrace();

      // Rollback is tried only if start succeeded and the branch is not yet finished: end with
      // TMFAIL, then prepare, then rollback. If any of these throws, the remaining calls are
      // skipped and only a log line is written.
      if ((xaRes != null) && xactStarted)
      {
        logMessage("Rolling back transaction");
        try
        {
          // Mark end
          xaRes.end(xid, XAResource.TMFAIL);
          // Prepare
          ret = xaRes.prepare(xid);
          // Force a rollback
          xaRes.rollback(xid);
        } 
        catch (XAException xe2)
        {
          logMessage("Unable to complete transaction rollback");
        }
      }
      System.exit(XAEXCEPTION);
    }
    catch (NamingException ne)
    {
      logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    }
    catch (SQLException ex)
    {
      // SQL errors print state, message and vendor code to both stdout and the log, then make the
      // same guarded XA rollback attempt as above.
      System.out.println("SQL Exception received");
      System.out.println("SQLState:   " + ex.getSQLState());
      System.out.println("Message:    " + ex.getMessage());
      System.out.println("Error code: " + ex.getErrorCode());

      logMessage("SQL Exception received");
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());

      if ((xaRes != null) && xactStarted)
      {
        logMessage("Rolling back transaction");
        try
        {
          // Mark end
          xaRes.end(xid, XAResource.TMFAIL);
          // Prepare
          ret = xaRes.prepare(xid);
          // Force a rollback
          xaRes.rollback(xid);
        } 
        catch (XAException xe2)
        {
          logMessage("Unable to complete transaction rollback");
        }
      }
      System.exit(SQLEXCEPTION);
    }
  }

}
