package jdbc.crypt;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import jdbc.jta.JTAHelper;
import jdbc.jta.LogWriter;
import jdbc.jta.XidImpl;

public class SetCipherPart2 {
	
	
	// Second part of the SetCipher test
	// It is used to resolve any unresolved SetCipher transactions
	// All settings are read from system properties
public static void main(String[] args) {

	String 			username, password, dbname, dbtype, hostname,
					service, finalAnswer, spyLogFile, spyOnText,
					debugLevelText;
	XAConnection 	xaCon 		= null;
	Connection 		con 		= null;
	XAResource 		xaRes 		= null;
	JTAHelper 		helper 		= new JTAHelper();
	LogWriter 		lw 			= null;
	XidImpl			xid 		= null;
	int				port		= 0;
	int				rc			= 0;
	int				debugLevel	= 0;
	boolean			spyOn		= false;
		
		
	// Look for any parameters on command line
	// Defaults exist for username, password, transaction resolution and spy log
	// The database name and service must be supplied
	
	username = System.getProperty("user.name");
	// Username and password have defaults, but dbname and service do not, so the run cannot
	// proceed without them.
	password = System.getProperty("password","zzz");
	dbname = System.getProperty("dbname");
	dbtype = "progress";
	hostname = "localhost";
	service = System.getProperty("service");
	finalAnswer = System.getProperty("finalanswer","commit");
	spyLogFile = System.getProperty("spylog","spy2.log");
	spyOnText = System.getProperty("spy");
	debugLevelText = System.getProperty("debugLevel");
	
	// The service is passed to the data source as text, but it must also parse as an integer, or
	// the run stops here before any connection is made.
	if (service != null) {
		try {
			port = Integer.parseInt(service);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Port must be numeric");
		}
	} else {
		throw new IllegalArgumentException("Numeric port must be given");
	}
	
	if (finalAnswer != null) {
		// The value is lower-cased before the check, so "COMMIT" or "Rollback" is accepted; the
		// resolution branch below also ignores case.
		finalAnswer = finalAnswer.toLowerCase();
		if ((!finalAnswer.equals("commit")) && (!finalAnswer.equals("rollback"))) {
			throw new IllegalArgumentException("Invalid transaction resolution given: " + finalAnswer);
		}
	} else {
		throw new IllegalArgumentException("Transaction resolution must be given");
	}
	
	// If spy attribute (spyOnText) is set, validate
	if (spyOnText != null) {
		if ((spyOnText.equalsIgnoreCase("yes")) ||
			(spyOnText.equalsIgnoreCase("no")) ||
			(spyOnText.equalsIgnoreCase("true")) ||
			(spyOnText.equalsIgnoreCase("false"))) {
			// Do nothing - valid
		} else {
			System.out.println("Invalid spy setting " + spyOnText);
			System.out.println("Assuming true");
			spyOnText = "true";
		}
		// Both "yes" and "true" enable the spy in any letter case, and an unrecognised value has
		// already been turned into "true", so a typo switches spying on, not off.
		spyOn = (spyOnText.equalsIgnoreCase("yes") ||
					spyOnText.equalsIgnoreCase("true"));
	} else {
		spyOn = false;
	}
	
	// If the debugLevel is set - validate
	if (debugLevelText != null) {
		try {
			debugLevel = Integer.parseInt(debugLevelText);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Debug level must be numeric");
		}
		// Only levels 0 to 5 are accepted; when the property is absent, the level defaults to 1.
		if ((debugLevel < 0) || (debugLevel > 5)) {
			throw new IllegalArgumentException("Debug level must be between 0 and 5");
		}
	} else {
		// Default to low level debug messages
		debugLevel = 1;
	}
	
	// finalAnswer always has a value here because of its default, and port is non-zero unless
	// service was given as "0".
	if ((dbname != null) && (port != 0) && (finalAnswer != null)) {
		
		// This run writes its own debug log, separate from the spy log named by the spylog
		// property.
		lw = new LogWriter("debug_phase2.log",debugLevel);
		helper.setLogWriter(lw);
		
		// Bind the DataSource and ConnectionPoolDataSource
		try {
			helper.bindDataSource(dbtype,dbname,hostname,service,username,password);
			helper.bindPooledConnectionDataSource(dbname);
			lw.logMessage("Bound datasource and pooled connections");
		} catch (NamingException ne) {
			lw.logMessage("Naming exception binding DataSource");
			System.out.println("Naming exception binding DataSource");
			System.exit(1);
		} catch (NumberFormatException nfe) {
			lw.logMessage("Invalid numeric value supplied to DataSource");
			System.out.println("Invalid numeric value supplied to DataSource");
			System.exit(1);
		} catch (IllegalArgumentException iae) {
			lw.logMessage("Illegal argument supplied to DataSource");
			System.out.println("Illegal argument supplied to DataSource");
			System.exit(1);
		}
	
		try {
	
					
			// If spy is desired at the data source level
			if (spyOn) {
				helper.setDataSourceSpyAttributes(dbtype,dbname,spyLogFile, true, true);
				lw.logMessage("Set spy attributes on datasource");
			}
	
			// Now get the XAConnection
			xaCon = helper.getXAConnection(dbname);
						
			// Now get the XAResource object
			xaRes = xaCon.getXAResource();
			
			lw.logMessage("Obtained connection and XAResource object");

			
			// Now get a connection handle
			con = xaCon.getConnection();
			// Set autocommit to false
			con.setAutoCommit(false);
	
			xid = helper.getXid(1,dbname);
			
			lw.logMessage("Obtained DB connection, set isolation level and created XID");
			
					
			// Now to the business of transaction resolution
			if (finalAnswer.equalsIgnoreCase("commit")) {
				// Two-phase commit of the prepared transaction
				xaRes.commit(xid,false);
				System.out.println("Transaction committed");
				lw.logMessage("Transaction committed");
			} else {
				// Rollback
				xaRes.rollback(xid);
				System.out.println("Transaction rolled back");
				lw.logMessage("Transaction rolled back");
			}
			
			// Close the new connection
			con.close();
			// Close the XAConnection
			xaCon.close();
			
			lw.logMessage("Closed XA connection");
			// If there was a spy on
			if (spyOn) {
				// Try to spy off
				helper.spyOff(con);
			}
			
			// Unbind the sources
			helper.unbindSources(dbname);
			
			
		} catch (SQLException ex) {
			System.out.println("SQL Exception caught");			
			System.out.println("SQLState:   " + ex.getSQLState());
			System.out.println("Message:    " + ex.getMessage());
			System.out.println("Error code: " + ex.getErrorCode());			
			ex.printStackTrace();
		
		} catch (Throwable excp) {
			excp.printStackTrace();
		}
	} else {
		if (port == 0) 			System.out.println("Invalid port specified");
		if (dbname == null) 		System.out.println("No database name specified");
		if (finalAnswer == null)	System.out.println("No transaction resolution specified");
	}

}
	
}
