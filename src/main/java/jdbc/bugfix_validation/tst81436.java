/*
 * Creates a table with one column for each of thirteen SQL types, selects from it, and prints each
 * column label with the java.sql.Types code that ResultSetMetaData.getColumnType reports. The
 * select returns no rows, which is enough because the metadata does not depend on rows. Any
 * existing coltype table is dropped first, ignoring failure, and the same Statement then runs the
 * create and the query.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81436 {
	public static void main(String[] args) {

                System.out.println("-----------------------tst81436 BEGIN-----------------------");
 		System.out.println("Aim:To test getColumnType method of ResultSetMetsData interface.");
                
                Connection con = null;
                Statement stmt = null;
                
                String [] str=null;
                str=Common.getList();
                String driver = str[0];
                String url = str[1];
                String user = str[2];
                String passwd = str[3];
                
 		try {
                    System.out.println("\nThe generated output is:\n------------------------");
 	          
 			// A failure to load the driver or connect goes to the outer handler, which prints
 			// nothing, so only the expected block and the banner follow.
 			Class.forName(driver);
 			
 			con = DriverManager.getConnection(url,user,passwd);
                        
                        con.setAutoCommit(false);			
                        
                    try
                    {
                        stmt = con.createStatement();
                        // stmt is assigned before the drop runs, so a failed drop still leaves a
                        // usable Statement for the create below.
                        stmt.executeUpdate("drop table coltype");
                    }
                    catch(SQLException e){}
                         
                            
 			try{

                            stmt.executeUpdate("create table coltype (ochar char(10), ovchar varchar(100)," +
                            "oint int,osmlint smallint, ofloat float,oreal real," +
                            "onumeric numeric, omoney money,odate date,otime time," +
                            "otimestamp timestamp,odouble double precision,odecimal decimal)");
                       
                        	ResultSet rs = stmt.executeQuery("select * from coltype");
                                
                                ResultSetMetaData rsmd = rs.getMetaData();
                              
                                // ResultSetMetaData column indexes start at 1 and run up to
                                // getColumnCount inclusive.
                                for(int i = 1 ; i <=rsmd.getColumnCount() ;i++) {
                                    
                                    System.out.println(rsmd.getColumnLabel(i)+"\t"+rsmd.getColumnType(i));
                                }
                         
                           
                                }
 			catch(SQLException e){
                         e.printStackTrace();
 
                         System.out.println("failed");
                                 }
                       
                    }
                       
                        catch(Exception e){
                       
                 	}
                // The codes are java.sql.Types values: 12 VARCHAR, 4 INTEGER, 5 SMALLINT, 6 FLOAT,
                // 7 REAL, 2 NUMERIC, 91 DATE, 92 TIME and 93 TIMESTAMP. The list expects char as
                // VARCHAR, money and decimal as NUMERIC, and double precision as FLOAT.
                System.out.println("Expected output is:\n------------------- \n"+
                "ochar\t12\n"+
                "ovchar\t12\n"+
                "oint\t4\n"+
                "osmlint\t5\n"+
                "ofloat\t6\n"+
                "oreal\t7\n"+
                "onumeric\t2\n"+
                "omoney\t2\n"+
                "odate\t91\n"+
                "otime\t92\n"+
                "otimestamp\t93\n"+
                "odouble\t6\n"+
                "odecimal\t2\n");
		
 
                System.out.println("-----------------------tst81436 END-----------------------");
          
      }
}
