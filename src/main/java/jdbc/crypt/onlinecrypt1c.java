/*
 * Runs one thread of a multi-threaded JDBC test that reads its settings from argList, opens a
 * connection with the requested isolation level and autocommit off, and then carries out the
 * single task named by "task". The tasks are: three rounds of inserts, updates, deletes or selects
 * over an id range; a schema change read from <object>.sql; three passes of queries written to
 * <object>.out; a delayed connection; an endless keep* workload; or a script of SQL and wait
 * directives. Threads running round-based tasks coordinate through the static syncPoint, and each
 * of those tasks makes four rendezvous calls between join and leave. The keep* loops stop when the
 * static stopflag is set, when a file named endflagfile exists, or on a failure they do not
 * ignore. Each SQL file is split into statements at lines ending in ';'.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;
import java.util.StringTokenizer;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

/**
 * Each instance runs one task via run(). Instances share only the static fields, so threads affect
 * each other through the rendezvous calls, stopflag, doneverify and ncvst.
 */
public class onlinecrypt1c extends ThreadParent {

	// The following class variables are shared among all the
	// instances of this class.

	static Rendezvous syncPoint = new Rendezvous();
	
	/**
	 * Set by whichever non-keep thread first enters its stopSync block after finishing its task.
	 * Every keep* loop tests it before each iteration, so setting it ends those endless workloads;
	 * keep* tasks never set it themselves.
	 */
	static boolean stopflag = false;
	/**
	 * Makes doVerify run at most once across all threads. The first insert, update, delete, select
	 * or lateconnect thread to enter the stopSync block runs verify.sql and sets this flag, and
	 * later threads skip the verify.
	 */
	static boolean doneverify = false;
	
	/**
	 * Serves only as the monitor for the synchronized blocks that read and set stopflag and
	 * doneverify; its value is never read or changed.
	 */
	static Integer stopSync = new Integer(0);
	/**
	 * Counts checkVST calls across all threads and numbers their output files: the first call
	 * writes vst1.out, the second vst2.out, and so on.
	 */
	static int ncvst = 0;

	/**
	 * Builds a string of len characters, each picked independently and uniformly from the 62
	 * letters and digits below. A len of 0 or less skips the loop and returns an empty string; len
	 * 3 returns three such characters.
	 */
	public String localRandomString (int len)
	{
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";
		Random randomGen = new Random();
	
		for (int i=0;i<len;i++)
		{
			int stridx = randomGen.nextInt(randomChars.length());
			returnVal = returnVal + randomChars.charAt(stridx);
		}
		return returnVal;
	}
	
	/**
	 * For each line of <schemaobj>.vst, prints the matching _file-name and then dumps the _lock
	 * rows for that table whose flags contain no S. Each line is treated as a file number and
	 * spliced directly into the SQL. All lock columns go tab-separated to vst<n>.out, and only
	 * columns 4 and 8 are echoed to the console. It is called from doSchemaChange while the change
	 * is still open, and from run after the change ends, so the numbered files can be compared.
	 */
	public void checkVST(Connection con, String schemaobj)
	{
		try {
			Statement st = null;
			String selectText1 = "";
			String selectText2 = "";
			String SQLVST = schemaobj + ".vst";
			BufferedReader invst = null;
			String str = "";
			ResultSet rs = null;
			
			PrintWriter getVST = null;
			FileOutputStream vf = null;

			// The counter is incremented before the file is named, so numbering starts at 1.
			ncvst ++;
			
			try {
				vf = new FileOutputStream("vst"+ncvst+".out");
				getVST = new PrintWriter(vf);
			}
			catch (FileNotFoundException fi) {
			       System.err.println ("Unexpected out file create error: " + fi.getMessage());
			       // System.exit ends the whole JVM, not just this thread, so every other thread
			       // stops as well.
			       System.exit(1);
			}

			st = con.createStatement(); 
			invst = new BufferedReader (new FileReader(SQLVST));

			// Each line goes unchanged into both queries, so it must be a bare number. A blank or
			// non-numeric line makes the query fail, and the SQLException handler then ends the
			// whole scan with the remaining lines unread.
			while (((str = invst.readLine()) != null)) 
			{
				selectText1 = "SELECT \"_file-name\" FROM PUB.\"_file\" WHERE \"_file-number\" = " + str; 
				rs = st.executeQuery(selectText1);  
				while (rs.next())
				{
					System.out.println(rs.getString(1));
					logMessage(rs.getString(1));
				}
				rs.close();
		        selectText2  = "SELECT * FROM PUB.\"_lock\" where \"_lock-flags\" not like '%S%' ";
		        selectText2 = selectText2 + "AND \"_lock-table\" = " + str; 
		        logMessage(selectText2);
				// Writing the lock query before its rows labels each block of rows in the output
				// file with the query that produced it.
				getVST.println(selectText2);
				getVST.flush();
		        rs = st.executeQuery(selectText2);  
				ResultSetMetaData rsmd = rs.getMetaData();
		        int tolcol = rsmd.getColumnCount();
		        while (rs.next())
		        {
		        	for (int nc = 1; nc<=tolcol; nc ++)
		        	{
		        		getVST.print(rs.getString(nc) + "\t");
		        		getVST.flush();
		        		// Only columns 4 and 8 reach the console, which keeps it short while the
		        		// file keeps every column.
		        		if (nc ==4 || nc == 8)
		        			System.out.print(rs.getString(nc) + "\t");
				     }
		        	 getVST.println();   
		        	 getVST.flush();
		        	 System.out.println();
				}
		        rs.close();
		    }
		    invst.close(); 
		    getVST.close();
		    st.close();
		}
		catch (SQLException ex){
			    logMessage("Got SQLException in checkVST");
			    logMessage("SQLState: " + ex.getSQLState());
			    logMessage("Message:  " + ex.getMessage());
			    logMessage("Error Code:   " + ex.getErrorCode());
			    System.out.println("Got SQLException in checkVST: " + ex.getMessage());
                System.out.println(ex.getErrorCode());
        }  
		catch (Exception e) {
				logMessage("checkVST, Unexpected exception received");
                System.out.println("checkVST, Unexpected exception received");
                e.printStackTrace();
		}
    }
	
    /**
     * Runs every statement of <object>.sql with executeUpdate on the caller's connection and never
     * commits. With autocommit off, the whole file therefore forms one open transaction, which run
     * commits or rolls back later. If checkvst is "yes", the lock tables are dumped while that
     * transaction is still open.
     */
    public void doSchemaChange (Connection con, String object, String checkvst) {
        PreparedStatement pst = null;
        String subphase = "";
        String SQLStmt = "";
        String SQLFILE = object + ".sql";
        String str = "";
        String subSQL = "";
        
        BufferedReader in = null;
        
        try {
               in = new BufferedReader (new FileReader (SQLFILE));  

               while ((str = in.readLine()) != null) 
               {
                     // Lines are trimmed and joined with single spaces until one ends in ';'. For
                     // example, "alter table t" followed by "add column c int;" becomes "alter
                     // table t add column c int". Only the final ';' is removed before executing.
                     subSQL = str.trim();
                     if (subSQL.endsWith(";") != true)
                        // not end of statement
                        SQLStmt = SQLStmt + subSQL + " ";
                     else {
                            // end of statement
                            subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
                            SQLStmt = SQLStmt + subSQL;
                            logMessage(SQLStmt);
                            System.out.println(SQLStmt);
                            // Each statement is prepared and closed on its own. Nothing here
                            // commits, so the changes stay pending until run ends the transaction.
                            pst = con.prepareStatement(SQLStmt);
                            subphase = "executeUpdate";
                            pst.executeUpdate();
                            pst.close();
                            SQLStmt = "";
                     }
                }
                // A last statement without a terminating ';' is still held in SQLStmt when the
                // file ends and is never executed.
                in.close();
                // The comparison ignores case, and only "yes" triggers the dump. Any other value
                // skips it.
                if (checkvst.equalsIgnoreCase("yes")){
                    logMessage("Check the VST");
                    checkVST(con, object);
                    logMessage("Finish checking the VST");
                }
		}
		catch (SQLException ex){
			    // A failing statement ends the method: later statements in the file are not run,
			    // and checkVST is skipped.
			    logMessage("Got SQLException in doSchemaChange");
			    logMessage("SQL Exception received while " + subphase);
			    logMessage("SQLState: " + ex.getSQLState());
			    logMessage("Message:  " + ex.getMessage());
			    logMessage("Error Code:   " + ex.getErrorCode());
			    System.out.println("Got SQLException in doSchemaChange: " + ex.getMessage());
                System.out.println(ex.getErrorCode());
        }  
		catch (Exception e) {
				logMessage("doSchemaChange, Unexpected exception when" + subphase);
                System.out.println("doSchemaChange, Unexpected exception when" + subphase);
                e.printStackTrace();
		}
    }
    
    /**
     * Inserts ids start..end inclusive, binding id i and name "Insert row" + i with no space. For
     * example, start 1 and end 3 give (1,"Insert row1") through (3,"Insert row3"). If end is below
     * start, nothing is inserted. The first failure stops the loop, and nothing is committed here;
     * run commits after the last round.
     */
    public void doInsert(PreparedStatement pst, int start, int end) {
    	String subphase = "";
        try {

                for (int i = start; i <= end; i++) 
                {
                    // subphase records the step in progress, so the handler can report whether
                    // binding or executing failed.
                    subphase = "Set type";
                    pst.setInt(1, i);
                    pst.setString(2, "Insert row"+Integer.toString(i));
                    subphase = "Execute the insert";
                    pst.executeUpdate();
                }
        }
        catch (SQLException ex){
    		    logMessage("Got SQLException in doInsert");
    		    logMessage("SQL Exception received while " + subphase);
    		    logMessage("SQLState: " + ex.getSQLState());
    		    logMessage("Message:  " + ex.getMessage());
    		    logMessage("Error Code:   " + ex.getErrorCode());
    		    System.out.println("Got SQLException in doInsert: " + ex.getMessage());
                System.out.println(ex.getErrorCode());
        }  
   		catch (Exception e) {
    			logMessage("doInsert, Unexpected exception when" + subphase);
                System.out.println("doInsert, Unexpected exception when" + subphase);
                e.printStackTrace();
		}
    }
    
    /**
     * Sets the name of each id in start..end to "Update row " + i, this time with a space. The
     * name is bound first and the id second, matching "set name = ? where id = ?", which is the
     * reverse of doInsert's parameter order. The first failure stops the loop, and there is no
     * commit.
     */
    public void doUpdate(PreparedStatement pst, int start, int end) {
    	String subphase = "";
        try {
                
                for (int i = start; i <= end; i++) 
                {
                    subphase = "Set type";
                    pst.setString(1, "Update row "+ Integer.toString(i));
                    pst.setInt(2, i);
                    subphase = "Execute the update";
                    pst.executeUpdate();
                }
        }
        catch (SQLException ex){
    		    logMessage("Got SQLException in doUpdate");
    		    logMessage("SQL Exception received while " + subphase);
    		    logMessage("SQLState: " + ex.getSQLState());
    		    logMessage("Message:  " + ex.getMessage());
    		    logMessage("Error Code:   " + ex.getErrorCode());
    		    System.out.println("Got SQLException in doUpdate: " + ex.getMessage());
                System.out.println(ex.getErrorCode());
        }  
   		catch (Exception e) {
    			logMessage("doUpdate, Unexpected exception when" + subphase);
                System.out.println("doUpdate, Unexpected exception when" + subphase);
                e.printStackTrace();
		}
    }   

    /**
     * Deletes each id in start..end, one execute per id, binding only parameter 1. The first
     * failure ends the loop, and the work stays uncommitted for run to commit.
     */
    public void doDelete(PreparedStatement pst, int start, int end) {
    	String subphase = "";
        try {
                for (int i = start; i <= end; i++) 
                {
                    subphase = "Set type";
                    pst.setInt(1, i);
                    subphase = "Execute the delete";
                    pst.executeUpdate();
                }
        }
        catch (SQLException ex){
    		    logMessage("Got SQLException in doDelete");
    		    logMessage("SQL Exception received while " + subphase);
    		    logMessage("SQLState: " + ex.getSQLState());
    		    logMessage("Message:  " + ex.getMessage());
    		    logMessage("Error Code:   " + ex.getErrorCode());
    		    System.out.println("Got SQLException in doDelete: " + ex.getErrorCode());
                System.out.println(ex.getErrorCode());
        }  
   		catch (Exception e) {
    			logMessage("doDelete, Unexpected exception when" + subphase);
                System.out.println("doDelete, Unexpected exception when" + subphase);
                e.printStackTrace();
		}
    }
    
    /**
     * Runs the query once per id in start..end and reads columns 1 and 2 of every row, discarding
     * the values. Reading them means errors raised while fetching values also end the loop, not
     * only errors from executing. run also uses this for the Tcacheverify query, whose failures it
     * logs as expected.
     */
    public void doSelect(PreparedStatement pst, int start, int end) {
    	String subphase = "";
    	ResultSet rs = null;
    	try {
                for (int i = start; i <= end; i++) 
                {
                    subphase = "Set type";
                    pst.setInt(1, i);
                    subphase = "Execute the select";
                    rs = pst.executeQuery();
                    while (rs.next()) {
                           rs.getInt(1);
                           rs.getString(2);
                    }
                    // Each result set is closed before the statement is executed again for the
                    // next id.
                    rs.close();
                }
        }
        catch (SQLException ex){
        	    logMessage("Got SQLException in doSelect");
    		    logMessage("SQL Exception received while " + subphase);
    		    logMessage("SQLState: " + ex.getSQLState());
    		    logMessage("Message:  " + ex.getMessage());
    		    logMessage("Error Code:   " + ex.getErrorCode());
    		    System.out.println("Got SQLException in doSelect: " + ex.getMessage());
                System.out.println(ex.getErrorCode());
        }  
   		catch (Exception e) {
    			logMessage("doSelect, Unexpected exception when" + subphase);
                System.out.println("doSelect, Unexpected exception when" + subphase);
                e.printStackTrace();
		}
    }
    
    /**
     * Runs each statement of <object>.sql as a query on one Statement and writes the statement
     * text, followed by its rows, to fHandle. Errors are written to fHandle too, so the .out file
     * shows where a pass stopped. run calls this three times with the same writer, so one file
     * holds all three passes.
     */
    public void doShow (Connection con, String object, PrintWriter fHandle) {
        Statement st = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        int columnTotal = 0;
        String subphase = "";
        String SQLStmt = "";
        String SQLFILE = object + ".sql";
        String str = "";
        String subSQL = "";
        
        BufferedReader inshow = null;
        
        try {
               st = con.createStatement(); 
               inshow = new BufferedReader (new FileReader(SQLFILE));  
               while ((str = inshow.readLine()) != null) 
               {
               		subSQL = str.trim();
               		if (subSQL.endsWith(";") != true) 
               			// not end of statement
               			SQLStmt = SQLStmt + subSQL + " ";
               		else {
               			// end of statement    
               			subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
            			SQLStmt = SQLStmt + subSQL;
            			logMessage(SQLStmt);
            			fHandle.println(SQLStmt);
            			fHandle.flush();
            			// Every statement goes through executeQuery. One that returns no result
            			// set raises SQLException, which ends this pass with the rest of the file
            			// unread.
            			rs = st.executeQuery(SQLStmt);
            			rsmd = rs.getMetaData();
            			columnTotal = rsmd.getColumnCount(); 
            			while (rs.next()) {
            				for (int j=1;j<=columnTotal;j++){
            					// Column 5 is left out of the output. All other columns are
            					// written tab-separated, one row per line.
            					if (j!=5) {
            						fHandle.print(rs.getString(j)+ "\t");
            						fHandle.flush();
            					}
            				}
            				fHandle.println();
            				fHandle.flush();
            			}
               			rs.close();
               			SQLStmt = "";
               		}
               }
               inshow.close();
               st.close();             
		}
		catch (SQLException ex){
			    logMessage("Got SQLException in doShow");
			    logMessage("SQL Exception received while " + subphase);
			    logMessage("SQLState: " + ex.getSQLState());
			    logMessage("Message:  " + ex.getMessage());
			    logMessage("Error Code:   " + ex.getErrorCode());
			    fHandle.println("Got SQLException in doShow: " + ex.getMessage());
                fHandle.println(ex.getErrorCode());
                fHandle.flush();
        }
        catch (IOException ioe)
        {
        	    logMessage("Unexpected I/O exception: " + ioe.getMessage());
		        fHandle.println ("Unexpected I/O exception: " + ioe.getMessage());
		        fHandle.flush();       	
        }
		catch (Exception e) {
				logMessage("Unexpected exception when" + subphase);
				fHandle.println("Unexpected exception when" + subphase);
				fHandle.flush();
                e.printStackTrace();
		}
    }
        
    /**
     * Runs the fixed file verify.sql from the working directory, printing query rows to the
     * console and committing after every statement. Only one thread runs it, inside the stopSync
     * block, on that thread's own connection.
     */
    public void doVerify (Connection con) {
        Statement st = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        int columnTotal = 0;
        String subphase = "";
        String SQLStmt = "";
        String SQLFILE = "verify.sql";
        String str = "";
        String subSQL = "";
        BufferedReader inverify = null;
        
        try {
               st = con.createStatement(); 
               inverify = new BufferedReader (new FileReader(SQLFILE));  
               while ((str = inverify.readLine()) != null) 
               {
               		subSQL = str.trim();
               		if (subSQL.endsWith(";") != true) 
               			// not end of statement
               			SQLStmt = SQLStmt + subSQL + " ";
               		else {
               			// end of statement    
               			subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
            			SQLStmt = SQLStmt + subSQL;
            			logMessage(SQLStmt);
            			System.out.println(SQLStmt);
            			// The test is case-sensitive: only statements starting with lowercase
            			// "select" are read back as queries. Anything else, including one starting
            			// with "SELECT", goes to executeUpdate.
            			if (SQLStmt.startsWith("select")) {
            				rs = st.executeQuery(SQLStmt);
            				rsmd = rs.getMetaData();
            				columnTotal = rsmd.getColumnCount(); 
            				while (rs.next()) {
            					for (int j=1;j<=columnTotal;j++){
            						System.out.print(rs.getString(j)+ "\t");
            					}
            					System.out.println();
            				}
            				rs.close();
            			}
            			else {
            				st.executeUpdate(SQLStmt);
            			}
               			SQLStmt = "";
               			// This commits the shared connection, so the first commit also commits
               			// whatever the calling task did in its rounds before reaching doVerify.
               			// After that, each verify statement is its own transaction.
               			con.commit();
               		}
               }
               inverify.close();
               st.close();             
		}
		catch (SQLException ex){
			    logMessage("Got SQLException in doVerify");
			    logMessage("SQL Exception received while " + subphase);
			    logMessage("SQLState: " + ex.getSQLState());
			    logMessage("Message:  " + ex.getMessage());
			    logMessage("Error Code:   " + ex.getErrorCode());
			    System.out.println("Got SQLException in doVerify: " + ex.getMessage());
                System.out.println(ex.getErrorCode());
        }  
		catch (Exception e) {
				logMessage("doVerify, Unexpected exception when" + subphase);
                System.out.println("doVerify, Unexpected exception when" + subphase);
                e.printStackTrace();
		}
    }
    
    /**
     * Inserts rows with ids 1, 2, 3 and upward, committing each one. It continues until another
     * thread sets stopflag, a file named endflagfile appears in the working directory, or a
     * failure that is not ignored occurs.
     */
    public void keepInsert(Connection con, PreparedStatement pst, boolean keepIgnore)
    {
    	String subphase = "";
    	
    	int icount = 0;
    	
		File fexist = new File("endflagfile");
		
		boolean exceptionflag = false;
		int errorCode = 0;
		
    	// The conditions are tested only between iterations, so a statement in progress always
    	// finishes first.
    	while (!stopflag && !fexist.exists() && !exceptionflag)
    	{
    		try {
	    		// icount is never reset, so ids keep rising for as long as the loop runs.
	    		icount ++;
	    		subphase = "Set type";
	    		pst.setInt(1, icount);
	    		pst.setString(2, "Insert row"+Integer.toString(icount));
	    		subphase = "Execute the insert";
	            pst.executeUpdate();
	    		// Committing per row makes each insert its own transaction, so a stop keeps every
	    		// row inserted so far.
	    		con.commit();    		
    		} 
		
			catch (SQLException ex){
					errorCode = ex.getErrorCode();
					// Only error code -210065 combined with keepIgnore lets the loop go on. The
					// failed id is skipped, no rollback is issued, and the next iteration uses the
					// next id. Any other SQLException, or that code without keepIgnore, sets
					// exceptionflag and ends the loop.
					if (errorCode == -210065 && keepIgnore)
						// can ignore -210065 if keepIgnore is true
						;
					else {
						// otherwise, break from loop
						System.out.println("Got SQLException in keepInsert at "+Integer.toString(icount));
						logMessage("SQL Exception received while " + subphase + " at " + icount);
						logMessage("SQLState: " + ex.getSQLState());
						logMessage("Message:  " + ex.getMessage());
						logMessage("Error Code:   " + ex.getErrorCode());
						System.out.println("Got SQLException in keepInsert: " + ex.getMessage());
						System.out.println(ex.getErrorCode());
						exceptionflag = true;
					}
			}  
			catch (Exception e) {
					logMessage("keepInsert, Unexpected exception when" + subphase);
					System.out.println("keepInsert, Unexpected exception when" + subphase);
					e.printStackTrace();
					exceptionflag = true;
			}   
    	}
    }
    
    /**
     * Repeatedly renames one row at a time and commits each change. It has the same stop rules and
     * the same handling of -210065 as keepInsert.
     */
    public void keepUpdate(Connection con, PreparedStatement pst, boolean keepIgnore)
    {
    	String subphase = "";
    	
    	int icount = 0;
    	
		File fexist = new File("endflagfile");
		
		boolean exceptionflag = false;
		int errorCode = 0;
    	
    	while (!stopflag && !fexist.exists() && !exceptionflag)
    	{
    		try {
    			icount ++;
    	    	subphase = "Set type";
    	    	pst.setString(1, "update row"+Integer.toString(icount));
    	    	pst.setInt(2, icount);
    	    	subphase = "Execute the update";
    	    	pst.executeUpdate();
    	    	// Ids cycle from 1 to 100. After id 100 executes, icount becomes 0, so the next
    	    	// iteration uses id 1 again. If the execute at id 100 throws an ignored error, the
    	    	// reset is skipped and the next id is 101, so that cycle runs on to 200.
    	    	if (icount % 100 == 0)
    	    		icount = 0;
    	    	con.commit();
    		}
    	
    		catch (SQLException ex){
					errorCode = ex.getErrorCode();
					if (errorCode == -210065 && keepIgnore)
						// can ignore -210065 if keepIgnore is true
						;
					else {
						// otherwise, break from loop
						System.out.println("Got SQLException in keepUpdate");
						logMessage("SQL Exception received while " + subphase);
						logMessage("SQLState: " + ex.getSQLState());
						logMessage("Message:  " + ex.getMessage());
						logMessage("Error Code:   " + ex.getErrorCode());
						System.out.println("Got SQLException in keepUpdate: " + ex.getMessage());
						System.out.println(ex.getErrorCode());
						exceptionflag = true;
					}
    		}  
    		catch (Exception e) {
    				logMessage("keepUpdate, Unexpected exception when" + subphase);
    				System.out.println("keepUpdate, Unexpected exception when" + subphase);
    				e.printStackTrace();
    				exceptionflag = true;
    		}        
    	}
    }   
    
    /**
     * Deletes ids 1, 2, 3 and upward with one commit per delete. There is no reset, so each id is
     * tried only once. The stop rules and the ignored code are the same as in keepInsert.
     */
    public void keepDelete(Connection con, PreparedStatement pst, boolean keepIgnore)
    {
    	String subphase = "";
    	
    	int icount = 0;
    	
		File fexist = new File("endflagfile");
		
		boolean exceptionflag = false;
		int errorCode = 0;
    	
    	while (!stopflag && !fexist.exists() && !exceptionflag)
    	{
    		try {
    			icount ++;
    			subphase = "Set type";
    			pst.setInt(1, icount);
    			subphase = "Execute the delete";
    			pst.executeUpdate();
    			con.commit(); 
    		}
    	
    		catch (SQLException ex){
					errorCode = ex.getErrorCode();
					if (errorCode == -210065 && keepIgnore)
						// can ignore -210065 if keepIgnore is true
						;
					else {
						// otherwise, break from loop
						System.out.println("Got SQLException in keepDelete");
						logMessage("SQL Exception received while " + subphase);
						logMessage("SQLState: " + ex.getSQLState());
						logMessage("Message:  " + ex.getMessage());
						logMessage("Error Code:   " + ex.getErrorCode());
						System.out.println("Got SQLException in keepDelete: " + ex.getMessage());
						System.out.println(ex.getErrorCode());
						exceptionflag = true;
					}
    		}  
    		catch (Exception e) {
    				logMessage("keepDelete, Unexpected exception when" + subphase);
    				System.out.println("keepDelete, Unexpected exception when" + subphase);
    				e.printStackTrace();
    				exceptionflag = true;
    		}
    	}
    }
    
    /**
     * Queries ids cycling from 1 to 100, reading and discarding two columns per row and committing
     * after each query. It uses the same stop and ignore rules as the other keep loops.
     */
    public void keepSelect(Connection con, PreparedStatement pst, boolean keepIgnore)
    {
    	String subphase = "";
    	ResultSet rs = null;
    	
    	int icount = 0;
    	
		File fexist = new File("endflagfile");
		
		boolean exceptionflag = false;
		int errorCode = 0;
    	
    	while (!stopflag && !fexist.exists() && !exceptionflag)
    	{
    		try {
    			icount ++;
    			subphase = "Set type";
    			pst.setInt(1, icount);
    			subphase = "Execute the select";
    			rs = pst.executeQuery();
    			while (rs.next()) {
    				rs.getInt(1);
    				rs.getString(2);
    			}
    			// The same 1-to-100 cycle as keepUpdate applies, and an ignored failure before
    			// this line likewise skips the reset.
    			if (icount % 100 == 0)
    				icount = 0;
    			con.commit();
    		} 
    	
    		catch (SQLException ex){
					errorCode = ex.getErrorCode();
					if (errorCode == -210065 && keepIgnore)
						// can ignore -210065 if keepIgnore is true
						;
					else {
						// otherwise, break from loop
						System.out.println("Got SQLException in keepSelect");
						logMessage("SQL Exception received while " + subphase);
						logMessage("SQLState: " + ex.getSQLState());
						logMessage("Message:  " + ex.getMessage());
						logMessage("Error Code:   " + ex.getErrorCode());
						System.out.println("Got SQLException in keepSelect: " + ex.getMessage());
						System.out.println(ex.getErrorCode());
						exceptionflag = true;
					}
    		}  
    		catch (Exception e) {
    				logMessage("keepSelect, Unexpected exception when" + subphase);
    				System.out.println("keepSelect, Unexpected exception when" + subphase);
    				e.printStackTrace();
    				exceptionflag = true;
    		}        
    	}
    }
    
    /**
     * Runs <object>.sql as a script. Each statement is echoed to <object>.out, and query rows are
     * written after it. Lines starting with sendnotify, waitfornotify or wait are directives
     * rather than SQL. commit and rollback lines end the transaction on this connection, and every
     * other statement runs through executeUpdate and stays uncommitted until a later commit line.
     */
    public void doExecStaticSql (Connection con, String object) {
        PreparedStatement pst = null;
        String subphase = "";
        String SQLStmt = "";
        String SQLFILE = object + ".sql";
        String OUTFILE = object + ".out";
        String SIGNALFILE = object + ".sig";
        String str = "";
        String subSQL = "";
        BufferedReader in = null;
        PrintWriter getHandle = null;
        FileOutputStream fn = null;
        PrintWriter notifyHandle = null;
        FileOutputStream fnotify = null;
        
        // waitfornotify polls only for this file in the working directory, not for the
        // <object>.sig file that this method writes.
        File fsignal = new File("signalflag");
        
       try {
              fn = new FileOutputStream (OUTFILE);
              getHandle = new PrintWriter (fn);
              // Both output files are created before the script is read, so the .sig file exists
              // even when the script has no sendnotify.
              fnotify = new FileOutputStream (SIGNALFILE);
              notifyHandle = new PrintWriter (fnotify);
        }
        catch (FileNotFoundException fi) {
               System.err.println ("Unexpected out file create error: " + fi.getMessage());
               System.exit(1);
        }
        
        try {
               in = new BufferedReader (new FileReader (SQLFILE));  
               
               while ((str = in.readLine()) != null) 
               {
                     subSQL = str.trim();
                     if (subSQL.endsWith(";") != true)
                        // not end of statement
                        SQLStmt = SQLStmt + subSQL + " ";
                     else {
                            // end of statement
                            subSQL = subSQL.substring(0,subSQL.lastIndexOf(";"));
                            SQLStmt = SQLStmt + subSQL;
                            logMessage(SQLStmt);
                            getHandle.println(SQLStmt);
                            getHandle.flush();
                            if (SQLStmt.startsWith("sendnotify"))
                            {
                            	logMessage ("Enter sendnotify");	
                            	notifyHandle.println("SQL send signal");
                            	notifyHandle.flush();
                            }
                            else if (SQLStmt.startsWith("waitfornotify"))
                            {
                            	logMessage ("Enter waitfornotify");	
                            	// Polls once a second with no time limit. An interrupt is logged
                            	// and polling resumes, so only the file appearing ends the wait.
                            	while (true) 
                            	{
                            		if (fsignal.exists())
                            			break;
                            		else {
                            			try {
                            				Thread.sleep(1000,0);
                            			}
                            			catch(InterruptedException x) {
                            				logMessage(" Error: interrupted while sleeping");
                            			}
                            		}
                            	}
                            }
                            else if (SQLStmt.startsWith("wait"))
                            {
                            	// waitfornotify is tested before this branch because it also
                            	// starts with "wait". For example, "wait 5000" sleeps 5000 ms. If
                            	// the number is missing, nextToken throws; the generic handler
                            	// catches it and the rest of the script is not run.
                            	logMessage ("Enter wait");	
                            	StringTokenizer strtk = new StringTokenizer(SQLStmt);
                            	String tk = strtk.nextToken();
                            	tk = strtk.nextToken();
                            	try {
                            		Thread.sleep(Integer.parseInt(tk),0);
                            	}
                            	catch(InterruptedException x) {
                            		logMessage(" Error: interrupted while sleeping");
                            	}
                            }
                            else if (SQLStmt.startsWith("commit") || SQLStmt.startsWith("COMMIT") || SQLStmt.startsWith("Commit"))
                            	con.commit();
                            else if (SQLStmt.startsWith("rollback") || SQLStmt.startsWith("ROLLBACK") || SQLStmt.startsWith("Rollback"))
                            	con.rollback();
                            else if (SQLStmt.startsWith("show") || SQLStmt.startsWith("SHOW") || SQLStmt.startsWith("Show")
                            		 || SQLStmt.startsWith("select") || SQLStmt.startsWith("SELECT") || SQLStmt.startsWith("Select") )
                            {
                                // Queries beginning with show or select, in the three casings
                                // listed, write their rows tab-separated to the .out file under
                                // the echoed statement.
                                pst = con.prepareStatement(SQLStmt);
                                ResultSet rs = pst.executeQuery();
                                ResultSetMetaData rsmd =  rs.getMetaData();
                                int TotalColumn = rsmd.getColumnCount();
                                while (rs.next()) 
                                { 
                                	for (int n=1;n<=TotalColumn;n++){
                                		getHandle.print(rs.getString(n)+ "\t");
                                		getHandle.flush();
                                	}
                                	getHandle.println();   
                                	getHandle.flush();
                                }  
                                rs.close();
                                pst.close();
                            }
                            else {
                                // Everything else is run as an update. The result stays pending
                                // until a commit or rollback line in the script.
                                pst = con.prepareStatement(SQLStmt);
                                subphase = "executeUpdate";
                                pst.executeUpdate();
                                pst.close();
                            }
                            SQLStmt = "";
                     }
                }
                in.close();
                getHandle.close();
                notifyHandle.close();
		}
		catch (SQLException ex){
			    // An SQL error ends the script, and the message is written to the .out file after
			    // the statements already echoed.
			    logMessage("Got SQLException in doExecStaticSql");
			    logMessage("SQL Exception received while " + subphase);
			    logMessage("SQLState: " + ex.getSQLState());
			    logMessage("Message:  " + ex.getMessage());
			    logMessage("Error Code:   " + ex.getErrorCode());
			    getHandle.println("Got SQLException in doExecStaticSql: " + ex.getMessage());
				getHandle.println(ex.getErrorCode());
        }  
		catch (Exception e) {
				logMessage("doExecStaticSql, Unexpected exception when" + subphase);
				getHandle.println("doExecStaticSql, Unexpected exception when" + subphase);
				e.printStackTrace();
		}
		// Closing an already closed PrintWriter has no effect, so this line closes the file on
		// every path, including the error paths.
		getHandle.close();
    }

	/**
	 * Reads and checks the arguments and then runs the chosen task. For the round-based,
	 * schemachange, showenc and lateconnect tasks, there are exactly four rendezvous calls between
	 * join and leave. Counting those calls, schemachange runs its changes between its first and
	 * second call and ends its transaction between its third and fourth. The other tasks run their
	 * second round after their second call and their last round after their fourth.
	 */
	@Override
	public void run() {
		String username;
		String password;
		String hostname;
		String service;
		String dbname;
		String driverClass;
		String url;
		String object;
		String task;
		String checkvst;
		String startText;
		String endText;
		String til;
		String commitText;
		String keepIgnoreText;
		String lenText;
		
		Connection con = null;
		PreparedStatement pst = null;
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int len = 0;
		int defaultLen = 20;
		int start = 0;
		int end = 0;
		
		boolean commitFlag = false;
		boolean keepIgnore = false;
		
		String phase = "";
		String parmTranslated = "";

		// Missing keys yield null from argList. The numeric and flag values are converted below.
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service = (String)argList.get("$service");
		
		driverClass = (String)argList.get("driver");
		url = (String)argList.get("url");
		object = (String)argList.get("object");
		task = (String)argList.get("task");
		checkvst = (String)argList.get("checkvst");
		startText = (String)argList.get("start");
		endText = (String)argList.get("end");
		lenText = (String)argList.get("len");
		til = (String)argList.get("TIL");
		commitText = (String)argList.get("commit");
		keepIgnoreText = (String)argList.get("keepIgnore");
		
		// Only tasks that take part in the rounds join syncPoint, and they then pause for 10
		// seconds. keep* and execstatic threads neither join nor make rendezvous calls.
		if (!task.equalsIgnoreCase("keepinsert") && !task.equalsIgnoreCase("keepupdate")
				&& !task.equalsIgnoreCase("keepdelete") && !task.equalsIgnoreCase("keepselect") 
				&& !task.equalsIgnoreCase("execstatic")) {
		    syncPoint.join();
		    try 
		    {
			    Thread.sleep(10000, 0);
	    	}
		    catch(InterruptedException x) {
		       	   logMessage(" Error: interrupted while sleeping");
	    	}
		}

		try 
		{   
			// parmTranslated names the value being parsed, so a bad value is reported by name. For
			// example, start="abc" gives "unable to translate start record value". Absent values
			// stay 0.
			parmTranslated = "len";
		    if (lenText != null)
		       len = Integer.parseInt(lenText);
		    parmTranslated = "start record";
		    if (startText != null)
			   start = Integer.parseInt(startText); 
		    parmTranslated = "end record";
		    if (endText != null)
		 	   end = Integer.parseInt(endText);
	    }
	 
		catch (NumberFormatException e) 
	    {
		   System.out.println("Thread " + threadID + " unable to translate " +
				   parmTranslated + " value");
		   logMessage("Unable to translate " + parmTranslated + " value");
		   // Every early return calls leave on syncPoint before the thread ends.
		   syncPoint.leave();
		   return;
		}
		
		// Only presence is tested, so any value, even "no" or "false", turns the flag on.
		if (commitText != null )
		   commitFlag = true;
		if (keepIgnoreText != null)
			keepIgnore = true;
		// A missing or empty TIL entry falls through to the READ UNCOMMITTED default.
		if (til == null)
			til = "";
		// RU, RC, RR and S are matched ignoring case. An empty value keeps the READ UNCOMMITTED
		// default, and any other value ends the thread.
		if (til.equalsIgnoreCase("RU"))
		   isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		else
		if (til.equalsIgnoreCase("RC"))
		   isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		else
		if (til.equalsIgnoreCase("RR"))
		   isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		else
		if (til.equalsIgnoreCase("S"))
		   isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		else
			if (!til.equals("")) {
		       System.out.println("Thread " + threadID + "Invalid " +
				   "transaction isolation level " + "specified: " + til);
		       logMessage("Invalid transaction isolation level specified: " + til);
		       syncPoint.leave();
		       return;
		    }
			else  {
				System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
				logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
			}
		if (username.equals("") || dbname.equals("") || 
			    hostname.equals("") || service.equals("") ||
			    driverClass == null || url == null || 
			    object == null || task == null || checkvst == null)
		{
			// Every missing item is appended to one message, so a single run reports all of them
			// together.
			String errorString =  "sqlencryptverify1 - missing parameters:";
			if (username.equals(""))
			   errorString += " username";
			if (dbname.equals(""))
			   errorString += " dbname";
			if (hostname.equals(""))
			   errorString += " hostname";
			if (service.equals(""))
			   errorString += " service";
			if (object == null)
			   errorString += " object";
			if (task == null)
				   errorString += " task";
			if (checkvst == null)
				   errorString += " checkvst";
			if (driverClass == null)
			   errorString += " driver";
			if (url == null)
			   errorString += " url";
			
			System.out.println(errorString);
			logMessage(errorString);
			syncPoint.leave();
			return;
		}
		
		// A length that is absent or given as 0 becomes defaultLen, which is 20.
		if (len == 0) {
			logMessage("String length not specified - assuming 50 bytes");
			len = defaultLen;
		}
		
		logMessage("Username: " + username);
		logMessage("Database: " + dbname);
		logMessage("Host:     " + hostname);
		logMessage("Service:  " + service);
		logMessage("Driver class: " + driverClass);
		logMessage("URL: " + url);
		logMessage("task: "+ task);
		logMessage("checkvst: " + checkvst);
		logMessage("object: " + object);
		logMessage("start rec: " + Integer.toString(start));
		logMessage("end rec: " + Integer.toString(end));
		logMessage("String length: " + len);
		logMessage("Commit: " + commitFlag);
		logMessage("Ignore schema lock: " + keepIgnore);
		
		if (task.equalsIgnoreCase("lateconnect")) {
			// Because lateconnect makes its first two rendezvous calls before connecting, its
			// connection is opened only after schemachange has run its statements and made its
			// second call.
			syncPoint.rendezvous();
			syncPoint.rendezvous();
		}
		
		try {
			// Instantiate the JDBC driver
			Class.forName(driverClass);
	   
			// get new connection                                                        
			phase = "creating connection";
	        // phase names the step for the outer SQLException handler. It stays "creating
	        // connection" for every failure that follows in the try block unless a task changes
	        // it.
	        con = DriverManager.getConnection(url, username, password);  
	        
	        logMessage("IS CONNECTED");
	        
			// Autocommit is off from here on, so every task's work stays in an open transaction
			// until an explicit commit or rollback.
			con.setTransactionIsolation(isolationLevel);
			con.setAutoCommit(false);
			
			// The level the connection reports is logged, so the log shows the isolation the
			// statements actually ran under.
			int currentTIL = con.getTransactionIsolation();

			switch (currentTIL)
			{
				case Connection.TRANSACTION_READ_UNCOMMITTED:
		    	  logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
				   break;
				case Connection.TRANSACTION_READ_COMMITTED:
					logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
				   break;
				case Connection.TRANSACTION_REPEATABLE_READ:
					logMessage("Transaction isolation set to TRANSACTION_REPEAobject_READ");
				   break;
				case Connection.TRANSACTION_SERIALIZABLE:
					logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
				   break;
	 
				default:
					logMessage("Transaction isolation set to nothing");
			}
			
			if (task.equalsIgnoreCase("insert")) {
				// The Tcacheverify query is prepared before the rounds and run once per id between
				// the second and third rendezvous calls. The log marks failures there as expected.
				String failText = "select * from pub.Tcacheverify where id = ?";
				PreparedStatement pstfail = con.prepareStatement(failText);
				String stmtText = "insert into " + object + " values (?,?)";
				
				pst = con.prepareStatement(stmtText);
				
				// The first round runs before the first rendezvous call, that is, before
				// schemachange starts its statements.
				doInsert (pst, start, end);
				
				logMessage("Done 1st round insert");
				syncPoint.rendezvous();
				logMessage("Wait for the schema change");
				syncPoint.rendezvous();
				
				// The second round follows the second call, while the schema change is made but
				// not yet committed or rolled back.
				doInsert (pst, start, end);
				
				logMessage("Done 2nd round insert");
				
				logMessage("Select from pub.Tfail, expect errors");
				
				doSelect (pstfail, start, end);
				
				syncPoint.rendezvous();
				
				logMessage("Wait for schema change commit");
				
				syncPoint.rendezvous();
				
				// The third round follows the fourth call, after schemachange has ended its
				// transaction.
				doInsert (pst, start, end);
				
				// The first thread here sets stopflag, which also stops any keep* loops, and runs
				// doVerify once. Later threads find both flags set and only log.
				synchronized (stopSync) {
					logMessage("Thread " + threadID + " enters synchronized to verify the new object");
					if (! stopflag) {
						logMessage("Thread " + threadID + " does verify");
						stopflag = true;
					}	
					
					if (! doneverify) {
						doVerify (con);
						doneverify = true;
					}
				}
				
				// Commits whatever work remains after doVerify's own commits, including all the
				// work when another thread did the verify.
				con.commit();
				pst.close();
				pstfail.close();
			}
			else if (task.equalsIgnoreCase("schemachange")) {
				
				logMessage ("Wait at rendezvous");
				
				// The first call comes before any statement runs, so the other tasks' first rounds
				// see the original schema.
				syncPoint.rendezvous();
				
				logMessage("Do change schema");
				
				doSchemaChange (con, object, checkvst);
				
				logMessage("Done change schema but not commit");
				
				syncPoint.rendezvous();
				
				logMessage ("Wait at rendezvous");
				
				syncPoint.rendezvous();
				
				// The presence of the commit argument decides whether the schema change is kept or
				// discarded.
				if (commitFlag) {
					logMessage("Commit the schema change");
					con.commit();
				}
				else {
					logMessage("Rollback the schema change");
					con.rollback();
				}
				logMessage("transaction ended!");
				
				logMessage("Check VST again to make sure the locks are all released");
				System.out.println("Check VST again to make sure the locks are all released");
				// This second dump after the transaction ends writes the next numbered vst file,
				// for comparison with the dump taken while the change was open.
				checkVST(con,object);
				
				// The fourth call comes after the transaction ends and the locks are dumped, so
				// the other tasks' last rounds see the final schema.
				syncPoint.rendezvous();
				
				// Setting stopflag here ends the keep* loops once the schema change has been
				// ended.
				synchronized (stopSync) {
					logMessage("Thread " + threadID + " enters synchronized to flag stop");
					if (! stopflag) {
						stopflag = true;
					}	
				}
			}
			else if (task.equalsIgnoreCase("showenc")) {
				PrintWriter fHandle = null;
				FileOutputStream f = null;
					
				try {
					// The file is opened once and shared by all three doShow passes, so it holds
					// them in order.
					f = new FileOutputStream (object + ".out");
					fHandle = new PrintWriter (f);
				}
				catch (FileNotFoundException fi) {
				       System.err.println ("Unexpected out file create error: " + fi.getMessage());
				       System.exit(1);
				}
				
				// The three passes run before the first call, after the second, and after the
				// fourth. These correspond to the original schema, the uncommitted change, and the
				// state after commit or rollback.
				doShow (con, object, fHandle);
				logMessage ("Done 1st round show");
				
				syncPoint.rendezvous();
				
				syncPoint.rendezvous();
				
				doShow (con, object, fHandle);
				logMessage ("Done 3nd round show");
				
				syncPoint.rendezvous();
				
				logMessage ("Wait!!");
				
				syncPoint.rendezvous();

				doShow (con, object, fHandle);
				logMessage ("Done 4th round show");
												
				logMessage("Show encrypt does not depend on transaction, but still test with commit/rollback");
				if (commitFlag) {
					logMessage("Commit the schema change");
					con.commit();
				}
				else {
					logMessage("Rollback the schema change");
					con.rollback();
				}
				logMessage("transaction ended!");
				
				synchronized (stopSync) {
					logMessage("Thread " + threadID + " enter synchronized to flag stop");
					if (! stopflag) {
						stopflag = true;
					}	
				}
				
				fHandle.close();
			}
			else if (task.equalsIgnoreCase("lateconnect")) {
				String stmtText = "insert into " + object + " values (?,?)";
				
				phase = "Pass Connection, now prepare the statement";
				
				// The failure is caught locally so the thread still makes its remaining rendezvous
				// calls. The outer handler would skip them and leave the other threads' counts
				// unmatched.
				try {
					pst = con.prepareStatement(stmtText);
				}
		        catch (SQLException ex){
				    logMessage("SQL Exception received while " + phase);
				    logMessage("SQLState: " + ex.getSQLState());
				    logMessage("Message:  " + ex.getMessage());
				    logMessage("Error Code:   " + ex.getErrorCode());
				    System.out.println("Got SQLException in late connect when prepare statment: " + ex.getMessage());
					System.out.println(ex.getErrorCode());
		      }
				
				syncPoint.rendezvous();
				logMessage("Wait for schema change commit");
				syncPoint.rendezvous();
				
				phase = "prepare statement again after schema change commit";
				// The statement is prepared again after the fourth call, when the schema change
				// has been ended. A failure here goes to the outer handler once all four calls are
				// done.
				pst = con.prepareStatement(stmtText);
				
				doInsert (pst, start, end);
				
				synchronized (stopSync) {
					logMessage("Thread " + threadID + " enters synchronized to verify the new object");
					if (! stopflag) {
						logMessage("Thread " + threadID + " does verify");
						stopflag = true;
					}	
					
					if (! doneverify) {
						doVerify (con);
						doneverify = true;
					}
				}
				
				con.commit();			
				pst.close();
			}
			else if (task.equalsIgnoreCase("update")) {
				// Same three-round structure as the insert task, applied to updates by id,
				// including the expected failures on Tcacheverify and the one-time verify.
				String failText = "select * from pub.Tcacheverify where id = ?";
				PreparedStatement pstfail = con.prepareStatement(failText);
				String stmtText = "update " + object + " set name = ? where id = ?";
				
				pst = con.prepareStatement(stmtText);
				
				doUpdate (pst, start, end);
				
				logMessage("Done 1st round update");
				syncPoint.rendezvous();
				logMessage("Wait for the schema change");
				syncPoint.rendezvous();
				
				doUpdate (pst, start, end);
				
				logMessage("Done 2nd round update");
				
				logMessage("Select from pub.Tfail, expect errors");
				
				doSelect (pstfail, start, end);
				
				syncPoint.rendezvous();
				
				logMessage("Wait for schema change commit");
				
				syncPoint.rendezvous();
				
				doUpdate (pst, start, end);
				
				synchronized (stopSync) {
					logMessage("Thread " + threadID + " enters synchronized to verify the new object");
					if (! stopflag) {
						logMessage("Thread " + threadID + " does verify");
						stopflag = true;
					}	
					
					if (! doneverify) {
						doVerify (con);
						doneverify = true;
					}
				}
				
				con.commit();
				pst.close();
				pstfail.close();
			}
			else if (task.equalsIgnoreCase("delete")) {
				String failText = "select * from pub.Tcacheverify where id = ?";
				// Same three-round structure, applied to deletes by id over the same range in each
				// round.
				PreparedStatement pstfail = con.prepareStatement(failText);
				String stmtText = "delete from " + object + " where id = ?";
				
				pst = con.prepareStatement(stmtText);
				
				doDelete (pst, start, end);
				
				logMessage("Done 1st round delete");
				syncPoint.rendezvous();
				logMessage("Wait for the schema change");
				syncPoint.rendezvous();
				
				doDelete (pst, start, end);
				
				logMessage("Done 2nd round delete");
				
				logMessage("Select from pub.Tfail, expect errors");
				
				doSelect (pstfail, start, end);
				
				syncPoint.rendezvous();
				
				logMessage("Wait for schema change commit");
				
				syncPoint.rendezvous();
				
				doDelete (pst, start, end);
				
				synchronized (stopSync) {
					logMessage("Thread " + threadID + " enters synchronized to verify the new object");
					if (! stopflag) {
						logMessage("Thread " + threadID + " does verify");
						stopflag = true;
					}	
					
					if (! doneverify) {
						doVerify (con);
						doneverify = true;
					}
				}
				
				con.commit();
				pst.close();
				pstfail.close();
			}
			else if (task.equalsIgnoreCase("select")) {
				String failText = "select * from pub.Tcacheverify where id = ?";
				// Same three-round structure, using doSelect on the object table for each round.
				PreparedStatement pstfail = con.prepareStatement(failText);
				String stmtText = "select * from " + object + " where id = ?";
				
				pst = con.prepareStatement(stmtText);
				
				doSelect (pst, start, end);
				
				logMessage("Done 1st round select");
				syncPoint.rendezvous();
				logMessage("Wait for the schema change");
				syncPoint.rendezvous();
				
				doSelect (pst, start, end);
				
				logMessage("Done 2nd round select");
				
				logMessage("Select from pub.Tfail, expect errors");
				
				doSelect (pstfail, start, end);
				
				syncPoint.rendezvous();
				
				logMessage("Wait for schema change commit");
				
				syncPoint.rendezvous();
				
				doSelect (pst, start, end);
				
				synchronized (stopSync) {
					logMessage("Thread " + threadID + " enters synchronized to verify the new object");
					if (! stopflag) {
						logMessage("Thread " + threadID + " does verify");
						stopflag = true;
					}	
					
					if (! doneverify) {
						doVerify (con);
						doneverify = true;
					}
				}
				
				con.commit();
				pst.close();
				pstfail.close();
			}
			else if (task.equalsIgnoreCase("keepinsert")) {
				String stmtText = "insert into " + object + " values (?,?)";
				
				// keep* tasks make no rendezvous calls and commit per statement, so they need no
				// final commit. They end only through the loop's own stop rules.
				pst = con.prepareStatement(stmtText);
				
				keepInsert (con, pst, keepIgnore);
			}
			else if (task.equalsIgnoreCase("keepupdate")) {
				String stmtText = "update " + object + " set name = ? where id = ?";
				
				pst = con.prepareStatement(stmtText);
				
				keepUpdate (con, pst, keepIgnore);
			}
			else if (task.equalsIgnoreCase("keepdelete")) {
				String stmtText = "delete from " + object + " where id = ?";
				
				pst = con.prepareStatement(stmtText);
				
				keepDelete (con, pst, keepIgnore);
			}
			else if (task.equalsIgnoreCase("keepselect")) {
				String stmtText = "select * from " + object + " where id = ?";
				
				pst = con.prepareStatement(stmtText);
				
				keepSelect (con, pst, keepIgnore);
			}
			else {
				// Reached by execstatic and by any task name not matched above. Such names, other
				// than execstatic, have joined syncPoint but make no rendezvous calls.
				doExecStaticSql (con, object);
				
				synchronized (stopSync) {
					if (! stopflag) {
						stopflag = true;
					}	
				}
			}
	    }
	    catch (SQLException ex){
		    // An exception from any task lands here and ends that task, so its remaining
		    // rendezvous calls and its stop block are skipped.
		    System.out.println("Thread " + threadID + " failed while " +
                phase + " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
	    }
	    catch (ClassNotFoundException fex) {
	    	System.out.println("Unable to instantiate JDBC driver");
	    	logMessage("Unable to instantiate JDBC driver");
	    }
	    catch (Exception e) {
		    System.out.println("Unexpected exception received");
		    logMessage("Unexpected exception received");
		    e.printStackTrace();
	    }
	
		try {
		    phase = "Close the connection";
		    // If the connection was never made, con is null, and the resulting exception is caught
		    // by the generic handler below.
		    con.close();
		}
	    catch (SQLException ex){
		    System.out.println("Thread " + threadID + " failed while " +
                phase + " - message: " + ex.getMessage());
			logMessage("SQL Exception received while " + phase);
			logMessage("SQLState: " + ex.getSQLState());
			logMessage("Message:  " + ex.getMessage());
			logMessage("Error Code:   " + ex.getErrorCode());
	    }
	    catch (Exception e) {
		    System.out.println("Unexpected exception received");
		    logMessage("Unexpected exception received");
		    e.printStackTrace();
	    }
		
		if (!task.equalsIgnoreCase("keepinsert") && !task.equalsIgnoreCase("keepupdate")
				&& !task.equalsIgnoreCase("keepdelete") && !task.equalsIgnoreCase("keepselect")
				&& !task.equalsIgnoreCase("execstatic")){
			// Only threads that joined syncPoint at the start leave it here.
			syncPoint.leave();
			logMessage("leave syncPoint and disconnect");
		}
		
		return;
	}
}
