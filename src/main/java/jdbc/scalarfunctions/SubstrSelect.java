package jdbc.scalarfunctions;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

/**
 * Runs each line of the given file as one query and prints every row tab-separated; each line must
 * hold exactly one statement ending in ";".
 */
class SubstrSelect {
  //main method
  public static void main (String argv[]) { 

  // SQL statement file
  String SQL_FILE="";

  // Get desired input file name
  if(argv.length == 1)
    SQL_FILE = argv[0];
  else {
    System.out.println("Usage: selectsql <procedure sqlfile>");
    System.exit(1);
  }

  // SQL and other errors on connect or file open land in the outer handlers and end the run
  // without a commit.
  try  {
   ResultSet rs = null;
   Statement stmt = null;

   //get connection info
   String[] strArr = Common.getList();
   String driver = strArr[0];
   String url = strArr[1];
   String user = strArr[2];
   String passwd = strArr[3];
   
   // SQL statement from the file
   String SQLStmt = "";
   String line = "";
   
   // register the driver explicitly
   Class.forName(driver);

   //connecting
   System.out.println("Start connection");
   Connection con = DriverManager.getConnection(url,user,passwd);
   System.out.println("connected to database.");
   // Autocommit is off, so nothing the file does is kept unless the commit after the loop is
   // reached.
   con.setAutoCommit(false);
   stmt = con.createStatement();

   BufferedReader in = new BufferedReader(new FileReader(SQL_FILE));
    
    // Errors from one line are printed and the loop moves on, so one bad query does not stop later
    // lines.
    while( (line = in.readLine()) != null) {
      try {
	SQLStmt=line.trim();
	
	// A line without ";" ends the whole run at once; the connection is closed without commit, so
	// earlier work is not kept. An empty line also fails this test.
	if(!SQLStmt.endsWith(";"))
	  {
            con.close();
            System.out.println("Please end statement with \";\" ");
	    System.exit(1);
	  }
        
	// strip the trailing ";" before executing
	SQLStmt=SQLStmt.substring(0,SQLStmt.lastIndexOf(";"));
	System.out.println(SQLStmt);
	// Only executeQuery is used, so a statement that returns no result set fails here and is
	// reported by the inner catch.
	rs=stmt.executeQuery(SQLStmt);
        //ResultSetMetaData object to manage columns in ResultSet
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnTotal= rsmd.getColumnCount(); //total table columns
        //loop through the result set
        while (rs.next())
        {
         //loop through all the columns of the tuple
         for (int j=1;j<=columnTotal;j++)
         {
          System.out.print(rs.getString(j)+"\t");
         }
         System.out.println();
        }

      } // end of try
      catch(SQLException sql) {
	System.out.println(sql.getMessage());
	System.out.println(sql.getSQLState());
	System.out.println(sql.getErrorCode());
      }
      catch(Exception e) {
	System.out.println(e);
      }
    } // end of while
     in.close();
     // Only the last result set is closed here; earlier ones are released when the statement runs
     // its next query.
     if (rs != null)
       rs.close();
     stmt.close();
     
     //commit and then close connection
     con.commit();
     con.close();
  } // end of try
  catch(SQLException sql) {
    System.out.println(sql.getMessage());
    System.out.println(sql.getSQLState());
    System.out.println(sql.getErrorCode());
  }
  catch(Exception e) {
    System.out.println(e);
  } 
  
} // end of main  
}
