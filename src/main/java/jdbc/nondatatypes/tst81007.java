/*
 * Reads ext_binfld from ext_vbinjdbc row by row with getString and checks each of the first four
 * rows against fixed expected content, using wasNull to confirm that the fourth row is null. One
 * outcome flag per row is checked after every fetched row, and an error line is printed once any
 * flag has turned false. A closing message asks the reader to judge by the absence of errors or
 * exceptions. Auto-commit is switched off before the query, and the statement and connection are
 * closed afterwards.
 */
package jdbc.nondatatypes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81007
{
	public static void main(String argv[])
	{
	   	String[] list = Common.getList ();
		String driver = list [0];
		String url = list [1];
		String username = list[2];
		String password = list[3];
	    	try {
			Class.forName (driver);
	      		Connection con = DriverManager.getConnection (url,username, password);
	      		Statement stmt = con.createStatement ();
	      		// caseNo starts at 2 for this test number and is printed once before being
	      		// incremented.
	      		int caseNo = 2, testNo = 81007;
			con.setAutoCommit(false);
			System.out.println();
			Common.printTestNo (caseNo++, testNo);
			// With maxbyte 5000 the first two rows must each be exactly 10000 characters long, and
			// the third, with minbyte 1, exactly 2; the row checks use these products, so changing
			// either number changes the expected lengths.
			int maxbyte = 5000, minbyte = 1;//maximum and minimum number of bytes that the string is expected to be stored.
			try {
			   	System.out.println();
			  	System.out.println ("\n-----Testing getString() and wasNull() for getting the extended data--------");
				System.out.println ("\n select ext_binfld, int_fld from ext_vbinjdbc");
		 		// The ResultSet returned here is ignored and fetched again through getResultSet,
		 		// which gives the current result of this statement; int_fld is selected but never
		 		// read.
		 		stmt.executeQuery("select ext_binfld, int_fld from ext_vbinjdbc");
				ResultSet rs = stmt.getResultSet();
				int i=0;
				/**First row is expected to hold maxbyte*2 '1' characters.
				 *Second row is expected to hold maxbyte*2 '2' characters.
				* third row is expected to hold minbyte*2 '3' characters.
				* fourth row is null
				*/
				boolean case1 = true,case2 = true ,case3 = true,case4 = true;
				int row_no =1;
				while(rs.next()){
					String result_extstr_data = rs.getString(1);
					// row_no is incremented after its value selects the case, so the first fetched
					// row runs case 1; rows past the fourth match no case and go unchecked.
					switch(row_no++){
						case 1:
							System.out.println ("\nFirst record");
							// A SQL NULL in rows 1 to 3 makes getString return null, so length()
							// throws NullPointerException before wasNull is reached, and the inner
							// catch ends the whole loop.
							if ((result_extstr_data.length() != maxbyte*2) || (rs.wasNull())){
								case1 = false;
								// This break leaves the switch and skips the character scan; the
								// break inside the for loop stops only the scan.
								break;
							}
							for(i=0;i<maxbyte*2;i++){
								if (result_extstr_data.charAt(i) != '1'){
									case1 = false;
									break;
								}
							}
						break;

						case 2:
							System.out.println ("\nSecond record");
							if (result_extstr_data.length() != maxbyte*2) {
								case2 = false;
								break;
							}
							else if (rs.wasNull()) {
								case2 = false;
								break;
							 }
							else {
							 	for (i=0; i<maxbyte*2; i++) {
									if (result_extstr_data.charAt(i) != '2') {
										case2 = false;
										break;
									}	
							 	}
							 }
						  break;
						case 3:
							System.out.println ("\nThird record");
							if (result_extstr_data.length() != minbyte*2) {
								case3 = false;
								break;
							}
							else if (rs.wasNull()) 
							{
								case3 = false;
								break;
							}
							else {
							 	for (i=0; i<minbyte*2; i++) {
									if (result_extstr_data.charAt(i) != '3') {
										case3 = false;
										break;
									}	
							 	}
							 }
							break;
						case 4:
							System.out.println ("\nFourth record");
							// wasNull reports on the last getter call, getString(1), so this
							// checks that ext_binfld is SQL NULL in the fourth row.
							if (!rs.wasNull()) {
							 	case4 = false;
						 	}
						 	break;
					}
					// The flags never go back to true, so after the first mismatch this error line
					// is printed again for every later row.
					if ((!case1) || (!case2) || (!case3) || (!case4))
					{
						System.out.print("Error in selecting the data");
						System.out.println();
					}
				}
				System.out.println(" PASS if no error or exception is generated");
			}
			catch(Exception e){
				 // Any failure in the query or the loop is printed here, and execution then goes
				 // on to close the statement and connection.
				 e.printStackTrace();
				 System.out.println(e.getMessage());
				 System.out.println();
			}
			stmt.close();
		 	con.close();
		}
      		catch(Exception e)
      		{
		 		e.printStackTrace();
		 		System.out.println(e.getMessage());
      		}
	}
}
