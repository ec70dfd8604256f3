/*
 * Runs a SQL script file against a JDBC database as one manual transaction, then ends that
 * transaction according to an option. Connection settings come from the DRIVER, URL, USER and
 * PASSWD system properties, and an optional third argument picks the isolation level. The script
 * is cut into statements at lines ending in ';'. A select is run and its rows are read and
 * dropped, and any other statement runs as an update. A failing statement is printed and skipped,
 * so later ones still run in the same transaction. After the file, "commit" and "rollback" end the
 * transaction; "pause" writes a flag file and waits for a signal file; any other option inserts
 * 10000 rows.
 */
package jdbc.mttenant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class executesql {
	public static void main(String[] argv) {
		String SQL_FILE = "";
		String option = "";
		String isolationText="";
		// Two arguments give the file and the option, and three add the isolation code; any other
		// count prints usage and exits with status 1.
		if (argv.length == 2) {
		   SQL_FILE = argv[0];
		   option = argv[1];
		} else if (argv.length==3) {
                   SQL_FILE = argv[0];
                   option = argv[1];
		   isolationText=argv[2];
		} else {
		   System.out.println("Usage: executesql <procedure sqlfile> <option>");
		   System.out.println("Option is: commit, rollback, pause, continue");
		   System.exit(1);
		}

		try {
		   int isolationLevel=0;
                   ResultSet rs = null;
                   Statement stmt = null;
		   String driver=System.getProperty("DRIVER");
		   String url=System.getProperty("URL");
		   String user=System.getProperty("USER");
		   String passwd=System.getProperty("PASSWD");
		   String SQLStmt="";
		   String subSQL="";
		   String str="";
		   // Loading the class named by DRIVER lets DriverManager find it. If DRIVER is unset,
		   // this throws, and the outer handler prints the exception.
		   Class.forName(driver);
		   Connection con=DriverManager.getConnection(url,user,passwd);
                   // Any other text, including an empty one, gives read committed.
                   if (isolationText.equalsIgnoreCase("RU")) {
                      isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
                   } else if (isolationText.equalsIgnoreCase("RC")) {
                      isolationLevel=Connection.TRANSACTION_READ_COMMITTED; 
                   } else if (isolationText.equalsIgnoreCase("RR")) {
                      isolationLevel=Connection.TRANSACTION_REPEATABLE_READ;
                   } else if (isolationText.equalsIgnoreCase("S")) {
                      isolationLevel=Connection.TRANSACTION_SERIALIZABLE;
                   } else {
                      isolationLevel=Connection.TRANSACTION_READ_COMMITTED;
                   }
                   con.setTransactionIsolation(isolationLevel);
		   // With auto-commit off, every statement in the file and any rows the option inserts
		   // stay uncommitted until the commit or rollback branch below.
		   con.setAutoCommit(false);
		   stmt = con.createStatement();
                   BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));
		   // Trimmed lines are joined with single spaces until one ends in ';'. For example,
		   // "update t" then "set a = 1;" run as "update t set a = 1". Text after the last ';' in
		   // the file is never run.
		   while ((str = in.readLine()) != null) {
			   try {
				   subSQL = str.trim();
				   if (!subSQL.endsWith(";")) {
				       SQLStmt = SQLStmt + subSQL + " ";
				   } else {
					   // The line ends in ';', so lastIndexOf finds that final character, and only
					   // that one semicolon is dropped; any earlier ';' on the line stays in the
					   // statement.
					   subSQL=subSQL.substring(0,subSQL.lastIndexOf(";"));
					   SQLStmt = SQLStmt + subSQL;
                                	   SQLStmt = SQLStmt.trim();
                                	   // Only these three spellings count as a query; any other
                                	   // case mix, or a leading comment, sends the text to
                                	   // executeUpdate.
                                	   if (SQLStmt.startsWith("select",0) ||
                                               SQLStmt.startsWith("Select",0) ||
                                               SQLStmt.startsWith("SELECT",0)) {
                                               rs = stmt.executeQuery(SQLStmt);
						// Each row is fetched and nothing is kept.
						while (rs.next()) {
						}
						rs.close();
                                	   } else {
                                       		stmt.executeUpdate(SQLStmt);
                                   	   }
                                   	SQLStmt="";
				   }
			   } catch( SQLException sql) {
                        	   System.out.println ( sql.getMessage());
                        	   System.out.println ( sql.getSQLState());
                        	   System.out.println ( sql.getErrorCode());
				   SQLStmt="";
             		   } catch (Exception e) {
                           	System.out.println(e);
				SQLStmt="";
             		   }
	        }
		if ( option.equalsIgnoreCase("commit") ) {
			con.commit();
		} else if (option.equalsIgnoreCase("rollback")) {
			con.rollback();
		} else if (option.equalsIgnoreCase("pause")) {
                	PrintWriter fHandle = null;
                	// The program writes "disflagfile" to signal another process, then waits for
                	// "sqlflagfile" to appear; both paths are relative to the working directory.
                	File fsignal = new File ("sqlflagfile");
                	try {
                        	FileOutputStream f = new FileOutputStream("disflagfile");
                        	fHandle = new PrintWriter(f);
                	} catch (FileNotFoundException fi) {
                        	System.err.println("Unexpected out file create error: " + fi.getMessage());
                        	System.exit(1);
                	}
                	fHandle.println("now run promon");
                	fHandle.flush();
                	fHandle.close();
                	// wait until the signal file appears
                	while (! fsignal.exists()) {
                	}
                } else {
			// Any other option, "continue" included, inserts keys 1 to 10000 with text "Row 1" to
			// "Row 10000" into the open transaction. Neither this branch nor "pause" commits or
			// rolls back.
			try {
				PreparedStatement pst=con.prepareStatement("insert into pub.foo values(?,?)");
				for (int i=1; i<=10000; i++) {
  					pst.setInt(1, i);
  					pst.setString(2, "Row " + i);
  					pst.executeUpdate();
				}
			} catch (SQLException esql) {
				System.out.println("Failed while inserting into pub.foo");
				System.out.println(esql.getMessage());
                        	System.out.println(esql.getSQLState());
                        	System.out.println(esql.getErrorCode());
			}
		}
		// These closes run only when nothing above threw.
		in.close();
		stmt.close();
                con.close();
          } catch( SQLException sql) {
                   System.out.println ( sql.getMessage());
                   System.out.println ( sql.getSQLState());
                   System.out.println ( sql.getErrorCode());
           } catch (Exception e) {
                   System.out.println(e);
           }
	}
}
