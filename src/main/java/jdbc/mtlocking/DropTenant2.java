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

/**
 * Client 2 of a multi-client tenant locking test: it creates tenant2, commits, then drops it and
 * holds the drop uncommitted across control points 3 and 4 so other clients run against it.
 */
public class DropTenant2 extends MTLockParent
{
  public static String DBTYPE = "progress";

  /**
   * Joins control points 0 to 4 so this client takes part in every rendezvous the run method waits
   * on; joining fewer would let the others pass a point without this client.
   */
  public DropTenant2()
  {
  controlPoint[0].join();
  controlPoint[1].join();
  controlPoint[2].join();
  controlPoint[3].join();
  controlPoint[4].join();
  }

  /**
   * Creates tenant2 with its table, index and LOB storage in the named areas; the caller commits,
   * since autocommit is off.
   */
  public void CreateTenant(Statement stmt) throws SQLException
  {
    logMessage("Create Tenant:");
    System.out.println("Client 2 create tenant:");
    System.out.flush();

    String createTenant = " create tenant tenant2  table area \"Tenant 1 table Area\"  index area \"Tenant 1 index Area\"  LOB   area \"Tenant 1 table Area\" ";


    stmt.executeUpdate(createTenant);

    logMessage("Tenant Created");
    System.out.println("Client 2 - tenant2 created");
    System.out.flush();

    return;
  }

  /**
   * Drops tenant2 on the given statement; the drop stays pending until the caller commits.
   */
  public void DropTenant(Statement stmt) throws SQLException
  {

    logMessage("Drop Tenant:");
    System.out.println("Client 2 drop tenant:");
    System.out.flush();
    String dropTenant = " drop tenant tenant2 ";

    stmt.executeUpdate(dropTenant);

    logMessage("Tenant Dropped");
    System.out.println("Client 2 - tenant2 dropped");
    System.out.flush();

    return;
  }



  /**
   * Sequence: rendezvous 0, create and commit tenant2, rendezvous 1 and 2, drop tenant2,
   * rendezvous 3 and 4, then commit the drop. Any exception that escapes ends the whole process
   * with a result code.
   */
  @Override
  public void run()
  {
    // JDBC related variables
    XAConnection        xaCon = null;
    XAResource          xaRes = null;
    Connection          con = null;
    Statement           stmt1 = null;
    Statement           stmt2 = null;
  
   
    // general
    JTAHelper        helper = new JTAHelper();
    XidImpl             xid = null;
    
    // configurable test parameters
    String              dbname = null;
    String              host = null;
    String              service = null;
    String              username = null;
    String              password = null;
    String              jtaReqTxt = null;
    String              spyLogFile = null;
    String              spyOnTxt = null;
    boolean             spyOn = false;
    boolean             jtaRequired = false;
    
    // variables to use in calls
    int                 ret = 0;
    int                 v1 = 0;
    int                 v2 = 0;
    int                 v3 = 0;
    int                 columnCount = 0;
    int                 serverNum = 0;
    boolean             xactStarted = false;

    // get config parameters
    dbname = (String)argList.get("$dbname");
    host = (String)argList.get("$host");
    service = (String)argList.get("$service");
    username = (String)argList.get("$username");
    password = (String)argList.get("$password");
    spyLogFile  = (String)argList.get("spylog");
    spyOnTxt = (String)argList.get("spyon");
    jtaReqTxt  = (String)argList.get("jtaon");

    if (spyOnTxt != null) 
    {
      spyOn = true;
    }
      
    if (jtaReqTxt != null)
    {
      jtaRequired = true;
    }


    // here we go            
    try 
    {
      // Wait at the start point until everyone is ready
      controlPoint[0].rendezvous();

      // if are required to use JTA
      if (jtaRequired)
      {
        // Get the connection and XA resource objects before we start the transaction
        logMessage("Obtaining XAConnection");
        // In the JTA branch the connection is obtained from the XA connection, so its work belongs
        // to the global transaction started below.
        xaCon = helper.getXAConnection(dbname);

        logMessage("Obtaining XAResource");
        xaRes = xaCon.getXAResource();

        logMessage("Obtaining Connection");
        con = xaCon.getConnection();

        // get the server number so we can see in the log whether
        // the server has changed
        serverNum = getServerNumber(con);

        logMessage("Connected to server "+serverNum);
        System.out.println("Client "+2 +" connected to server "+serverNum);
        System.out.flush();

         logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);
      
        // Create two statements for processing SQL
        logMessage("Creating Statement 1");
        stmt1 = con.createStatement();

        logMessage("Creating Statement 2");
        stmt2 = con.createStatement();
      
        logMessage("Got XAConnection, XAResource, Connection and Statement");

        // The Xid is built from client number 2, so each client works under its own branch.
        xid = helper.getXid(2, dbname);
        logMessage("Got Xid for test");
      
        // Start the global transaction
        xaRes.start(xid, javax.transaction.xa.XAResource.TMNOFLAGS);
        // Set right after start so the error handlers know the branch must be ended and rolled
        // back.
        xactStarted = true;
        logMessage("Started XA transaction");
      }
      else
      {
        // do the non-JTA way

        // Get the connection and statement objects before we start the transaction
        logMessage("Obtaining Connection");
         // Without JTA this is a plain local connection and con.commit() below ends each unit of
         // work.
         con = helper.getConnection(DBTYPE, dbname, host, service, username, password);

        serverNum = getServerNumber(con);
        
        logMessage("Connected to server "+serverNum);
        System.out.println("Client "+2 + " connected to server "+serverNum);
        System.out.flush();
        
        logMessage("Setting AutoCommit to false");
        con.setAutoCommit(false);

        // Create two statements for processing SQL
        logMessage("Creating Statement 1");
        stmt1 = con.createStatement();

        logMessage("Creating Statement 2");
        stmt2 = con.createStatement();

        logMessage("Got Connection and Statement");
      }        

      logMessage("Client 2 Creating tenant");
      System.out.println("Client 2 creating tenant");
      System.out.flush();
      
        // A failed create is printed but not rethrown, so the run goes on to the rendezvous and
        // the "succeeded" messages are logged either way.
        try
	{
          CreateTenant(stmt1);
	}
    catch(SQLException sqlEx)
    {
	  System.out.println(sqlEx.getMessage());
      System.out.println(sqlEx.getSQLState());
      System.out.println(sqlEx.getErrorCode());
    }
    catch(Exception ex){
      System.out.println(ex);
    }
       logMessage("Create tenant succeeded");
            System.out.println("Client 2 create tenant succeeded");
            System.out.flush();
            

   // commit
       logMessage("Now commiting client create tenant ");
      System.out.println("Client 2 commiting create tenant");
      System.out.flush();
    // Without JTA, commits the create before the drop is attempted, so other clients see tenant2
    // at control point 1; with JTA the global transaction is completed through the XAResource.
    if (!jtaRequired)
      con.commit();
    stmt1.close();
    
    controlPoint[1].rendezvous();
      // Signal and wait for the rendezvous
        controlPoint[2].rendezvous(); //drop
        
        logMessage("Client 2 Dropping tenant");
      System.out.println("Client 2 dropping tenant");
      System.out.flush();
     // As with the create, a failed drop is only printed and the run still reaches the later
     // control points.
     try
	{
          DropTenant(stmt2);
	}
    catch(SQLException sqlEx)
    {
	  System.out.println(sqlEx.getMessage());
      System.out.println(sqlEx.getSQLState());
      System.out.println(sqlEx.getErrorCode());
    }
    catch(Exception ex){
      System.out.println(ex);
    }
       logMessage("drop tenant succeeded");
            System.out.println("Client 2 drop tenant succeeded");
            System.out.flush();
        
        // Signal and wait for the rendezvous
        controlPoint[3].rendezvous();
           controlPoint[4].rendezvous();
           

   // commit
       logMessage("Now commiting client drop tenant ");
      System.out.println("Client 2 commiting drop tenant");
      System.out.flush();
    if (!jtaRequired)
      con.commit();
    stmt2.close();
    
    if (jtaRequired)
         {
      // End the transactional association
      xaRes.end(xid, XAResource.TMSUCCESS);
      logMessage("Called XAResource.end()");
      
      // Call prepare
      ret = xaRes.prepare(xid);
      logMessage("Called XAResource.prepare()");
      
		   // A prepare result of 0 (XA_OK) means the branch can be committed with two-phase
		   // commit, so commit is called with onePhase false.
		   if (ret == XAResource.XA_OK) {
            xaRes.commit(xid, false);
          logMessage("XAResource.prepare() succeeded and transaction committed");
          xactStarted = false;
		   }
          else
		  {
        xaRes.rollback(xid);
        logMessage("XAResource.prepare() failed - return code: "+ret);
        logMessage("Transaction rolled back");
        xactStarted = false;
      }
      
      // Clean up
          con.close();
      xaCon.close();
      }
      else
      { 
        // For the non-JTA case we are responsible for the transaction
        con.close();
      }
        
    // Catch the driver not being found
    } catch (ClassNotFoundException cnfe) 
    {
      logMessage("Unable to instantiate JDBC driver");
      System.out.println("Unable to instantiate JDBC driver");
      System.exit(DRIVERNOTFOUND);
    
    // Catch XA errors
    } catch (XAException xe) 
    {
      logMessage("XAException received");
      System.out.println("XAException received");
      xe.printStackTrace();
      
      // If we have a problem rollback any work we have done
      if (xaRes != null && xactStarted == true)
      {
        logMessage("Rolling back transaction");

        try
        {
          xaRes.end(xid, XAResource.TMFAIL);
          ret = xaRes.prepare(xid);
          xaRes.rollback(xid);
        } 
        catch (XAException xe2)
        {
          logMessage("Unable to complete transaction rollback");
        }
      }
      System.exit(XAEXCEPTION);
      
    // Catch naming exceptions from lookup of DataSource object
    } catch (NamingException ne) 
    {
      logMessage("Naming exception looking up DataSource");
      System.out.println("Naming exception looking up DataSource");
      System.exit(NAMINGEXCEPTION);
    
    // Catch SQL exceptions
    } catch (SQLException ex) {
            System.out.println( "SQL Exception received" );
            System.out.println( "SQLState:   " + ex.getSQLState() );
            System.out.println( "Message:    " + ex.getMessage() );
            System.out.println( "Error code: " + ex.getErrorCode() );
            logMessage( "SQL Exception received" );
            logMessage( "SQLState:   " + ex.getSQLState() );
            logMessage( "Message:    " + ex.getMessage() );
            logMessage( "Error code: " + ex.getErrorCode() );

      // If we have a problem rollback any work we have done
      if (xaRes != null && xactStarted == true)
      {
        logMessage("Rolling back transaction");
        try
        {
          xaRes.end(xid, XAResource.TMFAIL);
          ret = xaRes.prepare(xid);
          xaRes.rollback(xid);
        } catch (XAException xe2)
        {
          logMessage("Unable to complete transaction rollback");
        }
      }
      System.exit(SQLEXCEPTION);
    }
  } 
}
