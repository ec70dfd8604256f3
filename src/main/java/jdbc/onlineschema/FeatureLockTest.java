/*
 * Checks whether a table can be dropped on one connection while a second connection holds an
 * uncommitted insert into another table. main reads its settings from system properties, builds
 * one URL from host, service and database, and opens two connections with autocommit off. It
 * inserts one row on the insert connection without committing it, then drops dropTable on the
 * other connection and commits that drop. Failures end the process with a distinct status: 1 for
 * missing settings, 2 for SQL errors, 3 for a driver class that will not load, and 4 for anything
 * else.
 */
package jdbc.onlineschema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class FeatureLockTest
{
    /**
     * main loads this driver class before connecting.
     */
    public static String driver    = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    public static String spyDriver = "com.merant.jdbcspy.SpyDriver";
        
    public static void main(String argv[])
    {
        Connection          dropTableConn   = null;
        Connection          insertRecConn   = null;
        Statement           dropSt          = null;
        PreparedStatement   insertPst       = null;
        String              hostname        = "localhost";
        // Every setting is a system property; all except service have defaults, and user falls
        // back to the OS account name from user.name.
        String              dbname          = System.getProperty("dbname", "testdb");
        String              service         = System.getProperty("service");
        String              username        = System.getProperty("user", System.getProperty("user.name"));
        String              password        = System.getProperty("pass", "zzz");
        String              dropTable       = System.getProperty("dropTable","notpub.customer");
        String              wrtTable        = System.getProperty("wrtTable", "notpub.department");
        String              URL             = null;
        String              phase           = null;
        String              errorString     = null;
        boolean             jdbcSpyOn       = true;
        int                 initialDept     = 1000;
        String              deptName        = "Dept of Redundancy Dept";
        
        phase = "verifying parameters";
        
        errorString = "Missing parameters:";
        // getProperty with a literal default never returns null, so in practice this check fires
        // only for an absent service or a null user.name; the message lists each one that is
        // missing.
        if(dbname == null || service == null || username == null || password == null || dropTable == null || wrtTable == null)
        { 
            if(dbname == null)
                errorString += " dbname";
            if(service == null)
                errorString += " service";
            if(username == null)
                errorString += " user";
            if(password == null)
                errorString += " pass";
            if(dropTable == null)
                errorString += " dropTable";
            if(wrtTable == null)
                errorString += " wrtTable";
            System.out.println(errorString);
            System.exit(1);
        }
        
        phase = "getting connections";

        System.out.println("Getting connections");
        try 
        {
            Class.forName (driver);
            
            try
            {
                // A numeric service becomes the port, e.g. 5000 gives
                // 'localhost:5000;databaseName=testdb'; any other text gives port -1 followed by
                // ';serviceName=' and the text.
                Integer.parseInt (service);
                URL         = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
            }
            catch(NumberFormatException nfe)
            {
                //Service is not an integer, assume its a service name
                URL         = "jdbc:datadirect:openedge://" + hostname + ":" + -1 + ";databaseName=" + dbname + ";serviceName=" + service;
            }
            
            // jdbcSpyOn is always true here, so the spy attributes, which log to spy.log with
            // thread names and timestamps, are always appended.
            if(jdbcSpyOn)
            {
                URL         += ";SpyAttributes=(log=(file)spy.log;logTName=yes;timestamp=yes)";
            }
            // Two separate connections put the insert and the drop in different transactions.
            dropTableConn = DriverManager.getConnection(URL, username, password);
            insertRecConn = DriverManager.getConnection(URL, username, password);

            dropTableConn.setAutoCommit(false);
            insertRecConn.setAutoCommit(false);

            phase = "creating drop table statement";
            dropSt = dropTableConn.createStatement();   
            phase = "preparing insert statement";
            insertPst = insertRecConn.prepareStatement("insert into " + wrtTable + " values (?, ?)");
            
            // Both connections are committed after setup, so the insert and the drop each start
            // from a committed state.
            dropTableConn.commit();
            insertRecConn.commit();

            //insert a record
            System.out.println("Inserting record");
            phase = "inserting record data";
            
            insertPst.setInt(1, initialDept);
            insertPst.setString(2, deptName);
            
            // The insert connection is never committed, so this row is still pending while the
            // drop below runs on the other connection.
            insertPst.executeUpdate();
            
            System.out.println("Insert succeeded");
            //drop table
            System.out.println("Dropping table");   
            phase = "dropping table";
            // With the defaults, dropTable and wrtTable differ, so the drop targets a table the
            // insert did not touch.
            dropSt.executeUpdate("drop table " + dropTable);
            dropTableConn.commit();
            System.out.println("Table drop succeeded");
            
            phase = "closing connections";
            dropTableConn.close();
            insertRecConn.close();
        }
        catch (SQLException ex) 
        {
            // These three error codes are reported as 'Unable to obtain schema lock' with %%%
            // prefixes; any other SQL error prints the same details without the prefixes.
            if(ex.getErrorCode() == -210065 || ex.getErrorCode() == -210001 || ex.getErrorCode() == -210017)
            {
                System.out.println("Unable to obtain schema lock");
                System.out.println("%%% Program failed while " + phase); 
                System.out.println("%%% SQLState:   " + ex.getSQLState()); 
                System.out.println("%%% Message:    " + ex.getMessage()); 
                System.out.println("%%% Error code: " + ex.getErrorCode()); 
            }
            else
            {
                System.out.println("Program failed while " + phase); 
                System.out.println("SQLState:   " + ex.getSQLState()); 
                System.out.println("Message:    " + ex.getMessage()); 
                System.out.println("Error code: " + ex.getErrorCode()); 
            }
            
            // Close errors are ignored here, because the process exits with status 2 right after.
            if(dropTableConn != null)
            {
                try
                {
                    dropTableConn.close();
                }
                catch(SQLException se){}
            }
            if(insertRecConn != null)
            {
                try
                {
                    insertRecConn.close();
                }
                catch(SQLException se){}
            }
            System.exit(2);
        }
        catch(ClassNotFoundException fex)
        {
            System.out.println("Unable to instantiate JDBC driver");
            System.exit(3);
        }
        catch(Exception e)
        {
            System.out.println("Unexpected exception received");
            e.printStackTrace();   
            System.exit(4);     
        }

        return;
    }//end of main
}//end of class
