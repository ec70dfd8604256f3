/*
 * Reads mytab, calls rendezvous on two control points while that read's transaction is still open,
 * then tries inserting rows of two values and of three values, reporting whether each succeeds or
 * fails with the expected error code. The constructor joins both control points, and run() later
 * calls rendezvous and leave on them in the order 0 then 1. Connection setup, JTA binding, XA
 * completion and the exit codes per exception type follow the same pattern as AddColRunUtil, with
 * console lines prefixed "Client 1". displayTableContents prints rows of two to four columns and
 * marks SQL NULLs.
 */
package jdbc.onlineschema;

import java.sql.Connection;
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

public class AddColStale1 extends OnlineSQLParent
{
   /**
    * Passed as the database kind to every JTAHelper call that takes one; it is public, static and
    * not final.
    */
   public static String DBTYPE = "progress";

   /**
    * Both control points are joined at construction, before run() can call rendezvous or leave on
    * them.
    */
   public AddColStale1() {
      controlPoint[0].join();
      controlPoint[1].join();
   }

   /**
    * Prints each row of mytab in v1 order and returns the row count, which is zero for an empty
    * table. The column count from the metadata picks the layout, so the output changes as the
    * table gains a third or fourth column; any column past the fourth is never read.
    */
   public int displayTableContents(Statement stmt) throws SQLException {
      ResultSet rs = null;
      ResultSetMetaData rsmd = null;
      int columnCount = 0;
      int rowCount = 0;
      int v1 = 0;
      int v2 = 0;
      int v3 = 0;
      int v4 = 0;
      boolean v3WasNull = false;
      boolean v4WasNull = false;

      logMessage("Table contents:");
      System.out.println("Client 1 table contents:");
      rs = stmt.executeQuery("select * from mytab order by v1");
      rsmd = rs.getMetaData();
      columnCount = rsmd.getColumnCount();
      
      while (rs.next()) {
         rowCount++;
         v1 = rs.getInt(1);
         v2 = rs.getInt(2);
         if (columnCount > 2) {
            v3 = rs.getInt(3);
            // wasNull reflects only the most recently read column, so v3's null flag has to be
            // saved here, before getInt(4) replaces it.
            v3WasNull = rs.wasNull();
            if (columnCount > 3) {
               v4 = rs.getInt(4);
               v4WasNull = rs.wasNull();
               // Exactly one of the four checks below matches each row, one per null combination
               // of v3 and v4. For example, v3 = 5 with v4 NULL gives v4WasNull true and v3WasNull
               // false, and prints "v3: 5 v4: null".
               if (v4WasNull == false && v3WasNull == false) {
                  logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3 + " v4: " + v4);
                  System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: " + v3 + " v4: " + v4);
               }
               if (v4WasNull && !v3WasNull) {
                  logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3 + " v4: null");
                  System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: " + v3 + " v4: null");
               }
               if (v4WasNull == false && v3WasNull) {
                  logMessage("v1: " + v1 + " v2: " + v2 + " v3: null" + " v4: " + v4);
                  System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: null" + " v4: " + v4);
               }
               if (v4WasNull && v3WasNull) {
                  logMessage("v1: " + v1 + " v2: " + v2 + " v3: null" + " v4: null");
                  System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: null" + " v4: null");
               }
            } else {
               if (v3WasNull) {
                  logMessage("v1: " + v1 + " v2: " + v2 + " v3: null");
                  System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: null");
               } else {
                  logMessage("v1: " + v1 + " v2: " + v2 + " v3: " + v3);
                  System.out.println("Client 1 - v1: " + v1 + " v2: " + v2 + " v3: " + v3);
               }
            }
         } else {
            logMessage("v1: " + v1 + " v2: " + v2);
            System.out.println("Client 1 - v1: " + v1 + " v2: " + v2);
         }
      }

      rs.close();

      return rowCount;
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
      boolean              spyOn = false;
      boolean              jtaRequired = false;
      int                  ret = 0;
      int                  updateCount = 0;
      int                  serverNum = 0;
      boolean              xactStarted = false;

      // The "command" key is not read by this client; the remaining keys and the two switches work
      // as in AddColRunUtil, where any value present for spyon or jtaon turns that option on.
      dbname = (String) argList.get("$dbname");
      host = (String) argList.get("$host");
      service = (String) argList.get("$service");
      username = (String) argList.get("$username");
      password = (String) argList.get("$password");
      spyLogFile = (String) argList.get("spylog");
      spyOnTxt = (String) argList.get("spyon");
      jtaReqTxt = (String) argList.get("jtaon");

      if (spyOnTxt != null) spyOn = true;
      if (jtaReqTxt != null) jtaRequired = true;

      // The data source is bound before the connection block because getXAConnection is later
      // given the same dbname. Each binding error exits with its own code.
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
            System.out.println("Client 1 connected to server " + serverNum);
            logMessage("Setting AutoCommit to false");
            con.setAutoCommit(false);
            logMessage("Creating Statement");
            stmt = con.createStatement();
            logMessage("Got XAConnection, XAResource, Connection and Statement");
            // Uses the same arguments, 1 and dbname, as AddColRunUtil, so both clients ask the
            // helper for the Xid of branch 1 on the same database.
            xid = helper.getXid(1, dbname);
            logMessage("Got Xid for test");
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
            System.out.println("Client 1 connected to server " + serverNum);
            logMessage("Creating Statement");
            stmt = con.createStatement();
            logMessage("Got Connection and Statement");
         }

         //--------------------------------------------------------
         // Get the table contents, then wait at the control points
         //--------------------------------------------------------
         logMessage("Executing first select on table");
         System.out.println("Client 1 executing first select on table");
         ret = displayTableContents(stmt);
         logMessage("Select on table succeeded");
         System.out.println("Client 1 select on table succeeded");
         // The rendezvous calls come after the first select and before its commit, so in non-JTA
         // mode the read's transaction stays open until both calls return. In JTA mode the branch
         // stays open for the whole run.
         controlPoint[0].rendezvous();
         controlPoint[1].rendezvous();
         if (!jtaRequired) con.commit();

         //---------------------------------------------------------
         // Try a non alter aware insert - too few columns specified
         // Should get SQL exception
         //---------------------------------------------------------
         logMessage("Executing insert into table without data for new column");
         System.out.println("Client 1 executing insert into table without data for new column");
         try {
            // A VALUES list with no column list has to supply every column the table has at that
            // moment, so two values fit only a two-column table. On success the count and the rows
            // are printed and, without JTA, committed.
            updateCount = stmt.executeUpdate("insert into mytab values (11, 11)");
            if (updateCount == 1) {
               logMessage("Insert into table succeeded");
               System.out.println("Client 1 insert into table succeeded");
            } else {
               logMessage("Insert into table returned update count: " + updateCount);
               System.out.println("Client 1 insert into table returned update count: " + updateCount);
            }
            ret = displayTableContents(stmt);
            if (!jtaRequired) con.commit();
         } catch (SQLException se) {
            // Only the driver error code TOOFEWVALS counts as the expected failure. Any other
            // SQLException is rethrown to the outer handler, which rolls back an open XA branch
            // and exits with SQLEXCEPTION.
            if (se.getErrorCode() == TOOFEWVALS) {
               logMessage("Insert failed - too few values given");
               System.out.println("Client 1 insert failed - too few values given");
            } else {
               throw se;
            }
         }

         //---------------------------------------------------------
         // Try a non alter aware insert - too many columns specified
         // Should get SQL exception
         //---------------------------------------------------------
         logMessage("Executing insert into table with data for new column");
         System.out.println("Client 1 executing insert into table with data for new column");
         try {
            // Three values fit only once the table has a third column. On success the rows are
            // shown again, now including the new value in column three.
            updateCount = stmt.executeUpdate("insert into mytab values (12, 12, 12)");
            if (updateCount == 1) {
               logMessage("Insert into table succeeded");
               System.out.println("Client 1 insert into table succeeded");
            } else {
               logMessage("Insert into table returned update count: " + updateCount);
               System.out.println("Client 1 insert into table returned update count: " + updateCount);
            }
            ret = displayTableContents(stmt);
            if (!jtaRequired) con.commit();
         } catch (SQLException se) {
            // TOOMANYVALS is the only error code treated as the expected outcome of this insert;
            // any other code is rethrown and ends the run.
            if (se.getErrorCode() == TOOMANYVALS) {
               logMessage("Insert failed - too many values given");
               System.out.println("Client 1 insert failed - too many values given");
            } else {
               throw se;
            }
         }

         // In non-XA mode, commits whatever the two insert attempts left pending, including the work
         // of an insert that failed with an expected error code.
         if (!jtaRequired) con.commit();

         if (jtaRequired) {
            // end with TMSUCCESS has to precede prepare. xactStarted is cleared on each outcome
            // below, so an exception while closing skips the end and rollback in the catch
            // handlers.
            xaRes.end(xid, XAResource.TMSUCCESS);
            logMessage("Called XAResource.end()");
            // ret is reused here for the prepare result. Only XA_OK leads to commit; XA_RDONLY means
            // the branch is already complete; any other result rolls the branch back.
            ret = xaRes.prepare(xid);
            logMessage("Called XAResource.prepare()");
            if (ret == XAResource.XA_OK) {
               xaRes.commit(xid, false);
               logMessage("XAResource.prepare() succeeded and transaction committed");
               xactStarted = false;
            } else if (ret == XAResource.XA_RDONLY) {
               logMessage("XAResource.prepare() returned read-only - transaction completed");
               xactStarted = false;
            } else {
               xaRes.rollback(xid);
               logMessage("XAResource.prepare() failed - return code: " + ret);
               logMessage("Transaction rolled back");
               xactStarted = false;
            }

            // Closing happens only after the branch is complete: the statement first, then the
            // logical connection, then the XA connection that owns it.
            stmt.close();
            con.close();
            xaCon.close();
         } else {
            // The commit just above has already ended this method's work, so this final commit has
            // nothing of it left pending.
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
