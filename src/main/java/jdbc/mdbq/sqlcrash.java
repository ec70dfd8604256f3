/*
 * Connects with the URL from system properties plus a W option taken from the first argument,
 * defaulting to 200. It then inserts rows into pub.Tforcrash with auto-commit on until the loop
 * ends or an error stops it. The printed text describes W as the number of write notes before a
 * crash. phase records the current step so the handlers can print where a failure happened.
 */
package jdbc.mdbq;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class sqlcrash
{

         public static void main(String argv[])
         {
			String phase = "";
			try {
				String urlcrash = "";
				// Settings come from the PASSWD, URL, DRIVER and USER system properties; an unset
				// URL yields the text null;W=200.
				String passwd      = System.getProperty("PASSWD");
				String url         = System.getProperty("URL");
				String driver      = System.getProperty("DRIVER");
				String user        = System.getProperty("USER");
				if (argv.length < 1) {
                  		      System.out.println("No number of write notes before crash is specified");
				      System.out.println("Default is 200");
				      urlcrash = url + ";W=200";
				} else {
				// The argument is appended unchanged, so 500 gives the URL followed by ;W=500.
				urlcrash = url + ";W=" + argv[0];
                        	}
               		 	System.out.println("driver: " + driver);
				System.out.println("urlcrash: " + urlcrash); 
				System.out.println("user: " + user);
				System.out.println("password: ********");	
				phase = "Class Register";
                        	Class.forName (driver);

					
				System.out.println("done register driver");
                        	//Use the DriverManager class to connect to your database
				phase = "Ready to connect into db";
                        	Connection con = DriverManager.getConnection(urlcrash, user,passwd);
                        	System.out.println("connected to database via " + urlcrash);
                        	// With auto-commit on, each insert is its own transaction, so rows
                        	// inserted before a failure stay committed.
                        	con.setAutoCommit(true);

                        	System.out.println("insert into pub.Tforcrash values(?,?)");
				phase = "prepare statement";
                        	PreparedStatement pst = con.prepareStatement("insert into pub.Tforcrash values(?,?)");

                       		System.out.println("Crashing database");

				phase = "set and execute insert";
                        	// i runs from 0 to 9,999,999, and both columns get the same value i.
                        	for (int i=0; i< 10000000 ; i++){
                              		pst.setInt(1,i);
                              		pst.setInt(2,i);

                              		pst.executeUpdate();
				
				// Progress is printed after the insert at i = 0, 1000, 2000 and so on, so the line
				// Records inserted 1000 appears once 1001 rows have gone in.
				if (i%1000 == 0) {
					System.out.println("Records inserted " + Integer.toString(i));
				 	}
                        	}
                        	pst.close();
                        	con.close();


			}				

                catch (SQLException  sql) {
				// The phase is printed first to show which step raised the error.
				System.out.println(phase);
                               System.out.println(sql.getMessage());
                               System.out.println(sql.getSQLState());
                               System.out.println(sql.getErrorCode());
                }
		catch (ClassNotFoundException cnfe) {
			System.out.println("Unable to instantiate JDBC driver class");
		}
                catch (Exception e) {
				System.out.println(phase);
                                System.out.println(e);
                }
        }
}
