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
* This test thread reads data with plain SQL queries. When the thread pool
* flag is turned off, the thread is testing JDBC Drivers. When it is turned
* on, it tests connection pools.
*/
public class JThreadCP extends ThreadParent
{
	// a semaphore to protect data access
	static Semaphore mySem = new Semaphore();
	/**
	 * Static, so every JThreadCP instance shares one rendezvous.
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

		// Joins before reading arguments. Each early return below calls syncPoint.leave().
		syncPoint.join();
		username = (String) argList.get("$username");
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");	// database file
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");	// either service or port
	
		if (!threadPoolFlag)
		{
			// Only empty strings are rejected. A null from a missing key makes equals throw
			// NullPointerException outside the try block.
			if (username.equals("") || dbname.equals("") || hostname.equals("") || service.equals("")) 
			{
				// Collects every empty parameter, e.g. "JThreadCP - missing parameters: username
				// service".
				String errorString = "JThreadCP - missing parameters:";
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
			// Pool mode checks only dbname, which forms the binding name.
			if (dbname.equals("")) 
				{
				System.out.println("JThreadCP - missing parameters: dbname");
				logMessage("JThreadCP - missing parameters: dbname");		
				syncPoint.leave();
				return;
			}
		}	


		try 
		{			
		if (!threadPoolFlag)
		{
			String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
			// e.g. host h, service 5000, db d gives jdbc:jdbcprogress:T:h:5000:d.
			String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + ":" + dbname;
						
			// A missing driver class raises ClassNotFoundException, handled below.
			Class.forName(driver); // register the JDBC driver
			// phase is set before each step so the SQLException handler can report it.
			phase = "creating connection";
			con=DriverManager.getConnection(URL,username,password);
		}
		else // use the connection pool
		{
			Hashtable env = new Hashtable(11);
		
			env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory"); 
             			// "file:." resolves JNDI bindings relative to the working directory.
             			env.put(javax.naming.Context.PROVIDER_URL, "file:.");
			try 
			{
				DirContext ctx = new InitialDirContext(env);
				// Binding name is dbname plus "cp", e.g. "sportscp". A wrong type reaches the
				// generic handler as ClassCastException.
				PooledConnectionDataSource cpds = (PooledConnectionDataSource) ctx.lookup (dbname + "cp");

				phase = "creating connection";
				con=cpds.getConnection();			

				// The connection stays open after the context closes.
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
		// The first query runs without the semaphore, so threads read customers concurrently.
		ResultSet rs=pst.executeQuery();
		while (rs.next())
		{
			String s = rs.getString (1);
			logMessage ("Name: " + s);
			// Pausing per row widens the overlap between threads.
			pause();
		}

		phase = "closing result set";		
		rs.close();

		// get hold of the semaphore so only one thread can access 
		// data at a time
		mySem.down();
		try
		{
		
		// Quoting keeps the hyphenated name a single identifier.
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

		// Released before the rendezvous. Holding it would block threads still in down() from ever
		// arriving.
		mySem.up();
		}

		// Waits for all threads, so the item reads start together.
		syncPoint.rendezvous();
		logMessage("In synchronized section");
   			   
		PreparedStatement pst3 = con.prepareStatement( "select \"item-name\" from pub.item",  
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
		}
		catch (SQLException ex)	// any SQL exception from DB access
		{
			// threadID and phase tell which thread failed and where.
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
