package jdbc.mdbq;

import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;
import com.ddtek.pool.PooledConnectionDataSource;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Command-line tool that binds an OpenEdge DataSource and a pooled DataSource that wraps it into a
 * file-system JNDI context in the current directory. Its settings come from system properties such
 * as -Dport and -Dpoolsize.
 */
class createdsn {
    public static void main(String argv[]) {
	String service;
	String dbname;
	String host;
	String username;
	String password;
	String dsname;
	String cpdsname;
	String poolsize;

	OpenEdgeDataSource ds;
	DirContext ctx;

	int serviceNumber;
	int poolsizeNumber;

	service = System.getProperty( "port" );
	dbname = System.getProperty( "db" );
	host = System.getProperty( "host" );
	username = System.getProperty( "user" );
	password = System.getProperty( "passwd" );
	dsname = System.getProperty( "dsname" );
	cpdsname = System.getProperty( "cpdsname" );
	poolsize = System.getProperty( "poolsize" );

	// This parse runs outside the try, so a missing or non-numeric poolsize or port throws, and
	// the NumberFormatException handler below never sees it.
	poolsizeNumber = Integer.parseInt( poolsize );
	serviceNumber = Integer.parseInt( service );
	
    	try{
	    // Create properties to fill in naming and service provider information
	    Hashtable<String, String> env = new Hashtable<String, String>(11);
	    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");  
	    // file:. roots the naming context in the working directory, so the bindings are stored as
	    // files there.
	    env.put(Context.PROVIDER_URL, "file:.");
	    // make an InitialContext
	    ctx = new InitialDirContext(env); 
	    
	    // remove old datasources, if any
	    try {
		// Existing bindings are removed first so that bind does not fail on a rerun; a missing
		// name is ignored.
		ctx.unbind( dsname );
	    }
	    catch( NameNotFoundException e ){
		// Most likely that the object doesn't exist in the naming service
	    }
	    try {
		ctx.unbind( cpdsname );
	    }
	    catch( NameNotFoundException e ){
		// Most likely that the object doesn't exist in the naming service
	    }
	    
	    ds = new OpenEdgeDataSource();
	    ds.setDatabaseName( dbname );
	    ds.setUser( username );
	    ds.setPassword( password );
	    ds.setServerName( host );
	    ds.setPortNumber( serviceNumber );	    
	    ds.setDescription( "DataSource for " + dbname );
	    
	    // Bind an object to the context using a String name
	    ctx.bind( dsname, ds );
	    
	    PooledConnectionDataSource cpds = new PooledConnectionDataSource();
	    cpds.setDescription( "PooledConnectionDataSource for x" );
	    // The pool finds its underlying DataSource by this JNDI name, so dsname must be bound in
	    // the same context.
	    cpds.setDataSourceName( dsname );
	    cpds.setInitialPoolSize( poolsizeNumber );
	    // Initial and maximum sizes are equal, so the pool starts and stays at poolsize
	    // connections.
	    cpds.setMaxPoolSize( poolsizeNumber );
	    cpds.setPropertyCycle( 300 );
	    cpds.setMaxIdleTime( 300 );
	    
	    // Bind an object to the context using a String name
	    ctx.bind( cpdsname, cpds );
	    // Close the InitialDirContext
	    ctx.close(); 
	} catch( NamingException ne ){
	    System.out.println( "Naming exception binding DataSource" );
	    System.exit( 2 ); 
	}
	catch( NumberFormatException nfe ){
	    System.out.println( "Invalid numeric value supplied to DataSource" );
	    System.exit( 3 );
	}
	catch( IllegalArgumentException iae ){
	    System.out.println( "Illegal argument supplied to DataSource" );
	    System.exit( 4 );
	}
    }
}
