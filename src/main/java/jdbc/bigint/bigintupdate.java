/*
 * Updates the two bigint columns of PUB.Tbigint to the two long values given on the command line,
 * then commits or rolls back. When the SEARCHVAL system property is set, a WHERE clause limits the
 * update to rows whose id matches it; otherwise every row is updated. Driver class, URL, user and
 * password are read from positions 0 to 3 of the list returned by getList. The FLAG system
 * property decides whether the transaction is committed.
 */
package jdbc.bigint;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

// run the update statement

class bigintupdate{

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

	java.lang.String bigintstr1 = "";
	java.lang.String bigintstr2 = "";

	java.lang.String setclause="";
	long bigintval1 = 0;
	long bigintval2 = 0;


	// Only "commit", in any letter case, leads to a commit; a missing property (null) or any other
	// value leads to a rollback.
	java.lang.String com_or_roll = System.getProperty("FLAG");
	java.lang.String searchStr = System.getProperty("SEARCHVAL");

	int numargv = argv.length;

		// Exactly two arguments are required. Long.parseLong runs outside the try block, so a
		// non-numeric value or one beyond the long range, such as 9223372036854775808, ends the
		// program with an uncaught NumberFormatException.
		if( numargv == 2 ) {
				bigintstr1 = argv[0];
				bigintstr2 = argv[1];

				setclause = " SET bigintcol1 = ? , bigintcol2 = ? " ;
				bigintval1 = Long.parseLong(bigintstr1);
				bigintval2 = Long.parseLong(bigintstr2);

			} else {
				System.out.println("Use: java bigintupdate <long> <long>");
				System.exit(1);
			}

	    // connect to the database
		try {
			
			PreparedStatement pstmt = null;

			java.lang.String[] strArr = jdbc.Common.Common.getList ();
			java.lang.String driver = strArr[ 0 ] ;
			java.lang.String url = strArr[ 1 ] ;
			java.lang.String user = strArr[ 2 ] ;
			java.lang.String passwd = strArr[ 3 ] ;

			java.lang.String SQLStmt = "" ;

			if (searchStr==null)
				SQLStmt = "UPDATE PUB.Tbigint " + setclause;
			else
				SQLStmt = "UPDATE PUB.Tbigint " + setclause + " WHERE id = ?" ;

			Class.forName( driver ) ;
			Connection con = DriverManager.getConnection ( url, user, passwd );

			System.out.println("   connected to database to update.");

			// With auto-commit off, the update stays pending until the commit or rollback chosen
			// by FLAG below.
			con.setAutoCommit(false);

			System.out.println(SQLStmt);

			pstmt = con.prepareStatement( SQLStmt );

			try {
				pstmt.setLong(1, bigintval1);
				pstmt.setLong(2, bigintval2);
				// The id is bound as a string in slot 3, and only when the WHERE clause was
				// appended.
				if (searchStr != null)
					pstmt.setString(3, searchStr);

				pstmt.executeUpdate () ;

			} catch (SQLException sql){

				// Errors from executing the update are only printed, so control still reaches the
				// close and the commit-or-rollback step.
				System.out.println(sql.getMessage()) ;
				System.out.println(sql.getSQLState()) ;
				System.out.println(sql.getErrorCode()) ;

			} catch (Exception e){

				System.out.println( e ) ;

			}

			pstmt.close();

			// Calling equalsIgnoreCase on the literal keeps a null FLAG from throwing; null gives
			// false, so the work is rolled back.
			if ("commit".equalsIgnoreCase(com_or_roll)){
			  con.commit ();
			  System.out.println("   commit all the actions");
			}
			else {
			  con.rollback();
			  System.out.println("   rollback all the actions");
			}

			con.close();

	    } catch (SQLException sql){

			System.out.println(sql.getMessage()) ;
			System.out.println(sql.getSQLState()) ;
			System.out.println(sql.getErrorCode()) ;

	    } catch (Exception e){

			System.out.println( e ) ;

	    }


	}	// end of main


}
