/*
 * Binds an XA data source, optionally as user@tenant, then runs every statement from an SQL file
 * inside one XA branch that is ended, prepared and committed in two phases. With RESUME set to
 * "yes" it first rejoins a suspended branch with the same Xid and commits it before starting the
 * new one. Connection settings, tenant, Xid number and resume choice come from system properties;
 * the file and an optional isolation code come from the arguments. Statement failures are printed
 * and skipped, so the final commit covers whatever succeeded, and the data source is unbound at
 * the end unless binding failed.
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

class executeresume extends ThreadParent
{
    public static void main(String argv[]) {

		String username = System.getProperty("USER");
        String tnname = System.getProperty("TENANT");
		String password = System.getProperty("PASSWD");
		String hostname = System.getProperty("HOST");
		String service = System.getProperty("PORT");
		String dbname = System.getProperty("DB");
		String xidtext = System.getProperty("XID");
        String resumeopt = System.getProperty("RESUME");

		JTAHelper        helper = null;

		XAConnection        xaCon = null;
		Connection          con = null;
		XAResource          xaRes = null;
		Xid                 xid = null;
    
		int                 xidno = 1;
		

		int isolationLevel = 0;
        ResultSet rs  = null;
        Statement stmt  = null;
		PreparedStatement pst = null;

		String SQLStmt = "";
		String subSQL = "";
		String str = "";
		String SQL_FILE = "";
        String isolationText = "";



        // One argument gives the file, two add an isolation code; any other count prints usage and
        // exits with 1.
        if ( argv.length == 1) { 
            SQL_FILE = argv[0];        
        }
		else if ( argv.length == 2) { 
            SQL_FILE = argv[0]; 
	    isolationText = argv[1];}
		else {
              System.out.println("Usage: executesqljta <procedure sqlfile> <option>");
              System.exit(1);
        }
		
        try
        {	
			// Without a TENANT property the plain user name is used, since "Default" in any case
			// binds without a tenant suffix.
			if (tnname == null)
			{
				tnname = "Default";
			}
            
			try 
            {	
                helper = new JTAHelper();
				
				System.out.println("Bind datasource");

				if (tnname.equalsIgnoreCase("Default"))
				{
					helper.bindDataSource("progress", dbname, hostname, service, username, password);
				}
				else
				{
					// For any other tenant the login becomes user@tenant, e.g. user "bob" with
					// tenant "t1" binds as "bob@t1".
					helper.bindDataSource("progress", dbname, hostname, service, username+"@"+tnname, password);
				}

				System.out.println("Set Datasource Spy Attributes");

				helper.setDataSourceSpyAttributes("progress", dbname, "xaspy.log", true, true);
			}
			catch (NamingException ne) 
			{
				System.out.println("Naming exception binding DataSource");
				return;
			}
			catch (NumberFormatException nfe) 
			{
				System.out.println("Invalid numeric value supplied to DataSource");
				return;
			}
			catch (IllegalArgumentException iae)
			{
				System.out.println("Illegal argument supplied to DataSource");
				return;
			} 

			System.out.println("Get XA Connection");
            xaCon = helper.getXAConnection(dbname);

			// create connection from XA connection
            System.out.println("Get DB connection from XA Connection");

            con = xaCon.getConnection();
			
	    	// RU, RC, RR and S map to the JDBC levels regardless of case; a missing or unknown
	    	// code means read committed.
	    	if (isolationText.equalsIgnoreCase("RU"))
      		{
    	  	  isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      		}
    		else if (isolationText.equalsIgnoreCase("RC"))
      		{
    	  	  isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      		}
		else if (isolationText.equalsIgnoreCase("RR"))
      		{
    	  	  isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      		}
    		else if (isolationText.equalsIgnoreCase("S"))
      		{
    	  	  isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      		}
    		else
      		{
    	  	  isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      		}
       		System.out.println("Set isolation level with "+isolationText);
            con.setTransactionIsolation(isolationLevel);
			
			// set autocommit false
			System.out.println("Set autocommit false");
		    // Autocommit is off so statement work is controlled by the XA branch.
		    con.setAutoCommit(false);
            
	        
			// get XA resource	
			System.out.println("Get XA Resource");
            xaRes  = xaCon.getXAResource();
			// XID must be integer text; a NumberFormatException here is caught by the outer
			// handler, which skips the work and goes on to unbind.
			xidno = Integer.parseInt(xidtext);
			// Get the Xid for the transaction
			System.out.println("Get xid");
			xid = helper.getXid(xidno, dbname);
            
	    	// "yes" in any case resumes the suspended branch with TMRESUME, then ends it with
	    	// TMSUCCESS, prepares it and commits it in two phases before any new work starts.
	    	if (resumeopt.equalsIgnoreCase("yes"))
	        {
				System.out.println("Start XA Resource with RESUME option");
				xaRes.start(xid, javax.transaction.xa.XAResource.TMRESUME);
				System.out.println("End XA Resource");
				xaRes.end(xid, XAResource.TMSUCCESS);
				System.out.println("Preapre XA resource");
				xaRes.prepare(xid);
    			System.out.println("Commit");
				xaRes.commit(xid, false);	
    		 }
		 
		 	
			// Start the transaction using the specified Xid
			System.out.println("Start another XA Resource");
			// Starts a new branch with the same Xid and no flags; every statement from the file
			// runs inside it.
			xaRes.start(xid, XAResource.TMNOFLAGS);

			// create statement
			System.out.println("Create statement");
            stmt = con.createStatement();

			BufferedReader in = new BufferedReader (new FileReader(SQL_FILE));
 			// Lines are joined with spaces until one ends in ";", which closes the statement and
 			// drops that final semicolon.
 			while ((str = in.readLine ()) != null) 
            {
     		    try {
                	      subSQL = str.trim();
	        	        if (!subSQL.endsWith(";"))
					    {
					     	    SQLStmt = SQLStmt + subSQL+" ";
                			
					    }
			  			else {

                        	    subSQL = subSQL.substring (0,subSQL.lastIndexOf(";"));
					      	    SQLStmt = SQLStmt + subSQL;
					    	    SQLStmt = SQLStmt.trim();

         					    // Selects are only read to the end with their rows discarded; all
         					    // other statements, including DDL, go through executeUpdate.
         					    if (SQLStmt.startsWith("select",0) || SQLStmt.startsWith("Select", 0) || SQLStmt.startsWith("SELECT", 0)) 
         					    {

        	      					rs = stmt.executeQuery(SQLStmt);
	      
        						// read through the result set without using the rows
        						while(rs.next()) 
        		
								{
								}
		
								rs.close();
		
							}
						
	 						else {
								stmt.executeUpdate(SQLStmt);
			 
 						}
						
						// The buffer is reset after each statement, and after a failure below, so
						// text never carries into the next statement.
						SQLStmt = "";
						
					
        			}
			  			}catch (SQLException sql){    		
                   			System.out.println( sql.getMessage() );
                   			System.out.println( sql.getSQLState() );
                   			System.out.println( sql.getErrorCode() );
				   			SQLStmt = "";					
              		}
              		catch(Exception e){
                   			System.out.println(e);
				   			SQLStmt = "";
              		}
    
      
         }

			
				// All done so end the transaction 
            System.out.println("End XA Resource");
			// Ends the association with success, then prepares and commits with onePhase false;
			// statements that failed earlier are simply not part of this work.
			xaRes.end(xid, javax.transaction.xa.XAResource.TMSUCCESS);
			System.out.println("Preapre XA resource");
			xaRes.prepare(xid);
    		System.out.println("Commit");
			xaRes.commit(xid, false);
			System.out.println("Close sql file");
			in.close();
			System.out.println("Close statement");
			stmt.close();
			
			// close connection and XA connection objects
    		System.out.println("Close connection");
            con.close();
			System.out.println("Colse xa connection");
            xaCon.close();

         }catch (SQLException sql){    
              System.out.println( sql.getMessage() );
              System.out.println( sql.getSQLState() );
              System.out.println( sql.getErrorCode() );
         }
         catch(Exception e){
              System.out.println(e);
    
         }
	
		
    
    
              // Reached after success or any caught failure, so the data source is released unless
              // binding failed and main returned early.
              try {
					//cleanup the created resources
                    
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
