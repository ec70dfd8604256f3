/*
 * Runs a SQL script inside an XA transaction branch and then completes, or deliberately stalls,
 * the two-phase sequence according to an option. A helper binds a data source from system
 * properties and supplies the XA connection and an Xid built from the XID property. The branch is
 * started before the script runs. The script is split and run as in the plain runner, and
 * statement errors are printed and skipped. The commit, rollback and pause options each end,
 * prepare and then commit or roll back the branch; the pause options wait for a signal file before
 * the end, between end and prepare, or after prepare. Any other option inserts 10000 rows and
 * leaves the branch active. The data source is unbound last unless binding itself failed.
 */
package jdbc.mttenant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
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

class executesqljta extends ThreadParent {
   /**
    * Creates or truncates "disflagfile" in the working directory and writes one line to it. It
    * then returns only once "sqlflagfile" exists there. If the write fails, the process exits with
    * status 1. Neither file is deleted, so a leftover "sqlflagfile" makes every later pause return
    * at once.
    */
   public static void pauseit() {
        PrintWriter fHandle = null;
        File fsignal = new File ("sqlflagfile");
        try {
                FileOutputStream f = new FileOutputStream("disflagfile");
                fHandle = new PrintWriter(f);
        } catch (FileNotFoundException fi) {
                System.err.println("Unexpected out file create error: " + fi.getMessage());
                System.exit(1);
        }
        fHandle.println("now run promon");
        fHandle.flush();
        fHandle.close();
        // wait until the signal file appears
        while (! fsignal.exists()) {
        }
   }

   public static void main(String[] argv) {
                // TENANT is optional. XID must hold an integer, because it is parsed before the
                // branch starts.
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
                String option = "";
                String isolationText="";
                // Two arguments give the file and the option, and three add the isolation code;
                // any other count prints usage and exits with status 1.
                if (argv.length == 2) {
                   SQL_FILE = argv[0];
                   option = argv[1];
                } else if (argv.length==3) {
                   SQL_FILE = argv[0];
                   option = argv[1];
                   isolationText=argv[2];
		} else {
                   System.out.println("Usage: executesqljta <procedure sqlfile> <option>"); 
                   System.out.println("Option is: commit, rollback, pause, continue");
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
                   // Statements on this connection belong to whichever branch is started on the
                   // XAResource from the same XAConnection.
                   con=xaCon.getConnection();
                   // Anything else, including no argument, gives read committed.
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
                   // A missing or non-numeric XID throws NumberFormatException here. The outer
                   // Exception handler catches it before any branch is started, and the unbind
                   // still runs.
                   xidno=Integer.parseInt(xidtext);
		   System.out.println("Get xid");
		   xid=helper.getXid(xidno,dbname);  
		   System.out.println("Start XA Resource");
                   // TMNOFLAGS starts a new branch for this xid, so the resource manager must not
                   // already know the xid.
                   xaRes.start(xid,XAResource.TMNOFLAGS);
		   System.out.println("Create statement");
		   stmt = con.createStatement();	
                   BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));
                   // Lines are joined until one ends in ';', and only that final ';' is dropped.
                   // Selects whose keyword is written in lower, title or upper case are fetched
                   // and discarded; everything else runs through executeUpdate.
                   while ((str = in.readLine()) != null) {
                           try {
                                   subSQL = str.trim();
                                   if (!subSQL.endsWith(";")) {
                                       SQLStmt = SQLStmt + subSQL + " ";
                                   } else {
                                           subSQL=subSQL.substring(0,subSQL.lastIndexOf(";"));
                                           SQLStmt = SQLStmt + subSQL;
                                           SQLStmt = SQLStmt.trim();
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
                // The full two-phase sequence runs: end with TMSUCCESS detaches the work, prepare
                // votes, and commit with onePhase false completes it.
                if ( option.equalsIgnoreCase("commit") ) {
			System.out.println("End XA Resource");
			xaRes.end(xid,XAResource.TMSUCCESS);
			System.out.println("Preapre XA resource"); 
                        xaRes.prepare(xid);
			System.out.println("Commit");
                        xaRes.commit(xid, false);
                } else if (option.equalsIgnoreCase("rollback")) {
			System.out.println("End XA Resource");
			xaRes.end(xid,XAResource.TMSUCCESS);
			System.out.println("Preapre XA resource"); 
			xaRes.prepare(xid);
			System.out.println("Rollback");
                        xaRes.rollback(xid); 
                } else if (option.equalsIgnoreCase("pause")) {
			pauseit();
			System.out.println("End XA Resource");
			xaRes.end(xid,XAResource.TMSUCCESS);
			System.out.println("Preapre XA resource"); 
			xaRes.prepare(xid);
			System.out.println("Rollback");
                        xaRes.rollback(xid);
                } else if (option.equalsIgnoreCase("pauseafterend")) {
			System.out.println("End XA Resource");
			xaRes.end(xid,XAResource.TMSUCCESS);
			pauseit();
			System.out.println("Preapre XA resource"); 
			xaRes.prepare(xid);
			System.out.println("Rollback");
                        xaRes.rollback(xid);
                } else if (option.equalsIgnoreCase("pauseafterprep")) {
			System.out.println("End XA Resource");
			xaRes.end(xid,XAResource.TMSUCCESS);
			System.out.println("Preapre XA resource"); 
			xaRes.prepare(xid);
			pauseit();
			System.out.println("Rollback");
                        xaRes.rollback(xid);
              } else {
			try {
				pst=con.prepareStatement("insert into pub.foo values(?,?)");
				for (int i=1; i<=10000; i++) {
					pst.setInt(1, i);
					pst.setString(2, "Row " + i);
					pst.executeUpdate();
				}
			} catch (SQLException esql) {
				System.out.println("Failed while inserting into pub.foo");
				System.out.println(esql.getMessage());
                       		System.out.println(esql.getSQLState());
                        	System.out.println(esql.getErrorCode());
			}
			pst.close();
		}
		// These closes run only when nothing above threw; the outer handlers only print.
		System.out.println("Close sql file");
                in.close();
		System.out.println("Close statement");
                stmt.close();
		System.out.println("Close connection");
                con.close();
		System.out.println("Colse xa connection");
	 	xaCon.close();  
         } catch( SQLException sql) {
                System.out.println ( sql.getMessage());
                System.out.println ( sql.getSQLState());
                System.out.println ( sql.getErrorCode());
         } catch (Exception e) {
                System.out.println(e);
         }
         // Runs after the main block whether it finished or an exception was caught there.
         try {
		System.out.println("Unbind datasource");
                helper.unbindSources(dbname);
         } catch (NamingException ne) {
         	System.out.println("Naming exception unbind DataSource");
         	return;
    	 } 
      }
}
