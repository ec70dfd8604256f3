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
// DropTenant1
//
//   This class represents the first of two clients that will concurrently execute create/drop of two
//   different tenants via dynamic SQL 
//
//   The transaction flow for this client is:
//
//   1. Client 1 creates tenant tenant1 and commits the create
//   2. Client 1 waits to get in sync with the other client
//   3. Client 1 drops tenant tenant1
//   4. Client 1 waits to get in sync with the other client
//   5. Client 1 commits the drop
//   6. Both exit
//
//  Command Line Arguments
//     -class jdbc.mtlocking.DropTenant1      (required)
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
public class DropTenant1 extends MTLockParent {
                 
    /**
     * Passed as the database type to every JTAHelper call that binds a DataSource or opens a
     * direct connection.
     */
    static public String DBTYPE = "progress";

    /**
     * Joins all five control points so that the partner client's rendezvous count includes this
     * client.
     */
    public DropTenant1() {
		
        // Join all five control points
        controlPoint[0].join();
        controlPoint[1].join();
        controlPoint[2].join();
        controlPoint[3].join();
        controlPoint[4].join();        
    } // end of constructor

    /**
     * Creates tenant1 in the Tenant 1 areas. Outside JTA, run commits it on its own before the drop
     * is issued.
     */
    public void CreateTenant(Statement stmt) throws SQLException {

        logMessage("Create Tenant:");
        System.out.println ( "Client 1 create tenant:");
        System.out.flush();

	
// Pattern like      create tenant tt1 table area "Schema Area" Index area "Schema Area"  Large Object tenant area "Schema Area"
        String createTenant = " create tenant tenant1  table area \"Tenant 1 table Area\"  index area \"Tenant 1 index Area\"  LOB   area \"Tenant 1 table Area\" " ;
                               
		stmt.executeUpdate(createTenant);

        logMessage("Tenant Created");
        System.out.println ( "Client 1 - tenant1 created");
        System.out.flush();

    } // end of CreateTenant

    /**
     * Drops tenant1 with the caller's statement. With auto-commit off, the drop's locks are held
     * until the caller's next commit. The first log line says "Create Tenant" even though this
     * drops.
     */
    public void DropTenant(Statement stmt) throws SQLException {

        logMessage("Create Tenant:");
        System.out.println ( "Client 1 drop tenant:");
        System.out.flush();

	
// Pattern like        drop tenant tt1 
        String dropTenant = " drop tenant tenant1 " ;
                               
		stmt.executeUpdate(dropTenant);

        logMessage("Tenant Dropped");
        System.out.println ( "Client 1 - tenant1 dropped");
        System.out.flush();

    } // end of DropTenant

    /**
     * The flow is: create, commit, two rendezvous, drop, two more rendezvous, then commit the
     * drop. The partner client acts while the drop is still uncommitted.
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
	   Statement stmt2 = null;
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
			 serverNum = getServerNumber(con);
                         logMessage("Connected to server " + serverNum);
                         System.out.println ( "Client 1 connected to server " + serverNum);
                         System.out.flush();

			 logMessage("Setting AutoCommit to false");
			 con.setAutoCommit(false);
			 logMessage("Creating Statement 1");
			 stmt1 = con.createStatement();
                         
			 logMessage("Creating Statement 2");
            // A second statement is used for the drop because stmt1 is closed right after the
            // create is committed.
            stmt2 = con.createStatement();
			 logMessage("Got XAConnection, XAResource, Connection and Statement");
			 
			 // Xid argument 1 is the same value CreateTenant1 uses, so these two clients should
			 // not run against the same database at the same time.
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
						 logMessage("Creating Statement 2");
						 stmt2 = con.createStatement();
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
                }                 // no need to rollback since the event that prompted this exception is as expected.
                catch (Exception ex)   {
                    System.out.println (ex);
                }
                if (error) {
		    logMessage("Create tenant failed");
		    System.out.println ( "Client 1 create tenant failed");
		    System.out.flush();
		    error = false;
                }
                logMessage("Create tenant succeeded");
                System.out.println ( "Client 1 create tenant succeeded");
                System.out.flush();
                // Now create tenant1 is complete so commit the create
                logMessage("Now commiting client create tenant ");
                System.out.println ( "Client 1 commiting create tenant");
                System.out.flush();
                // Outside JTA, the create is committed before the first rendezvous, so tenant1
                // already exists for the partner when the drop begins.
                if (!jtaRequired) {
                    con.commit();
                }

                stmt1.close();
                // #1 - Wait to get in sync with the other clients
                // #2 - Wait to get in sync with the other clients
                controlPoint[0].rendezvous();
                controlPoint[1].rendezvous();

               // Drop tenant1
                logMessage("Client 1 Dropping tenant");
                System.out.println ( "Client 1 dropping tenant");
                System.out.flush();
                try {
                    // If the create failed, this drop may fail too. The error is reported and the
                    // flow goes on, so the partner still reaches its rendezvous.
                    DropTenant(stmt2);
                } catch (SQLException sqlEx) {
                    error = true;
                    System.out.println (sqlEx.getMessage());
                    System.out.println (sqlEx.getSQLState());
                    System.out.println (sqlEx.getErrorCode());
                }                 // no need to rollback since the event that prompted this exception is as expected.
                catch (Exception ex)   {
                    System.out.println (ex);
                }
                // Unlike the create step, the success message here prints only when the drop did
                // not throw.
                if (error) {
		    logMessage("Drop tenant failed");
		    System.out.println ( "Client 1 drop tenant failed");
		    System.out.flush();
		    error = false;
                } else {
                   logMessage("drop tenant succeeded");
                   System.out.println ( "Client 1 drop tenant succeeded");
                   System.out.flush();
                }

                // #3 - Wait to get in sync with the other clients
                // #4 - Wait to get in sync with the other clients
                controlPoint[2].rendezvous();
                controlPoint[3].rendezvous();

               // drop tenant1 is complete so commit the drop
                logMessage("Now commiting client drop tenant ");
                System.out.println ( "Client 1 commiting drop tenant");
                System.out.flush();
                // This commits the drop locally outside JTA. In JTA mode it stays inside the XA
                // branch that is ended and prepared below.
                if (!jtaRequired) {
                    con.commit();
                }

                stmt2.close();


		   // Prepare and commit the transaction if JTA
		   if (jtaRequired) {
			  
			  // The create and the drop were both issued through the connection before end.
			  // prepare and commit then complete the one global branch started at start.
			  xaRes.end(xid,XAResource.TMSUCCESS);
			  logMessage("Called XAResource.end()");
			  
			  ret = xaRes.prepare(xid);
			  logMessage("Called XAResource.prepare()");
			  // Any prepare result other than XA_OK is rolled back. xactStarted is cleared either
			  // way so the exception handlers don't roll back a second time.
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
		  // A rollback is tried only while the global transaction is still open. A failure here is
		  // logged and the process still exits with code 5.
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
		   // The same guarded rollback as the XA handler. After it, the process exits with code 6.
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
   
} // end DropTenant1 class
