/*
 * Queries four DatabaseMetaData flags on whether cursors and statements stay open across commit
 * and rollback, and prints each answer with its expected value of true. The constructor reads the
 * settings from Common.getList and connects, but execute loads the driver and connects again,
 * replacing con before it fetches the metadata. Each case has its own try, so one failure does not
 * stop the rest.
 */
package jdbc.dbsys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * This class is to test the methods in DatabaseMetaData:
 * supportsOpenCursorsAcrossCommit, supportsOpenCursorsAcrossRollback,
 * supportsOpenStatementsAcrossCommit, 
 * supportsOpenStatementsAcrossRollback
 */

public class tst80409 {

    private String url;
    private String username;
    private String password;
    private String driver;

    /**
     * Numbers the four cases 1 to 4 through the post-increment at each printTestNo call.
     */
    private int caseNo=1;
    private int testNo=80409;

    private Connection con;
    private Statement stmt;

        /**
         * Settings come from the first four entries of Common.getList in the order driver, URL,
         * user name, password; an array with fewer than four entries throws before the try.
         */
        public tst80409() {

	        String[] list = Common.getList();
	        driver = list[ 0 ];
	        url = list[ 1 ];
	        username = list[ 2 ];
	        password = list[ 3 ];

                try {
			  Class.forName( driver );
			  con = DriverManager.getConnection( url, username, password );
			  System.out.println( "connected to database." );
			  //set autocommit off
			  con.setAutoCommit( false );
			  // Auto-commit is switched off on this first connection only; execute replaces con
			  // with a new connection, which uses JDBC's default of auto-commit enabled.
			  stmt = con.createStatement();
                }
                catch ( SQLException sql ) {
			  System.out.println( sql.getMessage() );
			  System.out.println( sql.getSQLState() );
			  System.out.println( sql.getErrorCode() );
			  Common.printStatus( "FAILED" );
                }
                catch ( Exception e ) {
			  System.out.println( e );
			  Common.printStatus( "FAILED" );
                }
	} //tst80409()

        public void execute() {

                try {

			// The driver load and connection are repeated here with the same settings, so the
			// cases run on a fresh connection even if the constructor's attempt failed. Once this
			// assignment runs, con no longer refers to the constructor's connection.
			Class.forName( driver );
			con = DriverManager.getConnection( url, username, password );
        			  
			//Now DataBaseMetaData methods
			DatabaseMetaData dbmd = con.getMetaData();

			Common.printTest( "DataBaseMetaData methods" );
			//start calling methods
		        try{
					Common.printTestNo( caseNo++, testNo );
					Common.printTest( "DatabaseMetaData" ,
					"supportsOpenCursorsAcrossCommit()" );       
					// Each answer is printed straight from the call without being stored; the line
					// after it states the expectation for the reader, and the code makes no
					// comparison.
					Common.printOut( dbmd.supportsOpenCursorsAcrossCommit() );
				System.out.println( "PASS IF result is true " );
		        }
		        catch( SQLException sql1 ){
					System.out.println( sql1.getMessage() );
					System.out.println( sql1.getSQLState() );
					System.out.println( sql1.getErrorCode() );
					Common.printStatus( "FAILED" );
		        }

        	        //start calling methods
	                try {
					Common.printTestNo( caseNo++, testNo );
					Common.printTest( "DatabaseMetaData" ,
					"supportsOpenCursorsAcrossRollback()" );       
					Common.printOut( dbmd.supportsOpenCursorsAcrossRollback() );
				System.out.println( "PASS IF result is true" );
	                }
	                catch( SQLException sql2 ){
					System.out.println( sql2.getMessage() );
					System.out.println( sql2.getSQLState() );
					System.out.println( sql2.getErrorCode() );
					Common.printStatus( "FAILED" );
	                }

			//start calling methods
	                try {
					Common.printTestNo( caseNo++, testNo );
					Common.printTest( "DatabaseMetaData" ,
					"supportsOpenStatementsAcrossCommit()" );       
					Common.printOut( dbmd.supportsOpenStatementsAcrossCommit() );
				System.out.println( "PASS IF result is true " );
	                }
	                catch( SQLException sql3 ){
					System.out.println( sql3.getMessage() );
					System.out.println( sql3.getSQLState() );
					System.out.println( sql3.getErrorCode() );
					Common.printStatus( "FAILED" );
	                }

	                //start calling methods
	                try {
					Common.printTestNo( caseNo++, testNo );
					Common.printTest( "DatabaseMetaData" ,
					"supportsOpenStatementsAcrossRollback()" );       
					Common.printOut( dbmd.supportsOpenStatementsAcrossRollback() );
				System.out.println( "PASS IF result is true " );
	                }
	                catch( SQLException sql4 ){
					System.out.println( sql4.getMessage() );
					System.out.println( sql4.getSQLState() );
					System.out.println( sql4.getErrorCode() );
					Common.printStatus( "FAILED" );
	                }
                } //try block
                catch( SQLException sql4 ) {

        	  	// Reached when connecting or getMetaData fails, in which case none of the four
        	  	// cases run. A missing driver class goes instead to the general catch below, which
        	  	// prints no FAILED status.
        	  	System.out.println( sql4.getMessage() );
        	  	System.out.println( sql4.getSQLState() );
        	  	System.out.println( sql4.getErrorCode() );
	        	Common.printStatus( "FAILED" );
                }
                catch( Exception ex ) {
		  
			System.out.println( ex );
                }
        } //execute()

        public static void main( String[] arg ){

                new tst80409().execute();

        } //main

} //class tst80409
