/*
 * Runs a fixed sequence of DatabaseMetaData capability queries against one database connection and
 * prints each answer next to the value it is expected to have. The constructor reads the driver,
 * URL and credentials from Common.getList, loads the driver and opens the connection, and execute
 * must run after it. execute fetches the metadata object once and walks through the cases in
 * order. Each case prints a running case number with testNo, the method under test, the returned
 * value and the expected value as text, and the code itself never compares the two. A failing call
 * prints the SQLException details and a FAILED status, and most cases have their own try, so later
 * cases still run.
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
 * supportsColumnAliasing, supportsConvert, supportsCoreSQLGrammar,
 * supportsCorrelatedSubqueries, supportsExtendedSQLGrammar,
 * supportsFullOuterJoins, supportsExpressionsInOrderBy, supportsGroupBy,
 * supportsGroupByBeyondSelect, supportsGroupByUnrelated,
 * supportsIntegrityEnhancementFacility, supportsLikeEscapeClause,
 * supportsLimitedOuterJoins, supportsMinimumSQLGrammar,
 * supportsOrderByUnrelated, supportsOuterJoins,
 * supportsPositionedDelete, supportsPositionedUpdate,
 * supportsSelectForUpdate, supportsSubqueriesInComparisons,
 * supportsSubqueriesInExists, supportsSubqueriesInIns,
 * supportsSubqueriesInQuantifieds, supportsUnion,
 * supportsUnionAll, getSQLKeywords, getTypeInfo
 */

public class tst80408 {
        
    /**
     * Connection settings, filled once by the constructor from the first four entries of
     * Common.getList and read only there.
     */
    private String url;
    private String username;
    private String password;
    private String driver;

    /**
     * Running case number shown with each result. It is post-incremented at every printTestNo
     * call, so the first case prints as 1 and, when every call is reached, the last case
     * (getTypeInfo) prints as 38.
     */
    private int caseNo=1;
    /**
     * Fixed number passed along with every case number to Common.printTestNo.
     */
    private int testNo=80408;

    /**
     * Set in the constructor and used by execute to obtain the metadata; it stays null if the
     * connection attempt fails.
     */
    private Connection con;
    private Statement stmt;
    /**
     * Holds only the latest boolean answer; every supports case overwrites it before printing, so
     * no earlier value is ever read.
     */
    private boolean flag = false;

    /**
     * Takes the settings by position: entry 0 is the driver class name, 1 the JDBC URL, 2 the user
     * name and 3 the password. The array must hold at least four entries, and because these reads
     * come before the try, a shorter array throws out of the constructor instead of reaching the
     * catch blocks.
     */
    public tst80408() {

        String[] list = Common.getList();
        driver = list[ 0 ];
        url = list[ 1 ];
        username = list[ 2 ];
        password = list[ 3 ];

        try {
                  // Loading the driver class by name lets DriverManager find it; a missing class
                  // raises ClassNotFoundException, which the general Exception catch below
                  // handles.
                  Class.forName( driver );
                  // On failure this throws before con is assigned, leaving con null and
                  // auto-commit untouched.
                  con = DriverManager.getConnection( url, username, password );
                  System.out.println( "connected to database." );
		  //set autocommit off
                  con.setAutoCommit( false );
		  // Auto-commit is switched off before the statement is made, so any work on this
		  // connection stays in an open transaction until it is committed or rolled back.
		  stmt = con.createStatement();
        }
        catch ( SQLException sql ) {
                  // SQL failures print the message, SQLState and vendor error code before the
                  // status line. The object is still constructed, so execute runs afterwards with
                  // whatever con holds.
                  System.out.println( sql.getMessage() );
                  System.out.println( sql.getSQLState() );
                  System.out.println( sql.getErrorCode() );
                  Common.printStatus( "FAILED" );
        }
        catch ( Exception e ) {
                  // Covers non-SQL failures such as ClassNotFoundException from loading the
                  // driver; only the exception's string form is printed.
                  System.out.println( e );
                  Common.printStatus( "FAILED" );
        }

    }

	/**
	 * Every case follows the same order: print the case number, print the method name, call the
	 * method, print the result, then print the expected value. Because caseNo is incremented
	 * before the call, a case that throws still uses up its number.
	 */
	public void execute() {

	    //main method body begins here
	    try {

		// DataBase connection is made in constructor

	        //Now DataBaseMetaData methods
		DatabaseMetaData dbmd = con.getMetaData();

		// The metadata object is fetched once just above and shared by all cases. If con is null,
		// that fetch throws NullPointerException, which skips every case and lands in the final
		// catch.
		Common.printTest( "DataBaseMetaData methods" );
		//start calling methods
		try{
			// Each case sits in its own try, so an SQLException here, for example from a driver
			// that does not implement the method, is reported and execution continues with the
			// next case.
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsColumnAliasing()" );       
			// The answer is printed as returned; the line after it only states the expected value
			// for whoever reads the output.
			flag = dbmd.supportsColumnAliasing();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql1 ){
			System.out.println( sql1.getMessage() );
			System.out.println( sql1.getSQLState() );
			System.out.println( sql1.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsConvert()" );       
			// The no-argument form asks whether the CONVERT scalar function is supported at all;
			// the pairs below ask about specific source and target java.sql.Types codes.
			flag = dbmd.supportsConvert();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql2 ){
			System.out.println( sql2.getMessage() );
			System.out.println( sql2.getSQLState() );
			System.out.println( sql2.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			// Unlike the other cases, all eleven conversion pairs share this single try, so one
			// SQLException skips every remaining pair. For example, if the BIGINT to DOUBLE call
			// (case 7) throws, cases 8 to 13 are skipped and caseNo stays at 8, so
			// supportsCoreSQLGrammar is then printed as case 8 instead of 14.
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsConvert(Types.BIGINT, Types.DECIMAL)" );       
			// Arguments are the source type first and the target type second, as java.sql.Types
			// codes. The first eight pairs convert a numeric type to another numeric type or to a
			// character type, and all are expected to be supported.
			flag = dbmd.supportsConvert( java.sql.Types.BIGINT, java.sql.Types.DECIMAL );
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );

			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsConvert(Types.TINYINT, Types.FLOAT)" );       
			flag = dbmd.supportsConvert( java.sql.Types.TINYINT, java.sql.Types.FLOAT );
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );

			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" , 
				"supportsConvert(Types.SMALLINT, Types.REAL)" );      
			flag = dbmd.supportsConvert( java.sql.Types.SMALLINT, java.sql.Types.REAL );
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );

			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsConvert(Types.INTEGER, Types.LONGVARCHAR)" );       
			flag = dbmd.supportsConvert( java.sql.Types.INTEGER, java.sql.Types.LONGVARCHAR );
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );

			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsConvert(Types.BIGINT, Types.DOUBLE)" );       
			flag = dbmd.supportsConvert( java.sql.Types.BIGINT, java.sql.Types.DOUBLE );
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );

			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsConvert(Types.REAL, Types.CHAR)" );       
			flag = dbmd.supportsConvert( java.sql.Types.REAL, java.sql.Types.CHAR );
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );

			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsConvert(Types.DOUBLE, Types.TINYINT)" );       
			flag = dbmd.supportsConvert( java.sql.Types.DOUBLE, java.sql.Types.TINYINT );
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );

			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsConvert(Types.FLOAT, Types.DECIMAL)" );       
			flag = dbmd.supportsConvert( java.sql.Types.FLOAT, java.sql.Types.DECIMAL );
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );

			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsConvert(Types.TIME, Types.DECIMAL)" );       
			// The last three pairs, a time or date value to a number and binary data to an
			// integer, are expected to be reported as unsupported.
			flag = dbmd.supportsConvert( java.sql.Types.TIME, java.sql.Types.DECIMAL );
		        Common.printOut( flag );
			System.out.println( "PASS IF result is false " );

			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsConvert(Types.DATE, Types.FLOAT)" );       
			flag = dbmd.supportsConvert( java.sql.Types.DATE, java.sql.Types.FLOAT );
		        Common.printOut( flag );
			System.out.println( "PASS IF result is false " );

			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsConvert(Types.BINARY, Types.INTEGER)" );       
			flag = dbmd.supportsConvert( java.sql.Types.BINARY, java.sql.Types.INTEGER );
		        Common.printOut( flag );
			System.out.println( "PASS IF result is false " );
		}
		catch( SQLException sql3 ){
			// Reached from any pair in the block above. The status line does not say which pair
			// failed, but the last case number printed before it does, since printTestNo runs
			// before each call.
			System.out.println( sql3.getMessage() );
			System.out.println( sql3.getSQLState() );
			System.out.println( sql3.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsCoreSQLGrammar()" );       
			flag = dbmd.supportsCoreSQLGrammar();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql4 ){
			System.out.println( sql4.getMessage() );
			System.out.println( sql4.getSQLState() );
			System.out.println( sql4.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsCorrelatedSubqueries()" );       
			flag = dbmd.supportsCorrelatedSubqueries();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql5 ){
			System.out.println( sql5.getMessage() );
			System.out.println( sql5.getSQLState() );
			System.out.println( sql5.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsExtendedSQLGrammar()" );       
			flag = dbmd.supportsExtendedSQLGrammar();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql6 ){
			System.out.println( sql6.getMessage() );
			System.out.println( sql6.getSQLState() );
			System.out.println( sql6.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsFullOuterJoins()" );       
			flag = dbmd.supportsFullOuterJoins();
		        Common.printOut( flag );
			// One of the two standalone cases expected to return false. When every earlier case
			// runs, full outer joins here are expected to be unsupported, while limited outer
			// joins (case 24) and outer joins in general (case 27) are expected to be supported.
			System.out.println( "PASS IF result is false " );
		}
		catch( SQLException sql7 ){
			System.out.println( sql7.getMessage() );
			System.out.println( sql7.getSQLState() );
			System.out.println( sql7.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsExpressionsInOrderBy()" );       
			flag = dbmd.supportsExpressionsInOrderBy();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql8 ){
			System.out.println( sql8.getMessage() );
			System.out.println( sql8.getSQLState() );
			System.out.println( sql8.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsGroupBy()" );       
			flag = dbmd.supportsGroupBy();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql9 ){
			System.out.println( sql9.getMessage() );
			System.out.println( sql9.getSQLState() );
			System.out.println( sql9.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsGroupByBeyondSelect()" );       
			flag = dbmd.supportsGroupByBeyondSelect();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql10 ){
			System.out.println( sql10.getMessage() );
			System.out.println( sql10.getSQLState() );
			System.out.println( sql10.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsGroupByUnrelated()" );       
			flag = dbmd.supportsGroupByUnrelated();
		        Common.printOut( flag );
			// Expected false here, while case 20 expects true. GROUP BY may use columns beyond the
			// select list as long as it also names all the selected ones, but not columns wholly
			// unrelated to it.
			System.out.println( "PASS IF result is false " );
		}
		catch( SQLException sql11 ){
			System.out.println( sql11.getMessage() );
			System.out.println( sql11.getSQLState() );
			System.out.println( sql11.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsIntegrityEnhancementFacility()" );       
			flag = dbmd.supportsIntegrityEnhancementFacility();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql12 ){
			System.out.println( sql12.getMessage() );
			System.out.println( sql12.getSQLState() );
			System.out.println( sql12.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsLikeEscapeClause()" );       
			flag = dbmd.supportsLikeEscapeClause();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql13 ){
			System.out.println( sql13.getMessage() );
			System.out.println( sql13.getSQLState() );
			System.out.println( sql13.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsLimitedOuterJoins()" );       
			flag = dbmd.supportsLimitedOuterJoins();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql14 ){
			System.out.println( sql14.getMessage() );
			System.out.println( sql14.getSQLState() );
			System.out.println( sql14.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsMinimumSQLGrammar()" );       
			flag = dbmd.supportsMinimumSQLGrammar();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql15 ){
			System.out.println( sql15.getMessage() );
			System.out.println( sql15.getSQLState() );
			System.out.println( sql15.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsOrderByUnrelated()" );       
			flag = dbmd.supportsOrderByUnrelated();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql16 ){
			System.out.println( sql16.getMessage() );
			System.out.println( sql16.getSQLState() );
			System.out.println( sql16.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsOuterJoins()" );       
			flag = dbmd.supportsOuterJoins();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql17 ){
			System.out.println( sql17.getMessage() );
			System.out.println( sql17.getSQLState() );
			System.out.println( sql17.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsPositionedUpdate()" );       
			flag = dbmd.supportsPositionedUpdate();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql18 ){
			System.out.println( sql18.getMessage() );
			System.out.println( sql18.getSQLState() );
			System.out.println( sql18.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsPositionedDelete()" );       
			flag = dbmd.supportsPositionedDelete();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql19 ){
			System.out.println( sql19.getMessage() );
			System.out.println( sql19.getSQLState() );
			System.out.println( sql19.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsSelectForUpdate()" );       
			flag = dbmd.supportsSelectForUpdate();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql20 ){
			System.out.println( sql20.getMessage() );
			System.out.println( sql20.getSQLState() );
			System.out.println( sql20.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsSubqueriesInCompariaons()" );       
			flag = dbmd.supportsSubqueriesInComparisons();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql21 ){
			System.out.println( sql21.getMessage() );
			System.out.println( sql21.getSQLState() );
			System.out.println( sql21.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsSubqueriesInExists()" );       
			flag = dbmd.supportsSubqueriesInExists();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql22 ){
			System.out.println( sql22.getMessage() );
			System.out.println( sql22.getSQLState() );
			System.out.println( sql22.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsSubqueriesInIns()" );       
			flag = dbmd.supportsSubqueriesInIns();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql23 ){
			System.out.println( sql23.getMessage() );
			System.out.println( sql23.getSQLState() );
			System.out.println( sql23.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsSubqueriesInQuantifieds()" );       
			flag = dbmd.supportsSubqueriesInQuantifieds();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql24 ){
			System.out.println( sql24.getMessage() );
			System.out.println( sql24.getSQLState() );
			System.out.println( sql24.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsUnion()" );       
			flag = dbmd.supportsUnion();
		        Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql25 ){
			System.out.println( sql25.getMessage() );
			System.out.println( sql25.getSQLState() );
			System.out.println( sql25.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		//start calling methods
		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"supportsUnionAll()" );       
			flag = dbmd.supportsUnionAll();
	        	Common.printOut( flag );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql26 ){
			System.out.println( sql26.getMessage() );
			System.out.println( sql26.getSQLState() );
			System.out.println( sql26.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"getSQLKeywords()" );       
	        	// This case prints a string rather than a boolean: the keyword list returned by
	        	// the driver is passed straight to Common.printOut.
	        	Common.printOut( dbmd.getSQLKeywords() );
			System.out.println( "PASS IF result is true " );
		}
		catch( SQLException sql27 ){
			System.out.println( sql27.getMessage() );
			System.out.println( sql27.getSQLState() );
			System.out.println( sql27.getErrorCode() );
			Common.printStatus( "FAILED" );
		}

		try{
			Common.printTestNo( caseNo++, testNo );
			Common.printTest( "DatabaseMetaData" ,
				"getTypeInfo()" );       
	        	// The last case hands the ResultSet describing the database's supported data types
	        	// to Common.printResult and prints no expected-value line.
	        	Common.printResult( dbmd.getTypeInfo() );
		}
		catch( SQLException sql28 ){
			System.out.println( sql28.getMessage() );
			System.out.println( sql28.getSQLState() );
			System.out.println( sql28.getErrorCode() );
			Common.printStatus( "FAILED" );
		}
                } //try block
                catch( SQLException sql29 ) {
       
        	  	// Reached only by an SQLException thrown outside the per-case tries, such as from
        	  	// the getMetaData call, in which case every case is skipped.
        	  	System.out.println( sql29.getMessage() );
        	  	System.out.println( sql29.getSQLState() );
        	  	System.out.println( sql29.getErrorCode() );
	        	Common.printStatus( "FAILED" );
                }
	        catch( Exception ex ) {
		  
			// Other exceptions, such as the NullPointerException from a null con, print only their
			// string form; unlike the other catch blocks, no FAILED status is printed.
			System.out.println( ex );
	        }
	}

        public static void main( String[] arg ){

	        // Construction connects before execute runs the cases; the command-line arguments are
	        // ignored.
	        new tst80408().execute();

        } //main

} //End
