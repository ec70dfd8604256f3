/*
 * Thread body that many concurrent test threads run against the same database. Each thread reads
 * one customer row, inserts 80 rows, and then reads the whole customer table, pausing between
 * operations so the threads interleave. The static Rendezvous lets the threads start together with
 * join() and meet again with rendezvous() after their inserts, and every exit path after join()
 * calls leave(). The static Semaphore lets only one thread at a time run the insert loop. A
 * connection comes either from a driver URL built from host, service and dbname, or, when
 * threadPoolFlag is set, from a pooled data source looked up in a file-system JNDI context. Each
 * failure is logged together with the phase that was in progress.
 */
package jdbc.repl;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.Semaphore;
import jdbc.jdriver.ThreadParent;

public class JReplThread extends ThreadParent {

  /**
   * Both synchronisation objects are static, so they are shared by every JReplThread in the run.
   */
  static Semaphore mySem = new Semaphore();
  static Rendezvous syncPoint = new Rendezvous();

  public void run() {

    String username = null;
    String password = null;
    String hostname = null;
    String service = null;
    String dbname = null;
    Connection con = null;
    // phase is updated before each step and reported if a SQLException is caught, for example
    // "preparing statement".
    String phase = "";

    // Rendezvous so that all test threads can start at approximately
    // the same time
    syncPoint.join();

    // get mandatory username parameter
    username = (String) argList.get("$username");

    // The password is not among the checked parameters, so an empty password is accepted.
    password = (String) argList.get("$password");

    dbname = (String) argList.get("$dbname");
    
    // get parameters for the direct connect case
    hostname = (String) argList.get("$host");
    // The host and service are needed only for the direct-connect case; the pooled case ignores
    // them.
    service = (String) argList.get("$service");

    if (!threadPoolFlag) {
      // For example, an empty username and an empty service produce "JReplThread - missing
      // parameters: username service".
      if (username.equals("") ||
          dbname.equals("") || hostname.equals("") ||
          service.equals("")) {
        String errorString = "JReplThread - missing parameters:";
        if (username.equals("")) {
          errorString = errorString + " username";
        }
        if (dbname.equals("")) {
          errorString = errorString + " dbname";
        }
        if (hostname.equals("")) {
          errorString = errorString + " hostname";
        }
        if (service.equals("")) {
          errorString = errorString + " service";
        }
        System.out.println(errorString);
        logMessage(errorString);
        // Each early return calls leave() to pair with the join() at the top of run.
        syncPoint.leave();
        return;
      }
    }
    else {
      // In pooled mode only dbname is required, because it forms the JNDI name of the data source.
      if (dbname.equals("")) {
        System.out.println("JReplThread - missing parameters: dbname");
        logMessage("JReplThread - missing parameters: dbname");
        syncPoint.leave();
        return;
      }
    }      
    
    try {

      if (!threadPoolFlag) {
	String driver = "com.progress.sql.jdbc.JdbcProgressDriver";
	// The URL has the form T:host:service:dbname, built from the checked parameters.
	String URL = "jdbc:jdbcprogress:T:" + hostname + ":" + service + 
	  ":" + dbname;
	Class.forName (driver);
      
	phase = "creating connection";
	con = 
	  DriverManager.getConnection (URL, username, password);
      }
      else {
	// environment stuff 
	Hashtable env = new Hashtable(11);
	// The file-system JNDI provider is rooted at the current directory, and the data source is
	// looked up under dbname + "cp", for example "orderscp" for dbname orders.
	env.put(Context.INITIAL_CONTEXT_FACTORY, 
		"com.sun.jndi.fscontext.RefFSContextFactory");
	env.put(Context.PROVIDER_URL, "file:.");
  
	DirContext ctx;
	try {
	  ctx = new InitialDirContext(env);

	  PooledConnectionDataSource cpds = (PooledConnectionDataSource)
	    ctx.lookup(dbname + "cp");

	  phase = "creating connection";
	  con = cpds.getConnection();
	  ctx.close();
	}
	catch (NamingException ne) {
	  System.out.println("ConnectionPoolDataSource lookup failed");
	  logMessage("ConnectionPoolDataSource lookup failed");
	  syncPoint.leave();
	  return;	  
	}

      }
      
      phase = "preparing statement";
      PreparedStatement pst = 
	con.prepareStatement("select * from pub.customer where cust-num = 1",
			     ResultSet.TYPE_SCROLL_INSENSITIVE,
			     ResultSet.CONCUR_READ_ONLY);

      phase = "creating result set";
      ResultSet rs = pst.executeQuery();

      while (rs.next()) {
	// Only the first column of each row is logged.
	String s = rs.getString(1);
	logMessage("Name: " + s);

	// pause between reads to allow more interleaving of
	// operations on the second SQLStatement
	pause();
      }

      phase = "closing result set";
      rs.close();

      // Only one thread at a time runs the insert loop below; up() runs whether or not the
      // inserts succeed.
      mySem.down();
      try {

      int count = 0;
      PreparedStatement pst2 =
	con.prepareStatement("Insert into pub.customer (discount) values (?)",
			     ResultSet.TYPE_SCROLL_INSENSITIVE,
			     ResultSet.CONCUR_READ_ONLY);
      
      phase = "Updateing 80 records";
      // The loop inserts discount values 0 through 79, one row each, while this thread holds the
      // semaphore.
      for (count = 0; count < 80; count++) {
	pst2.setInt(1, count);
	pst2.executeUpdate();

	// delay to create overlaps in operation
	pause();
	
	phase = "Closing insertion";
      }
      } finally {
        mySem.up();
      }

      // This is the second meeting point of the shared Rendezvous, reached by each thread after
      // its inserts and before the full-table read.
      syncPoint.rendezvous();

      logMessage("In synchronized section");
      PreparedStatement pst3 = 
	con.prepareStatement("select * from pub.customer",
			     ResultSet.TYPE_SCROLL_INSENSITIVE,
			     ResultSet.CONCUR_READ_ONLY);

      phase = "creating third result set";
      ResultSet rs3 = pst3.executeQuery();

      while (rs3.next()) {
	String s = rs3.getString(1);
	logMessage("Item: " + s);
	// pause between reads to allow more interleaving of
	// operations on the second SQLStatement
	pause();
      }

      phase = "closing third result set";
      rs3.close();
      
      phase = "closing connection";
      con.close();

      // The success path also calls leave(), so every thread that passed join() leaves exactly
      // once.
      syncPoint.leave();
      return;
    }
    catch (SQLException ex) {
      // The message carries the phase, which tells which step threw.
      System.out.println("Thread " + threadID + " failed " + phase);
      System.out.println("Message:  " + ex.getMessage());

      logMessage(phase);
      logMessage("SQLState:   " + ex.getSQLState());
      logMessage("Message:    " + ex.getMessage());
      logMessage("Error code: " + ex.getErrorCode());
      syncPoint.leave();
      return;
    }
    catch (ClassNotFoundException fex) {

      System.out.println("Unable to instantiate JDBC driver");
      logMessage("Unable to instantiate JDBC driver");
      syncPoint.leave();
      return;
    }
    catch (Exception e) {
      System.out.println("Unexpected exception received");
      logMessage("Unexpected exception received");
      e.printStackTrace();
      syncPoint.leave();
      return;
    }
  }
}
