/*
 * Prints the catalog rows, from views in the sysprogress schema, for tables whose names match a
 * LIKE pattern given as the first argument. It runs twelve queries in turn. Each query's rows
 * print one per line, tab-separated, with the column count read from the result metadata, and a
 * dashed line closes each query's output. Connection settings are the first four entries of
 * Common.getList().
 */
package jdbc.rename;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

class selectsystab{

   public static void main(String argv[]) {
      
      // At least one argument is required, since argv[0] is read unguarded. An empty string widens
      // the search to film%, which matches every name starting with film.
      String tabname = argv[0];
      if (tabname.equals ("")) tabname = "film%";
      // double single quotes so the name stays inside the SQL string literals
      tabname = tabname.replace("'", "''");
      // Apart from quote doubling, the name goes into LIKE unchanged, so % and _ still act as
      // wildcards; for example, O'Brien becomes O''Brien.
      System.out.println("Table name used to search: "+tabname);
      
      try{
         // The first seven views are filtered on column tbl and the last five on tblname. Only the
         // second query picks columns, tbl and dump_name; the rest select all columns.
         String SQLstmt[] = new String[]{
            "Select * from sysprogress.systables where tbl "+
               "like '"+tabname+"'"+" order by id",
            "Select tbl, dump_name from sysprogress.systables_full where                     "+
               "tbl like '"+tabname+"'"+" order by id",
            "Select * from sysprogress.syscolumns where tbl "+
               "like '"+tabname+"'"+" order by id, col",
            "Select * from sysprogress.sysindexes where tbl "+
               "like '"+tabname+"'"+" order by id, colname",
            "Select * from sysprogress.syscolauth where tbl "+
               "like '"+tabname+"'"+" order by tbl, col",
            "Select * from sysprogress.syscolumns_full where tbl "+
               "like '"+tabname+"'"+" order by id, col",
            "Select * from sysprogress.systabauth where tbl "+
               "like '"+tabname+"'"+" order by tbl, grantee",
            "Select * from sysprogress.sys_ref_constrs where tblname "+
               "like '"+tabname+"'"+" order by owner, tblname, cnstrname",
            "Select * from sysprogress.sys_chk_constrs where tblname "+
               "like '"+tabname+"'"+" order by owner, tblname, cnstrname",
            "Select * from sysprogress.sys_chkcol_usage where tblname "+
               "like '"+tabname+"'"+" order by owner, tblname, cnstrname",
            "Select * from sysprogress.sys_keycol_usage where tblname "+
               "like '"+tabname+"'"+" order by tblname, cnstrname, colposition",
            "Select * from sysprogress.sys_tbl_constrs where tblname "+
               "like '"+tabname+"'"+" order by owner, tblname, cnstrname"
                             };
                             
         String [] strArr = Common.getList();
         String driver = strArr[0];
         String URL = strArr[1];
         String username = strArr[2];
         String password = strArr[3];

         Class.forName(driver);
         Connection con = DriverManager.getConnection(URL, username, password);
         Statement stmt = con.createStatement();
         con.setAutoCommit(false);

         System.out.println();
         Common.printTest("Rename Test", "execute()");
         // One try wraps the whole loop, so the first failing query ends it and the remaining
         // queries are skipped, while the close and commit below still run.
         try {
         for (int i=0; i<SQLstmt.length; i++) {
              
              System.out.println(SQLstmt[i]);
              ResultSet rs = stmt.executeQuery(SQLstmt[i]);          
              ResultSetMetaData rsmd = rs.getMetaData();
              int colnum = rsmd.getColumnCount();
              while (rs.next()) {
                for(int j=1; j<=colnum; j++){
                   System.out.print(rs.getString(j)+"\t");
                }      
              System.out.println();
              }
           System.out.println("---------------");
              
         }//for
            } catch (SQLException e) {
                 System.out.println(e.getMessage());
                 System.out.println(e.getSQLState());
                 System.out.println(e.getErrorCode());
            }catch( Exception e){
                System.out.println(e);
            }
         stmt.close();
         // Only queries run, so the commit changes no data; it ends the transaction left open by
         // turning autocommit off.
         con.commit();
         con.close();
      } catch (Exception e) {
           e.printStackTrace();
           System.out.println(e.getMessage());
      }
   }
}
