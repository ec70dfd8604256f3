/*
 * Deletes every row of pub.customer one at a time while iterating a result set over the same
 * table, then commits. It first prints the result set's type, concurrency, fetch direction and
 * fetch size. It then runs a prepared DELETE keyed on custnum for each fetched row and counts the
 * deletions in the field i. The connection uses read-committed isolation with auto-commit off, so
 * all the deletes take effect together at the commit.
 */
package jdbc.preparedstatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jdbc.Common.Common;

public class tst80918{

        private String url;
        private String username;
        private String password;
        private String driver;
        private Connection conn;
        private PreparedStatement pStmt=null;
        private PreparedStatement pDel=null;
        /**
         * Number of deletes run so far; printed on success, and also on error to show how far the
         * loop got.
         */
        private int i;

        public tst80918()
        {
                String list[]=Common.getList();
                driver=list[0];
                url=list[1];
                username=list[2];
                password=list[3];

                try
                {
                        Class.forName(driver);
                        conn=DriverManager.getConnection(url,username,password);
                        conn.setAutoCommit(false);
                        // Together with auto-commit off, this keeps all the deletes in one
                        // transaction until the commit in execute().
                        conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                }
                catch(SQLException sql)
                {
                        System.out.println(sql.getMessage());
                        System.out.println(sql.getSQLState());
                        System.out.println(sql.getErrorCode());
                        Common.printStatus("FAILED");
                }
                catch(Exception e)
                {
                        System.out.println(e);
                        Common.printStatus("FAILED");
                }
        }

        public void execute()
        {
                try
                {

                        pStmt=conn.prepareStatement("select * from pub.customer");
                        ResultSet res=pStmt.executeQuery();
                        // These getters show the driver's defaults, since prepareStatement was
                        // called without type or concurrency arguments.
                        System.out.println("ResultSetType: "+res.getType());
                        System.out.println("ResultSetConcurrancy: "+res.getConcurrency());
                        System.out.println("FetchDirection: "+res.getFetchDirection());
                        System.out.println("FetchSize: "+res.getFetchSize());

                        pDel=conn.prepareStatement("delete from pub.customer where custNum = ?");
                        // Each fetched row's custnum keys one DELETE, while the SELECT's result
                        // set stays open over the same table inside the transaction.
                        while(res.next())
                        {
                                pDel.setInt(1,res.getInt("custnum"));
                                pDel.executeUpdate();
                                i++;
                        }

                        pDel.close();
                        pStmt.close();
                        // This commit makes all the deletions permanent at once; an SQLException
                        // before it skips the commit.
                        conn.commit();
                        conn.close();

                        System.out.println("Fin ok suppression : "+i);
                }
                catch(SQLException sql)
                {
                        // i counts the deletes run before the failure, and this method has not
                        // committed them.
                        System.out.println("Suppression : "+i);
                        System.out.println("Erreur 1 : "+sql.getMessage());
                        System.out.println(sql.getSQLState());
                        System.out.println(sql.getErrorCode());
                        Common.printStatus("FAILED");
                }
        }

        public static void main(String[] arg)
        {
                new tst80918().execute();
        }
}
