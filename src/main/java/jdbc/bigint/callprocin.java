/*
 * Calls the stored procedure callprocin, binding one long value per line of the file named by the
 * single argument, and prints each row the call returns with tab-separated columns. Line k of the
 * file is bound to parameter k in order. Phase records the last step reached, so every error
 * message names where the failure happened. Auto-commit is off, and the closing commit runs even
 * after an inner error, because the inner catches only print and do not rethrow.
 */
package jdbc.bigint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

class callprocin{

	public static Random randomGen = new Random();

	// Function spec:       String makeRandomString (int len)
	// Function desc:       Generates a random string of length len
	public static String makeRandomString (int len) {
	    String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";
		int stridx;

		for (int i=0; i<len; i++) {
			stridx = randomGen.nextInt(randomChars.length());
			returnVal += randomChars.charAt(stridx);
		}

		return returnVal;
	}


	// main
	public static void main (String[] argv) {

		java.lang.String Phase = "";

		java.lang.String SQL_FILE = "";

	// Exactly one argument, the path of the value file, is required; otherwise the program exits
	// with status 1.
	if( argv.length == 1) {
			SQL_FILE = argv[0];
   
	 } else {
             System.out.println("Usage: callprocin < file>");
			 System.exit(1);
	 }

	    // connect to the database
		try {
		
			CallableStatement cstmt = null;

			java.lang.String[] strArr = jdbc.Common.Common.getList ();
			java.lang.String driver = strArr[ 0 ] ;
			java.lang.String url = strArr[ 1 ] ;
			java.lang.String user = strArr[ 2 ] ;
			java.lang.String passwd = strArr[ 3 ] ;


			// The call uses the JDBC escape syntax, which the driver rewrites into its own
			// procedure-call form.
			java.lang.String SQLStmt = "{CALL callprocin(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";
			
			// Parameter indexes are 1-based, so i starts at 1 and moves forward one step per line
			// read.
			int i=1 ;
			java.lang.String str = "";

			ResultSet rs = null;
			java.sql.ResultSetMetaData rsmd = null;
			int columnTotal = 0;

            Class.forName( driver ) ;

            Connection con = DriverManager.getConnection ( url, user, passwd );

            System.out.println("   connected to database to do insert.");


			con.setAutoCommit(false);


	    		Phase = "prepareCall";

			cstmt = con.prepareCall( SQLStmt );

		try {


			System.out.println(SQLStmt);
			
			// The file is opened before Phase becomes "setLong", so a missing file is reported as
			// "Failed in : prepareCall".
			BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));



			Phase = "setLong";


			// one bigint parameter per line of the file
			while ((str = in.readLine()) != null) {
				// A blank line or a line with surrounding spaces makes parseLong throw
				// NumberFormatException, which is reported under the "setLong" phase. A file with
				// more lines than placeholders fails in setLong with an SQLException.
				long bigintval = Long.parseLong(str);
				cstmt.setLong(i, bigintval);
				i++ ;
		  	}

			
			Phase = "executeQuery";


			// executeQuery expects the call to produce a result set; a procedure that returns none
			// raises an SQLException, reported as "executeQuery".
			rs = cstmt.executeQuery () ;
			rsmd = rs.getMetaData () ;
			columnTotal = rsmd.getColumnCount () ;

			while (rs.next()) {
		        // Columns are read by position from 1 to columnTotal; a SQL NULL prints as "null".
		        for(int j=1; j<=columnTotal ; j++ ) {
					System.out.print (rs.getString(j) + "\t");
				}
				System.out.println();

			} // end one row 


			rs.close();
		
			in.close();

	    } catch (SQLException sql){

		    System.out.println("Failed in : "+Phase);
			System.out.println("SQL Exception");
			System.out.println(sql.getMessage()) ;
			System.out.println(sql.getSQLState()) ;
			System.out.println(sql.getErrorCode()) ;

	    } catch (Exception e){

		    System.out.println("Failed in : "+Phase);
		    System.out.println("Got exception");
			System.out.println( e ) ;

	    }

			// These statements run whether or not the inner block failed, so a partial run is
			// still committed.
			cstmt.close();

			con.commit ();

			con.close();

	    } catch (SQLException sql){

		    System.out.println("Failed in : "+Phase);
			System.out.println(sql.getMessage()) ;
			System.out.println(sql.getSQLState()) ;
			System.out.println(sql.getErrorCode()) ;

	    } catch (Exception e){

		    System.out.println("Failed in : "+Phase);
			System.out.println( e ) ;

	    }



	}	// end of main


}
