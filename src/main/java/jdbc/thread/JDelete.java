/*
 * Deletes a range of integer keys from a child table and then from a parent table over JDBC, as
 * one thread among others that share this class's static rendezvous points. run() reads string
 * parameters from argList, parses and checks them, then connects either through DriverManager with
 * a driver class and URL or through a pooled data source looked up by JNDI name. For each key it
 * deletes the child row before the parent row, using a plain statement, a prepared statement or
 * the deletedata stored procedure, retrying failed deletes and committing at a set interval when
 * enabled. syncPoint is joined on entry and met once per key; loginSyncPoint is joined and met
 * after connecting only when synclogin is given, and each return inside run calls leave on
 * whichever of them was joined. runQuiet shells out to toggle a database quiet point, once before
 * the first delete and again every so many deletes.
 */
package jdbc.thread;

import com.ddtek.pool.PooledConnectionDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Random;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.Semaphore;
import jdbc.jdriver.ThreadParent;

public class JDelete extends ThreadParent
{
	static Semaphore mySem = new Semaphore();
	static Rendezvous syncPoint=new Rendezvous();
	static Rendezvous loginSyncPoint=new Rendezvous();
	private Random randomGen = new Random();

	/**
	* Perform a quiet followed by a quiet disable
	*
	* @param  sleepTime - quiet time
	* @param  dbname - name of database for which we're doing quiet
	*/
	private void runQuiet(int sleepTime, String dbname)
	{
		// Runs the three commands one after another on the same thread, so the delete loop that
		// called it stays blocked until the quiet point has been enabled, held and disabled again.
		Runtime rt=Runtime.getRuntime();
		String responseLine=null;
		// Runtime.exec(String) splits each command on whitespace, so dbname must not contain
		// spaces or it becomes extra arguments to _mprshut.
		String commands[]={"_mprshut "+dbname+" -C quiet enable","sleep "+sleepTime,"_mprshut "+dbname+" -C quiet disable"};

		logMessage("Initiating quiet point for "+sleepTime+" seconds");
		System.out.println("Thread "+threadID+" Initiating quiet point for "+sleepTime+" seconds");
		for (int i=0;i<commands.length;i++)
		{
			try
			{  
				// waitFor is never called; reading the child's error stream until it ends is what
				// paces the commands, because that read only finishes once the process closes its
				// error output, normally when it exits.
				Process process=rt.exec(commands[i]);

				try
				{
					BufferedReader myErrorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

					// Each line the command writes to its error stream is echoed to the log and
					// the console with an "Error: " prefix; standard output is not read at all.
					while ((responseLine = myErrorReader.readLine()) != null)
					{
						responseLine="Error: "+responseLine;

						logMessage(responseLine);
						System.out.println(responseLine);
					}

					// destroy is reached only after the error stream has ended, so the sleep
					// command gets to run its full time before the disable command starts.
					process.destroy();
				}
				catch (IOException e)
				{
					System.out.println("Thread "+threadID+" Command "+commands[i]+" failed due to an I/O exception while"+" reading error output");
					System.out.println("Thread "+threadID+" Message: "+e.getMessage());

					logMessage("Command "+commands[i]+" failed due to an I/O exception while"+" reading error output");
					logMessage("Message: "+e.getMessage());

					process.destroy();
				}
			}
			catch (IOException e)
			{
				// A command that cannot be spawned is logged and skipped; the loop still goes on,
				// so a failed enable is still followed by the sleep and the disable.
				System.out.println("Command "+commands[i]+" failed due to an I/O exception when"+" spawning subprocess");
				System.out.println("Thread "+threadID+" Message: "+e.getMessage());

				logMessage("Command "+commands[i]+" failed due to an I/O exception when"+" spawning subprocess");
				logMessage("Message: "+e.getMessage());
			}
		}

		logMessage("Quiet point complete");
		System.out.println("Thread "+threadID+" Quiet point complete");
	}

	/**
	 * Any value that fails to parse, any unknown isolation level or statement type, and any
	 * missing required parameter ends the thread before a connection is opened; SQL failures after
	 * connecting are logged with the phase variable, which names the step that was running.
	 */
	public void run()
	{
		String 	username=null;
		String 	password=null;
		String 	hostname=null;
		String 	service=null;
		String 	dbname=null;
		String 	driverClass=null;
		String 	url=null;
		String 	table=null;
		String 	field=null;
		String 	subtable=null;
		String 	subfield=null;
		String 	til=null;
		String 	sttype=null;
		String 	pauseText=null;
		String 	retryText=null;
		String 	startText=null;
		String 	endText=null;
		String 	commitText=null;
		String 	commitFreqText=null;
		String 	quietOpText=null;
		String 	quietTimeText=null;
		String 	logTimeText=null;
		String 	comPauseText=null;
		String 	syncLoginText=null;

		Connection 	con=null;
		CallableStatement	cst;

		PooledConnectionDataSource	cpds;

		// These defaults hold whenever the matching argList entry is absent: no pause, no retries,
		// one key (0 to 0), no quiet points and no periodic commits.
		int 	pauseTime=0;
		int 	retryCount=0;
		int 	isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
		int 	startNum=0;
		int 	endNum=0;
		int 	quietTime=0;
		int 	quietOps=0;
		int 	currentTIL=0;
		int 	commitFreq=0;

		// Held in milliseconds, because the compause value is given in seconds and multiplied by
		// 1000 when it is parsed.
		long	comPause=0;

		boolean 	commitFlag=false;
		boolean 	syncLoginFlag=false;

		boolean 	success=false;
		boolean		logtime=false;
		long 	startTimeMillis=0;
		long 	endTimeMillis=0;
		long	deltaTime=0;

		String	stmtText="";
		String	phase="";
		String	parmTranslated="";

		Context 	ctx;
		Hashtable 	env;

		// tryCount and success are reset before every single delete; the three delete counters run
		// across the whole range, and together they drive the commit, quiet and progress
		// intervals.
		int		tryCount=0;
		int		totalDeleteCount=0;
		int		parentDeleteCount=0;
		int		childDeleteCount=0;
		float	opsPerSec=0;

	
		// Joined before any parameter checks, which is why every early return below has to call
		// syncPoint.leave().
		syncPoint.join();

		// Extract parameters from the argument list

		username=(String)argList.get("$username");
		password=(String)argList.get("$password");
		dbname=(String)argList.get("$dbname");
		hostname=(String)argList.get("$host");
		service=(String)argList.get("$service");
		driverClass=(String)argList.get("driver");
		url=(String)argList.get("url");
		table=(String)argList.get("table");
		field=(String)argList.get("field");
		subtable=(String)argList.get("subtable");
		subfield=(String)argList.get("subfield");
		til=(String)argList.get("TIL");
		pauseText=(String)argList.get("pause"); 
		retryText=(String)argList.get("retry");
		startText=(String)argList.get("start");  
		endText=(String)argList.get("end");
		commitText=(String)argList.get("commit");  
		sttype=(String)argList.get("sttype"); 
		quietOpText=(String)argList.get("quiet");
		quietTimeText=(String)argList.get("quiettime");
		logTimeText=(String)argList.get("logtime");
		comPauseText=(String)argList.get("compause");
		syncLoginText=(String)argList.get("synclogin");
		commitFreqText=(String)argList.get("commitfreq");

		try
		{
		    // parmTranslated is set just before each parse, so the NumberFormatException handler
		    // can name the value that failed, for example "unable to translate retry value" for
		    // retry=abc.
		    parmTranslated="pause";

			if (pauseText!=null)
				pauseTime=Integer.parseInt(pauseText);

		    parmTranslated="retry";

			if (retryText!=null)
				retryCount=Integer.parseInt(retryText);

		    parmTranslated="start";

			if (startText!=null)
				startNum=Integer.parseInt(startText);

		    parmTranslated="end";

			if (endText!=null)
				endNum=Integer.parseInt(endText);

		    parmTranslated="quiet";

			if (quietOpText!=null)
				quietOps=Integer.parseInt(quietOpText);

		    parmTranslated="quiettime";

			if (quietTimeText!=null)
				quietTime=Integer.parseInt(quietTimeText);

		    parmTranslated="commitfreq";

			// Without a commitfreq value commitFreq stays 0 and the periodic commits below never
			// fire; only the final commit applies.
			if (commitFreqText!=null)
				commitFreq=Integer.parseInt(commitFreqText);

		    parmTranslated="logtime";

			// Only the presence of the logtime key matters; its value is never read. The commit
			// key works the same way below.
			if (logTimeText!=null)
				logtime=true;

		    parmTranslated="compause";

			// For example compause=3 gives 3000 ms, slept before every periodic commit and before
			// the final commit.
			if (comPauseText!=null)
				comPause=1000*Integer.parseInt(comPauseText);
		}
		catch (NumberFormatException e)
		{
			System.out.println("Thread "+threadID+" unable to translate "+parmTranslated+" value");
			logMessage("Unable to translate "+parmTranslated+" value");
			syncPoint.leave();       
			return;
		}

		// Periodic commits and the final commit both depend on this flag; without it commitFreq is
		// ignored and the whole run is rolled back at the end.
		if (commitText!=null)
			commitFlag=true;

		// A negative frequency would make the modulo test below meaningless, so it is treated as
		// zero, which turns periodic commits off.
		if (commitFreq<0)
		{
			System.out.println("Thread "+threadID+" invalid commit frequency - resetting to zero");
			logMessage("Invalid commit frequency - resetting to zero");
			commitFreq=0;
		}

		// A missing TIL entry or an empty string falls through to the READ UNCOMMITTED default.
		if (til == null)
			til = "";
		// The match ignores case, so "rc" and "RC" both select READ COMMITTED; any other non-empty
		// text aborts the thread.
		if (til.equalsIgnoreCase("RU"))
				isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
		else if (til.equalsIgnoreCase("RC"))
			isolationLevel=Connection.TRANSACTION_READ_COMMITTED;
		else if (til.equalsIgnoreCase("RR"))
			isolationLevel=Connection.TRANSACTION_REPEATABLE_READ;		
		else if (til.equalsIgnoreCase("S"))
			isolationLevel=Connection.TRANSACTION_SERIALIZABLE;
		else if (!til.equals(""))
		{
			System.out.println("Thread "+threadID+"Invalid transaction isolation level "+"specified: "+til);
			logMessage("Invalid transaction isolation level specified: "+til);
			syncPoint.leave();       
			return;
		}
		else
		{
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not not specified - using READ UNCOMMITTED");
		}

		// Make sure all necessary parameters were supplied

		if (threadPoolFlag==false) 
		{
			// Without a pool, username, dbname, hostname and service are tested against the empty
			// string and the remaining values against null; equals is called on the first four, so
			// those values have to be present in argList.
			if (username.equals("")||dbname.equals("")||hostname.equals("")||service.equals("")||driverClass==null||url==null||table==null||field==null||subtable==null||subfield==null||sttype==null)
			{
				String errorString="JDelete - missing parameters:";

				if (username.equals(""))
					errorString+=" username";

				if (dbname.equals(""))
					errorString+=" dbname";

				if (hostname.equals(""))
					errorString+=" hostname";

				if (service.equals(""))
					errorString+=" service";

				if (table==null)
					errorString+=" table";

				if (field==null)
					errorString+=" field";

				if (subtable==null)
					errorString+=" subtable";

				if (subfield==null)
					errorString+=" subfield";

				if (sttype==null)
					errorString+=" statementType";

				System.out.println(errorString);
				logMessage(errorString);
				syncPoint.leave();       
				return;
			}
		}
		else
			if (dbname.equals("")||table==null||field==null||subtable==null||subfield==null||sttype==null)
			{
				// In pool mode the credentials come from the looked-up data source, so only the
				// database name, the table and column names and the statement type are required.
				String errorString="JDelete - missing parameters:";

				if (dbname.equals(""))
					errorString+=" dbname";

				if (table==null)
					errorString+=" table";

				if (field==null)
					errorString+=" field";

				if (subtable==null)
					errorString+=" subtable";

				if (subfield==null)
					errorString+=" subfield";

				if (sttype==null)
					errorString+=" statementType";

				System.out.println(errorString);
				logMessage(errorString);
				syncPoint.leave();       
				return;
			}

		// Make sure statement type is supported

		if (!(sttype.equalsIgnoreCase("stmt")||sttype.equalsIgnoreCase("prep")||sttype.equalsIgnoreCase("call")))
		{
			System.out.println("Invalid statement type: "+sttype);
			System.out.println("Supported types are 'stmt', 'prep' and 'call'");

			logMessage("Invalid statement type: "+sttype);
			logMessage("Supported types are 'stmt', 'prep' and 'call'");

			syncPoint.leave();       
			return;
		}

		// Joined only when synclogin is present, and loginSyncPoint.leave() is called on the later
		// exit paths only under syncLoginFlag, so the calls stay paired.
		if (syncLoginText!=null)
		{
			loginSyncPoint.join();
			syncLoginFlag=true;
		}

		// Try to connect to database

		try
		{

			// The timer starts before the connection is made, so elapsed time and ops/sec include
			// connecting, any initial quiet point and every pause.
			startTimeMillis=System.currentTimeMillis();  

			// Get the connection information based on the input parameters

			if (threadPoolFlag==false)
			{ 
				// If we're not using a connection pool then load the
				// driver class and connect using the supplied URL

				Class.forName(driverClass);
				phase="creating connection";
				con=DriverManager.getConnection(url,username,password);
			}
			else
			{
				// If we're using a connection pool then lookup the 
				// PooledConnectionDataSource in the JNDI context
				// and create a connection using the PooledConnectionDataSource

				env= new Hashtable(11);

				// A file system based reference context factory is used,
				// rooted at the current directory

				env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
				// The file system context is rooted at the working directory, so the data source
				// binding has to exist relative to wherever the program is started.
				env.put(Context.PROVIDER_URL,"file:.");

				try
				{
					ctx=new InitialDirContext(env);
					// The bound name is the database name followed by "cp", for example
					// dbname=sales looks up "salescp".
					cpds=(PooledConnectionDataSource)ctx.lookup(dbname+"cp");
					phase="creating connection";
					con=cpds.getConnection();
					ctx.close();
				}
				catch (NamingException e)
				{
					System.out.println("ConnectionPoolDataSource lookup failed");
					logMessage("ConnectionPoolDataSource lookup failed");

					syncPoint.leave();       
					if (syncLoginFlag==true)
						loginSyncPoint.leave();
					return;
				}
			}

	        // Isolation is set before auto-commit is switched off, and with auto-commit off every
	        // delete stays in one open transaction until a commit point, a rollback or the end of
	        // the run.
	        con.setTransactionIsolation(isolationLevel);
	        con.setAutoCommit(false);  

	        // The level is read back from the connection, so the log records what the connection
	        // reports rather than what was requested; if the value matches none of the four
	        // constants, nothing is logged.
	        currentTIL=con.getTransactionIsolation();

	        if (currentTIL==Connection.TRANSACTION_READ_UNCOMMITTED)
				logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
	        if (currentTIL==Connection.TRANSACTION_READ_COMMITTED)
				logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
	        if (currentTIL==Connection.TRANSACTION_REPEATABLE_READ)
				logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
	        if (currentTIL==Connection.TRANSACTION_SERIALIZABLE)
				logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");

			// Threads given synclogin meet here once connected, before the first delete.
			if (syncLoginFlag==true)
				loginSyncPoint.rendezvous();

			// One quiet point runs before the first delete, in addition to the ones triggered
			// every quietOps deletes inside the loops.
			if (quietOps>0)
				runQuiet(quietTime,dbname);

			if (sttype.equalsIgnoreCase("stmt"))
			{
				// We're using a statement object so create a statement object

				phase="creating statement";
				Statement st=con.createStatement();

				// The range is inclusive at both ends, so start=1 and end=10 gives ten keys and
				// twenty deletes; if start is greater than end, the loop never runs.
				for (int i=startNum;i<=endNum;i++)
				{

					// Called once per key in all three statement modes, before that key's child
					// delete, so each thread's pair of deletes for a key starts only after this
					// call returns.
					syncPoint.rendezvous();  

					// The key is appended to the SQL text as a decimal integer; table and column
					// names are also joined in unchanged from argList.
					stmtText="delete from "+subtable+" where "+subfield+"="+i;

					tryCount=0;
					success=false;

					// With retry=2 a delete gets up to three attempts: tryCount goes 0, 1, 2, and
					// the loop stops once it reaches 3.
					while ((success==false)&&(tryCount<=retryCount))
					{
						// Delete a record from the child table

						try
						{
							st.executeUpdate(stmtText);
							success=true;
							childDeleteCount++;

							totalDeleteCount++;
							// The pause follows each successful delete, so the commit and quiet
							// checks below see the count that already includes this delete.
							sleep(pauseTime);

							// The count includes both child and parent deletes, so quiet=4 with
							// keys 1 to 4 triggers after the parent delete of key 2 and again
							// after the parent delete of key 4.
							if (quietOps>0)
								if ((totalDeleteCount%quietOps)==0)
									runQuiet(quietTime,dbname);

							// With commit and commitfreq=3, commits follow deletes 3, 6, 9 and so
							// on; delete 3 is the child delete of the second key, so a commit can
							// separate a key's child delete from its parent delete.
							if (commitFlag)
								if (commitFreq>0)
									if ((totalDeleteCount%commitFreq)==0)
									{
										if (comPause>0)  
										{
											phase="pausing before commit";
											logMessage("Pausing for "+comPause+" msec before committing");
											try
											{
												Thread.sleep(comPause);
											}
											catch (InterruptedException ie)
											{}
										}
										phase="executing commit point";
										con.commit();
									}
							// Progress is reported when the combined count is a multiple of 100,
							// and only after a successful delete.
							if (totalDeleteCount%100==0)
							{
								System.out.println("Thread "+threadID+" Performed "+parentDeleteCount+"/"+childDeleteCount+" deletes of "+(endNum-startNum+1)+"/"+(endNum-startNum+1)+" from parent/child table");
								logMessage("Performed "+parentDeleteCount+"/"+childDeleteCount+" deletes of "+(endNum-startNum+1)+"/"+(endNum-startNum+1)+" from parent/child table");                    
							}
						}
						catch (SQLException e)
						{
							// A failure that comes after the delete itself succeeded, such as a
							// failed commit, is not retried; it is rethrown to the outer
							// SQLException handler, which closes the connection.
							if (success==true)
								throw e;
							tryCount++;

							if (threadDebugFlag==true||tryCount>retryCount)
							{
								logMessage("SQLState:   "+e.getSQLState());
								logMessage("Message:    "+e.getMessage());
								logMessage("Error code: "+e.getErrorCode());

								System.out.println("Thread "+threadID+" SQLState:   "+e.getSQLState());
								System.out.println("Thread "+threadID+" Message:    "+e.getMessage());
								System.out.println("Thread "+threadID+" Error code: "+e.getErrorCode());
							}         

							// Once the retries are used up, the work since the last commit point
							// is rolled back and the thread ends; the deletes before that point
							// that were already committed stay done.
							if (tryCount>retryCount)
							{
								phase="rolling back";
								con.rollback();
	
								phase="closing connection";            
								con.close();
	
								endTimeMillis=System.currentTimeMillis();
								// deltaTime is in whole seconds and the division is integer
								// division, so 250 deletes in 4.9 s gives 250/4 = 62.0, and a run
								// under one second reports 0.
								deltaTime=(endTimeMillis-startTimeMillis)/1000;
								if (deltaTime!=0)
									opsPerSec=totalDeleteCount/deltaTime;
								else
									opsPerSec=0;
	
								// The attempted figure is two deletes per key; totalDeleteCount
								// still counts the deletes that the rollback just undid.
								System.out.println("Thread "+threadID+" Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 
								logMessage("Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 

								if (logtime==true)
								{
									System.out.println("Thread "+threadID+" Elapsed time: "+(endTimeMillis-startTimeMillis));
									logMessage("Elapsed time: "+(endTimeMillis-startTimeMillis));
								}

								syncPoint.leave();       
								if (syncLoginFlag==true)
									loginSyncPoint.leave();
								return;
							}
						} 
					} 

					// Now delete a record from the parent table

					stmtText="delete from "+table+" where "+field+"="+i;

					// The parent delete for a key is attempted only after the child delete for the
					// same key has succeeded, because an exhausted child retry returns before
					// reaching it.
					tryCount=0;
					success=false;

					while ((success==false)&&(tryCount<=retryCount))
					{
						try
						{
							st.executeUpdate(stmtText);
							success=true;
							parentDeleteCount++;
							totalDeleteCount++;
	
							sleep(pauseTime);
	
							if (quietOps>0)
								if ((totalDeleteCount%quietOps)==0)
									runQuiet(quietTime,dbname);
	
							if (commitFlag)
								if (commitFreq>0)
									if ((totalDeleteCount%commitFreq)==0)
									{
										if (comPause>0)  
										{
											phase="pausing before commit";
											logMessage("Pausing for "+comPause+" msec before committing");
											try
											{
												Thread.sleep(comPause);
											}
											catch (InterruptedException ie)
											{}
										}
										phase="executing commit point";
										con.commit();
									}
			
							if (totalDeleteCount%100==0)
							{
								System.out.println("Thread "+threadID+" Performed "+parentDeleteCount+"/"+childDeleteCount+" deletes of "+(endNum-startNum+1)+"/"+(endNum-startNum+1)+" from parent/child table");
								logMessage("Performed "+parentDeleteCount+"/"+childDeleteCount+" deletes of "+(endNum-startNum+1)+"/"+(endNum-startNum+1)+" from parent/child table");                    
					}
			
						}
						catch (SQLException e)
						{
							if (success==true)
								throw e;
							tryCount++;

							if (threadDebugFlag==true||tryCount>retryCount)
							{
								logMessage("SQLState:   "+e.getSQLState());
								logMessage("Message:    "+e.getMessage());
								logMessage("Error code: "+e.getErrorCode());

								System.out.println("Thread "+threadID+" SQLState:   "+e.getSQLState());
								System.out.println("Thread "+threadID+" Message:    "+e.getMessage());
								System.out.println("Thread "+threadID+" Error code: "+e.getErrorCode());
							}         

							if (tryCount>retryCount)
							{
								phase="rolling back";
								con.rollback();
	
								phase="closing connection";            
								con.close();
								endTimeMillis=System.currentTimeMillis();
								deltaTime=(endTimeMillis-startTimeMillis)/1000;
								if (deltaTime!=0)
									opsPerSec=totalDeleteCount/deltaTime;
								else
									opsPerSec=0;

								System.out.println("Thread "+threadID+" Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 
								logMessage("Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 

								if (logtime==true)
								{
									System.out.println("Thread "+threadID+" Elapsed time: "+(endTimeMillis-startTimeMillis));
									logMessage("Elapsed time: "+(endTimeMillis-startTimeMillis));
								}

								syncPoint.leave();       
								if (syncLoginFlag==true)
									loginSyncPoint.leave();
								return;
	
							}
						} 
					} 
				}
			}

			// If we're using a prepared statement object then set the key
			// and delete from the child table, then set the key and delete
			// from the parent table

			if (sttype.equalsIgnoreCase("prep"))
			{
				phase="preparing child statement";

				// Both statements are prepared once before the loop, and only the key parameter is
				// rebound for each value of i.
				PreparedStatement pst=con.prepareStatement("delete from "+subtable+" where "+subfield+"=?");
				PreparedStatement pst2=con.prepareStatement("delete from "+table+" where "+field+"=?");

				for (int i=startNum;i<=endNum;i++)
				{

					syncPoint.rendezvous();  
					// The child parameter is bound before the retry loop, so every retry of this
					// key reuses the same binding.
					pst.setInt(1,i);

					tryCount=0;
					success=false;

					while ((success==false)&&(tryCount<=retryCount))
					{
						try
						{
							pst.executeUpdate();
							success=true;
							childDeleteCount++;

							totalDeleteCount++;
							sleep(pauseTime);

							if (quietOps>0)
								if ((totalDeleteCount%quietOps)==0)
									runQuiet(quietTime,dbname);

							if (commitFlag)
								if (commitFreq>0)
									if ((totalDeleteCount%commitFreq)==0)
									{
										if (comPause>0)  
										{
											phase="pausing before commit";
											logMessage("Pausing for "+comPause+" msec before committing");
											try
											{
												Thread.sleep(comPause);
											}
											catch (InterruptedException ie)
											{}
										}
										phase="executing commit point";
										con.commit();
									}
							if (totalDeleteCount%100==0)
							{
								System.out.println("Thread "+threadID+" Performed "+parentDeleteCount+"/"+childDeleteCount+" deletes of "+(endNum-startNum+1)+"/"+(endNum-startNum+1)+" from parent/child table");
								logMessage("Performed "+parentDeleteCount+"/"+childDeleteCount+" deletes of "+(endNum-startNum+1)+"/"+(endNum-startNum+1)+" from parent/child table");                    
							}
						}
						catch (SQLException e)
						{
							if (success==true)
								throw e;
							tryCount++;

							if (threadDebugFlag==true||tryCount>retryCount)
							{
								logMessage("SQLState:   "+e.getSQLState());
								logMessage("Message:    "+e.getMessage());
								logMessage("Error code: "+e.getErrorCode());

								System.out.println("Thread "+threadID+" SQLState:   "+e.getSQLState());
								System.out.println("Thread "+threadID+" Message:    "+e.getMessage());
								System.out.println("Thread "+threadID+" Error code: "+e.getErrorCode());
							}         

							if (tryCount>retryCount)
							{
								phase="rolling back";
								con.rollback();
	
								phase="closing connection";            
								con.close();
	
								endTimeMillis=System.currentTimeMillis();
								deltaTime=(endTimeMillis-startTimeMillis)/1000;
								if (deltaTime!=0)
									opsPerSec=totalDeleteCount/deltaTime;
								else
									opsPerSec=0;

								System.out.println("Thread "+threadID+" Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 
								logMessage("Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 

								if (logtime==true)
								{
									System.out.println("Thread "+threadID+" Elapsed time: "+(endTimeMillis-startTimeMillis));
									logMessage("Elapsed time: "+(endTimeMillis-startTimeMillis));
								}

								syncPoint.leave();       
								if (syncLoginFlag==true)
									loginSyncPoint.leave();
								return;
							}
						} 
					} 

					pst2.setInt(1,i);

					success=false;
					tryCount=0;
	
					while ((success==false)&&(tryCount<=retryCount))
					{
						try
						{
							pst2.executeUpdate();
							success=true;
							parentDeleteCount++;

							totalDeleteCount++;

							sleep(pauseTime);

							if (quietOps>0)
								if ((totalDeleteCount%quietOps)==0)
									runQuiet(quietTime,dbname);

							if (commitFlag)
								if (commitFreq>0)
									if ((totalDeleteCount%commitFreq)==0)
									{
										if (comPause>0)  
										{
											phase="pausing before commit";
											logMessage("Pausing for "+comPause+" msec before committing");
											try
											{
												Thread.sleep(comPause);
											}
											catch (InterruptedException ie)
											{}
										}
										phase="executing commit point";
										con.commit();
									}
							if (totalDeleteCount%100==0)
							{
								System.out.println("Thread "+threadID+" Performed "+parentDeleteCount+"/"+childDeleteCount+" deletes of "+(endNum-startNum+1)+"/"+(endNum-startNum+1)+" from parent/child table");
								logMessage("Performed "+parentDeleteCount+"/"+childDeleteCount+" deletes of "+(endNum-startNum+1)+"/"+(endNum-startNum+1)+" from parent/child table");                    
							}
						}
						catch (SQLException e)
						{
							if (success==true)
								throw e;
							tryCount++;

							if (threadDebugFlag==true||tryCount>retryCount)
							{
								logMessage("SQLState:   "+e.getSQLState());
								logMessage("Message:    "+e.getMessage());
								logMessage("Error code: "+e.getErrorCode());

								System.out.println("Thread "+threadID+" SQLState:   "+e.getSQLState());
								System.out.println("Thread "+threadID+" Message:    "+e.getMessage());
								System.out.println("Thread "+threadID+" Error code: "+e.getErrorCode());
							}         

							if (tryCount>retryCount)
							{
								phase="rolling back";
								con.rollback();
	
								phase="closing connection";            
								con.close();
	
								endTimeMillis=System.currentTimeMillis();
								deltaTime=(endTimeMillis-startTimeMillis)/1000;
								if (deltaTime!=0)
									opsPerSec=totalDeleteCount/deltaTime;
								else
									opsPerSec=0;

								System.out.println("Thread "+threadID+" Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 
								logMessage("Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 

								if (logtime==true)
								{
									System.out.println("Thread "+threadID+" Elapsed time: "+(endTimeMillis-startTimeMillis));
									logMessage("Elapsed time: "+(endTimeMillis-startTimeMillis));
								}

								syncPoint.leave();       
								if (syncLoginFlag==true)
									loginSyncPoint.leave();
								return;
							}
						} 
					} 
				}
			}

			// If we're using a callable statement object then call the
			// deletedata stored procedure for the child table, then again
			// for the parent table

			if (sttype.equalsIgnoreCase("call"))
			{
				phase="preparing child callable statement";

				// Each call passes the table name, the column name and the key to deletedata;
				// separate statements are used for the child and the parent so that each keeps its
				// own bound parameters.
				cst=con.prepareCall("{call deletedata(?, ?, ?)}");
				CallableStatement cst2=con.prepareCall("{call deletedata(?, ?, ?)}");

				for (int i=startNum;i<=endNum;i++)
				{
					syncPoint.rendezvous();  

					cst.setString(1,subtable);
					cst.setString(2,subfield);
					cst.setInt(3,i);

					tryCount=0;
					success=false;

					while ((success==false)&&(tryCount<=retryCount))
					{
						try
						{
							cst.executeUpdate();
							success=true;
							childDeleteCount++;
							totalDeleteCount++;

							sleep(pauseTime);

							if (quietOps>0)
								if ((totalDeleteCount%quietOps)==0)
									runQuiet(quietTime,dbname);

							if (commitFlag)
								if (commitFreq>0)
									if ((totalDeleteCount%commitFreq)==0)
									{
										if (comPause>0)  
										{
											phase="pausing before commit";
											logMessage("Pausing for "+comPause+" msec before committing");
											try
											{
												Thread.sleep(comPause);
											}
											catch (InterruptedException ie)
											{}
										}
										phase="executing commit point";
										con.commit();
									}

							if (totalDeleteCount%100==0)
							{
								System.out.println("Thread "+threadID+" Performed "+parentDeleteCount+"/"+childDeleteCount+" deletes of "+(endNum-startNum+1)+"/"+(endNum-startNum+1)+" from parent/child table");
								logMessage("Performed "+parentDeleteCount+"/"+childDeleteCount+" deletes of "+(endNum-startNum+1)+"/"+(endNum-startNum+1)+" from parent/child table");                    
							}
						}
						catch (SQLException e)
						{
							if (success==true)
								throw e;
							tryCount++;

							if (threadDebugFlag==true||tryCount>retryCount)
							{
								logMessage("SQLState:   "+e.getSQLState());
								logMessage("Message:    "+e.getMessage());
								logMessage("Error code: "+e.getErrorCode());

								System.out.println("Thread "+threadID+" SQLState:   "+e.getSQLState());
								System.out.println("Thread "+threadID+" Message:    "+e.getMessage());
								System.out.println("Thread "+threadID+" Error code: "+e.getErrorCode());
							}         

							if (tryCount>retryCount)
							{
								phase="rolling back";
								con.rollback();
	
								phase="closing connection";            
								con.close();
	
								endTimeMillis=System.currentTimeMillis();
								deltaTime=(endTimeMillis-startTimeMillis)/1000;
								if (deltaTime!=0)
									opsPerSec=totalDeleteCount/deltaTime;
								else
									opsPerSec=0;

								System.out.println("Thread "+threadID+" Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 
								logMessage("Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 

								if (logtime==true)
								{
									System.out.println("Thread "+threadID+" Elapsed time: "+(endTimeMillis-startTimeMillis));
									logMessage("Elapsed time: "+(endTimeMillis-startTimeMillis));
								}

								syncPoint.leave();       
								if (syncLoginFlag==true)
									loginSyncPoint.leave();
								return;
							}
						}
					} 

					// Now call the deletedata stored procedure again to
					// delete the same record from the parent table
	
					cst2.setString(1,table);
					cst2.setString(2,field);
					cst2.setInt(3,i);

					success=false;
					tryCount=0;

					while ((success==false)&&(tryCount<=retryCount))
					{
						try
						{
                    		cst2.executeUpdate();
							success=true;
							parentDeleteCount++;

							totalDeleteCount++;	
							sleep(pauseTime);

							if (quietOps>0)
								if ((totalDeleteCount%quietOps)==0)
									runQuiet(quietTime,dbname);

							if (commitFlag)
								if (commitFreq>0)
									if ((totalDeleteCount%commitFreq)==0)
									{
										if (comPause>0)  
										{
											phase="pausing before commit";
											logMessage("Pausing for "+comPause+" msec before committing");
											try
											{
												Thread.sleep(comPause);
											}
											catch (InterruptedException ie)
											{}
										}
										phase="executing commit point";
										con.commit();
									}
							if (totalDeleteCount%100==0)
							{
								System.out.println("Thread "+threadID+" Performed "+parentDeleteCount+"/"+childDeleteCount+" deletes of "+(endNum-startNum+1)+"/"+(endNum-startNum+1)+" from parent/child table");
								logMessage("Performed "+parentDeleteCount+"/"+childDeleteCount+" deletes of "+(endNum-startNum+1)+"/"+(endNum-startNum+1)+" from parent/child table");                    
							}
						}
						catch (SQLException e)
						{
							if (success==true)
								throw e;
							tryCount++;

							if (threadDebugFlag==true||tryCount>retryCount)
							{
								logMessage("SQLState:   "+e.getSQLState());
								logMessage("Message:    "+e.getMessage());
								logMessage("Error code: "+e.getErrorCode());

								System.out.println("Thread "+threadID+" SQLState:   "+e.getSQLState());
								System.out.println("Thread "+threadID+" Message:    "+e.getMessage());
								System.out.println("Thread "+threadID+" Error code: "+e.getErrorCode());
							}         

							if (tryCount>retryCount)
							{
								phase="rolling back";

								con.rollback();
	
								phase="closing connection"; 
								con.close();
	
								endTimeMillis=System.currentTimeMillis();
								deltaTime=(endTimeMillis-startTimeMillis)/1000;
								if (deltaTime!=0)
									opsPerSec=totalDeleteCount/deltaTime;
								else
									opsPerSec=0;

								System.out.println("Thread "+threadID+" Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 
								logMessage("Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 

								if (logtime==true)
								{
									System.out.println("Thread "+threadID+" Elapsed time: "+(endTimeMillis-startTimeMillis));
									logMessage("Elapsed time: "+(endTimeMillis-startTimeMillis));
								}

								syncPoint.leave();       
								if (syncLoginFlag==true)
									loginSyncPoint.leave();
								return;
							}
						}  
					} 
				}
			}

			// Reached after all keys succeed; without commit everything is rolled back, and
			// because periodic commits also need commitFlag, such a run leaves the tables
			// unchanged.
			if (commitFlag==false)
			{
				phase="rolling back";
				con.rollback();
			}
           	else
			{
				// The same compause wait is applied before the final commit as before each
				// periodic commit.
				if (comPause>0)  
				{
					phase="pausing before commit";
					logMessage("Pausing for "+comPause+" msec before committing");
					try
					{
						Thread.sleep(comPause);
					}
					catch (InterruptedException ie)
					{}
				}

				phase="committing";
               	con.commit();
	  		}

			phase="closing connection";
			con.close();

			endTimeMillis=System.currentTimeMillis();
			deltaTime=(endTimeMillis-startTimeMillis)/1000;
			// Uses the same whole-second integer division as the early exits, so the summary line
			// has the same format whether the run ended early or completed.
			if (deltaTime!=0)
				opsPerSec=totalDeleteCount/deltaTime;
			else
				opsPerSec=0;

			System.out.println("Thread "+threadID+" Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 
			logMessage("Attempted to perform "+(((endNum-startNum+1)*2))+" deletes, actually performed "+totalDeleteCount+" (ops/sec = "+opsPerSec+")"); 

			if (logtime==true)
			{
				System.out.println("Thread "+threadID+" Elapsed time: "+(endTimeMillis-startTimeMillis));
				logMessage("Elapsed time: "+(endTimeMillis-startTimeMillis));
			}

			syncPoint.leave();       
			if (syncLoginFlag==true)
				loginSyncPoint.leave();
			return;
		}   
		catch (SQLException ex)
		{
			// phase names the last step that was started, such as "executing commit point" or
			// "creating statement", which tells whether the failure came from a delete path or
			// from setup.
			System.out.println("Thread "+threadID+" failed while "+phase+" - message: "+ex.getMessage());

			logMessage("SQL Exception received while "+phase);
			logMessage("SQLState:   "+ex.getSQLState());
			logMessage("Message:    "+ex.getMessage());
			logMessage("Error code: "+ex.getErrorCode());
	
			// con is still null if the failure happened while connecting; the connection is closed
			// without an explicit rollback, and any error from that close is ignored.
			if (con!=null)
			{
				try
				{
					con.close();
				}             
				catch (SQLException se)
				{}
			}

		   	syncPoint.leave();       
			if (syncLoginFlag==true)
				loginSyncPoint.leave();
			return;
		}
		catch ( ClassNotFoundException fex)
		{
			// Thrown by Class.forName when the driver class named in argList cannot be loaded; no
			// connection exists yet at this point.
			System.out.println("Unable to instantiate JDBC driver");
			logMessage("Unable to instantiate JDBC driver");
		 	syncPoint.leave();       
			if (syncLoginFlag==true)
				loginSyncPoint.leave();
			return;
		}
		catch (Exception e)
		{
			// Any other exception thrown inside the try, including runtime exceptions, ends here
			// so that the rendezvous points are still left.
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
			syncPoint.leave();       
			if (syncLoginFlag==true)
				loginSyncPoint.leave();
			return;
		}
	}
}
