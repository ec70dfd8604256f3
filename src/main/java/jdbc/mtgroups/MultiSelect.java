/*
 * Runs, in one of several threads that share the static syncPoint, a semicolon-separated list of
 * SQL statements and logs their results. The constructor joins syncPoint. run reads connection
 * details and the query list from argList, checks them and connects with auto-commit off. It calls
 * syncPoint.rendezvous after connecting, after all statements and after the commit, then leaves.
 * Each outcome ends the JVM through System.exit with its own code: 0 on success, 1 for missing
 * parameters, 3 for SQL errors, 4 when the driver class is absent and 5 otherwise.
 */
package jdbc.mtgroups;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class MultiSelect extends ThreadParent {
    /**
     * Shared by every MultiSelect instance; each constructor joins it, and a run that succeeds
     * leaves it at the end.
     */
    static Rendezvous syncPoint = new Rendezvous();

    public MultiSelect() {
        syncPoint.join();
    }

    @Override
    public void run() {
    	// The driver class comes from the DRIVER system property, with a built-in class name as
    	// the default.
    	String driver = System.getProperty("DRIVER", "com.ddtek.jdbc.openedge.OpenEdgeDriver");
    	String username = null;
        String password = null;
        String hostname = "localhost";
        String service = null;
        String dbname = null;
        String URL = null;
        Connection con = null;
        PreparedStatement pst = null;
        Statement st = null;
        ResultSet rs = null;
        File file = null;
        PrintStream printStream = null;
        int count = 0;
        String querystring = null;
        String phase = "";
        String errorString = "Usage: Missing parameters:";
        
        dbname = (String) argList.get("$dbname");
        service = (String) argList.get("$service");
        username = (String) argList.get("username");
        password = (String) argList.get("password");
        querystring = (String) argList.get("querystring");
        logMessage("\nFrom getArguments: \n" + "username: "
                + username + " \n" + "password: " + (password != null ? "********" : null)
                + " \n" + "dbname: " + dbname + " \n"
                + "host: " + hostname + " \n" + "service: "
                + service + " \n" + "sqlquery: "
                + querystring + "\n" + "ThreadID: "
                + threadID + "\n");
		// After these defaults username and password are never null and hostname is fixed, so in
		// practice only dbname, service or querystring can fail the check below.
		if (username == null) {
			username = System.getProperty("user.name");
		}
		if (hostname == null)
            hostname = "localhost";

        if (password == null)
            password = "";

        if (dbname != null && service != null && username != null && password != null && hostname != null
                && querystring != null) {
            logMessage("In Validate Arguments");
            logMessage("Username: " + username);
            logMessage("Password: " + "********");
            logMessage("Database: " + dbname);
            logMessage("Host:     " + hostname);
            logMessage("Service:  " + service);
            logMessage("Sqlquery: " + querystring);
            logMessage("Thread: " + threadID);
        } else {
			// Example: with dbname and querystring absent the log gets Usage: Missing parameters:
			// dbname sqlquery, and the JVM exits with code 1.
			if (dbname == null)
				errorString += " dbname";
			if (service == null)
				errorString += " service";
			if (hostname == null)
				errorString += " hostname";
			if (username == null)
				errorString += " username";
			if (password == null)
				errorString += " password";
			if (querystring == null)
				errorString += " sqlquery";
			logMessage(errorString);
			System.exit(1);
        }
        try {
            URL = "jdbc:datadirect:openedge://" + hostname + ":" + service + ";databaseName=" + dbname;
			Class.forName(driver);
			phase = "Creating Connection..";
            con = DriverManager.getConnection(URL, username, password);
            // Auto-commit is off, so all statements run in one transaction that ends with the
            // commit after the second rendezvous.
            con.setAutoCommit(false);
            phase = "Creating Statement..";
            boolean flag = false;
            syncPoint.rendezvous();
            // Example: Set Rowcount 5;Show Rowcount;select * from t splits into three statements
            // run in that order; pieces are not trimmed before the Set test.
            String str[] = querystring.split(";");
            for(int i=0; i<str.length;i++){
            	pst = con.prepareStatement(str[i].toString());
            	phase = "Executing query :" + str[i];
            	rs = null;
            	// Statements beginning exactly with Set run through execute on a new Statement and
            	// leave rs null, so no result handling follows; everything else runs as a query on
            	// st, which is created only if none exists yet.
            	if (str[i].startsWith("Set")) {
            		st = con.createStatement();
            		st.execute(str[i].toString());
				} else {
					if (st == null)
						st = con.createStatement();
					rs = st.executeQuery(str[i].toString());
				}
            	if(rs != null){
            		// Trimmed text is tested here, so a piece such as ' Set Rowcount 5' with a
            		// leading space is run as a query above, but its result is skipped.
            		if(!(str[i].trim().startsWith("Set Rowcount"))){
            			if(str[i].trim().startsWith("Show Rowcount"))
            			{
                     	   // Show Rowcount results are logged column by column as name:=value,
                     	   // with <NULL> for SQL nulls.
                     	   while (rs.next()) {
                     		   for (int k = 1; k <=rs.getMetaData().getColumnCount() ; k++) {
                                    String ColName = rs.getMetaData().getColumnName(k);
                                    String colValue = ((rs.getString(k) != null) ? rs.getString(k).toString() : "<NULL>");
                                    logMessage(ColName + ":=" + colValue + "\t");
                                } 

                     	   }
            			}
            			else{
                     	   while (rs.next()) {

                     		   // count is not reset between statements, so two queries returning 3
                     		   // and 4 rows log Rows returned :3 and then :7.
                     		   count++;
                     	   }
                        	logMessage( "Rows returned :"+ count);

            			}
            		}
            		if(rs!=null)
            			rs.close();
            	}            			
            }
			syncPoint.rendezvous();
            con.commit();
            syncPoint.rendezvous();
            syncPoint.leave();
            if (!st.isClosed())
                st.close();

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException se) {
                    logMessage("Error closing the connection");
                }
            }

            // System.exit ends the whole JVM, not just this thread, so any other threads still
            // running stop here too.
            System.exit(0);                
                        
        } catch (SQLException ex) {
            System.err.println("Program failed while " + phase);
            System.err.println("SQLState:   " + ex.getSQLState());
            System.err.println("Message:    " + ex.getMessage());
            System.err.println("Error code: " + ex.getErrorCode());

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException se) {
                    logMessage("Error closing the connection");
                }
            }

            System.exit(3);
        } catch (ClassNotFoundException fex) {
            logMessage("Unable to instantiate JDBC driver");
            fex.printStackTrace();
            System.exit(4);
        } catch (Exception e) {
            logMessage("Unexpected exception received");
            e.printStackTrace();
            System.exit(5);
        }
    }
}
