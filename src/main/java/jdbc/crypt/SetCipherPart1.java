/*
 * Runs one XA branch that changes the encryption cipher of pub.customer. main validates its
 * settings from system properties, then binds a DataSource and a pooled-connection source through
 * JTAHelper. It gets an XAConnection and runs the ALTER TABLE between xaRes.start and xaRes.end,
 * under the Xid returned by helper.getXid(1, dbname). After prepare, the statement and connections
 * are closed and the sources unbound. Nothing here commits or rolls back the branch.
 */
package jdbc.crypt;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;
import jdbc.jta.XidImpl;

/** Alters the cipher of pub.customer inside an XA transaction obtained
 * through a bound DataSource; the transaction is prepared, not committed.
 */


public class SetCipherPart1 {
    public static void main (String[] args) {
		
	// The operating-system login name becomes the database user. Password and cipher have built-in
	// defaults, while dbname and service must be supplied.
	String  username    = System.getProperty("user.name");
	String  password    = System.getProperty("password", "zzz");
	String  dbname      = System.getProperty("dbname");
	String	dbtype	= "progress";
	String  hostname = "localhost";
	String  service     = System.getProperty( "service");
	String  cipherText   = System.getProperty("cipher", "AES_CBC_128");
	String  spyLogFile = System.getProperty("spylog", "spy1.log");
	String	spyOnText	= System.getProperty("spy");
	String  debugLevelText = System.getProperty( "debugLevel");
	
	JTAHelper	helper	= new JTAHelper();
	XidImpl 	xid = null;
	LogWriter 	lw = null;
	
	XAConnection  	xaCon = null;
	XAResource	xaRes = null;
	Connection	con		= null;
    	Statement	st		= null;

	int     debugLevel = 0;
    	int		port = 0;
    	
    	int		rc	= 0;
    	
    	boolean		spyOn = false;

	// service must parse as an integer, but it is passed on as text to bindDataSource. If it is
	// absent or non-numeric, main throws IllegalArgumentException before anything is bound.
	if ( service != null ) {
	    try {
		port = Integer.parseInt( service);
	    } catch (NumberFormatException nfe) {
		throw new IllegalArgumentException( "Port must be numeric");
	    }
	}
	else
		throw new IllegalArgumentException( "Numeric port must be given");

    	// Uppercasing first lets a value such as aes_cbc_256 pass. Only the five names below are
    	// accepted.
    	cipherText = cipherText.toUpperCase();
    	if (   !cipherText.equals( "AES_CBC_128") 
		&& !cipherText.equals( "AES_CBC_192") 
		&& !cipherText.equals( "AES_CBC_256") 
        && !cipherText.equals( "DES_CBC_56") 
        && !cipherText.equals( "DES3_CBC_168")
    		) 
	    throw new IllegalArgumentException( "Invalid new cipher: " + cipherText);

    	// An unrecognised spy value is reported and treated as true; an absent one means false.
    	if ( spyOnText != null ) {
		if ( !spyOnText.equalsIgnoreCase("yes") 
			&& !spyOnText.equalsIgnoreCase( "no")
			&& !spyOnText.equalsIgnoreCase("true") 
			&& !spyOnText.equalsIgnoreCase( "false") ) {
			    System.out.println("Invalid spy setting " + spyOnText);
			    System.out.println("Assuming true");
			    spyOnText	= "true";
			}
			spyOn	= spyOnText.equalsIgnoreCase( "yes")
				|| spyOnText.equalsIgnoreCase( "true");
	    } else {
	    	spyOn	= false;
	    }
	    // The debug level defaults to 1. A value of "7" throws the range error, and a non-number
	    // throws the numeric error.
	    if ( debugLevelText != null ) {
		try {
	    	    debugLevel = Integer.parseInt( debugLevelText);
	    	    if ( debugLevel < 0 ||  debugLevel > 5 ) 
		        throw new IllegalArgumentException( "Debug level must be between 0 and 5");
		} catch (NumberFormatException nfe) {
		    throw new IllegalArgumentException( "Debug level must be numeric");
		}
		} else {
	    	debugLevel = 1;
		}
 	// Report missing settings and stop if the database or port is unknown
		if (   dbname == null 
	    || port == 0
	    || cipherText == null ) {
	    	// A service of "0" parses without error but is rejected here.
	    	if ( port == 0 )  System.out.println( "Invalid port specified");
	    	if ( dbname == null )  System.out.println( "No database name specified");
	    	if ( cipherText == null )  System.out.println( "No cipher specified");
	    	return;
		}

// *************** Phase 1 - Alter Cipher on Customer  *****************************

		lw	= new LogWriter( "debug_phase1.log", debugLevel);
		helper.setLogWriter( lw);

	    try {	
	  		// Binding must succeed before any connection is requested. A naming, numeric or
	  		// argument error during binding exits with status 1.
	  		helper.bindDataSource( dbtype, dbname, hostname, service, username, password);
	   		helper.bindPooledConnectionDataSource( dbname);
	   		lw.logMessage( "Bound datasource and pooled connections");
		} catch (NamingException ne) {
	    	lw.logMessage( "Naming exception binding DataSource");
	    	System.out.println( "Naming exception binding DataSource");
	    	System.exit(1);
	 
	 	} catch (NumberFormatException nfe) {
			lw.logMessage( "Invalid numeric value supplied to DataSource");
	    	System.out.println( "Invalid numeric value supplied to DataSource");
	    	System.exit(1);
		} catch (IllegalArgumentException iae) {
	    	lw.logMessage( "Illegal argument supplied to DataSource");
	    	System.out.println( "Illegal argument supplied to DataSource");
	    	System.exit(1);
		} 
    
	    try {
	    	// Spy attributes are set on the data source before the XA connection is requested.
	    	if ( spyOn ) {
				helper.setDataSourceSpyAttributes( dbtype, dbname, spyLogFile, true, true);
					lw.logMessage( "Set spy attributes on datasource");
			} 
		
		xaCon		= helper.getXAConnection( dbname);
	    xaRes		= xaCon.getXAResource();
		lw.logMessage( "Obtained connection and XAResource object");
		
   	    con			= xaCon.getConnection();
    	// Auto-commit is off because the XAResource calls below set the transaction boundary.
    	con.setAutoCommit( false);
    	con.setTransactionIsolation( Connection.TRANSACTION_READ_COMMITTED);

    	xid		= helper.getXid( 1, dbname);

		lw.logMessage( "Obtained DB connection, set isolation level and created XID");
		
   		st		=  con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, 
								ResultSet.CONCUR_UPDATABLE);
		
		// The order matters: start before the ALTER so that it joins the branch, then end with
		// TMSUCCESS, then prepare.
		xaRes.start( xid, XAResource.TMNOFLAGS);
    	rc		= st.executeUpdate( "alter table pub.customer set encrypt with '"
						+ cipherText + "'");
	    lw.logMessage( "Altered encryption on pub.customer - rc=" + rc);
	    xaRes.end( xid, XAResource.TMSUCCESS);
		lw.logMessage( "Ended transaction");
	    xaRes.prepare( xid);
		lw.logMessage( "Prepared transaction");
		st.close();
		con.close();
		xaCon.close();
		lw.logMessage( "Closed XA connection");

	    // Clean up after yourself and the proxy
		if ( spyOn )
		    helper.spyOff( con);
		// Removes the bindings made by bindDataSource and bindPooledConnectionDataSource for
		// dbname.
		helper.unbindSources( dbname);
    	return;

	 } catch ( SQLException ex) { 
	    // Prints the state, message and error code of the first SQL failure, then returns.
	    System.out.println( "SQL Exception caught");
		System.out.println( "SQLState:   " + ex.getSQLState() ); 
        System.out.println( "Message:    " + ex.getMessage() );
        System.out.println( "Error code: " + ex.getErrorCode() );
        ex.printStackTrace();
		return;
	 } catch ( Throwable excp) {
	    excp.printStackTrace();
		return;
	 }
    }
}
