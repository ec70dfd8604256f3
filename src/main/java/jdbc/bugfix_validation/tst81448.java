/*
 * Creates the procedure test, whose body inserts its IN and INOUT values into table1 and returns
 * the INOUT value as a single result row. It then calls the procedure with 10 and 20 and prints
 * each returned row, expecting output=20. Unlike tst81435, which creates a procedure with the same
 * name, no drop runs first, so an existing procedure makes executeUpdate throw and the handler
 * print "error". The body also runs CREATE TABLE table1 on every call.
 */
package jdbc.bugfix_validation;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81448 {

    public static void main(String[] args) {
                
        System.out.println("-----------------------tst81448 BEGIN-----------------------");
 		System.out.println("Aim:To test for creation of stored procedures using JDBC.\n");
                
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
                        
                 
                    // If createStatement fails, the message prints and stmt stays null, so the
                    // executeUpdate below throws and is caught as an error.
                    try
                    {
                        stmt = con.createStatement();
                    }
                    catch(Exception e)
                         { 
                       System.out.println("Statement object not created");
                         }
 			try{
                                String str1 = "CREATE PROCEDURE test(IN var1 integer,OUT var2 integer,INOUT var3 integer)\n"+
                                "RESULT(var integer)\n"+
                                "BEGIN\n"+
                                "SQLIStatement sti=new SQLIStatement(\"CREATE TABLE table1(fld integer)\");\n"+
                                "sti.execute();\n"+
                                "SQLPStatement st=new SQLPStatement(\"INSERT INTO table1 VALUES(?)\");\n"+
                                "st.setParam(1,var1);\n"+
                                "st.execute();\n"+
                                "st.setParam(1,var3);\n"+
                                "st.execute();\n"+
                                "SQLResultSet.set(1,var3);\n"+
                                "SQLResultSet.insert();\n"+
                                "END\n";
                                
                                stmt.executeUpdate(str1);
                                
                                // The {call ...} escape syntax lets the driver translate the call
                                // into its own form; the three markers map to var1, var2 and var3
                                // in order.
                                CallableStatement cstmt = con.prepareCall("{call test(?,?,?)}");
				
                                cstmt.setInt(1,10);
                                
                                // Parameter 2 is OUT only, so it is registered rather than set;
                                // parameter 3 is INOUT and is given only an input value, and its
                                // output is not read.
                                cstmt.registerOutParameter(2,java.sql.Types.INTEGER);
				
                                cstmt.setInt(3,20);
                                
                                // executeQuery expects the call to produce a result set, here the
                                // one row holding var3, so with var3 set to 20 the loop prints
                                // output=20.
                                ResultSet rs = cstmt.executeQuery();
                                
                                while(rs.next())
                                    System.out.println("output="+rs.getInt(1));
                           
                        }
                        catch (Exception e)
                          {
                              System.out.println("error");
                              e.printStackTrace();
                          }
                    }
       
	catch(Exception e){}
        
        System.out.println("\nExpected Output is:\n-------------------\n"+ "output=20");
	
        System.out.println("-----------------------tst81448 END-----------------------");
    }
}
