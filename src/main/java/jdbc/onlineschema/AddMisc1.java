/*
 * Runs the reading side of a two-client online schema change test on mytab. It connects with plain
 * JDBC, or with an XA connection and branch when jtaon is given, and lists mytab. It then meets
 * AddMisc2 at two control points, and AddMisc2 alters the table and commits between them. After
 * that it ends its first transaction and, in a new one, exercises what AddMisc2 created for the
 * chosen change type, printing the results through displayTableContents. Errors caught in run exit
 * the process with a status code from the parent class. The XA and SQL handlers first roll back an
 * open XA branch.
 */
package jdbc.onlineschema;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jdbc.jta.JTAHelper;
import jdbc.jta.XidImpl;

/**
 * Client 1 of an online schema modification test. It is paired up with
 * AddMisc2.java, which changes the schema of mytab while this client holds
 * a transaction open.
 * 
 * AddMisc turns auto commit off for the JDBC connection.
 * 
 * Client 1 does the following:
 * 
 * Starts up and connects to the database.
 * 
 * Reads all values in the table mytab.
 * 
 * Control is then passed to Client 2 (AddMisc2).
 * 
 * Client 1 then waits for Client 2 to finish its schema change.
 * 
 * Client 1 then exercises the change selected by the "change" argument
 * (trigger, procedure, constraint, view or inactive index) and displays
 * the results.
 */
public class AddMisc1
extends OnlineSQLParent
{
   /**
    * Passed as the database type to every JTAHelper call that takes one: binding, spy attributes
    * and the plain connection.
    */
   public static String DBTYPE = "progress";
   /**
    * Used when no "change" argument is given; AddMisc2 has the same default, so both clients agree
    * when neither gets the argument.
    */
   public static String DEFCHANGETYPE = "trigger";
 
   /** Class constructor - join the two test sync points in the parent */
   public AddMisc1()
   {
      super();
      // Both control points are joined here, before run starts; run meets AddMisc2 at each of them
      // in turn and leaves both only on the successful path.
      controlPoint[0].join();
      controlPoint[1].join();
   }

   /**
    * Convenience overload for mytab; run uses it for every display except the audit trail table.
    */
   public int displayTableContents(Statement stmt)
      throws SQLException
   {
      return displayTableContents(stmt,"mytab");
   }

   /**
    * Displays the contents of the given table
    * 
    * @param stmt
    *           the statement to execute the select
    * @param tableName
    *           the table to display
    * 
    * @returns the number of rows
    */
   public int displayTableContents(Statement stmt,String tableName)
      throws SQLException
   {
      // Reads each row by column position rather than by name and prints it to both the log and
      // standard output. Returns the number of rows read, which run compares before and after an
      // insert.
      ResultSet rs = null;
      ResultSetMetaData rsmd = null;
      int columnCount = 0;
      int rowCount = 0;
      int v1 = 0, v2 = 0, v3 = 0;
      // This buffer is replaced by the array that getBytes returns for each row; its size does not
      // limit the length of the column values.
      byte v4[] = new byte[100000];
      boolean v3WasNull = false,v4WasNull = false;

      logMessage("Table contents:");
      System.out.println("Client 1 table contents (" + tableName + "):");
      // The table name is joined straight into the SQL, and the ORDER BY means any table displayed
      // here must have a column named v1.
      rs = stmt.executeQuery("select * from " + tableName + " order by v1");

      // Now need to dynamically evaluate which of the 4 variables are in
      // use

      rsmd = rs.getMetaData();
      // The column count picks the branch for every row: 2 columns print v1 and v2, 3 add v3, and
      // 4 or more add v4, with any columns past the fourth ignored. For example, after AddMisc2
      // adds v3 to a two-column mytab, the count becomes 3.
      columnCount = rsmd.getColumnCount();

      while (rs.next())
      {
         rowCount++;
         // getInt returns 0 for an SQL NULL, and v1 and v2 are not checked with wasNull, so a NULL
         // in either prints as 0.
         v1 = rs.getInt(1);
         v2 = rs.getInt(2);

         if (columnCount > 2)
         {
            v3 = rs.getInt(3);
            // wasNull must be called right after getInt for column 3, because the next getter call
            // would change what it reports; the flag decides whether "null" or the number is
            // printed.
            v3WasNull = rs.wasNull();

            if (columnCount > 3)
            {
               // For v4, a NULL is reported through the flag and only the length of a non-null
               // value is printed, never its bytes.
               v4 = rs.getBytes(4);
               v4WasNull = rs.wasNull();

               // The four tests below cover every combination of the two null flags, so exactly
               // one line is printed for each row.
               if (!v4WasNull && !v3WasNull)
               {
                  logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3
                     + " v4 length: " + v4.length);
                  System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: "
                     + v3 + " v4 length: " + v4.length);
               }

               if (v4WasNull && !v3WasNull)
               {
                  logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3
                     + " v4: null");
                  System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: "
                     + v3 + " v4: null");
               }

               if (!v4WasNull && v3WasNull)
               {
                  logMessage("v1: " + v1 + " v2: " + v2 + " v3: null"
                     + " v4 length: " + v4.length);
                  System.out.println("Client 1 - v1: " + v1 + " v2: " + v2
                     + " v3: null" + " v4 length: " + v4.length);
               }

               if (v4WasNull && v3WasNull)
               {
                  logMessage("v1: " + v1 + " v2: " + v2 + " v3: null" + " v4: null");
                  System.out.println("Client 1 - v1: " + v1 + " v2: " + v2
                     + " v3: null" + " v4: null");
               }
            }
            else
            {
               if (v3WasNull)
               {
                  logMessage("v1: " + v1 + " v2: " + v2 + " v3: null");
                  System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: null");
               }
               else
               {
                  logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3);
                  System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: " + v3);
               }
            }
         }
         else
         {
            logMessage("v1: " + v1 + " v2: " + v2);
            System.out.println("Client 1 - v1: " + v1 + " v2: " + v2);
         }
      }

      rs.close();
      // The result set is closed here, but only on the normal path: if a getter throws, it is not
      // closed.
      return rowCount;
   }

   /**
    * Order matters here. The first select and the first rendezvous happen before AddMisc2
    * connects, and the change is used only after the second rendezvous, which AddMisc2 reaches
    * only after committing its DDL.
    */
   public void run()
   {
      XAConnection xaCon = null;
      XAResource xaRes = null;
      Connection con = null;
      Statement stmt = null;
      CallableStatement cst = null;
      DatabaseMetaData dbmd = null;
      ResultSet rs = null;
      JTAHelper helper = new JTAHelper();
      XidImpl xid = null;
      String dbname = null;
      String host = null;
      String service = null;
      String username = null;
      String password = null;
      String jtaReqTxt = null;
      String changeType = null;
      String spyLogFile = null;
      String spyOnTxt = null;
      boolean spyOn = false;
      boolean jtaRequired = false;
      int ret = 0;
      int firstRowCount = 0,secondRowCount = 0;
      int updateCount = 0;
      int serverNum = 0;
      boolean xactStarted = false;

      // The parent supplies these values. spyon and jtaon act only as flags: any non-null value
      // switches them on, whatever its text.
      dbname = (String) argList.get("$dbname");
      host = (String) argList.get("$host");
      service = (String) argList.get("$service");
      username = (String) argList.get("$username");
      password = (String) argList.get("$password");
      spyLogFile = (String) argList.get("spylog");
      spyOnTxt = (String) argList.get("spyon");
      jtaReqTxt = (String) argList.get("jtaon");
      changeType = (String) argList.get("change");

      if (spyOnTxt != null)
         spyOn = true;

      if (jtaReqTxt != null)
         jtaRequired = true;

      // validate the requested change type

      if (changeType == null)
         changeType = DEFCHANGETYPE;
      else
      {
         // The comparison ignores case; an unknown value makes run return before any connection or
         // rendezvous, so AddMisc2 is never met.
         if (!changeType.equalsIgnoreCase("trigger") &&
             !changeType.equalsIgnoreCase("procedure") &&
             !changeType.equalsIgnoreCase("constraint") &&
             !changeType.equalsIgnoreCase("view") &&
             !changeType.equalsIgnoreCase("inactive"))
         {
            System.out.println("Invalid change specified - must be either");
            System.out
               .println("'trigger', 'procedure', 'constraint', 'view' or 'inactive'");

            return;
         }
      }

      // Bind the datasources through the helper when JTA is used

      if (jtaRequired)
      {
         // Binding happens only for JTA. The plain JDBC path below passes the connection details
         // directly to getConnection instead.
         try
         {
            logMessage("Binding datasource and pooled connection");

            helper.bindDataSource(DBTYPE, dbname, host, service, username,
               password);
            helper.bindPooledConnectionDataSource(dbname);

            if (spyOn)
            {
               logMessage("Setting JDBCSpy attributes on DataSource");

               helper.setDataSourceSpyAttributes(DBTYPE, dbname, spyLogFile, true,
                  true);
            }

            logMessage("Bound datasource and pooled connection");
         }
         catch (NamingException ne)
         {
            logMessage("Naming exception binding DataSource");
            // Each binding failure ends the whole process with a distinct status, so nothing after
            // this block runs.
            System.exit(NAMINGEXCEPTION);
         }
         catch (NumberFormatException nfe)
         {
            logMessage("Invalid numeric value supplied to DataSource");
            System.exit(INVALIDVALUE);
         }
         catch (IllegalArgumentException iae)
         {
            logMessage("Illegal argument supplied to DataSource");
            System.exit(ILLEGALARGUMENT);
         }
      }
 
      try
      {
         // With JTA, use an XAConnection and an XA transaction;
         // otherwise use a plain JDBC connection from the helper

         if (jtaRequired)
         {
            logMessage("Obtaining XAConnection");
            // Uses the same dbname that was given to the bind calls above.
            xaCon = helper.getXAConnection(dbname);

            logMessage("Obtaining XAResource");
            xaRes = xaCon.getXAResource();

            logMessage("Obtaining Connection");
            con = xaCon.getConnection();
            serverNum = getServerNumber(con);
            logMessage("Connected to server " + serverNum);
            System.out.println("Client 1 connected to server " + serverNum);
            
            logMessage("Setting AutoCommit to false");
            // Auto commit is turned off before the XA branch starts, so the statements below are
            // not committed one by one but held in the branch.
            con.setAutoCommit(false);

            logMessage("Creating Statement");
            stmt = con.createStatement();
            
            logMessage("Got XAConnection, XAResource, Connection and Statement");

            xid = helper.getXid(1,dbname);

            logMessage("Got Xid for test");

            // TMNOFLAGS starts a new branch for this Xid, which uses 1; the other client uses 2,
            // so the two branches stay apart.
            xaRes.start(xid,XAResource.TMNOFLAGS);
            xactStarted = true;

            logMessage("Started XA transaction");
         }
         else
         {
            logMessage("Obtaining Connection");
            con = helper.getConnection(DBTYPE,dbname,host,service,username,password);
         
            logMessage("Setting AutoCommit to false");
            // With auto commit off, the first select stays in an open transaction until the commit
            // after the second rendezvous.
            con.setAutoCommit(false);
            
            serverNum = getServerNumber(con);
            logMessage("Connected to server " + serverNum);
            System.out.println("Client 1 connected to server " + serverNum);

            logMessage("Creating Statement");
            stmt = con.createStatement();

            logMessage("Got Connection and Statement");
         }

         logMessage("Executing first select on table");
         System.out.println("Client 1 executing first select on table");

         logMessage("Table contents:");
         System.out.println("Table contents:");

         // This count is kept so the trigger case can tell whether its own insert is visible
         // afterwards.
         firstRowCount = displayTableContents(stmt);

         logMessage("Select on table succeeded");
         System.out.println("Client 1 select on table succeeded");

         // Pass control over to the other client
         controlPoint[0].rendezvous();

         // Wait for the other client to finish its schema change
         controlPoint[1].rendezvous();

         // The first transaction ends here so that everything below runs in a new one that starts
         // after AddMisc2's change is committed. Under JTA the branch is ended, committed in one
         // phase (true) and restarted with the same Xid. xactStarted is false while no branch is
         // active, so a failure there skips the rollback attempt.
         if (jtaRequired)
         {
            xaRes.end(xid,XAResource.TMSUCCESS);
            xactStarted = false;
            xaRes.commit(xid,true);
            xaRes.start(xid,XAResource.TMNOFLAGS);
            xactStarted = true;
         }
         else
            con.commit();

         if (changeType.equalsIgnoreCase("trigger"))
         {
            // The three values need mytab to have the v3 column that AddMisc2 adds. Any update
            // count other than exactly 1 ends the test with TESTFAILURE.
            updateCount = stmt.executeUpdate("insert into mytab values (11, 11, 11)");

            if (updateCount != 1)
            {
               logMessage("Illegal update count when inserting record: " + updateCount
                  + " program exiting");
               System.exit(TESTFAILURE);
            }
            else
            {
               logMessage("Record inserted successfully");
               System.out.println("Client 2 record inserted successfully");
            }

            // if the new row is visible, show the audit trail written
            // by the trigger

            secondRowCount = displayTableContents(stmt);

            // The audit trail is shown only when the row count grew by exactly one. For example,
            // 10 rows before and 11 after prints mytab_audit_trail; any other result skips it
            // without a message.
            if (secondRowCount == firstRowCount + 1)
            {
               System.out.println();
               displayTableContents(stmt,"mytab_audit_trail");
            }
         }

         if (changeType.equalsIgnoreCase("procedure"))
         {
            // All three parameters are set to 11. Unlike the plain inserts, this check accepts an
            // update count of 0 and treats any other value as a failure.
            cst = con.prepareCall("{call mytab_writer(?, ?, ?)}");

            cst.setInt(1, 11);
            cst.setInt(2, 11);
            cst.setInt(3, 11);

            updateCount = cst.executeUpdate();

            cst.close();

            if (updateCount != 0)
            {
               logMessage("Illegal update count when inserting record: " + updateCount
                  + " program exiting");
               System.exit(TESTFAILURE);
            }
            else
            {
               logMessage("Record inserted successfully");
               System.out.println("Client 2 record inserted successfully");
            }

            // This display is how the effect of the procedure call is seen; its row count is not
            // checked.
            displayTableContents(stmt);
         }

         // AddMisc2 adds v3 with the check v3 > 0 in this case, so the insert of 11 is expected to
         // pass and the insert of -1 to be rejected.
         if (changeType.equalsIgnoreCase("constraint"))
         {
            // insert proper value

            updateCount = stmt.executeUpdate("insert into mytab values (11, 11, 11)");

            if (updateCount != 1)
            {
               logMessage("Illegal update count when inserting record: " + updateCount
                  + " program exiting");
               System.exit(TESTFAILURE);
            }
            else
            {
               logMessage("Record inserted successfully");
               System.out.println("Client 2 record inserted successfully");
            }

            displayTableContents(stmt);

            // try to insert a record that violates the constraint

            try
            {
               updateCount = stmt.executeUpdate("insert into mytab values (12, 12, -1)");
            }
            catch (SQLException se)
            {
               // Only the vendor error code CONSTRFAIL counts as the expected rejection; any other
               // SQLException is rethrown to the outer handler, which rolls back and exits.
               if (se.getErrorCode() == CONSTRFAIL)
               {
                  logMessage("Invalid record insertion failed");
                  System.out.println("Client 2 invalid record insertion failed");
               }
               else
                  throw se;
            }
         }

         // The insert goes through myview, which AddMisc2 creates over v1, v2 and v3 of mytab; the
         // display that follows reads mytab itself to show the new row.
         if (changeType.equalsIgnoreCase("view"))
         {
            // insert record into new view

            updateCount = stmt.executeUpdate("insert into myview values (11, 11, 11)");

            if (updateCount != 1)
            {
               logMessage("Illegal update count when inserting record: " + updateCount
                  + " program exiting");
               System.exit(TESTFAILURE);
            }
            else
            {
               logMessage("Record inserted successfully");
               System.out.println("Client 2 record inserted successfully");
            }

            displayTableContents(stmt);
         }

         if (changeType.equalsIgnoreCase("inactive"))
         {
            dbmd = con.getMetaData();

            // The schema is the user.name system property and the catalog is null; false, false
            // asks for all indexes, unique or not, with exact rather than approximate data.
            rs = dbmd.getIndexInfo(null,System.getProperty("user.name"),"mytab",false,
               false);

            System.out.println("Client 1 index info for mytab:");
            logMessage("Index info for mytab:");

            // Under JDBC, getIndexInfo returns one row per index column, so the three-column index
            // AddMisc2 creates appears as three lines.
            while (rs.next())
            {
               System.out.println("Client 1 - " + rs.getString("INDEX_NAME") + " "
                  + rs.getString("COLUMN_NAME"));
               logMessage(rs.getString("INDEX_NAME") + " " + rs.getString("COLUMN_NAME"));
            }

            rs.close();
         }

         // Under JTA the second branch is finished in two phases: end with TMSUCCESS, then
         // prepare, and the result of prepare decides between commit, nothing more or rollback.
         if (jtaRequired)
         {
            xaRes.end(xid,XAResource.TMSUCCESS);

            logMessage("Called XAResource.end()");

            ret = xaRes.prepare(xid);

            logMessage("Called XAResource.prepare()");

            // A prepare result of 0 is XA_OK. XA_RDONLY (the inactive case only reads) has
            // already completed the branch; any other value takes the rollback path.
            if (ret == XAResource.XA_OK)
            {
               // First phase of commit protocol succeeded,
               // so transaction can now be committed

               xaRes.commit(xid,false);

               logMessage("XAResource.prepare() succeeded and transaction committed");
               xactStarted = false;
            }
            else if (ret == XAResource.XA_RDONLY)
            {
               logMessage("XAResource.prepare() returned read-only - transaction completed");
               xactStarted = false;
            }
            else
            {
               xaRes.rollback(xid);

               logMessage("XAResource.prepare() failed - return code: " + ret);
               logMessage("Transaction rolled back");
               xactStarted = false;
            }

            // Objects are closed only after the branch is resolved: the statement first, then the
            // connection and the XA connection.
            stmt.close();
            con.close();
            xaCon.close();
         }
         else
         {
            // Closing the statement first does not affect the commit, which makes the rows written
            // in the second transaction permanent.
            stmt.close();
            con.commit();
            con.close();
         }
         
         // Both control points are left only here; every error path exits the process without
         // leaving them.
         controlPoint[0].leave();
         controlPoint[1].leave();

         return;
      }
      catch (ClassNotFoundException cnfe)
      {
         logMessage("Unable to instantiate JDBC driver");
         System.out.println("Unable to instantiate JDBC driver");
         // Each handler below ends the process with its own status code defined in the parent.
         System.exit(DRIVERNOTFOUND);
      }
      catch (XAException xe)
      {
         logMessage("XAException received");
         System.out.println("XAException received");

         xe.printStackTrace();

         // A rollback is tried only when a branch is active. It ends the branch with TMFAIL, calls
         // prepare, then rolls back, and a failure in these steps is only logged because the exit
         // follows anyway.
         if (xaRes != null && xactStarted)
         {
            logMessage("Rolling back transaction");

            try
            {
               xaRes.end(xid,XAResource.TMFAIL);
               ret = xaRes.prepare(xid);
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
         // This handler also receives the constraint case's rethrown exceptions. It prints the
         // state, message and vendor code to standard output and to the log before any rollback.
         System.out.println("SQL Exception received");
         System.out.println("SQLState:   " + ex.getSQLState());
         System.out.println("Message:    " + ex.getMessage());
         System.out.println("Error code: " + ex.getErrorCode());

         logMessage("SQL Exception received");
         logMessage("SQLState:   " + ex.getSQLState());
         logMessage("Message:    " + ex.getMessage());
         logMessage("Error code: " + ex.getErrorCode());

         if (xaRes != null && xactStarted)
         {
            logMessage("Rolling back transaction");

            try
            {
               xaRes.end(xid,XAResource.TMFAIL);
               ret = xaRes.prepare(xid);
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
