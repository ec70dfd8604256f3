/*
 * Runs a console walkthrough of JDBC batch execution against the configured database, all from the
 * constructor. It recreates table batchtest and then works through four try blocks in turn:
 * Statement.addBatch/executeBatch, Statement.clearBatch, a PreparedStatement batch with bound
 * parameters, and clearing and then running a batch of deletes. After each step it prints the
 * update counts through printUpdateCount and the table rows. The blocks share one connection and
 * statement and must run in order, because each one expects the rows the previous one left: 0,
 * then 0–3, 0–6, and 0–3 again.
 */
package jdbc.batching;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

//*****************************************************************************
//  Name:  87100
//  update statement, with addBatch() & executeBatch()
//
//  Update SQL statements are added to a list of commands in a statement.
//  The list of commands can then be executed as a unit, returning an 
//  array of update counts.
//  
//  This is the Driver test case to exercise the Batch Update capability.
//
//*****************************************************************************
public class tst87100
{   
	private String url;
	private String username;
	private String password;
	private String driver;
	private int caseNo;
	private int testNo;
	
	private Connection con;
	private Statement stmt;  	
	private ResultSet rs;	
	private ResultSet nrs;
	private int length = 0;
	private byte[] b = null;

//*****************************************************************************
	public tst87100()
	{
			caseNo = 1;
			testNo = 87100;
			
			// Common.getList() supplies the settings by position: driver class at 0, JDBC URL at
			// 1, user at 2 and password at 3.
			String[] list = Common.getList();
			driver = list[0];
			url = list[1];
			username = list[2];
			password = list[3]; 
			
		try
		{
			//get a connection to the database
			//and step through the test cases
			Class.forName(driver) ;
            con = DriverManager.getConnection(url,username,password);
			System.out.println("connected to database.");
            stmt = con.createStatement() ;

            String tablename = "batchtest";
            // Dropping the table first lets the batched create succeed on every run; a failure is
            // only reported, because on a first run the table does not exist.
            try {stmt.executeUpdate("drop table " + tablename); }
            catch (SQLException se)
            { System.out.println("could not drop test table - doesn't exist?"); }
                    
            int[] uc ;
            try
            {        
                System.out.println("*** testing Statement.addBatch()");
                    
                // The create must be queued before the inserts, because the batch runs its
                // commands in the order they were added; the primary key on v0 means each insert
                // needs its own key, here 0 to 3.
                stmt.addBatch("create table " + tablename + " (v0 int, v1 char(16),primary key(v0))");
                stmt.addBatch("insert into " + tablename + " values(0," + "'zero')");
                stmt.addBatch("insert into " + tablename + " values(1," + "'one')");
                stmt.addBatch("insert into " + tablename + " values(2," + "'two')");
                stmt.addBatch("insert into " + tablename + " values(3," + "'three')");    
                // Returns one update count per queued command, here five, and leaves the
                // statement's batch empty.
                uc = stmt.executeBatch();            
                
                printUpdateCount(uc);

                System.out.println("*** verify batched insert");
            
                ResultSet rs = stmt.executeQuery("select v0,v1 from " + tablename + " order by v0");
                while (rs.next())
                    System.out.println (rs.getInt ("v0") + " " + rs.getString ("v1"));

                // run batch again
                stmt.executeBatch();
                // The previous executeBatch emptied the batch, so running it again executes
                // nothing and the same four rows should print. If the five commands were still
                // queued, the create of an existing table and the duplicate keys 0 to 3 would
                // throw and skip the rest of this block.
                System.out.println("*** verify batch was cleared after running by running it again");
                rs = stmt.executeQuery("select v0,v1 from " + tablename + " order by v0");
                while (rs.next())
                    System.out.println (rs.getInt ("v0") + " " + rs.getString ("v1"));            

                System.out.println("*** clear the table");
                
                // The delete is expected to report a single count of 4, for rows 0 to 3. The
                // single row re-added next is the state that the clearBatch test builds on.
                stmt.addBatch("delete from " + tablename);
                uc = stmt.executeBatch();
                    
                printUpdateCount(uc);
                
                System.out.println("*** add one row");
                    
                stmt.addBatch("insert into " + tablename + " values(0," + "'zero')");
                uc = stmt.executeBatch();
                    
                printUpdateCount(uc);
                    
            }  //--------------------------------- end try ---------
                                
            catch (SQLException se)
            { System.out.println(se.getMessage()); }
    
            // Each test has its own try block, so an SQLException prints its message and the later
            // tests still run on whatever rows remain.
            try {
                System.out.println("*** test Statement.clearBatch()");
               stmt.addBatch("insert into " + tablename + " values(1," + "'one')");
                stmt.addBatch("insert into " + tablename + " values(2," + "'two')");
                stmt.addBatch("insert into " + tablename + " values(3," + "'three')");

                // The three inserts are discarded before they are sent, so the following
                // executeBatch runs nothing and only row 0 should remain.
                stmt.clearBatch();
                stmt.executeBatch();
                
                System.out.println("*** verify batch commands were canceled");
                rs = stmt.executeQuery("select v0,v1 from " + tablename + " order by v0");
                while (rs.next())
                    System.out.println (rs.getInt ("v0") + " " + rs.getString ("v1"));            

                System.out.println("*** add batch again, don't cancel");

               // The cleared inserts never ran, so keys 1 to 3 are still free and this batch adds
               // them without conflicts.
               stmt.addBatch("insert into " + tablename + " values(1," + "'one')");
                stmt.addBatch("insert into " + tablename + " values(2," + "'two')");
                stmt.addBatch("insert into " + tablename + " values(3," + "'three')");
                stmt.executeBatch();
                
                rs = stmt.executeQuery("select v0,v1 from " + tablename + " order by v0");
                while (rs.next())
                    System.out.println (rs.getInt ("v0") + " " + rs.getString ("v1"));            

            } catch(SQLException se)
            { System.out.println(se.getMessage()); }

                
    
            //--------------------------------------------------
            // Now try a preparedstatement
            //--------------------------------------------------
            try {
                    
                System.out.println("*** test preparedStatment.executeBatch()");
                    
                // Each addBatch records the parameter values bound at that moment, so rebinding
                // between calls queues three rows, (4,'four'), (5,'five') and (6,'six'), and
                // yields three counts.
                PreparedStatement pstmt = con.prepareStatement("insert into " + tablename + " values(?,?)");

                pstmt.setInt(1, 4);
                pstmt.setString(2, "four");
                pstmt.addBatch();
                    
                pstmt.setInt(1, 5);
                pstmt.setString(2, "five");
                pstmt.addBatch();

                pstmt.setInt(1, 6);
                pstmt.setString(2, "six");
                pstmt.addBatch();
                
                uc = pstmt.executeBatch();
                printUpdateCount(uc);

                System.out.println("*** check resultset");
                rs = stmt.executeQuery("select v0,v1 from " + tablename + " order by v0");
                while (rs.next())
                    System.out.println (rs.getInt ("v0") + " " + rs.getString ("v1"));            
            }
            catch (SQLException se)
            { System.out.println(se.getMessage()); }
                

            try {
                System.out.println("*** test preparedStatment.clearBatch()");
               
                String sql = "delete from " + tablename + " v0 = ";
                stmt.addBatch(sql + "4");
                stmt.addBatch(sql + "5");
                stmt.addBatch(sql + "6");

                // The three deletes are dropped before execution, so rows 4 to 6 should still
                // appear in the check below.
                stmt.clearBatch();
                uc = stmt.executeBatch();
                printUpdateCount(uc);
                
                System.out.println("*** verify batch commands were canceled");
                rs = stmt.executeQuery("select v0,v1 from " + tablename + " order by v0");
                while (rs.next())
                    System.out.println (rs.getInt ("v0") + " " + rs.getString ("v1"));            

                System.out.println("*** add batch again, don't cancel");
                    
                // Each delete is expected to report 1, which brings the table back to rows 0 to 3.
                stmt.addBatch("delete from " + tablename + " where v0 = 4");
                stmt.addBatch("delete from " + tablename + " where v0 = 5");
                stmt.addBatch("delete from " + tablename + " where v0 = 6");
                uc = stmt.executeBatch();

                printUpdateCount(uc);
                
                rs = stmt.executeQuery("select v0,v1 from " + tablename + " order by v0");
                while (rs.next())
                    System.out.println (rs.getInt ("v0") + " " + rs.getString ("v1"));                
            } catch(SQLException se)
            { System.out.println(se.getMessage()); }

        }
        catch (Exception e ) 
        {
            // Driver-loading and connection failures, and any exception the inner blocks don't
            // catch, land here and stop the remaining steps.
            e.printStackTrace();
        } 
    }

    /**************************************************************************/
    
    private void printUpdateCount(int[] upcnt) {
        // Prints one line per entry. For example, {1, 1, 1} prints UpdateCount[0] = 1 through
        // UpdateCount[2] = 1; an empty array prints nothing and null prints an error line.
        if( upcnt != null) {
            int l = upcnt.length;
        
            for (int i = 0; i < l; i++) 
                System.out.println("UpdateCount[" + i + "] = " + upcnt[i]);
        }
        else
            System.out.println("Error: Update count was null");
    }
    
    public static void main(String[] Args)
	{
         tst87100 app = new tst87100();
	}
}
