/*
 * Runs a file of SQL statements against a database over one JDBC connection, then stays connected
 * until a file named signalflag appears in the working directory. The driver class, URL, user and
 * password come from the DRIVER, URL, USER and PASSWD system properties. Auto-commit is turned
 * off, so the statements that succeed share one transaction, which is committed only after the
 * signal file is found.
 */
package jdbc.sqlide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class sqlwait {

    public static void main(String argv[]) {
      String SQL_FILE = "";
  

      if(argv.length==1){
          SQL_FILE = argv[0];
        }else	{
          System.out.println("Usage: sqlwait <procedure sqlfile>");
	  System.exit(1);
          }
     
        try {
            ResultSet rs  = null;
            Statement stmt = null;
            String driver = System.getProperty("DRIVER");
            String url = System.getProperty("URL");
            String user = System.getProperty("USER");
            String passwd = System.getProperty("PASSWD");
            
            String SQLStmt = "";
            String subSQL = "";
	    String str = "";
	    String localString = "";
	    int localType = 0;
	   
            File fsignal = new File("signalflag");

            Class.forName(driver);
            System.out.println("Start connection");
            Connection con = DriverManager.getConnection(url, user, passwd);
            System.out.println("connected to database.");
            con.setAutoCommit(false);
	      stmt = con.createStatement();		
			
            BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));
            // Lines are joined with a space until a trimmed line ends in a semicolon. For example,
            // "insert into t" then "values (1);" becomes "insert into t values (1)".
            while( (str = in.readLine()) != null) {	
                try {
                    subSQL = str.trim();
		    if (!subSQL.endsWith(";")) {	   
                        SQLStmt = SQLStmt + subSQL + " ";
			continue;
                    }
                    // Only the last semicolon is cut, so a line ending "a;;" leaves "a;" in the
                    // statement.
                    subSQL = subSQL.substring(0, subSQL.lastIndexOf(";"));
                    SQLStmt = SQLStmt + subSQL;
                    // The statement is trimmed before it is sent. Its case, string literals
                    // included, is kept.
                    SQLStmt = SQLStmt.trim();
		    System.out.println(SQLStmt);
	      
		    // SELECT results are read to the end and discarded; any other statement goes through
		    // executeUpdate.
		    if (SQLStmt.toLowerCase().startsWith("select", 0)) {
		        rs = stmt.executeQuery(SQLStmt);//ignore the result
                        while (rs.next());
			rs.close();
		    }else {
                        stmt.executeUpdate(SQLStmt);
                    }
	            SQLStmt = "";

	        } catch(SQLException sql) {
                    System.out.println(sql.getMessage());
		    System.out.println(sql.getSQLState());
		    System.out.println(sql.getErrorCode());
		    SQLStmt = "";
	        } catch (Exception e) {
                    System.out.println(e);
		    SQLStmt = "";
                } 
	    }	
	    System.out.println("Done executing, now wait til signal to stop");
	    // Polls for the signal file every five seconds. An interrupt is printed and the wait
	    // continues.
	    while ( !fsignal.exists() ) {
                try {
                    Thread.sleep(5000, 0);
                } catch ( InterruptedException x ) {
                    System.out.println("interrupted while sleeping");
                }	  
            }
	    System.out.println("Found signal, disconect out of the db");
	    in.close();
	    stmt.close();
	    con.commit();
	    con.close();
        } catch(SQLException sql) {
            System.out.println(sql.getMessage());
    	    System.out.println(sql.getSQLState());
	    System.out.println(sql.getErrorCode());
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
