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
* For Progress
* 
* This test thread uses normal SQL statements as its means of retrieving
* data. When the thread pool flag is turned off, the thread is testing JDBC
* Drivers. When it is turned on, it tests connection pools.
*/
public class JThreadP extends ThreadParent
{
	// a semaphore to protect data access
	static Semaphore mySem = new Semaphore();
	
	/**
	 * Static, so all JThreadP instances share the rendezvous.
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
				
		// Joins before validation. Every early return calls syncPoint.leave() to balance it.
		syncPoint.join();
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");	// database file
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");	// either service or port
	
		if (!threadPoolFlag)
		{
			// Only empty strings are caught. A missing key yields null, and equals throws
			// NullPointerException outside the try block.
			if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("")) 
			{
				// Lists all empty parameters, e.g. "JThreadP - missing parameters: hostname
				// service".
				String errorString = "JThreadP - missing parameters:";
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
			// Pool mode needs only dbname, since the binding name derives from it.
			if (dbname.equals("")) 
			{
				System.out.println("JThreadP - missing parameters: dbname");
				logMessage("JThreadP - missing parameters: dbname");		
				syncPoint.leave();
				return;
			}
		}	

		try 
		{			
		if (!threadPoolFlag)
		{
			String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
			// Service goes in verbatim, e.g. host h, service 5000, db d gives
			// jdbc:jdbcprogress:T:h:5000:d.
			String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;
						
			// Registers the driver. An absent class raises ClassNotFoundException.
			Class.forName(driver); // register the JDBC driver
			// phase records the current step for the SQLException handler.
			phase = "creating connection";
			con=DriverManager.getConnection(URL,username,password);
		}
		else // use the connection pool
		{
				Hashtable env = new Hashtable(11);
		
				env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory"); 
             			// "file:." makes lookups relative to the working directory.
             			env.put(javax.naming.Context.PROVIDER_URL, "file:.");
				try 
				{
					DirContext ctx = new InitialDirContext(env);
					// e.g. dbname "sports" looks up "sportscp". The object must be a
					// PooledConnectionDataSource.
					PooledConnectionDataSource cpds = (PooledConnectionDataSource) ctx.lookup (dbname + "cp");

					phase = "creating connection";
					con=cpds.getConnection();			

					// Only the context is closed; the pooled connection remains in use.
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
		// Runs unguarded, so customer reads from all threads interleave.
		ResultSet rs=pst.executeQuery();
		while (rs.next())
		{
			String s = rs.getString (1);
			logMessage ("Name: " + s);
			
			// Pausing per row keeps threads running side by side.
			pause();						
		}

	 	phase = "closing result set";		

		rs.close();
		
		// get hold of the semaphore so only one thread can access 
		// data at a time
			
		mySem.down();
		try
		{
			
		// The hyphenated column must be quoted to parse as one identifier.
		PreparedStatement pst2 = con.prepareStatement( "select \"state-name\" from pub.state",  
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

		}
		finally
		{
		// Released before the rendezvous, so threads waiting in down() can still reach it.
		mySem.up();
		}
						
		// All threads meet here before the item query.
		syncPoint.rendezvous();
		logMessage("In synchronized section");
						
	  	// This phase also covers the prepareStatement failing just below.
	  	phase = "creating third result set";									 
		PreparedStatement pst3 = con.prepareStatement( "select \"item-name\" from pub.item",  
				ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
								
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
		}
		catch (SQLException ex)	// any SQL exception from DB access
		{
			// threadID and phase identify the failing thread and step.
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
