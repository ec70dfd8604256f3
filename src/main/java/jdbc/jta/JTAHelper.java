package jdbc.jta;

import com.ddtek.jdbc.extensions.ExtLogControl;
import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;
import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Binds, looks up and unbinds JDBC data sources in a file-system JNDI context rooted at the
 * working directory, and opens plain, pooled, XA and JDBCSpy connections. Each call opens its own
 * context and closes it before returning.
 */
public class JTAHelper implements JTAParent
{
    // constants
    private static final String DSBINDSUFFIX = "db";
    /**
     * A database's pooled source is bound under dbname + "cp" and its plain source under dbname +
     * "db". For "sales" these are "salescp" and "salesdb", so the two names never collide.
     */
    private static final String CPDSBINDSUFFIX = "cp";
    /**
     * Defaults used by the one-argument bindPooledConnectionDataSource: 5 initial and at most 20
     * pooled connections.
     */
    private static final int DEFAULTINITPOOLSIZE = 5;
    private static final int DEFAULTMAXPOOLSIZE = 20;
    /**
     * Passed to setPropertyCycle as the pool maintenance interval; the idle time below goes to
     * setMaxIdleTime.
     */
    private static final int DEFAULTMAINTINTERVAL = 300;
    private static final int DEFAULTIDLETIME = 30;
    // LogWriter
    private LogWriter lw = null;
    // Constructor
    public JTAHelper() {
    }
    /**
     * A null LogWriter is allowed; logging is then skipped.
     */
    public JTAHelper(LogWriter lw) {
        this.lw = lw;
    }
    // Assign/reassign the LogWriter
    public void setLogWriter(LogWriter lw) {
        // May be set to null to turn logging off; logMessage checks for null on every call.
        this.lw = lw;
    }
    // Write informational message to LogWriter
    private void logMessage(String text) {
        // Does nothing when no LogWriter is set, so callers need not check for one.
        if(lw != null) lw.logMessage(text);
    }
    // Write message to LogWriter
    private void logMessage(int debugLevel, String text) {
        // Lower numbers are not filtered here; all messages in this class use level 5.
        if(lw != null) lw.logMessage(debugLevel, text);
    }
    // Binding methods
    public void bindDataSource(String dbtype, String dbname, String host, String service,
                               String username, String password)
                               throws NamingException, NumberFormatException, IllegalArgumentException
    {
        // Local variables
        int serviceNumber = 0;
        // The pooled-source name is derived here but used only by bindPooledConnectionDataSource.
        String dsname = dbname+DSBINDSUFFIX;
        String cpdsname = dbname+CPDSBINDSUFFIX;
        // Write informational message to LogWriter
        logMessage(5, "bindDataSource: dbtype: "+dbtype+" dbname: "+dbname+" host: "+host
                          +" service: "+service+" username: "+username+" password: ****");
        // Ensure a valid database type has been given
        if(!dbtype.equalsIgnoreCase("progress") &&
           !dbtype.equalsIgnoreCase("mssql"))
        {
            // The type is checked before any JNDI work, so a bad type leaves existing bindings
            // untouched.
            throw new IllegalArgumentException("JTAINVDBTYPE - Database type must be Progress or MSSQL");
        }
        // Only Progress needs a numeric port; an MSSQL call passes these checks with any service
        // value.
        if(dbtype.equalsIgnoreCase("progress"))
        {
            // Must specify a port number
            if(service.equals("")) {
               // An empty service is rejected before parseInt so the error names the missing port
               // rather than a format fault.
               throw new IllegalArgumentException("JTAINVPORT - Service/port must be specified as an integer"
                                                  +" when using Progress connection pooling");
            }
            // Ensure a valid numeric service value has been given...
            try {
                // Parsed only for validation and for setPortNumber below; "5000" gives 5000.
                serviceNumber = Integer.parseInt(service);
            }
            catch(NumberFormatException nfe) {
                // The NumberFormatException is rethrown as IllegalArgumentException, which carries
                // the JTAINVSVCNUM code.
                throw new IllegalArgumentException("JTAINVSVCNUM - Service/port must be numeric");
            }
        }
        // Set up initial context
        logMessage(5, "Creating initial context");
        // Capacity hint only; the context needs just the two entries below.
        Hashtable env = new Hashtable(11);
        // The fscontext provider stores bindings as files under PROVIDER_URL, here the current
        // working directory. Running from another directory sees a different set of bindings.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        DirContext ctx = new InitialDirContext(env);
        // Remove DataSource from JNDI
        logMessage(5, "Unbinding DataSource");
        try {
             // The old binding is removed first because bind fails if the name is already bound.
             // An absent name is ignored, so the first bind and later rebinds both work.
             ctx.unbind(dsname);
        } catch (NameNotFoundException e) {}
        // For MSSQL the old DataSource is removed and nothing new is bound, so later lookups of
        // dbname+"db" fail.
        if(dbtype.equalsIgnoreCase("progress"))
        {
            // Create OpenEdgeDataSource and bind to JNDI
            logMessage(5, "Creating Progress DataSource binding");
            OpenEdgeDataSource ds = new OpenEdgeDataSource();
            ds.setDatabaseName(dbname);
            ds.setUser(username);
            ds.setPassword(password);
            ds.setServerName(host);
            // serviceNumber is always set here, because the Progress branch above parsed the
            // service or threw.
            ds.setPortNumber(serviceNumber);
            ds.setDescription("DataSource for "+dbname);
            ctx.bind(dsname, ds);
        }
        // Reached only when no exception is thrown; a failing bind leaves the context open.
        ctx.close();
        logMessage(5, "Exiting bindDataSource");
    }
    /**
     * The bound pool refers to its underlying source by JNDI name (dbname + "db"), so
     * bindDataSource should be run for the same dbname first.
     */
    public void bindPooledConnectionDataSource(String dbname,
                                               int initialPoolSize,
                                               int maxPoolSize,
                                               int poolMaintInterval,
                                               int connMaxIdleTime)
                                               throws NamingException
    {
        // Local variables
        String cpdsname = dbname+CPDSBINDSUFFIX;
        PooledConnectionDataSource cpds = null;
        // Write informational message to LogWriter
        logMessage(5, "bindPooledConnectionDataSource: dbname: "+dbname
                        +" initialPoolSize: "+initialPoolSize+" maxPoolSize: "+maxPoolSize
                        +" poolMaintInterval: "+poolMaintInterval+" connMaxIdleTime: "+connMaxIdleTime);
        // Set up initial context
        logMessage(5, "Creating initial context");
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        DirContext ctx = new InitialDirContext(env);
        // Remove PooledConnectionDataSource from JNDI
        logMessage(5, "Unbinding PooledConnectionDataSource");
        try {
             // A missing name is tolerated so this can run whether or not a pool was bound before.
             ctx.unbind(cpdsname);
        } catch (NameNotFoundException e) {}
        // Create PooledConnectionDataSource object and bind to JNDI
        logMessage(5, "Creating PooledConnectionDataSource binding");
        cpds = new PooledConnectionDataSource(); // Create PooledConnectionDataSource
        cpds.setDescription("PooledConnectionDataSource for "+dbname);
        // This is a name resolved in JNDI, not the object itself. Rebinding the DataSource later
        // is picked up without rebinding the pool.
        cpds.setDataSourceName(dbname+DSBINDSUFFIX);
        cpds.setInitialPoolSize(initialPoolSize);
        cpds.setMaxPoolSize(maxPoolSize);
        cpds.setPropertyCycle(poolMaintInterval);
        cpds.setMaxIdleTime(connMaxIdleTime);
        ctx.bind(cpdsname, cpds); // Bind to JNDI
        ctx.close();
        logMessage(5, "Exiting bindPooledConnectionDataSource");
    }
    /**
     * Uses the class defaults: 5 initial, 20 max, 300 maintenance interval, 30 idle time.
     */
    public void bindPooledConnectionDataSource(String dbname) throws NamingException
    {
        // Write informational message to LogWriter
        logMessage(5, "bindPooledConnectionDataSource (defaults)");
        // Use the values defined at the beginning of this class as the defaults
        bindPooledConnectionDataSource(dbname, DEFAULTINITPOOLSIZE,
                        DEFAULTMAXPOOLSIZE, DEFAULTMAINTINTERVAL, DEFAULTIDLETIME);
    }
    // Method to set the jdbcSpy attributes of the datasource
    public void setDataSourceSpyAttributes(String dbtype, String dbname,
                                           String logfile, boolean logThread, boolean logTime)
                                           throws NamingException
    {
        // Local variables
        String dsname = dbname+DSBINDSUFFIX;
        // Write informational message to LogWriter
        logMessage(5, "setDataSourceSpyAttributes: dbtype: "+dbtype+" dbname: "+dbname+" logfile: "+logfile
                          +" logThread: "+logThread+" logTime: "+logTime);
        // Ensure a valid database type has been given
        if(!dbtype.equalsIgnoreCase("progress") &&
           !dbtype.equalsIgnoreCase("mssql"))
        {
            // Validation mirrors bindDataSource. For MSSQL nothing is looked up or changed.
            throw new IllegalArgumentException("JTAINVDBTYPE - Database type must be Progress or MSSQL");
        }
        // Set up initial context
        logMessage(5, "Creating initial context");
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        DirContext ctx = new InitialDirContext(env);
        if(dbtype.equalsIgnoreCase("progress"))
        {
            // Retrieve the OpenEdgeDataSource from JNDI
            logMessage(5, "Looking up Progress DataSource");
            // Throws NameNotFoundException if bindDataSource has not bound dbname + "db" for
            // Progress.
            OpenEdgeDataSource ds = (OpenEdgeDataSource)ctx.lookup (dsname);
            // Set the spy attribute
            logMessage(5, "Setting JDBCSpy attributes");
            // The spy string builds to, for example,
            // "log=(file)trace.log;logTName=yes;timestamp=no".
            ds.setSpyAttributes("log=(file)"+logfile+";logTName="+(logThread ? "yes" : "no")
                                +";timestamp="+(logTime ? "yes" : "no")); // Set the spy attribute
            logMessage(5, "Rebinding DataSource");
            // Rebind replaces the stored copy, so the spy settings persist for later lookups.
            ctx.rebind(dsname, ds); // Rebind the datasource
        }
        ctx.close();
        logMessage(5, "Exiting setDataSourceSpyAttributes");
    }
    // Retrieve the OpenEdgeDataSource object
    public OpenEdgeDataSource lookupDataSource (String dbname) throws NamingException
    {
        // Local variables
        OpenEdgeDataSource ds = null;
        // Write informational message to LogWriter
        logMessage(5, "lookupDataSource: dbname: "+dbname);
        // Set up initial context
        logMessage(5, "Creating initial context");
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        logMessage(5, "Creating initial context");
        DirContext ctx = new InitialDirContext(env);
        // Retrieve the DataSource from JNDI
        logMessage(5, "Looking up DataSource");
        // The cast fails with ClassCastException if another type is bound under this name.
        ds = (OpenEdgeDataSource)ctx.lookup (dbname+DSBINDSUFFIX);
        ctx.close();
        // Return Datasource object
        return ds;
    }
    /**
     * Returns the pool stored under dbname + "cp"; NameNotFoundException if none is bound.
     */
    public PooledConnectionDataSource lookupPooledDataSource (String dbname) throws NamingException
    {
        // Local variables
        PooledConnectionDataSource cpds = null;
        // Write informational message to LogWriter
        logMessage(5, "lookupPooledDataSource: dbname: "+dbname);
        // Set up initial context
        logMessage(5, "Creating initial context");
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        logMessage(5, "Creating initial context");
        DirContext ctx = new InitialDirContext(env);
        // Retrieve the pooledConnectionDataSource from JNDI
        cpds = (PooledConnectionDataSource)ctx.lookup (dbname+CPDSBINDSUFFIX);
        ctx.close();
        // Return Datasource object
        return cpds;
    }
    // Method to unbind DataSource and PooledConnectionDataSource from JNDI -
    // assume that the connection to the db pool has already been closed.
    public void unbindSources(String dbname) throws NamingException
    {
        // Local variables
        String dsname = dbname+DSBINDSUFFIX;
        // Both names are removed, and either one may already be absent without error.
        String cpdsname = dbname+CPDSBINDSUFFIX;
        // Write informational message to LogWriter
        logMessage(5, "unbindSources: dbname: "+dbname);
        // Set up initial context
        logMessage(5, "Creating initial context");
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        logMessage(5, "Creating initial context");
        DirContext ctx = new InitialDirContext(env);
        // Remove DataSource from JNDI
        logMessage(5, "Unbinding DataSource");
        try {
             // The DataSource is removed first; the order does not matter because each unbind
             // stands alone.
             ctx.unbind(dsname);
        } catch (NameNotFoundException e) {}
        // Remove PooledConnectionDataSource from JNDI
        logMessage(5, "Unbinding PooledConnectionDataSource");
        try {
             ctx.unbind(cpdsname);
        } catch (NameNotFoundException e) {}
        // This does not close the pool itself; closeConnectionPool should be called first.
        ctx.close();
        logMessage(5, "Exiting unbindSources");
    }
    // XADatasource connections
    public XAConnection getXAConnection(String dbname, String username, String password)
                                        throws NamingException, SQLException
    {
        // Local variables
        XAConnection xaCon = null;
        // Declared as DataSource but cast to XADataSource below. The bound object must implement
        // both, as OpenEdgeDataSource is used here.
        DataSource ds = null;
        // Write informational message to LogWriter
        logMessage(5, "getXAConnection: dbname: "+dbname+" username: "+username
                        +" password: ****");
        // Set up initial context
        logMessage(5, "Creating initial context");
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        logMessage(5, "Creating initial context");
        DirContext ctx = new InitialDirContext(env);
        // Retrieve the Datasource from JNDI
        logMessage(5, "Looking up DataSource");
        ds = (DataSource)ctx.lookup (dbname+DSBINDSUFFIX);
        logMessage(5, "Obtaining XAConnection");
        // Fails with ClassCastException if the bound source does not support XA.
        xaCon = ((XADataSource)ds).getXAConnection(username, password);
        // The context is closed after the connection is made; the connection does not depend on
        // the context.
        ctx.close();
        logMessage(5, "Exiting getXAConnection");
        // Return XAConnection
        return xaCon;
    }
    /**
     * Uses the credentials stored in the bound DataSource.
     */
    public XAConnection getXAConnection(String dbname)
                                        throws NamingException, SQLException
    {
        // Local variables
        XAConnection xaCon = null;
        DataSource ds = null;
        // Write informational message to LogWriter
        logMessage(5, "getXAConnection: dbname: "+dbname);
        // Set up initial context
        logMessage(5, "Creating initial context");
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        logMessage(5, "Creating initial context");
        DirContext ctx = new InitialDirContext(env);
        // Retrieve the Datasource from JNDI
        logMessage(5, "Looking up DataSource");
        ds = (DataSource)ctx.lookup (dbname+DSBINDSUFFIX);
        logMessage(5, "Obtaining XAConnection");
        // Same XADataSource cast as the credentialed overload.
        xaCon = ((XADataSource)ds).getXAConnection();
        ctx.close();
        logMessage(5, "Exiting getXAConnection");
        // Return XAConnection
        return xaCon;
    }
    // Connection methods
    public Connection getConnection(String dbname)
                                     throws NamingException, SQLException
    {
        // Local variables
        Connection con = null;
        // Uses the stored credentials of the plain DataSource, not the pool.
        DataSource ds = null;
        // Write informational message to LogWriter
        logMessage(5, "getConnection: dbname: "+dbname);
        // Set up initial context
        logMessage(5, "Creating initial context");
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        logMessage(5, "Creating initial context");
        DirContext ctx = new InitialDirContext(env);
        // Retrieve the Datasource from JNDI
        logMessage(5, "Looking up DataSource");
        ds = (DataSource)ctx.lookup (dbname+DSBINDSUFFIX);
        logMessage(5, "Obtaining Connection");
        con = ds.getConnection();
        ctx.close();
        logMessage(5, "Exiting getConnection");
        // Return Connection
        return con;
    }
    /**
     * Builds a driver URL directly without JNDI. A numeric port is used as the port; any other
     * value is sent as serviceName.
     */
    public Connection getConnection(String dbtype, String dbname, String host, String port,
                                    String username, String password)
                                    throws ClassNotFoundException, SQLException
    {
        // Local variables
        Connection con = null;
        // Set only for the two accepted types; the check above ensures it is never null at
        // forName.
        String driverName = null;
        // Write informational message to LogWriter
        logMessage(5, "getConnection: dbtype: "+dbtype+" dbname: "+dbname
                        +" port: "+port+" username: "+username+" password: ****");
        // Ensure a valid database type has been given
        if(!dbtype.equalsIgnoreCase("progress") &&
           !dbtype.equalsIgnoreCase("mssql"))
        {
            throw new IllegalArgumentException("JTAINVDBTYPE - Database type must be Progress or MSSQL");
        }
        // Set JDBC driver class to load
        if(dbtype.equalsIgnoreCase("progress")) driverName = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
        if(dbtype.equalsIgnoreCase("mssql"))    driverName = "com.ddtek.jdbc.sqlserver.SQLServerDriver";
        // Load JDBC driver
        logMessage(5, "Instantiating JDBC driver");
        // Loads the driver class so it registers with DriverManager before the URL is resolved.
        Class.forName(driverName);
        // Obtain database connection
        if(dbtype.equalsIgnoreCase("progress"))
        {
            // Connect to database
            logMessage(5, "Obtaining Progress database connection");
            // parseInt only decides which URL form to use; its result is discarded.
            try {
                // A non-numeric port is passed as serviceName, with -1 as the port
                Integer.parseInt(port);
                con = DriverManager.getConnection("jdbc:datadirect:openedge://"+host+":"+port
                                               +";databaseName="+dbname, username, password);
            }
            catch(NumberFormatException nfe) {
                con = DriverManager.getConnection("jdbc:datadirect:openedge://"
                                               +host+":-1"
                                               +";databaseName="+dbname
                                               +";serviceName="+port, username, password); // Dummy up port
            }
        }
        // MSSQl connections
        if(dbtype.equalsIgnoreCase("mssql"))
        {
            // Connect to database
            logMessage(5, "Obtaining MSSql database connection");
            // For MSSQL the port argument is ignored and 1433 is always used. An empty dbname
            // connects to the server without choosing a database.
            if(dbname.equals("")) {
               con = DriverManager.getConnection("jdbc:datadirect:sqlserver://"+host+":1433"
                                               , username, password); // Connect to server
            }
            else {
               con = DriverManager.getConnection("jdbc:datadirect:sqlserver://"+host+":1433"
                                               +";DatabaseName="+dbname, username, password); // Connect to specified database
            }
        }
        // Returns null only if neither branch ran, which the type check rules out.
        logMessage(5, "Exiting getConnection");
        // Return connection
        return con;
    }
    // Alternate prop string connection method
    public Connection getConnection(String dbtype, String dbname, String host, String port,
                                    String username, String password, String propString)
                                    throws ClassNotFoundException, SQLException
    {
        // Local variables
        Connection con = null;
        // propString is appended to the URL as given, so it must start with ";", for example
        // ";loginTimeout=10".
        String driverName = null;
        // Write informational message to LogWriter
        logMessage(5, "getConnection: dbtype: "+dbtype+" dbname: "+dbname
                        +" port: "+port+" username: "+username+" password: ****"
                        +" propString: "+propString);
        // Ensure a valid database type has been given
        if(!dbtype.equalsIgnoreCase("progress") &&
           !dbtype.equalsIgnoreCase("mssql"))
        {
            // Same type check as the other direct overloads.
            throw new IllegalArgumentException("JTAINVDBTYPE - Database type must be Progress or MSSQL");
        }
        // Set JDBC driver class to load
        if(dbtype.equalsIgnoreCase("progress")) driverName = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
        // Driver choice matches the overload without propString.
        if(dbtype.equalsIgnoreCase("mssql"))    driverName = "com.ddtek.jdbc.sqlserver.SQLServerDriver";
        // Load JDBC driver
        logMessage(5, "Instantiating JDBC driver");
        // Must run before DriverManager.getConnection so the driver is registered.
        Class.forName(driverName);
        // Obtain database connection
        if(dbtype.equalsIgnoreCase("progress"))
        {
            // Connect to database
            logMessage(5, "Obtaining Progress database connection");
            // Same numeric or service-name choice as above, with propString added at the end.
            try {
                // A non-numeric port is passed as serviceName, with -1 as the port
                Integer.parseInt(port);
                // With propString ";a=b" this ends in ";databaseName=db;a=b".
                con = DriverManager.getConnection("jdbc:datadirect:openedge://"+host+":"+port
                                               +";databaseName="+dbname+propString, username, password);
            }
            catch(NumberFormatException nfe) {
                // propString follows serviceName, so the extra options come after it.
                con = DriverManager.getConnection("jdbc:datadirect:openedge://"
                                               +host+":-1"
                                               +";databaseName="+dbname
                                               +";serviceName="+port+propString, username, password); // Dummy up port
            }
        }
        // Mssql connections
        if(dbtype.equalsIgnoreCase("mssql"))
        {
            // Connect to database
            logMessage(5, "Obtaining MSSql database connection");
            // With an empty dbname, propString comes right after the port.
            if(dbname.equals("")) {
               con = DriverManager.getConnection("jdbc:datadirect:sqlserver://"+host+":1433"+propString
                                               , username, password); // Connect to server
            }
            else {
               // The port is fixed at 1433 here as well.
               con = DriverManager.getConnection("jdbc:datadirect:sqlserver://"+host+":1433"
                                               +";DatabaseName="+dbname+propString, username, password); // Connect to specified database
            }
        }
        logMessage(5, "Exiting getConnection");
        // Return connection
        return con;
    }
    /**
     * isCPDS chooses between the pool (dbname + "cp") and the plain source (dbname + "db"); the
     * credentials given override any stored ones.
     */
    public Connection getConnection(String dbname, boolean isCPDS,
                                    String username, String password)
                                    throws NamingException, SQLException
    {
        // Local variables
        Connection con = null;
        DataSource ds = null;
        // Only one of ds and cpds is used per call.
        PooledConnectionDataSource cpds = null;
        // Write informational message to LogWriter
        logMessage(5, "getConnection: dbname: "+dbname+" isCPDS: "+isCPDS
                        +" username: "+username+" password: ****");
        // Set up initial context
        logMessage(5, "Creating initial context");
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        logMessage(5, "Creating initial context");
        DirContext ctx = new InitialDirContext(env);
        // Retrieve the Datasource or CPDS from JNDI
        if(isCPDS) {
            logMessage(5, "Obtaining pooled connection to database "+dbname);
            cpds = (PooledConnectionDataSource)ctx.lookup (dbname+CPDSBINDSUFFIX);
            // Taken from the pool, so closing this connection returns it to the pool.
            con = cpds.getConnection(username, password);
        }
        else
        {
            logMessage(5, "Obtaining DataSource connection to database "+dbname);
            // A plain connection; closing it ends the physical connection.
            ds = (DataSource)ctx.lookup (dbname+DSBINDSUFFIX);
            con = ds.getConnection(username, password);
        }
        ctx.close();
        logMessage(5, "Exiting getConnection");
        // Return Connection
        return con;
    }
    /**
     * Same choice of source as above, using the credentials stored in the bound source.
     */
    public Connection getConnection(String dbname, boolean isCPDS)
                                     throws NamingException, SQLException
    {
        // Local variables
        Connection con = null;
        DataSource ds = null;
        // Unused unless isCPDS is true.
        PooledConnectionDataSource cpds = null;
        // Write informational message to LogWriter
        logMessage(5, "getConnection: dbname: "+dbname+" isCPDS: "+isCPDS);
        // Set up initial context
        logMessage(5, "Creating initial context");
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        logMessage(5, "Creating initial context");
        DirContext ctx = new InitialDirContext(env);
        // Retrieve the Datasource or CPDS from JNDI
        if(isCPDS) {
            logMessage(5, "Obtaining pooled connection to database "+dbname);
            cpds = (PooledConnectionDataSource)ctx.lookup (dbname+CPDSBINDSUFFIX);
            // Uses the pool's configured credentials.
            con = cpds.getConnection();
        }
        else
        {
            logMessage(5, "Obtaining DataSource connection to database "+dbname);
            ds = (DataSource)ctx.lookup (dbname+DSBINDSUFFIX);
            con = ds.getConnection();
        }
        // The connection stays valid after the context closes.
        ctx.close();
        logMessage(5, "Exiting getConnection");
        // Return Connection
        return con;
    }
    // Method to close a pooledConnectionSource
    public void closeConnectionPool(String dbname) throws NamingException, SQLException
    {
        // Local variables
        PooledConnectionDataSource cpds = null;
        // Write informational message to LogWriter
        logMessage(5, "closeConnectionPool: dbname: "+dbname);
        // Set up initial context
        logMessage(5, "Creating initial context");
        // The pool must still be bound; unbindSources should run only after this.
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        logMessage(5, "Creating initial context");
        DirContext ctx = new InitialDirContext(env);
        // Close the connection pool
        logMessage(5, "Closing connection pool for "+dbname);
        cpds = (PooledConnectionDataSource)ctx.lookup (dbname+CPDSBINDSUFFIX);
        // Closes the looked-up pool object; the JNDI binding itself stays in place.
        cpds.close();
        ctx.close();
        logMessage(5, "Exiting closeConnectionPool");
    }
    // Generic non-XA connections
    // ***URL template format ex. jdbc:oracle:thin:@HOST:PORT:DB
    public Connection getConnection(String dbtype, String dbname, String host, String port,
                                    String username, String password, String driverClass,
                                    String URLTemplate)
                                    throws ClassNotFoundException, SQLException
    {
        // Local variables
        Connection con = null;
        // Each placeholder is replaced only once, in the order DB, PORT, HOST, using regex
        // replaceFirst. Values containing "$" or "\" are treated as replacement syntax. If dbname
        // contains "PORT" or "HOST", a later step replaces that text instead of the template's
        // placeholder.
        String newURL = URLTemplate.replaceFirst("DB", dbname).replaceFirst("PORT", port)
                        .replaceFirst("HOST", host);
        // Write informational message to LogWriter
        logMessage(5, "getConnection: dbtype: "+dbtype+" dbname: "+dbname+" host: "
                          +host+" port: "+port+" username: "+username+" password: ****"
                          +" driverClass: "+driverClass+" URLTemplate: "+URLTemplate
                          +" URL: "+newURL);
        // Load JDBC driver
        logMessage(5, "Instantiating JDBC driver");
        // The caller must name a driver class that registers itself with DriverManager.
        Class.forName(driverClass);
        // Obtain database connection
        logMessage(5, "Obtaining database connection");
        // dbtype is only logged; the URL alone chooses the driver.
        con = DriverManager.getConnection(newURL, username, password);
        logMessage(5, "Exiting getConnection");
        // Return connection
        return con;
    }
    // Unpooled connection method
    public Connection getConnection(String dbtype, String dbname,
                                    String host, String port,
                                    String username, String password,
                                    String logfile, boolean logThread, boolean logTime)
                                    throws ClassNotFoundException, SQLException
    {
        // Local variables
        Connection con = null;
        String driverName = null;
        // JDBCSpy attributes, appended after the database URL that the spy URL wraps
        String spyAttributes = null;
        // Write informational message to LogWriter
        logMessage(5, "getConnection: dbtype: "+dbtype+" dbname: "+dbname
                        +" host: "+host+" port: "+port+" username: "+username+" password: ****"
                        +" logfile: "+logfile+" logThread: "+logThread+" logTime: "+logTime);
        // Ensure a valid database type has been given
        if(!dbtype.equalsIgnoreCase("progress") &&
           !dbtype.equalsIgnoreCase("mssql"))
        {
            throw new IllegalArgumentException("JTAINVDBTYPE - Database type must be Progress or MSSQL");
        }
        // Set JDBC driver class to load
        if(dbtype.equalsIgnoreCase("progress")) driverName = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
        if(dbtype.equalsIgnoreCase("mssql"))    driverName = "com.ddtek.jdbc.sqlserver.SQLServerDriver";
        // Example: jdbc:spy:{DATABASE URL};log=x.log;logTName=no;timestamp=yes
        spyAttributes = "log="+logfile+";logTName="+(logThread ? "yes" : "no")
                        +";timestamp="+(logTime ? "yes" : "no");
        // Load JDBC driver and the JDBCSpy driver that wraps it
        logMessage(5, "Instantiating "+dbtype+" JDBC driver");
        Class.forName(driverName);
        Class.forName("com.ddtek.jdbcspy.SpyDriver");
        // Obtain database connection
        if(dbtype.equalsIgnoreCase("progress"))
        {
            // Connect to database
            logMessage(5, "Obtaining Progress connection");
            // The URL forms match the non-spy Progress overload.
            try {
                // A non-numeric port is passed as serviceName, with -1 as the port
                Integer.parseInt(port);
                con = DriverManager.getConnection("jdbc:spy:{jdbc:datadirect:openedge://"+host+":"+port
                                               +";databaseName="+dbname+"};"+spyAttributes, username, password);
            }
            catch(NumberFormatException nfe) {
                con = DriverManager.getConnection("jdbc:spy:{jdbc:datadirect:openedge://"
                                               +host+":-1"
                                               +";databaseName="+dbname
                                               +";serviceName="+port+"};"+spyAttributes, username, password); // Dummy up port
            }
        }
        // MSSQl connections
        if(dbtype.equalsIgnoreCase("mssql"))
        {
            // Connect to database
            logMessage(5, "Obtaining MSSql connection");
            // Unlike the other MSSQL branches, no empty-dbname case is handled here.
            con = DriverManager.getConnection("jdbc:spy:{jdbc:datadirect:sqlserver://"+host+":1433"
                                               +";DatabaseName="+dbname+"};"+spyAttributes, username, password); // Connect to specified database
        }
        logMessage(5, "Exiting getConnection");
        // Return connection
        return con;
    }
    // Connection util methods
    public void spyOn(Connection con)
    {
        logMessage(5, "Turning on JDBCSpy logging");
        ((ExtLogControl)con).setEnableLogging(true);
    }
    /**
     * Like spyOn, this needs a connection that implements ExtLogControl, or the cast throws
     * ClassCastException.
     */
    public void spyOff(Connection con)
    {
        logMessage(5, "Turning off JDBCSpy logging");
        ((ExtLogControl)con).setEnableLogging(false);
    }
    // XId constructors for automatic/manual generation
    public XidImpl getXid(int xidNum, String bqual)
    {
        // Local variables
        String gtrid = null;
        // gtrid is the OS user name followed by xidNum; "bob" and 7 give "bob7".
        String username = System.getProperty("user.name");
        // Logs the same gtrid that is built below.
        logMessage(5, "getXid - gtrid: "+username+xidNum+" bqual: "+bqual);
        gtrid = username+xidNum;
        // Bytes come from the platform default charset. Format id 100 is fixed, so calls with the
        // same user, number and bqual give equal Xids.
        return new XidImpl(100, gtrid.getBytes(), bqual.getBytes());
    }
    // Allow username to be specified externally
    public XidImpl getXid(int xidNum, String bqual, String username)
    {
        // Local variables
        String gtrid = null;
        // Lets the caller choose the gtrid prefix in place of the system user name.
        logMessage(5, "getXid - gtrid: "+username+xidNum+" bqual: "+bqual);
        gtrid = username+xidNum;
        // Same format id and encoding as the automatic overload.
        return new XidImpl(100, gtrid.getBytes(), bqual.getBytes());
    }
}
