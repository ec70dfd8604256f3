/*
 * Connects to a local OpenEdge database over JDBC, calls the stored procedure callprocout with a
 * single BIGINT OUT parameter and prints the returned value. The Phase string records the current
 * step, so each failure report names where it happened. Failures after the call is prepared are
 * caught inside, so the statement is still closed, the transaction committed and the connection
 * closed. Driver, connection, prepare and close failures fall to the outer handlers.
 */
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;

class callprocout
{
        public static void main (String argv [])
        {
 		String Phase = "";
                String SQL_FILE = "";
		 
                 try
                 {
			
			 CallableStatement cstmt = null;
			 String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
			 String url = "jdbc:datadirect:openedge://localhost:3333;databaseName=x";
			 String user = "testuser";
			 String passwd = "";
			 String SQLStmt = "{CALL callprocout(?)}";
                         Class.forName (driver);
			 System.out.println("Start connection");
                         Connection con = DriverManager.getConnection (url, user, passwd);
			 System.out.println("   connected to database");
			 // With auto-commit off, the commit after the call is what ends the transaction.
			 con.setAutoCommit(false);
			 Phase = "prepareCall";	
			 cstmt = con.prepareCall (SQLStmt);
			 try {
			     System.out.println(SQLStmt);
                             Phase = "Register the OUT parameters";
                             // The OUT parameter has to be registered before execute() so that
                             // getLong(1) can read it afterwards.
                             cstmt.registerOutParameter(1, Types.BIGINT);

                             Phase = "ExecuteQuery";
                             cstmt.execute();
                             Phase = "Get the value back";
                             System.out.println (cstmt.getLong(1));
                         } catch (SQLException  sql) { 
                             System.out.println ("Failed in : " + Phase);
                             System.out.println ("SQL Exception");
                             System.out.println (sql.getMessage ());
                             System.out.println (sql.getSQLState ());
                             System.out.println (sql.getErrorCode ());
			 } catch (Exception e) { 
		     	     System.out.println ("Failed in : " + Phase); 
                             System.out.println ("Got exception");
                             System.out.println (e);
			}
                        // Reached even when the call failed, because the inner handlers only print
                        // and do not rethrow.
                        cstmt.close ();
                        con.commit();
                        con.close ();
                 }
                 catch (SQLException  sql)
                 {
                         // Phase is still empty if the driver load or the connection failed, since
                         // it is first set just before prepareCall.
                         System.out.println ("Failed in : " + Phase);
                         System.out.println (sql.getMessage ());
                         System.out.println (sql.getSQLState ());
                         System.out.println (sql.getErrorCode ());
                 }
                 catch (Exception  e)
                 {
                         System.out.println ("Failed in : " + Phase);
                         System.out.println (e);
                 }
        }
}
