/*
 * Runs a script of SQL statements as updates, one at a time, and hands control to an outside
 * process through a file named flagfile. main splits the script into statements on trailing
 * semicolons. After the first statement that succeeds, signalcmd creates the flag file. After each
 * successful statement, main waits until that file is gone. A failing statement is printed and
 * skipped, and the loop goes on with the next line.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class schemachange {
   /**
    * Set to true by the first statement that succeeds, so the flag file is written at most once
    * per run.
    */
   static boolean cmdflag = false;
   static Integer cmdSync = new Integer(0);
   static FileOutputStream f = null;
   static PrintWriter fHandle = null;
   /**
    * Creates or truncates flagfile in the working directory and writes one line to it; its
    * existence is what the wait loop in main polls on. Failing to create it ends the process with
    * status 1.
    */
   static void signalcmd() {
      try { f = new FileOutputStream("flagfile");
         fHandle = new PrintWriter(f); }
      catch (FileNotFoundException fi) {
         System.err.println("Unexpected out file create error: " + fi.getMessage());
         System.exit(1);
      }
      catch (IOException e) {
         System.err.println("Unexpected I/O exception: " + e.getMessage());
         System.exit(1);
      }
      fHandle.println("Ready for running the command");
      fHandle.flush();
      fHandle.close();
   }
   public static void main (String [] argv){
      Connection con = null;
      Statement stmt = null;

      String[] settings = Common.getList();
      String driver = settings[0];
      String url = settings[1];
      String user = settings[2];
      String passwd = settings[3];

      // Names the step in progress so the catch blocks can report where a failure happened.
      String phase = "";
      String SQLStmt = "";
      String subSQL = "";
      String str = "";
      File fexist = new File("flagfile");
      String SQL_FILE = "";

      if (argv.length ==1 )
         SQL_FILE = argv[0];
      else {
         System.out.println("Usage: selectsql <procedure sqlfile>");
         System.exit(1);
      }

      try{
         phase = "register";
         Class.forName (driver);

         System.out.println("Start connection");
         phase = "connect";
         con = DriverManager.getConnection (url, user, passwd);
         System.out.println("connected to database.");

         phase = "turn off auto commit";
         con.setAutoCommit(false);

	 phase = "create statement";
	 stmt = con.createStatement();

	 phase = "create handle for reading sql file";
	 BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));

	 // Statements may span lines: 'ALTER TABLE t' followed by 'ADD c INT;' becomes 'ALTER TABLE t
	 // ADD c INT', built from trimmed lines joined by a space, with the last semicolon removed.
	 while ((str = in.readLine()) != null) {
		try {
		subSQL = str.trim();
		if (subSQL.startsWith("--")) {
			// a whole-line comment is not added to the statement
		}
		else if (!subSQL.endsWith(";")) {
			SQLStmt = SQLStmt + subSQL + ' ';
		}
		else if (subSQL.endsWith(";"))	{
			subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
			SQLStmt = SQLStmt + subSQL;

			System.out.println(SQLStmt);
			phase = "update statement";
         		stmt.executeUpdate(SQLStmt);

                        synchronized(cmdSync) {
                           if (!cmdflag) {
                              cmdflag = true;
                              System.out.println("while schema change is not ended, signal to run the commands");
                              signalcmd();
			   }
                        }
 	                // This wait runs after every successful statement, not only the first; once
 	                // the file has been removed and not recreated, later checks pass at once. The
 	                // file is rechecked every 30 seconds and interruptions are ignored.
 	                System.out.println("wait here for the commands to run");
	                // the flag file is removed externally once the commands have run
	                while (fexist.exists()) {
                           try { Thread.sleep((long)(30000));}
                           catch (InterruptedException ex) { }
                        }
        	        System.out.println("commands ran, continue!");
         		SQLStmt = "";
		  }
		}catch (SQLException sql) {
               		System.out.println("Fail at " + phase);
                	System.out.println(sql.getMessage());
                	System.out.println(sql.getSQLState());
                	System.out.println(sql.getErrorCode());
               		// Clearing the buffer drops the failed statement so the next line starts a new
               		// one; no signal or wait happens for it.
               		SQLStmt = "";
              	}catch (Exception e) {
               		System.out.println("Fail at " + phase);
               		System.out.println(e);
                	SQLStmt = "";
	       	}
	}
	in.close();
	
	stmt.close();
	con.rollback();
	con.close();
	System.out.println("All done");
      } catch (SQLException sql) {
        System.out.println("Fail at " + phase);
        System.out.println(sql.getMessage());
        System.out.println(sql.getSQLState());
        System.out.println(sql.getErrorCode());
      } catch (Exception e) {
        System.out.println("Fail at " + phase);
        System.out.println(e);
      }
   }

}
