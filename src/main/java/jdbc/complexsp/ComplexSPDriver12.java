/*
 * Inserts a number of random integers into the sourcedata table over JDBC, keeping its own
 * minimum, maximum and total as it goes. It then calls the mathproc stored procedure and checks
 * the procedure's four results against those figures. main reads its settings from system
 * properties, builds the URL, inserts and reads one result row, and myCompare decides each match
 * with a relative tolerance. Results go to standard output; bad settings or SQL errors exit with
 * code 1, and a missing driver class exits with 2.
 */
package jdbc.complexsp;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

public class ComplexSPDriver12 {
    

    /**
     * Relative tolerance for myCompare: values near 1,000,000 may differ by up to 50 and still
     * match.
     */
    public static final double  COMPARETHRESHOLD = 0.00005;
    public static final String driver = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
    
    /**
     * The login is the name of the operating-system user running the program, and the password is
     * empty.
     */
    public static String username = System.getProperty("user.name");
    public static String password = "";
    
    // This method compares two BigDecimal values.  There can be differences
    // between the values calculated in the program and those calculated
    // on the server.  These differences are acceptable; we'll go with a 
    // total correctness of 0.005%
    public static int myCompare(BigDecimal v1, BigDecimal v2) {
        
        int result = 0;
        double d1 = 0;
        double d2 = 0;
        double pct = 0; 
        
        // compareTo ignores scale, so 4 and 4.000 match here without the tolerance test.
        if (v1.compareTo(v2) != 0) {
            d1 = v1.doubleValue();
            d2 = v2.doubleValue();
            // The difference is taken relative to v1, or relative to v2 when v1 converts to zero;
            // with v1 = 0 and v2 = 3, pct is 1 and the values do not match.
            if (d1 == 0) {
                pct = Math.abs((d1-d2)/d2);
            }
            else {
                pct = Math.abs((d2-d1)/d1);
            }
            // Beyond the tolerance the sign of v1.compareTo(v2) is returned. For example, v1 =
            // 100.004 and v2 = 100 give pct of about 0.00004, under 0.00005, so the result is 0.
            if (pct > COMPARETHRESHOLD) {
                result = v1.compareTo(v2);
            }
            else {
                result = 0;
            }
        }
        else {
            
            // Match!
            
            result = 0;
        }
        
        return result;
        
    }
    
    public static void main(String []args) {
        
        String dbname = null;
        String service = null;
        String numRecordsText = null;
        int numRecords = 0;
        
        Connection con = null;
        CallableStatement cst = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        
        Random randomGen = new Random();
        String URL = null;
        
        int val = 0;
        double min = 0;
        double max = 0;
        double total = 0;
        double average = 0;
        
        BigDecimal progMin = null;
        BigDecimal progMax = null;
        BigDecimal progAverage = null;
        BigDecimal progTotal = null;
        
        BigDecimal spMin = null;
        BigDecimal spMax = null;
        BigDecimal spAverage = null;
        BigDecimal spTotal = null;
        
        try {
            
            // Get the dbname, service and numRecords
            
            dbname = System.getProperty("dbname","");
            service = System.getProperty("service","");
            // numrecords defaults to 100; dbname and service have no usable default.
            numRecordsText = System.getProperty("numrecords","100");
            
            // An empty dbname or service ends the run before any connection is made.
            if (dbname.equals("") || service.equals("")) {
                System.out.println("Database name and/or service not specified");
                System.exit(1);
            }
            
            try {
                // Zero, negative or non-numeric counts exit with code 1, so the average below
                // never divides by zero.
                numRecords = Integer.parseInt(numRecordsText);
                if (numRecords <= 0) {
                    System.out.println("Illegal number of records");
                    System.exit(1);
                }
            }
            catch (NumberFormatException nfe) {
                System.out.println("Illegal number of recordss: '" + numRecordsText + "'");
                System.exit(1);
            }
            
            // A numeric service is a port number, anything else a service name
            
            try {
                Integer.parseInt(service);
                URL = "jdbc:datadirect:openedge://localhost:" + service + ";databaseName=" + dbname;
            }
            catch (NumberFormatException nfe) {
                URL = "jdbc:datadirect:openedge://localhost:-1" + ";databaseName=" + dbname + ";serviceName=" + service;
            }
            
            
            // Load the driver
            
            Class.forName(driver);
            
            
            // Connect to the database
            
            con = DriverManager.getConnection(URL, username, password);
            
            // Create our insert prepared statement
            
            pst = con.prepareStatement("insert into sourcedata values (?)");
            
            // Begin inserting records
            
            for (int i = 0; i < numRecords; i++) {
                
                // Get a random integer
                
                val = randomGen.nextInt();
                // total is a double, so sums of ints stay exact while below 2^53 in magnitude;
                // with values 5, -3 and 10, total is 12, min -3, max 10 and average 4.
                total += val;
                // The i == 0 test seeds min and max from the first value; without it, min would
                // stay at its initial 0 when every value is positive.
                if (i == 0 || val < min) {
                    min = val;
                }
                if (i == 0 || val > max) {
                    max = val;
                }
                pst.setInt(1, val);
                pst.executeUpdate();
                
            }
            
            // JDBC commit throws in auto-commit mode, so it runs only when auto-commit is off;
            // otherwise each insert has already committed.
            if (!con.getAutoCommit()) {
                con.commit();
            }
            
            // Calculate the average
            
            average = total / numRecords;
            
            // new BigDecimal(double) keeps the exact binary value of each double, so the average
            // may carry many digits that the tolerance absorbs.
            progMin = new BigDecimal(min);
            progMax = new BigDecimal(max);
            progAverage = new BigDecimal(average);
            progTotal = new BigDecimal(total);
            
            // Columns 1 to 4 of the first result row are read as minimum, maximum, average and
            // total, in that order.
            cst = con.prepareCall("{call mathproc()}");
            rs = cst.executeQuery();
            rs.next();
            
            spMin = rs.getBigDecimal(1);
            spMax = rs.getBigDecimal(2);
            spAverage = rs.getBigDecimal(3);
            spTotal = rs.getBigDecimal(4);
            
            rs.close();
            
            if (myCompare(spMin, progMin) == 0) {
                System.out.println("Calculated minimum matches SP minimum");
            }
            else {
                System.out.println("Calculated minimum does not match SP minimum");
                System.out.println("Calculated: " + progMin.toString());
                System.out.println("Procedure: " + spMin.toString());
            }
            
            if (myCompare(spMax, progMax) == 0) {
                System.out.println("Calculated maximum matches SP maximum");
            }
            else {
                System.out.println("Calculated maximum does not match SP maximum");
                System.out.println("Calculated: " + progMax.toString());
                System.out.println("Procedure: " + spMax.toString());
            }
            
            if (myCompare(spAverage, progAverage) == 0) {
                System.out.println("Calculated average matches SP average");
            }
            else {
                System.out.println("Calculated average does not match SP average");
                System.out.println("Calculated: " + progAverage.toString());
                System.out.println("Procedure: " + spAverage.toString());
            }
            
            if (myCompare(spTotal, progTotal) == 0) {
                System.out.println("Calculated total matches SP total");
            }
            else {
                System.out.println("Calculated total does not match SP total");
                System.out.println("Calculated: " + progTotal.toString());
                System.out.println("Procedure: " + spTotal.toString());
            }
            
            
    	    // Close everything
            
            pst.close();
            cst.close();
            con.close();
      	
    	}
    	catch (SQLException ex) {
    	    // SQL failures print the state, message and vendor code with a stack trace and exit
    	    // with code 1.
    	    System.out.println("SQL Exception caught");
    	    System.out.println("SQLState:   " + ex.getSQLState());
    	    System.out.println("Message:    " + ex.getMessage());
    	    System.out.println("Error code: " + ex.getErrorCode());
    	    ex.printStackTrace();
    	    System.exit(1);
        }
    	catch (ClassNotFoundException cnfe) {
            
            System.out.println("Unable to instantiate driver");
            System.exit(2);
            
    	}
        
    }

}
