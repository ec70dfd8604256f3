package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/* Example 35:  Prepared Statements and the Cursor Cache 
   This application runs a prepared statement, then the same query as a
   plain statement, then the prepared statement again with a different
   parameter value.
*/

public class cache_steal_back {

   String driver;
   String url ;
   String userid;
   String passwd;

    public cache_steal_back() 
    {
	String[] list = jdbc.Common.Common.getList();
	driver = list[0];
	url = list[1];	
	userid = list[2];
	passwd = list[3];
        try {
            PreparedStatement pst = null;
            Class.forName(driver);

            // Connect to the database, turn off auto commit and use REPEATABLE READ
            Connection conn = DriverManager.getConnection(url, userid, passwd);
            System.out.println("connected to database.");
            conn.setAutoCommit(false);
            // REPEATABLE READ with auto commit off keeps the transaction open until the explicit
            // commit below.
            conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);

            // create query - note that query is not run at this point
            String prepd_query 
                = "Select EmpNum from Benefits where HealthCare = ?";
            pst = conn.prepareStatement(prepd_query);

            // run query once with the first parameter value
            for (int i = 1; i <= 1; i++)
            {
                // Choose parm value and set it
                String strParm = "Aetna PP";
                System.out.println("First prepared statement:");
                System.out.println("HealthCare = " + strParm);
                pst.setString(1, strParm);

                // run the query and get and display the results
                ResultSet rset = pst.executeQuery();
                // Clearing parameters after execute does not affect the open result set; the
                // parameter must be set again before the next run.
                pst.clearParameters();
                while (rset.next())
                    System.out.println(rset.getInt(1));
                rset.close();
            }
            
            // Ends the first transaction so that the plain statement runs in a new one.
            conn.commit();

            // Now, create a basic unprepared query statement, and run it.
            ResultSet rset = null;
            System.out.println("same statement, not prepared:");
            System.out.println("HealthCare =  HMO/PPO");
            // This is the same query text as the prepared one, with the value written in as a
            // literal.
            String stmt_query = "SELECT EmpNum  FROM benefits  WHERE  HealthCare = 'HMO/PPO'";
            Statement stmt = conn.createStatement();
            rset = stmt.executeQuery(stmt_query);
            while (rset.next())
                System.out.println(rset.getInt(1));
            rset.close();

            // Go back to running the prepared statement, with a parm that is a
            // substring of the earlier parm.
            System.out.println("First prepared statement, again, different parm:");
            // "Aetna" is a prefix of the earlier value, so it matches only rows equal to exactly
            // "Aetna", not those equal to "Aetna PP".
            String strParm = "Aetna";
            pst.setString(1, strParm);
            System.out.println("HealthCare = " + strParm);
            rset = pst.executeQuery();
            pst.clearParameters();
            while (rset.next())
                System.out.println(rset.getInt(1));

            // The last transaction is not committed before close, and the plain statement and last
            // result set are never closed on their own.
            conn.close();
        } catch (SQLException ex) {
            System.out.println("Message: " + ex.getMessage());
            System.out.println("SQLState: " + ex.getSQLState());
            System.out.println("Vendor:   " + ex.getErrorCode());
	}  catch (Exception e) {
	    // No detail of the exception is printed here.
	    System.out.println("Unexpected exception received");
	    System.out.println("Unexpected exception received");
	}
    }

    public static void main(String args[]) 
    {
        new cache_steal_back();
    }
}
