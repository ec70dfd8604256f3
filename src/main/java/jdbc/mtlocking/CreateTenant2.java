package jdbc.mtlocking;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jdbc.jta.JTAHelper;
import jdbc.jta.XidImpl;

//
// CreateTenant2
//
//   This class represents the second of two clients that will concurrently execute create/create of two
//   different tenants via dynamic SQL 
//
//   The transaction flow for this client is:
//
//   1. Client 1 creates tenant tenant1
//   2. Client 2 creates tenant tenant2
//   3. Both wait to let the SQL run
//   4. Client 1 commits/closes the tenant1 create
//   5. Client 2 commits/closes the tenant2 create
//   6. Both exit
//
//   The clients communicate through 5 control points
//
//  Command Line Arguments
//     -class jdbc.mtlocking.CreateTenant2     (required)
//     -dbname Database                        (required)
//     -username userID                        (required if not JTA)
//     -password userPWD                       (required if not JTA)
//     -host Host                              (required if not JTA)
//     -service ServerLogical Name             (required if not JTA)
//     -jtaon                                  (required for JTA)
//     -spyon                                  (optional)
//     -spylog console                         (optional)
//     -txtlogger console                      (optional)
//
public class CreateTenant2 extends MTLockParent {
                 
    /**
     * Passed as the database type to the direct-connection call. This client does not bind a
     * DataSource.
     */
    static public String DBTYPE = "progress";

    /**
     * All five control points are joined at construction, the same as the partner client, so every
     * rendezvous expects both clients.
     */
    public CreateTenant2() {
		
        // Join all five control points
        controlPoint[0].join();
        controlPoint[1].join();
        controlPoint[2].join();
        controlPoint[3].join();
        controlPoint[4].join();        
    } // end of constructor

    /**
     * Creates tenant2 in the same areas as tenant1. The work stays uncommitted until run commits
     * it.
     */
    public void CreateTenant(Statement stmt) throws SQLException {

        logMessage("Create Tenant:");
        System.out.println ( "Client 2 create tenant:");
        System.out.flush();

		
		
//              create tenant tt1 table area "Schema Area" Index area "Schema Area"  Large Object tenant area "Schema Area"
        String createTenant = " create tenant tenant2  table area \"Tenant 1 table Area\"  index area \"Tenant 1 index Area\"  LOB   area \"Tenant 1 table Area\" " ;
                               
		stmt.executeUpdate(createTenant);

        logMessage("Tenant Created");
        System.out.println ( "Client 2 - tenant2 created");
        System.out.flush();

    } // end of CreateTenant

    @Override
    public void run() {
		
	   // Argument Variables
	   String dbname = null;
	   String host = null;
	   String service = null;
	   String username = null;
	   String password = null;
	   String jtaReqTxt = null;
	   String spyLogFile = null;
	   String spyOnTxt = null;
	   
	   // Internal variables 
	   boolean spyOn = false;
	   boolean jtaRequired = false;

	   // JDBC and JDBC/JTA Variables
	   XAConnection xaCon = null;
	   XAResource xaRes = null;
	   Connection con = null;
	   Statement stmt1 = null;
	   JTAHelper helper = new JTAHelper();
	   XidImpl xid = null;
	   
	   // Misc local variable
	   int ret = 0;
	   int v1 = 0;
	   int v2 = 0;
	   int v3 = 0;
	   int columnCount = 0;
	   int serverNum = 0;
	   boolean xactStarted = false;
  
       
	   // Retrieve our arguments from the argument list
	   dbname = (String)argList.get("$dbname");
	   host = (String)argList.get("$host");
	   service = (String)argList.get("$service");
	   username = (String)argList.get("$username");
	   password = (String)argList.get("$password");
	   spyLogFile = (String)argList.get("spylog");
	   spyOnTxt = (String)argList.get("spyon");
	   jtaReqTxt = (String)argList.get("jtaon");
				
	   if (spyOnTxt != null) {
		  spyOn = true;
	   }

	   if (jtaReqTxt != null) {
		  jtaRequired = true;
	   }
	   
	   // This client does not bind the DataSource itself

	   // Peform JDBC Operations now
	   try {

                // Synchronization via control points
                // #1 - Wait to get in sync with the other clients
                controlPoint[0].rendezvous();

		  // Get the JDBC connection and run our test
		  // NOTE: The assumption is that all elements of the transaction are conducted within the same
		  // XAResource.  This is because the enlistment/delistment done based on the XAResource.
		  
		  // JTA path: obtain an XA connection and start a global transaction
		  if (jtaRequired) {

			 logMessage("Obtaining XAConnection");
			 xaCon = helper.getXAConnection(dbname);
			 
			 logMessage("Obtaining XAResource");
			 xaRes = xaCon.getXAResource();
			 
			 logMessage("Obtaining Connection");
			 con = xaCon.getConnection();
			 serverNum = getServerNumber(con);
                         logMessage("Connected to server " + serverNum);
                         System.out.println ( "Client 2 connected to server " + serverNum);
                         System.out.flush();

			 logMessage("Setting AutoCommit to false");
			 con.setAutoCommit(false);
			 logMessage("Creating Statement 1");
			 stmt1 = con.createStatement();
			 logMessage("Got XAConnection, XAResource, Connection and Statement");
			 
			 // Xid argument 2 differs from Client 1's 1, so each client gets its own transaction
			 // branch.
			 xid = helper.getXid(2,dbname);
			 logMessage("Got Xid for test");
			 xaRes.start(xid,XAResource.TMNOFLAGS);
			 xactStarted = true;
			 logMessage("Started XA transaction");

		  } else {
			 
			 logMessage("Obtaining Connection");
			 con = helper.getConnection(DBTYPE,dbname,host,service,username,password);
			 serverNum = getServerNumber(con);
                         logMessage("Connected to server " + serverNum);
                         System.out.println ( "Client 2 connected to server " + serverNum);
                         System.out.flush();

			 logMessage("Setting AutoCommit to false");
			 con.setAutoCommit(false);
			 logMessage("Creating Statement 1");
			 stmt1 = con.createStatement();
			 logMessage("Got Connection and Statement");		  
                  
		  } // end if jtaRequired

                // Create tenant
                // Note: Any SQLException from the create is reported and the test continues without rollback

                logMessage("Client 2 Creating tenant");
                System.out.println ( "Client 2 creating tenant");
                System.out.flush();
                // No error flag is kept. "succeeded" below prints even when the create threw.
                try {
                    CreateTenant(stmt1);
                } catch (SQLException sqlEx) {
                    System.out.println (sqlEx.getMessage());
                    System.out.println (sqlEx.getSQLState());
                    System.out.println (sqlEx.getErrorCode());
                }                 // no need to rollback since the event that prompted this exception is as expected.
                catch (Exception ex)   {
                    System.out.println (ex);
                }
                logMessage("Create tenant succeeded");
                System.out.println ( "Client 2 create tenant succeeded");
                System.out.flush();

                // Synchronization via control points
                // #2 - Wait to get in sync with the other clients
                // #3 - Wait to get in sync with the other clients
                controlPoint[1].rendezvous();
                controlPoint[2].rendezvous();

                // Now create tenant is complete so commit the create
                logMessage("Now commiting client create tenant ");
                System.out.println ( "Client 2 commiting create tenant");
                System.out.flush();
                // This is a local commit on the connection, made only when not in JTA mode. In JTA
                // mode the XA end, prepare and commit follow only after points 3 and 4.
                if (!jtaRequired) {
                    con.commit();
                }

                stmt1.close();
                // #4 - Wait to get in sync with the other clients
                // #5 - Wait to get in sync with the other clients
                controlPoint[3].rendezvous();
                controlPoint[4].rendezvous();

		   // Prepare and commit the transaction if JTA
		   if (jtaRequired) {
			  
			  xaRes.end(xid,XAResource.TMSUCCESS);
			  logMessage("Called XAResource.end()");
			  
			  ret = xaRes.prepare(xid);
			  logMessage("Called XAResource.prepare()");
			  // Any result other than XA_OK, including a read-only prepare, is rolled back.
			  if (ret == XAResource.XA_OK) {
				 xaRes.commit(xid,false);
				 logMessage("XAResource.prepare() succeeded and transaction committed");
				 xactStarted = false;
			  } else {
				 xaRes.rollback(xid);
				 logMessage("XAResource.prepare() failed - return code: "+ ret);
				 logMessage("Transaction rolled back");
				 xactStarted = false;
			  }  
		      
			  con.close();
		      
			  xaCon.close();		      
		      
		  } else {

			  // Close our connection
			  con.close();
			  
		  } // end if jtaRequired
                  
	   } catch (ClassNotFoundException cnfe) {
		  logMessage("Unable to instantiate JDBC driver");
                  System.out.println("Unable to instantiate JDBC driver");
		  System.exit(DRIVERNOTFOUND);
	   } catch (XAException xe) {
		  logMessage("XAException received");
                  System.out.println("XAException received");
                  xe.printStackTrace();
		  // If start was never reached, xactStarted is false and no rollback is tried before exit.
		  if (xaRes != null && xactStarted ) {
			 logMessage("Rolling back transaction");
			 try {
				xaRes.end(xid,XAResource.TMFAIL);			    
				ret = xaRes.prepare(xid);
				xaRes.rollback(xid);
		     } catch (XAException xe2) {
				logMessage("Unable to complete transaction rollback");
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
		   if (xaRes != null && xactStarted ) {
			 logMessage("Rolling back transaction");
			 try {
				xaRes.end(xid,XAResource.TMFAIL);			    
				ret = xaRes.prepare(xid);
				xaRes.rollback(xid);
		     } catch (XAException xe2) {
				logMessage("Unable to complete transaction rollback");
			 }
		   }
		   System.exit(SQLEXCEPTION);
	   }
	   return;
    } // end run method
   
} // end CreateTenant2 class
