/*
 * Runs the schema-changing side of the test that AddMisc1 reads. It waits at the first control
 * point until AddMisc1 has done its first select, then connects with plain JDBC or XA. It adds
 * column v3 to mytab and creates the object chosen by "change": a trigger or procedure whose DDL
 * comes from a file, a v3 column with a check constraint, a view or an index. It commits that work
 * before meeting AddMisc1 at the second control point, so AddMisc1 sees the new schema. Errors
 * caught in run exit the process with a status code from the parent class.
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
 * Client 2 of an online schema modification test. It is paired up with
 * AddMisc1.java, which holds a transaction open on mytab while this class
 * changes the schema.
 * 
 * AddMisc turns auto commit off for the JDBC connection.
 * 
 * Client 2 waits for Client 1 to read mytab, connects to the database, adds
 * column v3 to mytab and then applies the change selected by the "change"
 * argument (trigger or procedure read from the input file, constraint, view
 * or inactive index).
 * 
 * Control is then passed back to Client 1.
 */
public class AddMisc2
extends OnlineSQLParent
{
   /**
    * Passed as the database type to JTAHelper.getConnection on the plain JDBC path.
    */
   public static String DBTYPE = "progress";
   /**
    * Used when no "change" argument is given. It must match AddMisc1's default, or the two clients
    * would handle different change types.
    */
   public static String DEFCHANGETYPE = "trigger";

   /** Class constructor - join the two test sync points in the parent */
   public AddMisc2()
   {
      // Both control points are joined here, matching AddMisc1's constructor, so that run can meet
      // the other client at each of them.
      super();
      controlPoint[0].join();
      controlPoint[1].join();
   }

   /** Main body of code   */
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
      String changeType = null;
      String inputFile = null;
      String spyLogFile = null;
      String spyOnTxt = null;
      boolean spyOn = false;
      boolean jtaRequired = false;
      BufferedReader reader = null;
      int ret = 0;
      int updateCount = 0;
      int serverNum = 0;
      boolean xactStarted = false;
      String queryString = null;
      String currentString = null;

      // Besides the arguments AddMisc1 reads, this client needs inputfile, which is read only for
      // the trigger and procedure cases.
      dbname = (String) argList.get("$dbname");
      host = (String) argList.get("$host");
      service = (String) argList.get("$service");
      username = (String) argList.get("$username");
      password = (String) argList.get("$password");
      spyLogFile = (String) argList.get("spylog");
      spyOnTxt = (String) argList.get("spyon");
      jtaReqTxt = (String) argList.get("jtaon");
      changeType = (String) argList.get("change");
      inputFile = (String) argList.get("inputfile");
      
      // spyOn is derived here, but run does not use it.
      if (spyOnTxt != null)
         spyOn = true;
      
      if (jtaReqTxt != null)
         jtaRequired = true;

      // validate the requested change type

      if (changeType == null)
         changeType = DEFCHANGETYPE;
      else
      {
         // An unknown value makes run return before the first rendezvous and before any connection
         // is opened.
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
            
      // The first step in the try block is the rendezvous at controlPoint[0], so this client
      // connects only after AddMisc1's first select.
      try
      {
         // Wait for the other client to finish its first select
         controlPoint[0].rendezvous();
         
         // With JTA, use an XAConnection and an XA transaction;
         // otherwise use a plain JDBC connection from the helper

         if (jtaRequired)
         {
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
            con.setAutoCommit(false);

            logMessage("Creating Statement");
            stmt = con.createStatement();
            
            logMessage("Got XAConnection, XAResource, Connection and Statement");

            // Branch number 2 gives this client a different Xid from AddMisc1's 1 for the same
            // dbname.
            xid = helper.getXid(2,dbname);

            logMessage("Got Xid for test");

            // The DDL below runs inside this branch and stays uncommitted until prepare and commit
            // near the end of run.
            xaRes.start(xid,XAResource.TMNOFLAGS);
            xactStarted = true;

            logMessage("Started XA transaction");
         }
         else
         {
            logMessage("Obtaining Connection");
            con = helper.getConnection(DBTYPE,dbname,host,service,username,password);
            
            serverNum = getServerNumber(con);
            logMessage("Connected to server " + serverNum);
            System.out.println("Client 2 connected to server " + serverNum);

            logMessage("Setting AutoCommit to false");
            // Auto commit is off, so the ALTER and CREATE statements below stay pending until the
            // explicit commit.
            con.setAutoCommit(false);

            logMessage("Creating Statement");
            stmt = con.createStatement();

            logMessage("Got Connection and Statement");
         }
         
         // Add column v3 to mytab (the constraint case adds it below)

         if (!changeType.equalsIgnoreCase("constraint"))
         {
            // The constraint case adds v3 itself with a check, so adding it here too would add the
            // same column twice. DDL must report an update count of 0.
            updateCount = stmt.executeUpdate("alter table mytab add column (v3 int)");

            if (updateCount != 0)
            {
               logMessage("Illegal update count when adding column: " + updateCount
                  + " program exiting");
               System.exit(TESTFAILURE);
            }
            else
            {
               logMessage("Column added successfully");
               System.out.println("Client 2 column added successfully");
            }
         }

         // Builds one SQL statement from the file. Lines equal to "commit;" (any case, with no
         // extra spaces) and empty lines are dropped, and every other line is trimmed and added
         // after a newline. For example, "CREATE TRIGGER t", "  BEGIN", "commit;" becomes
         // "\nCREATE TRIGGER t\nBEGIN".
         if (changeType.equalsIgnoreCase("trigger"))
         {
            // read trigger DDL from input file

            try
            {
               reader = new BufferedReader(new FileReader(inputFile));          
               queryString ="";     
               
               while ((currentString = reader.readLine()) != null)
               {
                  if (currentString.equalsIgnoreCase("commit;"))
                     currentString = "";

                  if (currentString.length() > 0)
                      queryString = queryString + "\n" + currentString.trim();
               }
               
               // The reader is closed only when the loop finishes; an IOException while reading
               // skips this and exits.
               reader.close();
               
               // The whole file is sent as a single statement, so it must contain exactly one DDL
               // statement once the commit lines are removed.
               updateCount = stmt.executeUpdate(queryString);

               if (updateCount != 0)
               {
                  logMessage("Illegal update count when creating trigger: " + updateCount
                     + " program exiting");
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
               System.out.println("File " + inputFile + " not found");
               // A missing or unreadable file ends the process with status 99, not with one of the
               // parent's codes.
               System.exit(99);
            }
            catch (SecurityException sxc)
            {
               System.out.println("Unable to access file " + inputFile);
               System.exit(99);
            }
            catch (IOException iox)
            {
               System.out.println("Unable to access file " + inputFile);
               iox.printStackTrace();
               System.exit(99);
            }
         }
         
         // Uses the same file-reading rules as the trigger case.
         if (changeType.equalsIgnoreCase("procedure"))
         {
            // read procedure DDL from input file

            try
            {
               reader = new BufferedReader(new FileReader(inputFile));          
               queryString ="";     
               
               while ((currentString = reader.readLine()) != null)
               {
                  if (currentString.equalsIgnoreCase("commit;"))
                     currentString = "";

                  if (currentString.length() > 0)
                      queryString = queryString + "\n" + currentString.trim();
               }
               
               reader.close();
               
               updateCount = stmt.executeUpdate(queryString);

               if (updateCount != 0)
               {
                  logMessage("Illegal update count when creating procedure: " + updateCount
                     + " program exiting");
                  System.exit(TESTFAILURE);
               }
               else
               {
                  logMessage("Stored procedure added successfully");
                  System.out.println("Client 2 stored procedure added successfully");
               }
            }
            catch (FileNotFoundException fnx)
            {
               System.out.println("File " + inputFile + " not found");
               System.exit(99);
            }
            catch (SecurityException sxc)
            {
               System.out.println("Unable to access file " + inputFile);
               System.exit(99);
            }
            catch (IOException iox)
            {
               System.out.println("Unable to access file " + inputFile);
               iox.printStackTrace();
               System.exit(99);
            }
         }
         
         // The constraint valgtzero rejects any v3 that is not greater than 0; AddMisc1 depends on
         // this when it inserts -1 and expects the CONSTRFAIL error.
         if (changeType.equalsIgnoreCase("constraint"))
         {
            // add column to mytab with validation constraint

            updateCount = stmt.executeUpdate("alter table mytab add column (v3 int constraint valgtzero check (mytab.v3 > 0))");

            if (updateCount != 0)
            {
               logMessage("Illegal update count when adding column with constraint: " + updateCount
                  + " program exiting");
               System.exit(TESTFAILURE);
            }
            else
            {
               logMessage("Column with constraint added successfully");
               System.out.println("Client 2 column with constraint added successfully");
            }
         }
         
         // The view selects v1, v2 and v3, so it depends on the column added at the top of run.
         // AddMisc1 inserts through this view.
         if (changeType.equalsIgnoreCase("view"))
         {
            // add view 

            updateCount = stmt.executeUpdate("create view myview as (select v1, v2, v3 from mytab)");

            if (updateCount != 0)
            {
               logMessage("Illegal update count when adding column: " + updateCount
                  + " program exiting");
               System.exit(TESTFAILURE);
            }
            else
            {
               logMessage("Column added successfully");
               System.out.println("Client 2 column added successfully");
            }
         }          
         
         // The index covers v1, v2 and v3 and is created with PRO_ACTIVE 'n'; AddMisc1 lists
         // mytab's indexes to show it.
         if (changeType.equalsIgnoreCase("inactive"))
         {
            // add inactive index to mytab 

            updateCount = stmt.executeUpdate("create index mytabidxinact on mytab (v1, v2, v3) PRO_ACTIVE 'n'");

            if (updateCount != 0)
            {
               logMessage("Illegal update count when adding inactive index: " + updateCount
                  + " program exiting");
               System.exit(TESTFAILURE);
            }
            else
            {
               logMessage("Inactive index added successfully");
               System.out.println("Client 2 inactive index added successfully");
            }
         }  
          
         // Close statement and commit the schema change

         stmt.close();    

         // The DDL must be committed before the second rendezvous, because AddMisc1 uses the new
         // schema as soon as that rendezvous returns. Under JTA the XA branch is committed below.
         if (!jtaRequired)
            con.commit();

         // Two-phase completion: end with TMSUCCESS, then prepare, and only XA_OK leads to commit;
         // every other prepare result rolls the branch back. The statement is already closed, so
         // only the connections are closed here.
         if (jtaRequired)
         {
            xaRes.end(xid,XAResource.TMSUCCESS);

            logMessage("Called XAResource.end()");

            ret = xaRes.prepare(xid);

            logMessage("Called XAResource.prepare()");

            if (ret == XAResource.XA_OK)
            {
               // First phase of commit protocol succeeded,
               // so transaction can now be committed

               xaRes.commit(xid,false);

               logMessage("XAResource.prepare() succeeded and transaction committed");
               xactStarted = false;
            }
            else
            {
               xaRes.rollback(xid);

               logMessage("XAResource.prepare() failed - return code: " + ret);
               logMessage("Transaction rolled back");
               xactStarted = false;
            }

            con.close();
            xaCon.close();
         }
         else
         {
            // This second commit has no pending work, because the DDL was already committed
            // above.
            con.commit();
            con.close();
         }

         // Pass control back to the other client
         controlPoint[1].rendezvous();
         
         // The control points are left only after the second rendezvous, which happens after the
         // change is committed or rolled back.
         controlPoint[0].leave();
         controlPoint[1].leave();
         
         return;
      }
      catch (ClassNotFoundException cnfe)
      {
         // Each handler ends the process with its own status code from the parent, so no handler
         // reaches the second rendezvous.
         logMessage("Unable to instantiate JDBC driver");
         System.out.println("Unable to instantiate JDBC driver");
         System.exit(DRIVERNOTFOUND);
      }
      catch (XAException xe)
      {
         logMessage("XAException received");
         System.out.println("XAException received");

         xe.printStackTrace();

         // The rollback is tried only while a branch is active: end with TMFAIL, prepare, then
         // roll back; a failure in these steps is only logged.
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
         // The state, message and vendor error code go to both standard output and the log before
         // any rollback, so a failed DDL statement shows why it was rejected.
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
