/*
 * Runs each query in a text file, one per line, prints its rows, and after each one prints REUSED
 * or NOT reused depending on a lookup in pub."_Sql_Qplan". Connection details come from
 * Common.getList. Both statements share one connection with autocommit off: stmt runs the file's
 * queries and st_plan runs the plan lookup. Everything is committed and closed at the end.
 */
package jdbc.bugfix_validation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import jdbc.Common.Common;

class chkstmtreuse {
	public static void main(String[] argv) {

		String SQL_FILE = "";

        // Exactly one argument, the path of the SQL file, is accepted; anything else prints the
        // usage line and exits with status 1.
        if (argv.length == 1) {
            SQL_FILE = argv[0];
        } else {
		System.out.println("Usage: chkstmtreuse <procedure sqlfile>");
        System.exit(1);
		}


		try {
			ResultSet rs = null;
			Statement stmt = null;
			ResultSet queryplan_rs = null;
			Statement st_plan = null;

                        String[] connInfo = Common.getList();
                        
                        String driver=connInfo[0];
                        String url=connInfo[1];
                        String user=connInfo[2];
                        String passwd=connInfo[3];

			String SQLStmt = "";
            String line = ""; 			
            String localString = "";
            String queryplan = "";
			int localType = 0;
			
	         	Class.forName(driver);
	         	System.out.println("Start connection");
	         	Connection con = DriverManager.getConnection(url, user, passwd);
		 		System.out.println("connected to database.");

				// create a Statement object
			 	con.setAutoCommit(false);
			 	stmt = con.createStatement();
				st_plan = con.createStatement();
                
				// Takes the entry with the highest _Pnumber among those with _Ptype above 0, and
				// returns a row only if that entry's description contains Stolen.
				queryplan="select \"_Pnumber\", substring(\"_Description\",1,80) from pub.\"_Sql_Qplan\" where \"_Pnumber\" = ( select max(\"_Pnumber\") from pub.\"_Sql_Qplan\" where \"_Ptype\" > 0 ) and \"_Description\" like '%Stolen%'";

				try {
	    			BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));
                while(( line = in.readLine() ) != null){
	    			
					SQLStmt = line.trim();

	    			// A line not ending in ';', including one that is blank after trimming, closes
	    			// the connection and exits with status 1 without committing.
	    			if (!SQLStmt.endsWith(";")) {
		 				con.close();
		 				System.out.println("Please end statement with \";\" ");
        				System.exit(1);
	    			}

					// Strip the ';' off of the SQL procedure.
					SQLStmt = SQLStmt.substring(0, SQLStmt.lastIndexOf(";"));
					// Only the last ';' is removed, so a line "select 1;;" is printed and run as
					// "select 1;".
					System.out.println(SQLStmt);
                // execute the query
				rs = stmt.executeQuery(SQLStmt);
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnTotal = rsmd.getColumnCount();

				while (rs.next()) {
					for (int j = 1; j <= columnTotal; j++) {
						localType = rsmd.getColumnType(j);
						if (localType == Types.TIMESTAMP) {
							Timestamp tsObj = rs.getTimestamp(j);
							if (tsObj == null) {
								localString = null;
							} else {
							String tsString = tsObj.toString();
							int length = tsString.length();
							// Timestamp.toString drops trailing zeros from the fraction, so a
							// 21-character string has one fraction digit and is padded to three,
							// e.g. ".5" becomes ".500".
							if (length == 21) {
								localString = tsString + "00";
							} else {
								localString = tsString;
							}
							}
						}
						else {
							localString = rs.getString(j);
	
						}
						
						System.out.print(localString + "\t");
					}
					System.out.println();
				}
				rs.close();

				queryplan_rs=st_plan.executeQuery(queryplan);
				// One row or more prints REUSED; an empty result prints NOT reused.
				if ( queryplan_rs.next() ) {
				System.out.println(" --- that statement that just executed is REUSED");
				} else {
				System.out.println(" --- that statement that just executed is NOT reused");
				}
				
				queryplan_rs.close();

			    }
				in.close();
	} 
	            catch (SQLException sql ) {
                System.out.println(sql.getMessage());
                System.out.println(sql.getSQLState());
                System.out.println(sql.getErrorCode());
                
            } catch (Exception e) {
                System.out.println(e);
            }


                    stmt.close();
					st_plan.close();
                    con.commit(); 
                    con.close();
                
            } catch (SQLException sql ) {
                System.out.println(sql.getMessage());
                System.out.println(sql.getSQLState());
                System.out.println(sql.getErrorCode());
                
            } catch (Exception e) {
                System.out.println(e);
            }
	     }
		
	}
