/*
 * Runs SQL statements read from a file against one connection and prints the rows of each query to
 * standard output. Connection settings come from the first four entries returned by
 * Common.getList. Lines are gathered into a statement until one ends with a semicolon. Statements
 * starting with connect go through cstmt as updates, and everything else goes through stmt as a
 * query. An error in one statement is printed and skipped, and a single commit follows once the
 * whole file has run.
 */
package jdbc.mdbq;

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

class selectsql
{
         public static void main(String argv[])
         {
		 String SQL_FILE = "";
		 // Exactly one argument, the SQL file path, is accepted; otherwise usage is printed and
		 // the program exits with status 1.
		 if (argv.length == 1) {
          		    SQL_FILE = argv[0];
		 } else {
                    System.out.println("Usage: selectsql <procedure sqlfile>");
		    System.exit(1);
		 }
                try{
                		ResultSet rs = null;
				Statement stmt = null;
				Statement cstmt = null;
                        // Entries 0 to 3 of the array are used as driver, URL, user and password,
                        // in that order.
                        String[] strArr = Common.getList();
                        String      driver      = strArr[0];
                        String      url         = strArr[1];
                        String      user        = strArr[2];
                        String      passwd      = strArr[3];
						String			SQLStmt = "";
						String 			subSQL = "";
						String 			str = "";
						String 			localString = "";
						int     		localType = 0;

                        Class.forName (driver);

                        //Use the DriverManager class to connect to your database
                        System.out.println("Start connection");
                        Connection con = DriverManager.getConnection(url, user,passwd);
                        System.out.println("connected to database.");
                        // Auto-commit is off, so all statements from the file run in one
                        // transaction that the commit after the loop settles.
                        con.setAutoCommit(false);
						stmt = con.createStatement();
						cstmt = con.createStatement();
						BufferedReader in = new BufferedReader(
								new FileReader(SQL_FILE));
						// A trimmed line not ending in ';' is added with a trailing space, and a
						// line ending in ';' completes the statement. So the lines select * and
						// from t; become select * from t.
						while ((str = in.readLine()) != null) {
							
							try {	
								subSQL = str.trim();
							if (!subSQL.endsWith(";")) {
								SQLStmt += (subSQL + " "); 
								} else {	
							// Cuts at the last ';' only, so a line such as select 1; select 2; is
							// sent as the single text select 1; select 2.
							subSQL = subSQL.substring(0, subSQL.lastIndexOf(";")) ;
							SQLStmt  = (SQLStmt + subSQL).trim();
							System.out.println(SQLStmt);
							// Only the prefixes connect, CONNECT and Connect are recognised; other
							// case mixes are sent as queries.
							if (SQLStmt.startsWith("connect") || SQLStmt .startsWith("CONNECT") || SQLStmt.startsWith("Connect")) {
								// Execute connect statement using connection connect
								cstmt .executeUpdate(SQLStmt);
							} else {
								rs = stmt.executeQuery(SQLStmt);
								ResultSetMetaData rsmd = rs.getMetaData();
								int columnTotal = rsmd.getColumnCount(); 	
								while (rs.next()) {
        								for (int j = 1 ;j <= columnTotal; j++) { 
											// The type is read for each cell so TIMESTAMP columns
											// can be padded; every other type is printed through
											// getString, which gives null for SQL NULL.
											localType = rsmd.getColumnType(j);
											// pad a timestamp with a single fractional digit
											// to three digits
											if (localType == Types.TIMESTAMP) {
											       	Timestamp tsObj = rs.getTimestamp(j);	
												if (tsObj == null) {
													localString = null;
												} else {
												String tsString = tsObj.toString();
												int length = tsString.length();	
												// Example: "2000-01-01 10:00:00.0" is 21 characters
												// and becomes "...00.000"; a null timestamp prints
												// as null.
												if (length == 21) {
													localString = tsString + "00";
												} else localString = tsString;
												}
											}
											else localString = rs.getString(j);
											System.out.print(localString + "\t");
										}
									System.out.println();
									}
									rs.close();
							}
							// The buffer is cleared after each completed statement so the next one
							// starts empty.
							SQLStmt = "";
							} // else loop
							}
							catch (SQLException  sql) {
							        System.out.println(sql.getMessage());
						                System.out.println(sql.getSQLState());
			                                	System.out.println(sql.getErrorCode()); 
								// Clearing on error keeps the failed text from being prefixed to
								// the next statement.
								SQLStmt = ""; 
							}
							catch (Exception e) {
								System.out.println(e);
								SQLStmt = "";
							}

						}
						// Any text after the last line ending in ';' stays in SQLStmt and is never
						// run.
						in.close();
						stmt.close();
						cstmt.close();
                                con.commit();
                                con.close();
				}
			
                    catch (SQLException  sql) {
	                                // Failures outside the per-statement try, such as loading the
	                                // driver or connecting, end the program here after the
	                                // message, state and code are printed.
	                                System.out.println(sql.getMessage());
                        	        System.out.println(sql.getSQLState());
                                	System.out.println(sql.getErrorCode()); 
                    }
                    catch (Exception e) {
                            System.out.println(e);
                    }
        }
}
