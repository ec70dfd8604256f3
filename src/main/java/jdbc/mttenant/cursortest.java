/*
 * Reads an SQL file, runs each select on one JDBC connection and writes columns fint1, fvarchar1
 * and comment10 of every row to cursortest.log. With the "pause" option it stops after the first
 * row, writes cmdflagfile so another process can run commands against the open cursor, and resumes
 * once sqlflagfile appears. Driver, URL, user and password come from system properties; the
 * optional third argument picks the isolation level. All statements share one transaction, which
 * is committed only after the whole file is read.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class cursortest 
{
/**
 * Creating or truncating cmdflagfile signals the outside process; the method then blocks until
 * sqlflagfile exists, checking once a second, and an interrupt is only reported while polling goes
 * on.
 */
public static void pause()
{
	PrintWriter fHandle = null;
    File fsignal = new File("sqlflagfile");
	try {
 		FileOutputStream f= new FileOutputStream("cmdflagfile");
 		fHandle= new PrintWriter(f);
	}catch (FileNotFoundException fi){
 	 	System.err.println("Unexpected out file create error: "+ fi.getMessage());
    	System.exit(1);
	}

    // signal that other commands may run, then wait until sqlflagfile appears
    fHandle.println("now run other commands");
    fHandle.flush();
    fHandle.close();

    while(!fsignal.exists()){
    try {
                Thread.sleep(1000,0);
            } catch (InterruptedException x) {
                System.out.println("interrupted while sleeping");
            }
    }
    return;
    
  }




    public static void main(String argv[]) {
        String SQL_FILE = "";
        String option = "";
        String isolationText = "";
        PrintWriter  ofHandle = null;
		boolean pause = false;
    
        // Two arguments give the file and option, three add an isolation code, and any other count
        // prints usage and exits with 1.
        if ( argv.length == 2) { 
            SQL_FILE = argv[0]; 
            option = argv[1];
        }
		else if ( argv.length == 3) { 
            SQL_FILE = argv[0]; 
            option = argv[1];
	    isolationText = argv[2];}
		else {
              System.out.println("Usage: executesql <procedure sqlfile> <option>");
			  System.out.println("Option is: pause, continue");
              System.exit(1);
        }

		// Any option other than "pause", ignoring case, runs straight through.
		if (option.equalsIgnoreCase("pause"))
		{
			pause = true;
		}
       
      try {
 			FileOutputStream ofile= new FileOutputStream("cursortest.log");
 			ofHandle= new PrintWriter(ofile);
		}catch (FileNotFoundException fi){
 	 		System.err.println("Unexpected out file create error: "+ fi.getMessage());
    		System.exit(1);
		}
         try {
                   int isolationLevel = 0;
                   ResultSet rs  = null;
                   Statement stmt  = null;

                 //fetch connection settings from system properties
                 String driver =  System.getProperty("DRIVER");
                 String url =  System.getProperty("URL");
                 String user =  System.getProperty("USER");
                 String passwd =  System.getProperty("PASSWD");

				 String SQLStmt = "";
                 String subSQL = "";
				 String str = "";
     
                 // Create a  connection to the default data source and get a  statement
                 // object
                   
                 Class.forName(driver);
       	
                 Connection con = DriverManager.getConnection(url,user,passwd);

		// Codes RU, RC, RR and S match regardless of case; an empty or unknown code falls back to
		// read committed.
		if (isolationText.equalsIgnoreCase("RU"))
      		{
    	  	  isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      		}
    		else if (isolationText.equalsIgnoreCase("RC"))
      		{
    	  	  isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      		}
		else if (isolationText.equalsIgnoreCase("RR"))
      		{
    	  	  isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      		}
    		else if (isolationText.equalsIgnoreCase("S"))
      		{
    	  	  isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      		}
    		else
      		{
    	  	  isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      		}
       
                    con.setTransactionIsolation(isolationLevel);
                      
                    // With autocommit off, the cursor's transaction stays open through the pause
                    // until the single commit after the loop.
                    con.setAutoCommit(false);
                    
                   stmt = con.createStatement();


      
                 BufferedReader in = new BufferedReader (new FileReader(SQL_FILE));
			     
    		 // Lines build up into one statement until a line ends with ";", so "select *"
    		 // followed by "from t;" becomes "select * from t".
    		 while ((str = in.readLine ()) != null) 
     		 {

     		     try {
     		
                	      subSQL = str.trim();
                	    
	        	        if (!subSQL.endsWith(";"))
					    {
					     	    SQLStmt = SQLStmt + subSQL+" ";
                			
						}
			  			else {
                        	    // The line ends with ";" here, so lastIndexOf finds that final
                        	    // semicolon and only it is removed.
                        	    subSQL = subSQL.substring (0,subSQL.lastIndexOf(";"));
					      	    SQLStmt = SQLStmt + subSQL;
						    	SQLStmt = SQLStmt.trim();
						   
         						// Only statements starting with "select", "Select" or "SELECT"
         						// run; anything else is reported and discarded, including
         						// mixed-case forms such as "sElect".
         						if (SQLStmt.startsWith("select",0) || SQLStmt.startsWith("Select", 0) || SQLStmt.startsWith("SELECT", 0)) 
         						{
        	      					rs = stmt.executeQuery(SQLStmt);
	      
        							while(rs.next()) 
        		
									{
										// The query must return columns with these names, or the
										// SQLException is caught below and the rest of that
										// statement's rows are skipped.
										ofHandle.print(rs.getInt("fint1")+"\t");
										ofHandle.print(rs.getString("fvarchar1")+"\t");
										ofHandle.print(rs.getString("comment10"));
										ofHandle.println();
										ofHandle.flush();
										// Pausing happens once, after the first row of the first
										// select; clearing the flag lets all later rows and
										// statements run without waiting.
										if (pause == true)
										{
											ofHandle.println("Pause here till other commands run");
											ofHandle.flush();
											pause();
											ofHandle.println("Continue to run now");
											ofHandle.flush();
											pause=false;
										}
									}
		
									rs.close();
		
								}
						
	 							else {

									System.out.println("Please use select for cursor test");
          
								}
						
								SQLStmt = "";
						
					
        			}
			  			}catch (SQLException sql){    		
                   			System.out.println( sql.getMessage() );
                   			System.out.println( sql.getSQLState() );
                   			System.out.println( sql.getErrorCode() );
				   			// Clearing the buffer keeps the failed statement's text out of the
				   			// next one.
				   			SQLStmt = "";					
              		}
              		catch(Exception e){
                   			System.out.println(e);
				   			SQLStmt = "";
              		}
    
      
         }
                    // One commit covers every statement run from the file.
                    con.commit();
   
                    in.close();
					ofHandle.close();
    
            	    stmt.close();
            
                    con.close();
        
                  }catch (SQLException sql){    
             		       System.out.println( sql.getMessage() );
             		       System.out.println( sql.getSQLState() );
             		       System.out.println( sql.getErrorCode() );
                  }
                  catch(Exception e){
            	          System.out.println(e);
            
       	          }

     }
}
