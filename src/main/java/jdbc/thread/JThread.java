package jdbc.thread;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.Semaphore;
import jdbc.jdriver.ThreadParent;

/**
* For OpenEdge
* 
* This test thread reads data with plain SQL queries. When the thread pool
* flag is turned off, the thread is testing JDBC Drivers. When it is turned
* on, it tests connection pools.
*/
public class JThread extends ThreadParent
{
	// a semaphore to protect data access
 	static Semaphore mySem = new Semaphore();
	/**
	 * Static, so every JThread instance in the run shares one rendezvous and meets at the same
	 * points.
	 */
	static Rendezvous syncPoint = new Rendezvous();

	// the main body for the thread
	// every thread joins the rendezvous first so that all threads are
	// ready at the starting gate
	
	public void run()
	{
		String username = null;
		String password = null;
		String hostname = null;
		String service = null;
		String dbname = null;
		Connection con = null;
		String phase = "";

		// Joins before reading arguments, so threads that fail validation are counted too. Every
		// early return below calls syncPoint.leave() to balance this join.
		syncPoint.join();
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");	// database file
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");	// either service or port
	
		if (!threadPoolFlag)
		{
			// Only empty strings are rejected here. A key missing from argList yields null, and
			// equals then throws NullPointerException outside the try block.
			if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("")) 
			{
				// Lists every empty parameter in one message. For example, an empty username and
				// service gives "JThread - missing parameters: username service".
				String errorString = "JThread - missing parameters:";
				if (username.equals(""))
					errorString += " username";
				if (dbname.equals(""))
					errorString += " dbname";
				if (hostname.equals(""))
					errorString += " hostname";
				if ( service.equals(""))
					errorString += " service";
				System.out.println(errorString);
				logMessage(errorString);		
				syncPoint.leave();
				return;
			}
		}
		else // if using connection pools, we don't need any of the above
		{
	  		// Pool mode needs only dbname, because the JNDI binding name is built from it.
	  		if (dbname.equals("")) 
			{
				System.out.println("JThread - missing parameters: dbname");
				logMessage("JThread - missing parameters: dbname");		
				syncPoint.leave();
				return;
			}
		}	


		try 
		{			
			if (!threadPoolFlag)
			{
	  			String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
				String URL = null;

				// a numeric service is used as the port, anything else
				// is passed on as a service name
				try
				{
					// The parsed value is discarded; the call only tests whether service is
					// numeric.
					Integer.parseInt(service);
					URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
				}
				catch (NumberFormatException nfe)
				{
					URL = "jdbc:datadirect:openedge://" + hostname + ":-1;databaseName=" + dbname + ";serviceName=" + service;
				}	   


				// Loading the class lets DriverManager find the driver. If the class is absent,
				// ClassNotFoundException reaches the handler below.
				Class.forName( driver ); // register the JDBC driver
	
				// phase is set before each step so the SQLException handler can report which step
				// failed.
				phase = "creating connection";
				con=DriverManager.getConnection(URL,username,password);
			}
			else // use the connection pool
			{
				Hashtable env = new Hashtable(11);
		
				// File system JNDI provider. PROVIDER_URL "file:." resolves bindings relative to
				// the working directory.
				env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory"); 
             			env.put(javax.naming.Context.PROVIDER_URL, "file:.");			

				try 
				{
					DirContext ctx = new InitialDirContext(env);
					// Binding name is dbname plus "cp", e.g. "sports" looks up "sportscp". A bound
					// object of another type throws ClassCastException, which the generic handler
					// catches.
					PooledConnectionDataSource cpds = (PooledConnectionDataSource) ctx.lookup (dbname + "cp");
					
					phase = "creating connection";
					con=cpds.getConnection();

					// The context is closed only after the connection is obtained. The connection
					// stays open for the queries below.
					ctx.close();
				}
				catch (NamingException nex) 
				{
					System.out.println("PooledConnectionDataSource lookup failed");
					logMessage("PooledConnectionDataSource lookup failed");		
					syncPoint.leave();
					return;		
				}
			}		

	  		phase = "preparing statement";
			PreparedStatement pst = con.prepareStatement( "select name from pub.customer",  
				                ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
	   
	  		phase = "creating result set";	
			ResultSet rs=pst.executeQuery();
			while (rs.next())
			{
				String s = rs.getString (1);
				logMessage ("Name: " + s);
				// Pausing after each row lengthens the time threads run side by side.
				pause();
			}

	  		phase = "closing result set";		
			rs.close();

			// get hold of the semaphore so only one thread can access 
			// data at a time
			mySem.down();
			try
			{
			
			// The quoted column name is sent to the database as a delimited identifier.
			PreparedStatement pst2 = con.prepareStatement( "select \"statename\" from pub.state",  
				                ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				                                                         			

	  		phase = "creating second result set";							
			ResultSet rs2=pst2.executeQuery();
			while (rs2.next())
			{
				String s = rs2.getString (1);
				logMessage ("State: " + s);
				pause();
			}

	  		phase = "closing second result set";							
			rs2.close();			

			// Released before the rendezvous. If it were held there, threads blocked in down()
			// could never reach the rendezvous.
			}
			finally
			{
				mySem.up();
			}

		 	// Waits for the other threads, so the item reads start together.
		 	syncPoint.rendezvous();
			logMessage("In synchronized section");
					 
			PreparedStatement pst3 = con.prepareStatement( "select \"itemname\" from pub.item",  
				                ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
								
	   		phase = "creating third result set";
			ResultSet rs3 =pst3.executeQuery();
			while (rs3.next())
			{
				String s = rs3.getString (1);
				logMessage("Item: " + s);
				pause();
			}

	  		phase = "closing third result set";
			rs3.close();

	 		phase = "closing connection";		
			con.close();
			// Leaves only after the connection is closed.
			syncPoint.leave();
		}
		catch (SQLException ex)	// any SQL exception from DB access
		{
			// threadID and phase identify which thread failed and at what step.
			System.out.println("Thread " + threadID + " failed " + phase);
			System.out.println("Message:  " + ex.getMessage ());
			logMessage(phase);
			logMessage("SQLState:   " + ex.getSQLState() );
			logMessage("Message:    " + ex.getMessage ());
			logMessage("Error code: " + ex.getErrorCode ());
			syncPoint.leave();
			return;
		}
		catch (ClassNotFoundException fex)
		{
			System.out.println( "Unable to instantiate JDBC driver" );
			logMessage( "Unable to instantiate JDBC driver" );
			syncPoint.leave();
			return;
		}
		catch (Exception e)
		{
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
			syncPoint.leave();
			return;
		}			   
	}  	
}
