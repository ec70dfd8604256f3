/*
 * Opens a fixed number of connections with autocommit off and starts one ChildThread per
 * connection, so that all of them update the same table at once. It then waits until a marker file
 * named finished.tag exists in the working directory. main gathers the settings and connections,
 * and mainThread starts the threads and polls. The children run their commit loops on their own,
 * apart from that polling.
 */
package jdbc.mload;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.Common.Common;

public class SchemaLock {
    
    static int DEF_TIMEOUT = 60000;
    /**
     * The number of connections, and so of concurrent update threads, that main creates.
     */
    static int NUM_OF_CHILDS = 10;
	
	//-------------------------
    // Utility method for executing a single SQL command
	//-------------------------
	
	static void executeSql(Statement stmt, String sql)
	{	
		try
		{
			System.out.println("QA: " + sql);
			stmt.executeUpdate(sql);	
		}
		catch(SQLException e1)
		{
			System.out.println("QA: Exception: " + e1.getMessage());
			System.out.println("QA: State: " + e1.getSQLState());
			System.out.println("QA: ErrorCode: " + e1.getErrorCode());
		}
	}
	
    //-------------------------
    // main routine
    //-------------------------
	
    public static void main(String[] argv) {

        try {

            //-----------------------
            // Get the list items
            //-----------------------

            String[] list = Common.getList();
            // The first four list entries are used, in order, as driver class, URL, user and
            // password.
            String driver = list[0];
            String url = list[1];
            String user = list[2];
            String passwd = list[3];

            //-----------------------
            // Load the driver
            //----------------------

            Class.forName(driver);

            SchemaLock thisTest = new SchemaLock();

            Connection[] con = new Connection[NUM_OF_CHILDS];
            for(int k=0; k<NUM_OF_CHILDS; k++) {
                // Each thread gets its own connection, so its commits form a transaction of its
                // own.
                con[k] = DriverManager.getConnection(url, user, passwd);
                // Autocommit is off, so each child's update is committed by the explicit
                // commit in ChildThread.
                con[k].setAutoCommit(false);
            }
            
            thisTest.mainThread(con);

        } catch(SQLException e1) {

            System.out.println(e1.getMessage());
            System.out.println(e1.getSQLState());
            System.out.println(e1.getErrorCode());

        } catch(Exception e) {

            System.out.println(e.getMessage());

        }
    }
    
    void execCommand(String command) throws InterruptedException, IOException {
        
        Runtime rt = Runtime.getRuntime();
        System.out.println("QA(main): before exec " + command);
        // Runs the command as a separate process and blocks until that process exits.
        Process p = rt.exec(command);
        p.waitFor();        
    }

    void mainThread(Connection[] con) throws SQLException, InterruptedException, IOException {

        Common.printTest("mload multiple user Test", "test()");
        
        for(int i=0; i<con.length; i++) {
            ChildThread child = new ChildThread(con[i], "Child-" + String.valueOf(i));
            child.start();
        }
        
        // Wait until the marker file appears
        File f = new File("finished.tag");
        // Polls once a second. The method returns only once the file exists, and there is no upper
        // bound on the wait.
        while(!f.exists()) {
            Thread.sleep(1000);
        }
    }

}
