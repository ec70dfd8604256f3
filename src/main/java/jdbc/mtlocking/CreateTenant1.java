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
// CreateTenant1
//
//   This class represents the first of two clients that will concurrently execute create/create of two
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
//     -class jdbc.mtlocking.CreateTenant1     (required)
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
public class CreateTenant1 extends MTLockParent {
                 
    /**
     * Passed as the database type to every JTAHelper call that builds a DataSource or a direct
     * connection.
     */
    static public String DBTYPE = "progress";

    /**
     * Each client joins all five control points before run starts, so a rendezvous can count this
     * client even on points it reaches late.
     */
    public CreateTenant1() {
		
        // Join all five control points
        controlPoint[0].join();
        controlPoint[1].join();
        controlPoint[2].join();
        controlPoint[3].join();
        controlPoint[4].join();        
    } // end of constructor

    /**
     * Runs the CREATE TENANT through the caller's statement. Auto-commit is off, so the tenant
     * stays uncommitted until the caller commits, and any SQLException goes back to the caller.
     */
    public void CreateTenant(Statement stmt) throws SQLException {

        logMessage("Create Tenant:");
        System.out.println ( "Client 1 create tenant:");
        System.out.flush();

		
		
// Pattern like      create tenant tt1 table area "Schema Area" Index area "Schema Area" LOB area "Schema Area"
        String createTenant = " create tenant tenant1  table area \"Tenant 1 table Area\"  index area \"Tenant 1 index Area\"  LOB   area \"Tenant 1 table Area\" " ;
                               
		// Both clients name the same table, index and LOB areas and differ only in the tenant
		// name. So any conflict between them comes from locking on shared schema or area objects,
		// not from a name clash.
		stmt.executeUpdate(createTenant);

        logMessage("Tenant Created");
        System.out.println ( "Client 1 - tenant1 created");
        System.out.flush();

    } // end of CreateTenant

    /**
     * Client 1 binds the DataSource before any rendezvous. CreateTenant2 does not bind, and it
     * holds its connect step behind control point 0, so this binding has to come first.
     */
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
	   boolean error = false;
  
       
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

	   // The jtaon argument only needs to be present. Its value is never read.
	   if (jtaReqTxt != null) {
		  jtaRequired = true;
	   }
	   
	   // Bind into the JNDI context the requested DataSource and optionally, a pooled connection DataSource
	   if (jtaRequired) {
		  try {
			  logMessage("Binding datasource and pooled connection");
			  helper.bindDataSource(DBTYPE,dbname,host,service,username,password);
			  helper.bindPooledConnectionDataSource(dbname);
			  if (spyOn) {
				 logMessage("Setting JDBCSpy attributes on DataSource");
				 helper.setDataSourceSpyAttributes(DBTYPE,dbname,spyLogFile,true,true);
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
	   } // end if jtaRequired
	   

	   // Peform JDBC Operations now
	   try {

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
			 // The server number is only logged and printed. Nothing else in this method uses it.
			 serverNum = getServerNumber(con);
                         logMessage("Connected to server " + serverNum);
                         System.out.println ( "Client 1 connected to server " + serverNum);
                         System.out.flush();

			 logMessage("Setting AutoCommit to false");
			 // Auto-commit is turned off so the create stays open across the rendezvous below.
			 // That is what keeps its locks held while the other client issues its own create.
			 con.setAutoCommit(false);
			 logMessage("Creating Statement 1");
			 stmt1 = con.createStatement();
			 logMessage("Got XAConnection, XAResource, Connection and Statement");
			 
			 // The first argument is 1 here and 2 in CreateTenant2, which appears to keep the two
			 // clients' global transactions from sharing an Xid.
			 xid = helper.getXid(1,dbname);
			 logMessage("Got Xid for test");
			 xaRes.start(xid,XAResource.TMNOFLAGS);
			 xactStarted = true;
			 logMessage("Started XA transaction");
			 
		  } else {
			 
			 logMessage("Obtaining Connection");
			 con = helper.getConnection(DBTYPE,dbname,host,service,username,password);
			 serverNum = getServerNumber(con);
                         logMessage("Connected to server " + serverNum);
                         System.out.println ( "Client 1 connected to server " + serverNum);
                         System.out.flush();

                         logMessage("Setting AutoCommit to false");
			 con.setAutoCommit(false);
			 logMessage("Creating Statement 1");
			 stmt1 = con.createStatement();
			 logMessage("Got Connection and Statement");		  
			 
		  } // end if jtaRequired
		  

                // Create tenant
                // Note: We catch any SQLException from the create and continue without rollback

                logMessage("Client 1 Creating tenant");
                System.out.println ( "Client 1 creating tenant");
                System.out.flush();
                try {
		    CreateTenant(stmt1);
                } catch (SQLException sqlEx) {
                    error = true;
                    System.out.println (sqlEx.getMessage());
                    System.out.println (sqlEx.getSQLState());
                    System.out.println (sqlEx.getErrorCode());
                }
                catch (Exception ex)   {
                    System.out.println (ex);
                }     // no need to rollback since the event that prompted this exception is as expected.
                if (error) {
		    logMessage("Create tenant failed");
		    System.out.println ( "Client 1 create tenant failed");
		    System.out.flush();
		    error = false;
                }
                logMessage("Create tenant succeeded");
                System.out.println ( "Client 1 create tenant succeeded");
                System.out.flush();

                // Synchronization via control points
                // #1 - Wait to get in sync with the other clients
                // #2 - Wait to get in sync with the other clients
                controlPoint[0].rendezvous();
                controlPoint[1].rendezvous();

                // Now create tenant is complete so commit the create
                logMessage("Now commiting client create tenant ");
                System.out.println ( "Client 1 commiting create tenant");
                System.out.flush();
                // This commits on the JDBC connection in the non-JTA path. In the JTA path the
                // work is completed by xaRes.end, prepare and commit below.
                if (!jtaRequired) {
                    con.commit();
                }

                stmt1.close();
                // #3 - Wait to get in sync with the other clients
                // #4 - Wait to get in sync with the other clients
                controlPoint[2].rendezvous();
                controlPoint[3].rendezvous();

		   // Prepare and commit the transaction if JTA
		   if (jtaRequired) {
			  
			  // end must come before prepare. TMSUCCESS marks the branch's work as complete and
			  // ready to be prepared.
			  xaRes.end(xid,XAResource.TMSUCCESS);
			  logMessage("Called XAResource.end()");
			  
			  ret = xaRes.prepare(xid);
			  logMessage("Called XAResource.prepare()");
			  // Only XA_OK leads to commit. Any other prepare result, including XA_RDONLY, goes to
			  // rollback here.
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
                // #5 - Wait to get in sync with the other clients
                controlPoint[4].rendezvous();
	   } catch (ClassNotFoundException cnfe) {
		  logMessage("Unable to instantiate JDBC driver");
                  System.out.println("Unable to instantiate JDBC driver");
		  System.exit(DRIVERNOTFOUND);
	   } catch (XAException xe) {
		  logMessage("XAException received");
                  System.out.println("XAException received");
                  xe.printStackTrace();
		  // Rollback is tried only if start succeeded and no completion path has cleared
		  // xactStarted. A failure during rollback is logged and the exit still happens.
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
		  // Exit codes: 2 naming, 3 and 4 binding arguments, 5 XA, 6 SQL, 7 driver class.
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
    } // end run method
   
} // end CreateTenant1 class
