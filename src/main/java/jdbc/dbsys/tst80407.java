/*
 * Connects to a database with settings from Common.getList() and runs nine DatabaseMetaData checks
 * on catalog support and naming. Five are yes/no questions about where catalog names may appear;
 * the rest read the catalog separator, the catalog term, whether the catalog comes first in a
 * qualified name, and the search-string escape. The constructor sets up the connection that
 * execute() then reads, so main builds the object before calling execute(). Each check prints a
 * case number, the method name, the driver's value and the expected value as text, and no code
 * compares them.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * This class tests 9  DatabaseMetaData  methods:
 * <p>
 * 1. supportsCatalogsInDataManipulation()
 * 2. supportsCatalogsInIndexDefinitions()
 * 3. supportsCatalogsInPrivilegeDefinitions()
 * 4. supportsCatalogsInProcedureCalls()
 * 5. supportsCatalogsInTableDefinitions()
 * 6. getCatalogSeparator()
 * 7. getCatalogTerm()
 * 8. isCatalogAtStart()
 * 9. getSearchStringEscape()
 */

public class tst80407 {


   private String url;
    private String username;
         private String password;
    private String driver;     //stores the name of the driver

    /**
     * Incremented after each use, so the nine cases are numbered 1 through 9 in the order they
     * appear in execute().
     */
    private int caseNo = 1;    //counter variable
    private int testNo = 80407;  

    private Connection con;
    private Statement stmt;

    //constructor connects to the database
    public tst80407() { 
        // Entries 0 to 3 become driver, URL, user name and password. This runs before the try, so
        // a short array or a failing call here leaves the constructor with an exception rather
        // than a printed FAILED.
        String[] list = Common.getList();
        driver = list[0];
        url = list[1];
        username = list[2];
        password = list[3];

        try {
            // Loading the class by name gives the driver the chance to register with DriverManager
            // before the connection is requested.
            Class.forName(driver);
            con = DriverManager.getConnection(url, username, password);
             System.out.println("connected to database.");
            con.setAutoCommit(false);
            stmt = con.createStatement();

        } catch (SQLException sql) {
            // A connection failure is only printed, leaving con null for execute() to find.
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
            // A null con makes this throw NullPointerException, which bypasses all nine cases and
            // ends in the last handler with no FAILED status.
            DatabaseMetaData dbmd = con.getMetaData();
        
            Common.printTest("DataBaseMetaData methods");
          
            // Every case sits in its own try, so an SQLException from one metadata call is printed
            // with its state and code, and the next case still runs.
            try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData",
                                  "supportsCatalogsInDataManipulation()");
                
                // This is the first of five boolean checks, all expected false. They ask whether a
                // catalog name may qualify objects in data manipulation, index definition,
                // privilege definition, procedure call and table definition statements.
                Common.printOut(dbmd.supportsCatalogsInDataManipulation());
                System.out.println("PASS IF result is false ");   
                   
	    } catch (SQLException sql1) {
                System.out.println (sql1.getMessage());
                System.out.println (sql1.getSQLState());
                System.out.println (sql1.getErrorCode());
                Common.printStatus("FAILED");
            }

            try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData",
                                  "supportsCatalogsInIndexDefinitions()");
                
                Common.printOut(dbmd.supportsCatalogsInIndexDefinitions());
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
                                  "supportsCatalogsInPrivilegeDefinitions()");
               
                Common.printOut(dbmd.supportsCatalogsInPrivilegeDefinitions());                
                System.out.println("PASS IF result is false ");   
                   
	    } catch (SQLException sql3) {
                System.out.println (sql3.getMessage());
                System.out.println (sql3.getSQLState());
                System.out.println (sql3.getErrorCode());
                Common.printStatus("FAILED");
            }

            try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData",
                                  "supportsCatalogsInProcedureCalls()");
                
                Common.printOut(dbmd.supportsCatalogsInProcedureCalls());
                System.out.println("PASS IF result is false ");   
                   
	    } catch (SQLException sql4) {
                System.out.println (sql4.getMessage());
                System.out.println (sql4.getSQLState());
                System.out.println (sql4.getErrorCode());
                Common.printStatus("FAILED");
            }
 
             try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData",
                                  "supportsCatalogsInTableDefinitions()");
               
                Common.printOut(dbmd.supportsCatalogsInTableDefinitions());                
                System.out.println("PASS IF result is false ");   
                   
	    } catch (SQLException sql5) {
                System.out.println (sql5.getMessage());
                System.out.println (sql5.getSQLState());
                System.out.println (sql5.getErrorCode());
                Common.printStatus("FAILED");
            }

             try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData", "getCatalogSeparator()");
               
                Common.printOut(dbmd.getCatalogSeparator());                
                System.out.println("PASS IF result is: (empty string)");   
                   
	    } catch (SQLException sql6) {
                System.out.println (sql6.getMessage());
                System.out.println (sql6.getSQLState());
                System.out.println (sql6.getErrorCode());
                Common.printStatus("FAILED");
            }

             try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData", "getCatalogTerm()");
                
                // This is expected to be empty like the separator before it, so both naming checks
                // pass only when the driver reports no catalog wording.
                Common.printOut(dbmd.getCatalogTerm());                
                System.out.println("PASS IF result is  (empty string)");   
                   
	    } catch (SQLException sql7) {
                System.out.println (sql7.getMessage());
                System.out.println (sql7.getSQLState());
                System.out.println (sql7.getErrorCode());
                Common.printStatus("FAILED");
            }

             // Unlike the other cases, this one also catches any non-SQL exception, prints it and
             // moves on to the last case. Elsewhere such an exception jumps to the outer handler
             // and skips every case after it.
             try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData", "isCatalogAtStart()");
                
                Common.printOut(dbmd.isCatalogAtStart());                
                System.out.println("PASS IF result is false");   
                   
	    } catch (SQLException sql8) {
                System.out.println (sql8.getMessage());
                System.out.println (sql8.getSQLState());
                System.out.println (sql8.getErrorCode());
                Common.printStatus("FAILED");
            }
            catch (Exception ex) {
               System.out.println (ex);
            }

             try { 
                Common.printTestNo( caseNo++, testNo );
                Common.printTest( "DatabaseMetaData", "getSearchStringEscape()");
                
               Common.printOut(dbmd.getSearchStringEscape());                
                // The doubled backslash in the Java literal prints as one backslash, which is the
                // expected escape character.
                System.out.println("PASS IF result is \\ ");   
                   
	     } catch (SQLException sql9) {
                System.out.println (sql9.getMessage());
                System.out.println (sql9.getSQLState());
                System.out.println (sql9.getErrorCode());
                Common.printStatus("FAILED");
            }
                      
        } catch (SQLException sql10) {
            // Handles an SQLException thrown outside the per-case blocks, such as one from
            // getMetaData.
            System.out.println (sql10.getMessage());
            System.out.println (sql10.getSQLState());
            System.out.println (sql10.getErrorCode());
            Common.printStatus("FAILED");
        } catch (Exception ex) {
            // Non-SQL exceptions from any case except isCatalogAtStart land here, ending the run
            // without a FAILED status.
            System.out.println (ex);
        }
    }

    public static void main(String arg[])  {
            new tst80407().execute();
    }
}
