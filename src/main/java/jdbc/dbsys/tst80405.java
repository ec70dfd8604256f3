/*
 * Connects to a database using settings from Common.getList() and then asks DatabaseMetaData
 * whether ALTER TABLE can add and drop columns. The constructor opens the connection that
 * execute() reuses, so construction must come first, and main does both in that order. Each check
 * prints its case number, the method name, the driver's answer and the expected answer. No code
 * compares the two, so whoever reads the output decides pass or fail.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * This class tests two DatabaseMetaData  methods:
 * <p>
 *    1. supportsAlterTableWithAddColumn()
 *    2. supportsAlterTableWithDropColumn()
 */

public class tst80405 {

   private String url;
    private String username;
    private String password;
    private String driver;     //stores the name of the driver

    /**
     * Post-incremented by each check, so the first check is numbered 1 and the second 2.
     */
    private int caseNo = 1;    //counter variable
    private int testNo = 80405;  

    private Connection con;
    private Statement stmt;

    //constructor connects to the database
    public tst80405() { 
        // Indexes 0 to 3 are read as driver class, URL, user name and password, so the returned
        // array needs at least four entries.
        String[] list = Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3]; 

        try {
            // Loading the driver class by name lets it register with DriverManager before
            // getConnection looks for a matching driver.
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
            // If the constructor failed, con is still null, so this throws a NullPointerException
            // that the final Exception handler prints without a FAILED status.
            DatabaseMetaData dbmd = con.getMetaData();
        
            Common.printTest("DataBaseMetaData methods");
          
            // Each check has its own try, so an SQLException from the first still lets the second
            // run.
            try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData",
                                  "supportsAlterTableWithAddColumn()");
              
                boolean flag = dbmd.supportsAlterTableWithAddColumn();
                Common.printOut( flag );
                System.out.println("PASS IF result is false" );   
                   
	    } catch (SQLException sql1) {
                System.out.println (sql1.getMessage());
                System.out.println (sql1.getSQLState());
                System.out.println (sql1.getErrorCode());
                Common.printStatus("FAILED");
            }

            try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData",
                                  "supportsAlterTableWithDropColumn()");
              
                boolean flag = dbmd.supportsAlterTableWithDropColumn();
                Common.printOut( flag );
                System.out.println("PASS IF result is false ");   
                   
	    } catch (SQLException sql2) {
                System.out.println (sql2.getMessage());
                System.out.println (sql2.getSQLState());
                System.out.println (sql2.getErrorCode());
                Common.printStatus("FAILED");
            }
    
        } catch (SQLException sql3) {
            System.out.println (sql3.getMessage());
            System.out.println (sql3.getSQLState());
            System.out.println (sql3.getErrorCode());
            Common.printStatus("FAILED");
        } catch (Exception ex) {
            System.out.println (ex);
        }
    }

    public static void main(String arg[])  {
            new tst80405().execute();
    }
}
