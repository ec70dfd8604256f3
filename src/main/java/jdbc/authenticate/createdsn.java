package jdbc.authenticate;

import com.ddtek.jdbcx.openedge.OpenEdgeDataSource;
import com.ddtek.pool.PooledConnectionDataSource;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Create DataSource entry into directory for registry
 *
 * Parameters:
 *    port          - Connection port for DataSource connections
 *    db            - Database for connection bindings
 *    host          - Host system for connection bindings
 *    user          - User ID for ddjdbc connections
 *    passwd        - Password for ddjdbc connections
 *    dsname        - Name of DataSource
 *    cpdsname      - Name of Connection Pooled DataSource
 *    poolsize      - Initial and maximum size of the connection pool
 */

class createdsn
{
    public static void main (String [] argv)
       {
        // Both numeric properties are parsed before the try, so a missing or non-numeric port or
        // poolsize throws out of main uncaught rather than reaching the exit-code-3 handler.
        String service = System.getProperty("port");
        int serviceNumber = Integer.parseInt(service);
        String dbname = System.getProperty("db");
        String host = System.getProperty("host");
        String username = System.getProperty("user");
        String password = System.getProperty("passwd");
        String dsname = System.getProperty("dsname");
        String cpdsname = System.getProperty("cpdsname");
        String poolsize = System.getProperty("poolsize");
        int poolsizeNumber = Integer.parseInt(poolsize);

        try {
            // Coming from the caller, we need an explicit file directory
            // to manage the DataSources within.
            Hashtable<String,String> env = new Hashtable<String,String>();
            // The file-system JNDI provider keeps bindings in a .bindings file under PROVIDER_URL;
            // "file:." means the current working directory, so removedsn must run from the same
            // directory to see them.
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.fscontext.RefFSContextFactory");
            env.put(Context.PROVIDER_URL,"file:.");
            DirContext ctx = new InitialDirContext(env);

            // Unbinding first makes a rerun replace stale entries; bind() fails with
            // NameAlreadyBoundException if the name is already taken.
            try {
                // Remove any existing bindings; a missing one is ignored
                ctx.unbind(dsname);
               }
            catch (NameNotFoundException e)
               { 
               }
            try {
                ctx.unbind(cpdsname);
               }
            catch (NameNotFoundException e)
               { 
               }

            // Create a databasee DataSource and bind it into the directory
            OpenEdgeDataSource ds = new OpenEdgeDataSource();
            ds.setDatabaseName(dbname);
            ds.setUser(username);
            ds.setPassword(password);
            ds.setServerName(host);
            ds.setPortNumber(serviceNumber);
            ds.setDescription("DataSource for " + dbname);
            // The plain DataSource is bound before the pooled one because the pool looks its
            // underlying source up by this name.
            ctx.bind(dsname, ds);

            // Create a connection pooled  DataSource and bind it into the dir.
            PooledConnectionDataSource cpds = new PooledConnectionDataSource();
            cpds.setDescription("PooledConnectionDataSource for " + dsname);
            // Links the pool to the entry bound just above under dsname; the two names must match
            // for the pool to find its connections.
            cpds.setDataSourceName(dsname);
            // Initial and maximum size are the same, so the pool is filled to its full size up
            // front and never grows.
            cpds.setInitialPoolSize(poolsizeNumber);
            cpds.setMaxPoolSize(poolsizeNumber);
            // 300 seconds for both the property check cycle and the idle limit.
            cpds.setPropertyCycle(300);
            cpds.setMaxIdleTime(300);
            ctx.bind(cpdsname,cpds);



            ctx.close();
           }
        catch(NamingException ne)
           {
            System.out.println("createdsn: Naming exception binding DataSource");
            // Exit codes: 2 naming failure, 3 bad number, 4 illegal argument.
            // NumberFormatException is listed before IllegalArgumentException because it is a
            // subclass and would otherwise be unreachable.
            System.exit(2);
           }
        catch(NumberFormatException nfe)
           {
            System.out.println("Invalid numeric value supplied to DataSource");
            System.exit(3);
           }  
        catch(IllegalArgumentException iae)
           {
            System.out.println("Illegal argument supplied to DataSource");
            System.exit(4);
           }  

       }  

}
