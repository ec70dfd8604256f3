/*
 * Opens a database connection from the settings in Common.getList() and asks DatabaseMetaData
 * which ANSI-92 SQL levels the driver claims: entry, full and intermediate. The constructor sets
 * up the connection that execute() later reads, and main runs them in that order. Each level is
 * one numbered case whose printed result sits beside the expected answer: true for entry level and
 * false for the other two. Nothing compares the two in code.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * This class tests three DatabaseMetaData  methods:
 * <p>
 *    1. supportsANSI92EntryLevelSQL()
 *    2. supportsANSI92FullSQL()
 *    3. supportsANSI92IntermediateSQL()
 */

public class tst80406 {

    private String url;
    private String username;
    private String password;
    private String driver;     //stores the name of the driver

    /**
     * Starts at 1 and is post-incremented by each case, giving case numbers 1, 2 and 3 under the
     * fixed test number.
     */
    private int caseNo = 1;    //counter variable
    private int testNo = 80406;  

    private Connection con;
    private Statement stmt;

    //constructor connects to the database
    public tst80406() { 
        // The first four entries are taken as driver class, URL, user name and password. A shorter
        // array throws ArrayIndexOutOfBoundsException here, before the try, so the exception
        // escapes the constructor.
        String[] list = Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3];

        try {
            // Loading the driver class by name lets it register itself with DriverManager ahead of
            // getConnection.
            Class.forName(driver);
            con = DriverManager.getConnection(url, username, password);
             System.out.println("connected to database.");
            con.setAutoCommit(false);
            stmt = con.createStatement();

        } catch (SQLException sql) {
            System.out.println (sql.getMessage());
            System.out.println (sql.getSQLState());
            System.out.println (sql.getErrorCode());
            Common.printStatus("FAILED");
        } catch (Exception e) {
            System.out.println (e);
            Common.printStatus("FAILED");
        }
    }

    public void execute() {
     
        try {
            // With a null con from a failed constructor, this call throws NullPointerException,
            // which skips all three cases and is only printed by the last handler.
            DatabaseMetaData dbmd = con.getMetaData();
        
            Common.printTest("DataBaseMetaData methods");
          
            // Separate try blocks keep one failing metadata call from stopping the cases after it,
            // and each failure prints its message, SQL state and vendor code.
            try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData",
                                  "supportsANSI92EntryLevelSQL()");
              
                Common.printOut(dbmd.supportsANSI92EntryLevelSQL());
                System.out.println("PASS IF result is true ");   
                   
	    } catch (SQLException sql1) {
                System.out.println (sql1.getMessage());
                System.out.println (sql1.getSQLState());
                System.out.println (sql1.getErrorCode());
                Common.printStatus("FAILED");
            }

            try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData",
                                  "supportsANSI92FullSQL()");
              
                Common.printOut(dbmd.supportsANSI92FullSQL());
                System.out.println("PASS IF result is false ");   
                   
	    } catch (SQLException sql2) {
                System.out.println (sql2.getMessage());
                System.out.println (sql2.getSQLState());
                System.out.println (sql2.getErrorCode());
                Common.printStatus("FAILED");
            }

            try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData",
                                  "supportsANSI92IntermediateSQL()");
              
                Common.printOut(dbmd.supportsANSI92IntermediateSQL());
                System.out.println("PASS IF result is false ");   
                   
	    } catch (SQLException sql3) {
                System.out.println (sql3.getMessage());
                System.out.println (sql3.getSQLState());
                System.out.println (sql3.getErrorCode());
                Common.printStatus("FAILED");
            }
       
        } catch (SQLException sql4) {
            // Catches an SQLException raised outside the per-case blocks, such as one from
            // getMetaData.
            System.out.println (sql4.getMessage());
            System.out.println (sql4.getSQLState());
            System.out.println (sql4.getErrorCode());
            Common.printStatus("FAILED");
        } catch (Exception ex) {
            System.out.println (ex);
        }
    }

    public static void main(String arg[])  {
            new tst80406().execute();
    }
}
