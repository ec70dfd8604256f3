/*
 * Runs a SQL script inside an XA transaction branch and then suspends the branch instead of
 * completing it. A helper binds a data source from system properties, adding the tenant to the
 * user name when TENANT names one. It supplies the XA connection and an Xid built from the XID
 * property. The branch is started with TMNOFLAGS, the script is split at lines ending in ';' and
 * executed with errors printed and skipped, and end is called with TMSUSPEND. No prepare, commit
 * or rollback is issued. The connections are then closed and the data source unbound.
 */
package jdbc.mttenant;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jdbc.jdriver.ThreadParent;
import jdbc.jta.JTAHelper;

class executesuspend extends ThreadParent {
   public static void main(String[] argv) {
                String username=System.getProperty("USER");
                String tnname=System.getProperty("TENANT");
                String password=System.getProperty("PASSWD");
                String hostname=System.getProperty("HOST");
                String service=System.getProperty("PORT");
                String dbname=System.getProperty("DB");
                String xidtext=System.getProperty("XID");
                JTAHelper helper=null;
                XAConnection xaCon=null;
                Connection con=null;
                XAResource xaRes=null;
                Xid xid=null;
                int xidno=1;
                int isolationLevel=0;
                ResultSet rs=null;
                Statement stmt=null;
		PreparedStatement pst=null;
                String SQLStmt="";
                String subSQL="";
                String str="";
		String SQL_FILE="";
                String isolationText="";
                // One argument gives the script file, and a second gives the isolation code; any
                // other count prints usage and exits with status 1.
                if (argv.length == 1) {
                   SQL_FILE = argv[0];
                } else if (argv.length==2) {
                   SQL_FILE = argv[0];
                   isolationText=argv[1];
                } else {
                   System.out.println("Usage: executesqljta <procedure sqlfile> <option>"); 
                   System.exit(1);
                }

                try {
                   // An unset TENANT is treated as "Default". The test ignores case, so "default"
                   // also connects with the plain user name.
                   if (tnname == null) {
                        tnname="Default";
                   }
                   try {
                        helper=new JTAHelper();
			System.out.println("Bind datasource");
			if (tnname.equalsIgnoreCase("Default")) {
                        	helper.bindDataSource("progress",dbname,hostname,service,username,password);
			} else {
                        	// A named tenant is added to the user name, so USER "u1" with TENANT
                        	// "t1" connects as "u1@t1".
                        	helper.bindDataSource("progress",dbname,hostname,service,username+"@"+tnname,password);
			}
			System.out.println("Set Datasource Spy Attributes");
                	helper.setDataSourceSpyAttributes("progress",dbname,"xaspy.log",true,true);
                   } catch (NamingException ne) {
                        System.out.println("Naming exception binding DataSource");
                        return;
                   } catch (NumberFormatException nfe) {
                	System.out.println("Invalid numeric value supplied to DataSource");
                	return;
           	   } catch (IllegalArgumentException iae) {
                	System.out.println("Illegal argument supplied to DataSource");
                	return;
           	   }
                   System.out.println("Get XA Connection");
                   xaCon=helper.getXAConnection(dbname);
                   System.out.println("Get DB connection from XA Connection");
                   // Work on this connection is tied to the branch started on the XAResource taken
                   // from the same XAConnection.
                   con=xaCon.getConnection();
                   // Any other text gives read committed.
                   if (isolationText.equalsIgnoreCase("RU")) {
                      isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
                   } else if (isolationText.equalsIgnoreCase("RC")) {
                      isolationLevel=Connection.TRANSACTION_READ_COMMITTED;
                   } else if (isolationText.equalsIgnoreCase("RR")) {
                      isolationLevel=Connection.TRANSACTION_REPEATABLE_READ;
                   } else if (isolationText.equalsIgnoreCase("S")) {
                      isolationLevel=Connection.TRANSACTION_SERIALIZABLE;
                   } else {
                      isolationLevel=Connection.TRANSACTION_READ_COMMITTED;
                   }
		   System.out.println("Set isolation level with " + isolationText);
		   con.setTransactionIsolation(isolationLevel);
                   System.out.println("Set autocommit false");
                   con.setAutoCommit(false);
		   System.out.println("Get XA Resource");
		   xaRes=xaCon.getXAResource();	
                   // A missing or non-numeric XID throws here, before start. The outer Exception
                   // handler prints it, and the unbind still runs.
                   xidno=Integer.parseInt(xidtext);
		   System.out.println("Get xid");
		   xid=helper.getXid(xidno,dbname);  
		   System.out.println("Start XA Resource");
                   // TMNOFLAGS starts a new branch for this xid, so the resource manager must not
                   // already hold that xid.
                   xaRes.start(xid,XAResource.TMNOFLAGS);
		   System.out.println("Create statement");
		   stmt = con.createStatement();	
                   BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));
                   // Trimmed lines are joined with spaces until one ends in ';'. For example,
                   // "insert into t" and "values (1);" run as "insert into t values (1)". Text
                   // left after the last ';' is never executed.
                   while ((str = in.readLine()) != null) {
                           try {
                                   subSQL = str.trim();
                                   if (!subSQL.endsWith(";")) {
                                       SQLStmt = SQLStmt + subSQL + " ";
                                   } else {
                                           subSQL=subSQL.substring(0,subSQL.lastIndexOf(";"));
                                           SQLStmt = SQLStmt + subSQL;
                                           SQLStmt = SQLStmt.trim();
                                           // Only these three spellings count as a query; its rows
                                           // are fetched and dropped, and other text goes to
                                           // executeUpdate.
                                           if (SQLStmt.startsWith("select",0) ||
                                               SQLStmt.startsWith("Select",0) ||
                                               SQLStmt.startsWith("SELECT",0)) {
                                                rs = stmt.executeQuery(SQLStmt);
                                                while (rs.next()) {
                                                }
                                                rs.close();
                                           } else {
                                                stmt.executeUpdate(SQLStmt);
                                           }
                                        SQLStmt="";
                                   }
                           } catch( SQLException sql) {
                                   System.out.println ( sql.getMessage());
                                   System.out.println ( sql.getSQLState());
                                   System.out.println ( sql.getErrorCode());
                                   SQLStmt="";
                           } catch (Exception e) {
                                System.out.println(e);
                                SQLStmt="";
                           }
                }

                System.out.println("End XA Resource with SUSPEND");
                // TMSUSPEND detaches the work from this connection but keeps it with the xid,
                // which under XA can be resumed with TMRESUME. The branch is not marked successful
                // or failed here.
                xaRes.end(xid,XAResource.TMSUSPEND);
		// These closes run only when nothing above threw.
		System.out.println("Close sql file");
                in.close();
		System.out.println("Close statement");
                stmt.close();
		System.out.println("Close connection");
                con.close();
		System.out.println("Close xa connection");
	 	xaCon.close();  
         } catch( SQLException sql) {
                System.out.println ( sql.getMessage());
                System.out.println ( sql.getSQLState());
                System.out.println ( sql.getErrorCode());
         } catch (Exception e) {
                System.out.println(e);
         }
         // Runs after the main block, including after an exception caught there.
         try {
		System.out.println("Unbind datasource");
                helper.unbindSources(dbname);
         } catch (NamingException ne) {
         	System.out.println("Naming exception unbind DataSource");
         	return;
    	 } 
      }
}
