/*
 * Creates a procedure named test with one IN, one OUT and one INOUT parameter and a declared
 * result column. It then reads the procedure's parameter rows through
 * DatabaseMetaData.getProcedureColumns and labels each row by its mode code. Any procedure of that
 * name is dropped first, and a failed drop is ignored. The labels are compared by eye with the
 * expected block, which lists codes 1, 4, 2 and 3 for IN, OUT, INOUT and RESULT.
 */
package jdbc.bugfix_validation;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class tst81435 {
  public static void main(String[] args) {
    System.out.println("-----------------------tst81435 BEGIN-----------------------");
    System.out.println("Aim: To test getProcedure column for mapping of parameters \n" +
                       "mode mapping.");

    String [] str=null;
    str=Common.getList();
    String driver = str[0];
    String url = str[1];
    String user = str[2];
    String passwd = str[3];

    try{

      Class.forName(driver);
      Connection con = DriverManager.getConnection(url,user,passwd);

      // The procedure body, sent as text, creates table1, inserts var1 and then var3 through a
      // parameterised insert, and puts var3 into a single result row.
      String str1 = "CREATE PROCEDURE test(IN var1 integer,OUT var2 integer,INOUT var3 integer)\n" +
                    "RESULT(var integer)\n" +
                    "BEGIN\n" +
                    "SQLIStatement sti=new SQLIStatement(\"CREATE TABLE table1(fld integer)\");\n" +
                    "sti.execute();\n" +
                    "SQLPStatement st=new SQLPStatement(\"INSERT INTO table1 VALUES(?)\");\n" +
                    "st.setParam(1,var1);\n" +
                    "st.execute();\n" +
                    "st.setParam(1,var3);\n" +
                    "st.execute();\n" +
                    "SQLResultSet.set(1,var3);\n" +
                    "SQLResultSet.insert();\n" +
                    "END\n";

      con.setAutoCommit(false);

      Statement stmt = con.createStatement();
      System.out.println("\nThe generated output is:\n------------------------");
          
      try{
        stmt.execute("drop procedure test");
      }catch(SQLException ex){}

      stmt.execute(str1);

      DatabaseMetaData dmd = con.getMetaData();

      // Null catalog and schema put no limit on those, and "%" matches every column name of the
      // procedure called test.
      ResultSet rs = dmd.getProcedureColumns(null,null,"test","%");

      ResultSetMetaData rsdmd = rs.getMetaData();

      while(rs.next()) 
      {
        // Column 5 of the getProcedureColumns result is COLUMN_TYPE; stepping by 18 means only
        // column 5 is read unless the result has 23 or more columns.
        for(int i = 5 ; i <= rsdmd.getColumnCount() ;i=i+18) 
        {
          // The codes are DatabaseMetaData constants: 1 is procedureColumnIn, 2
          // procedureColumnInOut, 3 procedureColumnResult and 4 procedureColumnOut. A row with any
          // other code, such as 5 for a return value, prints nothing.
          if(rs.getString(i).equals(String.valueOf(new Integer(1))))
            System.out.println("IN       ="+rs.getString(i));
          else if(rs.getString(i).equals(String.valueOf(new Integer(4))))
            System.out.println("OUT      ="+rs.getString(i));
          else if(rs.getString(i).equals(String.valueOf(new Integer(2))))
            System.out.println("INOUT    ="+rs.getString(i));
          else if(rs.getString(i).equals(String.valueOf(new Integer(3))))
            System.out.println("RESULT   ="+rs.getString(i));
        }
      }
    }
    catch(SQLException e)
    {
      SQLException ex=e;
      System.out.println("*** SQLException caught ***");

      while(ex!=null)
      {
        System.out.println("SQLState: "   + ex.getSQLState());
        System.out.println("Message:  "   + ex.getMessage());
        System.out.println("Vendor:   "   + ex.getErrorCode());
        ex = ex.getNextException();
        System.out.println("");

      }
    }

    catch (java.lang.Exception ex)
    {
      ex.printStackTrace ();	
    }
        
    System.out.println("\nExpected Output is:\n-------------------\n"+
                       "IN       =1\n"+
                       "OUT      =4\n"+
                       "INOUT    =2\n"+
                       "RESULT   =3\n");
		
    System.out.println("-----------------------tst81435 END-----------------------");
  }
}
