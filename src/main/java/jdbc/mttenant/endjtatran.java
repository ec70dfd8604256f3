/*
 * Binds an XA data source from the USER, PASSWD, HOST, PORT and DB system properties, opens an XA
 * connection, rebuilds the Xid from number 1 and the database name, and rolls that transaction
 * branch back without starting or ending it on this connection. It then closes the connection and
 * unbinds the data source. A failure while binding returns at once; failures after binding are
 * printed and the close and unbind are still tried.
 */
package jdbc.mttenant;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jdbc.jta.JTAHelper;

class endjtatran
{
	// rolls back an existing JTA transaction
	public static void main(String[] argv) 
	{
		JTAHelper helper = null;
		String username = System.getProperty("USER");
		String password = System.getProperty("PASSWD");
		String hostname = System.getProperty("HOST");
		String service = System.getProperty("PORT");
		String dbname = System.getProperty("DB");

     
		XAConnection xaCon = null;
		XAResource xaRes = null;
		Xid xid = null;
		Connection con = null;
		// Names the current step so the error messages below can say where a failure happened.
		String phase = "";
		String parmTranslated = "";

		try
		{
			try 
			{
				helper = new JTAHelper();
				System.out.println("Binding datasource");
				// The source bound here is looked up again by dbname in getXAConnection and
				// released by unbindSources at the end.
				helper.bindDataSource("progress", dbname, hostname, service, username, password);
				helper.setDataSourceSpyAttributes("progress", dbname, "xaspy.log", true, true);
				System.out.println("Bound datasource");
			} 
			catch (NamingException ne) 
			{
				System.out.println("Naming exception binding DataSource");
				System.out.println("Naming exception binding DataSource");
				// These early returns also skip the unbind at the end of main.
				return;
			}
			catch (NumberFormatException nfe) 
			{
				System.out.println("Invalid numeric value supplied to DataSource");
				System.out.println("Invalid numeric value supplied to DataSource");
				return;
			}
			catch (IllegalArgumentException iae)
			{
				System.out.println("Illegal argument supplied to DataSource");
				System.out.println("Illegal argument supplied to DataSource");
				return;
			} 

			xaCon = helper.getXAConnection(dbname);
			
			phase = "creating  connection from xa connection";
			con = xaCon.getConnection();
			System.out.println("IS CONNECTED using xa connection");
			phase = "set connection attributes";
			con.setAutoCommit(false);

			// Create an XA resource
			phase = "creating xa resource";
			xaRes  = xaCon.getXAResource();

			// Get xid
			phase = "get xid";
			// The number and database name must match those used when the branch was started,
			// because rollback finds the branch only by its Xid.
			xid = helper.getXid(1,dbname);
            System.out.println("Rollback the exiting JTA transaction");
			phase = "rollback";
			// No start or end is issued on this resource, so rollback acts on a branch left by
			// another connection.
			xaRes.rollback(xid);
		    
        }
		catch(SQLException ex) 
		{
			System.out.println("failed while "+phase+" - message: " + ex.getMessage());
			System.out.println( "SQL Exception received while "+phase );
			System.out.println( "SQLState: " + ex.getSQLState() );
            System.out.println( "Message:  " + ex.getMessage() );
			System.out.println( "Error Code:   " + ex.getErrorCode() );
        }	    
		catch (Exception e) 
		{
			System.out.println( "Unexpected exception received" );
			System.out.println( "Unexpected exception received" );
			e.printStackTrace();
		}
		
		// Runs in its own try so the connection is closed even when the rollback failed.
		try
		{
            System.out.println("Close connection");
			phase = "Close the connection";
			con.close();
		}
		catch(SQLException ex) 
		{
			System.out.println("failed while "+phase+" - message: " + ex.getMessage());
			System.out.println( "SQL Exception received while "+phase );
			System.out.println( "SQLState: " + ex.getSQLState() );
            System.out.println( "Message:  " + ex.getMessage() );
			System.out.println( "Error Code:   " + ex.getErrorCode() );
        }	    
		catch (Exception e) 
		{
			System.out.println( "Unexpected exception received" );
			System.out.println( "Unexpected exception received" );
			e.printStackTrace();
		}

        System.out.println("disconnect");

        System.out.println("remove data source");
		// Clean up even if exceptions are thrown
		try 
		{
			System.out.println("Unbind datasource");
			helper.unbindSources(dbname);
		} 
		catch (NamingException ne) 
		{
			System.out.println("Naming exception unbind DataSource");
			return;
		}
	}
}
