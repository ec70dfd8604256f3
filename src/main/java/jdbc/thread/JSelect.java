/*
 * Runs one worker thread of a read-only database load test. It reads its settings from argList,
 * connects either through DriverManager or through a pooled data source found by JNDI, and then,
 * for each integer key from start to end, selects the matching row from a parent table and then
 * from a child table. All of a thread's selects share one transaction with autocommit off, which
 * is committed at the end after an optional pause. Threads coordinate through the static
 * syncPoint, which each thread joins on entry, meets once per key and leaves on every exit, plus
 * an optional loginSyncPoint around the connection step. Each select is retried, quiet points can
 * be run through external commands, and a throughput summary is printed and logged.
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
import java.sql.ResultSet;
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

/**
 * The static fields are shared by every JSelect instance, so all threads of this class coordinate
 * through the same syncPoint and loginSyncPoint objects, while each instance keeps its own state.
 */
public class JSelect extends ThreadParent {

	static Semaphore mySem = new Semaphore();

	private Random randomGen = new Random();

	// Syncpoint
	static Rendezvous syncPoint = new Rendezvous();

	// Login Syncpoint
	static Rendezvous loginSyncPoint = new Rendezvous();

	// Perform quiet point operations
	private void runQuiet(int sleepTime, String dbname) {
		// Runs three commands one after another, each as its own process: the first enables quiet
		// mode for dbname, the second sleeps for sleepTime seconds, and the third disables quiet
		// mode. The quiet period therefore lasts as long as the external sleep runs. Runtime.exec
		// splits each string on whitespace, so dbname is passed as a single argument only if it
		// contains no spaces.
		Runtime rt = Runtime.getRuntime();
		Process myProcess;
		String responseLine = null;
		BufferedReader myErrorReader;
		String[] commands = { "_mprshut " + dbname + " -C quiet enable",
				"sleep " + sleepTime, "_mprshut " + dbname + " -C quiet disable" };

		// Log the quiet point
		logMessage("Initiating quiet point for " + sleepTime + " seconds");
		System.out.println("Thread " + threadID
				+ " Initiating quiet point for " + sleepTime + " seconds");

		// Run quiet point commands
		for (int i = 0; i < commands.length; i++) {
			try {
				// If a command cannot be started, the outer catch logs it and the loop still goes
				// on to the next command. A failed enable is therefore still followed by the sleep
				// and the disable.
				myProcess = rt.exec(commands[i]);

				try {
					// Look for any Standard Error output from the command
					myErrorReader = new BufferedReader(new InputStreamReader(
							myProcess.getErrorStream()));
					// Reading standard error to the end of the stream keeps this thread on the
					// current command until the process closes that stream, which normally happens
					// when it exits. This is what holds the sleep step in place before the disable
					// runs. Each line is prefixed with "Error: " and is both logged and printed.
					while ((responseLine = myErrorReader.readLine()) != null) {
						responseLine = "Error: " + responseLine;
						logMessage(responseLine);
						System.out.println(responseLine);
					}
					// Called once the error stream has ended. It is also called in the I/O error
					// path, so the process is released whether or not reading its output worked.
					myProcess.destroy();
				} catch (IOException e) {

					System.out.println("Thread " + threadID + " Command "
							+ commands[i] + " failed due to an I/O exception"
							+ " while reading error output");
					System.out
							.println("Thread " + threadID + " Message: " + e.getMessage());
					logMessage("Command "
							+ commands[i]
							+ " failed due to an I/O exception"
							+ " while reading error output");

					logMessage("Message: " + e.getMessage());
					myProcess.destroy();
				}
			} catch (IOException e) {
				System.out.println("Command " + commands[i]
						+ " failed due to an I/O exception"
						+ " when spawning subprocess");
				System.out
						.println("Thread " + threadID + " Message: " + e.getMessage());
				logMessage("Command " + commands[i]
						+ " failed due to an I/O exception"
						+ " when spawning subprocess");

				logMessage("Message: " + e.getMessage());
			}
		}

		// Log the completion of the quiet point
		logMessage("Quiet point complete");
		// Reported whether or not any of the commands failed, because failures above are only
		// logged and never stop the sequence.
		System.out.println("Thread " + threadID + " Quiet point complete");
	}

	/**
	 * Covers the whole life of one worker. Every return after syncPoint.join calls syncPoint.leave
	 * first, and once loginSyncPoint has been joined, every later exit leaves it too. Validation
	 * failures return before any connection exists. A select that exhausts its retries ends the
	 * thread after a rollback. Normal completion commits.
	 */
	@Override
	public void run() {

		// Raw text values from argList, where null means the key was absent. Only the presence of
		// logtime and synclogin is tested; the other values are parsed or checked below.
		String username = null;
		String password = null;
		String hostname = null;
		String service = null;
		String dbname = null;
		String driverClass = null;
		String url = null;
		String table = null;
		String field = null;
		String subtable = null;
		String subfield = null;
		String til = null;
		String sttype = null;
		String pauseText = null;
		String retryText = null;
		String startText = null;
		String endText = null;
		String quietOpText = null;
		String quietTimeText = null;
		String logTimeText = null;
		String comPauseText = null;
		String syncLoginText = null;

		Connection con = null;
		ResultSet rs = null;
		// Numeric settings stay zero when their key is absent. With no start or end, only key 0 is
		// selected (two selects in all). With no retry, each select gets exactly one attempt. With
		// no quiet, no quiet points run.
		int pauseTime = 0;
		int retryCount = 0;
		// This default applies when TIL is absent or empty. An unrecognised TIL ends the thread
		// instead of falling back to it.
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int currentTIL = 0;
		int startNum = 0;
		int endNum = 0;
		int quietTime = 0;
		int quietOps = 0;
		long comPause = 0;

		String stmtText = "";
		String phase = "";
		String parmTranslated = "";

		// Wall-clock bounds of the run, in milliseconds. The start is taken before connecting, so
		// connection setup, quiet points and the commit pause all count toward the elapsed time
		// and ops/sec.
		long startTimeMillis = 0;
		long endTimeMillis = 0;
		long deltaTime = 0;
		// tryCount is reset before every select. totalSelectCount is always parentSelectCount plus
		// childSelectCount, and it drives both the quiet-point interval and the progress interval.
		int tryCount = 0;
		int totalSelectCount = 0;
		int parentSelectCount = 0;
		int childSelectCount = 0;
		boolean success = false;
		boolean logtime = false;
		boolean syncLoginFlag = false;

		float opsPerSec = 0;

		/********************************************************************
		  *
		  * MAINLINE FOR JSelect THREAD
		  *
		  ********************************************************************/

		// Thread Sync Point - join with the other threads
		syncPoint.join();

		// Retrieve arguments from argList Hashtable
		username = (String) argList.get("$username");
		// syncPoint was joined just above, before any argument is read or checked. That is why
		// every early return below calls syncPoint.leave even though no database work has been
		// done.
		password = (String) argList.get("$password");
		dbname = (String) argList.get("$dbname");
		hostname = (String) argList.get("$host");
		service = (String) argList.get("$service");
		// driver and url are used only by the DriverManager path. The pooled path ignores them and
		// finds its data source through dbname.
		driverClass = (String) argList.get("driver");
		url = (String) argList.get("url");
		table = (String) argList.get("table");
		field = (String) argList.get("field");
		subtable = (String) argList.get("subtable");
		subfield = (String) argList.get("subfield");
		til = (String) argList.get("TIL");
		pauseText = (String) argList.get("pause");
		retryText = (String) argList.get("retry");
		startText = (String) argList.get("start");
		endText = (String) argList.get("end");
		sttype = (String) argList.get("sttype");
		quietOpText = (String) argList.get("quiet");
		quietTimeText = (String) argList.get("quiettime");
		// logtime and synclogin act as switches: any value, even empty text, turns them on.
		logTimeText = (String) argList.get("logtime");
		comPauseText = (String) argList.get("compause");
		syncLoginText = (String) argList.get("synclogin");

		// Convert the argument strings to their numeric values
		try {
			// parmTranslated is updated before each parse so that the single NumberFormatException
			// handler can name the parameter that failed. For example, retry=abc prints "unable to
			// translate retry value". Parameters parsed before the bad one keep their new values,
			// but the thread returns anyway.
			parmTranslated = "pause";
			if (pauseText != null)
				pauseTime = Integer.parseInt(pauseText);

			parmTranslated = "retry";
			if (retryText != null)
				retryCount = Integer.parseInt(retryText);

			parmTranslated = "start";
			if (startText != null)
				startNum = Integer.parseInt(startText);

			parmTranslated = "end";
			if (endText != null)
				endNum = Integer.parseInt(endText);

			parmTranslated = "quiet";
			if (quietOpText != null)
				quietOps = Integer.parseInt(quietOpText);

			parmTranslated = "quiettime";
			if (quietTimeText != null)
				quietTime = Integer.parseInt(quietTimeText);

			parmTranslated = "logtime";
			if (logTimeText != null)
				logtime = true;

			parmTranslated = "compause";
			// compause is given in seconds and stored in milliseconds, so compause=5 becomes 5000,
			// which is later passed to Thread.sleep before the commit.
			if (comPauseText != null)
				comPause = 1000 * Integer.parseInt(comPauseText);

		} catch (NumberFormatException e) {
			System.out.println("Thread " + threadID
					+ " unable to translate " + parmTranslated
					+ " value");
			logMessage("Unable to translate " + parmTranslated
					+ " value");
			syncPoint.leave();
			return;
		}

		// Determine the transaction isolation level to use
		if (til == null)
			til = "";
		// Matching ignores case, so rc and RC both give READ_COMMITTED. A missing TIL was turned
		// into empty text just above, so it reaches the final else and keeps READ_UNCOMMITTED. Any
		// other text, such as X, is rejected and ends the thread.
		if (til.equalsIgnoreCase("RU"))
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		else if (til.equalsIgnoreCase("RC"))
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		else if (til.equalsIgnoreCase("RR"))
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		else if (til.equalsIgnoreCase("S"))
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		else if (!til.equals("")) {
			System.out.println("Thread " + threadID
					+ "Invalid transaction isolation level "
					+ "specified: " + til);
			logMessage("Invalid transaction isolation level "
					+ "specified: " + til);
			syncPoint.leave();
			return;
		} else {
			System.out.println("Transaction isolation level "
					+ "not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level "
					+ "not specified - using READ UNCOMMITTED");
		}

		// Ensure that all required parameters have been specified
		if (!threadPoolFlag) {
			// Direct-connect mode. username, dbname, hostname and service are tested against empty
			// text; the other settings are tested against null. The message then lists every
			// missing name at once: for example, an absent table and url gives "JSelect - missing
			// parameters: table url".
			if (username.equals("") || dbname.equals("") || hostname.equals("")
					|| service.equals("") || driverClass == null
					|| url == null || table == null || field == null
					|| subtable == null || subfield == null || sttype == null) {
				String errorString = "JSelect - missing parameters:";
				if (username.equals("")) {
					errorString += " username";
				}
				if (dbname.equals("")) {
					errorString += " dbname";
				}
				if (hostname.equals("")) {
					errorString += " hostname";
				}
				if (service.equals("")) {
					errorString += " service";
				}
				if (table == null) {
					errorString += " table";
				}
				if (field == null) {
					errorString += " field";
				}
				if (subtable == null) {
					errorString += " subtable";
				}
				if (subfield == null) {
					errorString += " subfield";
				}
				if (sttype == null) {
					errorString += " statementType";
				}
				if (driverClass == null) {
					errorString += " driver";
				}
				if (url == null) {
					errorString += " url";
				}
				System.out.println("Thread " + threadID + " " + errorString);
				logMessage(errorString);
				syncPoint.leave();
				return;
			}
		} else { // Verify that required parms for CP datasource lookup exist
			// Pooled mode needs dbname, to build the JNDI name, plus the table, field and
			// statement-type settings. The driver and url checks are left out because the
			// connection comes from the data source.
			if (dbname.equals("") || table == null || field == null
					|| subtable == null || subfield == null || sttype == null) {
				String errorString = "JSelect - missing parameters:";
				if (username.equals("")) {
					errorString += " username";
				}
				if (dbname.equals("")) {
					errorString += " dbname";
				}
				if (hostname.equals("")) {
					errorString += " hostname";
				}
				if (service.equals("")) {
					errorString += " service";
				}
				if (table == null) {
					errorString += " table";
				}
				if (field == null) {
					errorString += " field";
				}
				if (subtable == null) {
					errorString += " subtable";
				}
				if (subfield == null) {
					errorString += " subfield";
				}
				if (sttype == null) {
					errorString += " statementType";
				}
				// skip over driverclass and url verification since
				// we are using a CP
				System.out.println("Thread " + threadID + " " + errorString);
				logMessage(errorString);
				syncPoint.leave();
				return;
			}

		}

		// sttype decides which of the three select loops below runs. An unknown value is rejected
		// here, before any connection is opened, so nothing needs closing.
		if (!sttype.equalsIgnoreCase("stmt") && !sttype.equalsIgnoreCase("prep")
				&& !sttype.equalsIgnoreCase("call")) {
			System.out.println("Invalid statement type: " + sttype);
			System.out
			.println("Supported types are 'stmt', 'prep' and 'call'");
			logMessage("Invalid statement type: " + sttype);
			logMessage("Supported types are 'stmt', 'prep' and 'call'");
			syncPoint.leave();
			return;
		}

		// Wait for thread join with other threads if requested
		if (syncLoginText != null) {
			// Joined only when synclogin is present. syncLoginFlag records the join so that every
			// later exit path also leaves loginSyncPoint.
			loginSyncPoint.join();
			syncLoginFlag = true;
		}

		// Create the JDBC Connection to the database and set it to no-autocommit
		// Log the current TIL setting
		try {
			// Timing starts before the driver is loaded and the connection is made, so login cost
			// is part of the reported elapsed time.
			startTimeMillis = System.currentTimeMillis();
			if (!threadPoolFlag) {
				// Loads the driver class by name. A missing class is caught below as
				// ClassNotFoundException and reported as a driver failure.
				Class.forName(driverClass);
				phase = "creating connection";
				con = DriverManager.getConnection(url, username, password);
			} else {
				// CP case
				// get connection via connection pool datasource
				Hashtable env = new Hashtable(11);
				// Builds a file-system JNDI context rooted at the current working directory. The
				// data source is bound under dbname followed by "cp", so dbname sales looks up
				// salescp.
				env.put(Context.INITIAL_CONTEXT_FACTORY,
						"com.sun.jndi.fscontext.RefFSContextFactory");
				env.put(Context.PROVIDER_URL, "file:.");
				try {
					DirContext ctx = new InitialDirContext(env);
					PooledConnectionDataSource cpds = (PooledConnectionDataSource) ctx.lookup(dbname
							+ "cp");
					phase = "creating connection";
					con = cpds.getConnection();
					// The context is needed only for the lookup, so it is closed right after the
					// connection is obtained.
					ctx.close();
				} catch (NamingException e) {
					// A failed lookup ends the thread. This path leaves both sync points itself
					// because it returns from inside the outer try.
					System.out
					.println("ConnectionPoolDataSource lookup failed");
					logMessage("ConnectionPoolDataSource lookup failed");
					syncPoint.leave();
					if (syncLoginFlag) {
						loginSyncPoint.leave();
					}
					return;
				}
			}

			// Set before any statement runs. With autocommit off, every select this thread
			// performs belongs to one transaction, which ends only at the final commit or at the
			// rollback after exhausted retries.
			con.setTransactionIsolation(isolationLevel);
			con.setAutoCommit(false);

			// Reads the level back from the connection so the log shows what was applied, which
			// can differ from what was requested. A level other than these four logs nothing.
			currentTIL = con.getTransactionIsolation();
			if (currentTIL == Connection.TRANSACTION_READ_UNCOMMITTED) {
				logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
			}
			if (currentTIL == Connection.TRANSACTION_READ_COMMITTED) {
				logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
			}
			if (currentTIL == Connection.TRANSACTION_REPEATABLE_READ) {
				logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
			}
			if (currentTIL == Connection.TRANSACTION_SERIALIZABLE) {
				logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
			}

			// Second Thread Sync Point - if synchronous login operations are
			// being performed, join with other threads now
			if (syncLoginFlag) {
				// Threads that joined loginSyncPoint meet here only after their connection is
				// fully configured, so the selects start after the whole login group has
				// connected.
				loginSyncPoint.rendezvous();
			}

			// When quiet is positive, one quiet point runs before the first select, and further
			// ones follow every quiet selects inside the loops.
			if (quietOps > 0) {
				runQuiet(quietTime, dbname);
			}

			// If we have a statement type of "stmt", then we will create a
			// statement and perform all our select operations on that statement
			if (sttype.equalsIgnoreCase("stmt")) {
				// phase is updated before each step that can throw outside the retry loops, so the
				// outer SQLException handler can say where the run failed.
				phase = "creating statement";
				Statement st = con.createStatement();

				// Select data from the parent table
				for (int i = startNum; i <= endNum; i++) {

					// Sync with other threads
					syncPoint.rendezvous();

					// Perform query operation against parent table
					stmtText = "select " + field + " from " + table
							+ " where " + field + "=" + i;
					// Each select gets up to retryCount+1 attempts. With retry=2, the query is
					// tried three times: tryCount becomes 1, 2 and 3 after each failure, and the
					// third failure ends the thread.
					tryCount = 0;
					success = false;
					while (success == false && tryCount <= retryCount) {
						try {
							// The result set is closed without reading any rows; only the
							// execution of the query matters here.
							rs = st.executeQuery(stmtText);
							rs.close();
							success = true;
							parentSelectCount++;
							totalSelectCount++;
							// The pause comes only after a successful select, so failed attempts
							// are retried with no pause between them.
							sleep(pauseTime);
							// Quiet points are counted across parent and child selects together.
							// With quiet=50, one runs after the 50th, 100th and so on. The
							// quietOps > 0 test also keeps the modulo from dividing by zero.
							if ((quietOps > 0)
									&& (totalSelectCount % quietOps == 0))
								runQuiet(quietTime, dbname);
							// Progress is reported every 100 selects. With start=1 and end=500,
							// the 100th select prints "50/50 selects of 500/500", because the
							// parent and child selects alternate.
							if ((totalSelectCount % 100) == 0) {
								System.out.println("Thread " + threadID
										+ " Performed " + parentSelectCount
										+ "/" + childSelectCount + " selects of "
										+ (endNum - startNum + 1) + "/"
										+ (endNum - startNum + 1)
										+ " from parent/child table");
								logMessage("Performed " + parentSelectCount
										+ "/" + childSelectCount + " selects of "
										+ (endNum - startNum + 1) + "/"
										+ (endNum - startNum + 1)
										+ " from parent/child table");
							}
						} catch (SQLException e) {
							tryCount++;
							// With threadDebugFlag set, every failed attempt is logged and
							// printed. Otherwise only the final failure is shown.
							if (threadDebugFlag == true || tryCount > retryCount) {
								logMessage("SQLState:   " + e.getSQLState());
								logMessage("Message:    " + e.getMessage());
								logMessage("Error code: " + e.getErrorCode());
								System.out.println("Thread " + threadID + " SQLState:   " + e.getSQLState());
								System.out.println("Thread " + threadID + " Message:    " + e.getMessage());
								System.out.println("Thread " + threadID + " Error code: " + e.getErrorCode());

								// Running out of retries abandons the whole run, not just this
								// key. The transaction is rolled back, the connection is closed,
								// the summary is reported and the sync points are left before
								// returning.
								if (tryCount > retryCount) {
									phase = "rolling back";
									con.rollback();
									phase = "closing connection";
									con.close();
									endTimeMillis = System.currentTimeMillis();
									// Integer arithmetic throughout: 250 selects in 7900 ms gives
									// deltaTime 7 and 250/7 = 35, so ops/sec is 35.0. A run
									// shorter than one second reports 0.
									deltaTime = (endTimeMillis - startTimeMillis) / 1000;

									if (deltaTime != 0)
										opsPerSec = (float) (totalSelectCount / deltaTime);
									else
										opsPerSec = 0;

									// The attempted count is two selects per key: start=1 and
									// end=10 gives 20.
									System.out.println("Thread " + threadID
											+ " Attempted to perform "
											+ (2 * (endNum - startNum + 1))
											+ " selects, actually performed "
											+ totalSelectCount
											+ " (ops/sec = " + opsPerSec + ")");

									logMessage("Attempted to perform "
											+ (2 * (endNum - startNum + 1))
											+ " selects, actually performed "
											+ totalSelectCount
											+ " (ops/sec = " + opsPerSec + ")");

									if (logtime) {
										System.out.println("Thread " + threadID + " Elapsed time: "
												+ (endTimeMillis - startTimeMillis));
										logMessage("Elapsed time: "
												+ (endTimeMillis - startTimeMillis));
									}
									syncPoint.leave();
									if (syncLoginFlag) {
										loginSyncPoint.leave();
									}
									return;
								}
							}
						}
					}

					// Select from child table for each row in parent table
					if (success) {
						// The child select uses the same key i. A parent failure has already
						// returned, so this block runs once for each parent success.
						stmtText = "select " + subfield + " from " + subtable
								+ " where " + subfield + "=" + i;
						tryCount = 0;
						success = false;
						while (success == false && tryCount <= retryCount) {
							try {
								// Same retry, pause, quiet-point and progress handling as the
								// parent select, except that successes count into
								// childSelectCount.
								rs = st.executeQuery(stmtText);
								rs.close();
								success = true;
								childSelectCount++;
								totalSelectCount++;
								sleep(pauseTime);
								if ((quietOps > 0)
										&& (totalSelectCount % quietOps == 0))
									runQuiet(quietTime, dbname);
								if ((totalSelectCount % 100) == 0) {
									System.out.println("Thread " + threadID
											+ " Performed " + parentSelectCount
											+ "/" + childSelectCount + " selects of "
											+ (endNum - startNum + 1) + "/"
											+ (endNum - startNum + 1) + " from parent/child table");
									logMessage("Performed " + parentSelectCount
											+ "/" + childSelectCount + " selects of "
											+ (endNum - startNum + 1) + "/"
											+ (endNum - startNum + 1) + " from parent/child table");
								}
							} catch (SQLException e) {
								tryCount++;
								if (threadDebugFlag == true
										|| tryCount > retryCount) {
									logMessage("SQLState:   " + e.getSQLState());
									logMessage("Message:    " + e.getMessage());
									logMessage("Error code: " + e.getErrorCode());
									System.out.println("Thread " + threadID + " SQLState:   " + e.getSQLState());
									System.out.println("Thread " + threadID + " Message:    " + e.getMessage());
									System.out.println("Thread " + threadID + " Error code: " + e.getErrorCode());

									// The same abandon-and-report sequence as for the parent
									// select, so a child failure also rolls back every select this
									// thread has already done.
									if (tryCount > retryCount) {
										phase = "rolling back";
										con.rollback();
										phase = "closing connection";
										con.close();
										endTimeMillis = System
												.currentTimeMillis();
										deltaTime = (endTimeMillis - startTimeMillis) / 1000;

										if (deltaTime != 0)
											opsPerSec = (float) (totalSelectCount / deltaTime);
										else
											opsPerSec = 0;

										System.out.println("Thread " + threadID
												+ " Attempted to perform "
												+ (2 * (endNum - startNum + 1))
												+ " selects, actually performed "
												+ totalSelectCount
												+ " (ops/sec = " + opsPerSec + ")");

										logMessage("Attempted to perform "
												+ (2 * (endNum - startNum + 1))
												+ " selects, actually performed "
												+ totalSelectCount
												+ " (ops/sec = " + opsPerSec + ")");

										if (logtime) {
											System.out
											.println("Thread " + threadID + " Elapsed time: "
													+ (endTimeMillis - startTimeMillis));
											logMessage("Elapsed time: "
													+ (endTimeMillis - startTimeMillis));
										}
										syncPoint.leave();
										if (syncLoginFlag) {
											loginSyncPoint.leave();
										}
										return;
									}
								}
							}
						}
					}
				}
			}

			// If we have a statement type of "prep", then we will create 2 prepared
			// statements, one for the parent table, and one for the child table
			if (sttype.equalsIgnoreCase("prep")) {
				phase = "preparing statements";
				// Both statements are prepared once and reused for every key; only the ? parameter
				// changes. The table and column names are still joined into the SQL text, because
				// they are not passed as parameters.
				PreparedStatement pst = con.prepareStatement("select " + field
						+ " from " + table + " where " + field + "=?");
				PreparedStatement pst2 = con.prepareStatement("select "
						+ subfield + " from " + subtable + " where " + subfield
						+ "=?");

				// Select data from the parent table and then the child
				for (int i = startNum; i <= endNum; i++) {

					// Sync with other threads
					syncPoint.rendezvous();

					// Perform query operation against parent table
					pst.setInt(1, i);
					tryCount = 0;
					success = false;
					while (success == false && tryCount <= retryCount) {
						try {
							// Same retry, pause, quiet-point and progress handling as the stmt
							// loop, but it runs the prepared parent query with the key bound by
							// setInt.
							rs = pst.executeQuery();
							rs.close();
							success = true;
							parentSelectCount++;
							totalSelectCount++;
							sleep(pauseTime);
							if ((quietOps > 0)
									&& (totalSelectCount % quietOps == 0))
								runQuiet(quietTime, dbname);
							if ((totalSelectCount % 100) == 0) {
								System.out.println("Thread " + threadID
										+ " Performed " + parentSelectCount
										+ "/" + childSelectCount + " selects of "
										+ (endNum - startNum + 1) + "/"
										+ (endNum - startNum + 1)
										+ " from parent/child table");
								logMessage("Performed " + parentSelectCount
										+ "/" + childSelectCount + " selects of "
										+ (endNum - startNum + 1) + "/"
										+ (endNum - startNum + 1)
										+ " from parent/child table");
							}
						} catch (SQLException e) {
							tryCount++;
							if (threadDebugFlag == true || tryCount > retryCount) {
								logMessage("SQLState:   " + e.getSQLState());
								logMessage("Message:    " + e.getMessage());
								logMessage("Error code: " + e.getErrorCode());
								System.out.println("Thread " + threadID + " SQLState:   " + e.getSQLState());
								System.out.println("Thread " + threadID + " Message:    " + e.getMessage());
								System.out.println("Thread " + threadID + " Error code: " + e.getErrorCode());

								if (tryCount > retryCount) {
									phase = "rolling back";
									con.rollback();
									phase = "closing connection";
									con.close();
									endTimeMillis = System.currentTimeMillis();
									deltaTime = (endTimeMillis - startTimeMillis) / 1000;

									if (deltaTime != 0)
										opsPerSec = (float) (totalSelectCount / deltaTime);
									else
										opsPerSec = 0;

									System.out.println("Thread " + threadID
											+ " Attempted to perform "
											+ (2 * (endNum - startNum + 1))
											+ " selects, actually performed "
											+ totalSelectCount
											+ " (ops/sec = " + opsPerSec + ")");

									logMessage("Attempted to perform "
											+ (2 * (endNum - startNum + 1))
											+ " selects, actually performed "
											+ totalSelectCount
											+ " (ops/sec = " + opsPerSec + ")");

									if (logtime) {
										System.out.println("Thread " + threadID + " Elapsed time: "
												+ (endTimeMillis - startTimeMillis));
										logMessage("Elapsed time: "
												+ (endTimeMillis - startTimeMillis));
									}
									syncPoint.leave();
									if (syncLoginFlag) {
										loginSyncPoint.leave();
									}
									return;
								}
							}
						}
					}

					// Select from child table for each row in parent table
					if (success) {
						// The key is bound to the child statement only after the parent select for
						// the same key has succeeded.
						pst2.setInt(1, i);
						tryCount = 0;
						success = false;
						while (success == false && tryCount <= retryCount) {
							try {
								rs = pst2.executeQuery();
								rs.close();
								success = true;
								childSelectCount++;
								totalSelectCount++;
								sleep(pauseTime);
								if ((quietOps > 0)
										&& (totalSelectCount % quietOps == 0))
									runQuiet(quietTime, dbname);
								if ((totalSelectCount % 100) == 0) {
									System.out.println("Thread " + threadID
											+ " Performed " + parentSelectCount
											+ "/" + childSelectCount + " selects of "
											+ (endNum - startNum + 1) + "/"
											+ (endNum - startNum + 1) + " from parent/child table");
									logMessage("Performed " + parentSelectCount
											+ "/" + childSelectCount + " selects of "
											+ (endNum - startNum + 1) + "/"
											+ (endNum - startNum + 1) + " from parent/child table");
								}
							} catch (SQLException e) {
								tryCount++;
								if (threadDebugFlag == true
										|| tryCount > retryCount) {
									logMessage("SQLState:   " + e.getSQLState());
									logMessage("Message:    " + e.getMessage());
									logMessage("Error code: " + e.getErrorCode());
									System.out.println("Thread " + threadID + " SQLState:   " + e.getSQLState());
									System.out.println("Thread " + threadID + " Message:    " + e.getMessage());
									System.out.println("Thread " + threadID + " Error code: " + e.getErrorCode());

									if (tryCount > retryCount) {
										phase = "rolling back";
										con.rollback();
										phase = "closing connection";
										con.close();
										endTimeMillis = System
												.currentTimeMillis();
										deltaTime = (endTimeMillis - startTimeMillis) / 1000;

										if (deltaTime != 0)
											opsPerSec = (float) (totalSelectCount / deltaTime);
										else
											opsPerSec = 0;

										System.out.println("Thread " + threadID
												+ " Attempted to perform "
												+ (2 * (endNum - startNum + 1))
												+ " selects, actually performed "
												+ totalSelectCount
												+ " (ops/sec = " + opsPerSec + ")");

										logMessage("Attempted to perform "
												+ (2 * (endNum - startNum + 1))
												+ " selects, actually performed "
												+ totalSelectCount
												+ " (ops/sec = " + opsPerSec + ")");

										if (logtime) {
											System.out
											.println("Thread " + threadID + " Elapsed time: "
													+ (endTimeMillis - startTimeMillis));
											logMessage("Elapsed time: "
													+ (endTimeMillis - startTimeMillis));
										}
										syncPoint.leave();
										if (syncLoginFlag) {
											loginSyncPoint.leave();
										}
										return;
									}
								}
							}
						}
					}
				}
			}

			// If we have a statement type of "call", then we will perform our
			// select operations using a Callable statement
			if (sttype.equalsIgnoreCase("call")) {

				phase = "preparing callable statements";
				// Both calls run the selectdata procedure with a table name, a column name and the
				// key. cst is bound to the parent table and cst2 to the child table, and all three
				// parameters are set again for every key.
				CallableStatement cst = con.prepareCall("{call selectdata(?, ?, ?)}");
				CallableStatement cst2 = con.prepareCall("{call selectdata(?, ?, ?)}");

				// Select data from the parent table and then the child
				for (int i = startNum; i <= endNum; i++) {

					// Sync with other threads
					syncPoint.rendezvous();

					// Perform query operation against parent table
					cst.setString(1, table);
					cst.setString(2, field);
					cst.setInt(3, i);
					tryCount = 0;
					success = false;
					while (success == false && tryCount <= retryCount) {
						try {
							// executeUpdate runs the procedure without returning rows to this
							// code, so there is no result set to close. A successful call still
							// counts as one parent select.
							cst.executeUpdate();
							success = true;
							parentSelectCount++;
							totalSelectCount++;
							sleep(pauseTime);
							if ((quietOps > 0)
									&& (totalSelectCount % quietOps == 0))
								runQuiet(quietTime, dbname);
							if ((totalSelectCount % 100) == 0) {
								System.out.println("Thread " + threadID
										+ " Performed " + parentSelectCount
										+ "/" + childSelectCount + " selects of "
										+ (endNum - startNum + 1) + "/"
										+ (endNum - startNum + 1)
										+ " from parent/child table");
								logMessage("Performed " + parentSelectCount
										+ "/" + childSelectCount + " selects of "
										+ (endNum - startNum + 1) + "/"
										+ (endNum - startNum + 1)
										+ " from parent/child table");
							}
						} catch (SQLException e) {
							tryCount++;
							if (threadDebugFlag == true || tryCount > retryCount) {
								logMessage("SQLState:   " + e.getSQLState());
								logMessage("Message:    " + e.getMessage());
								logMessage("Error code: " + e.getErrorCode());
								System.out.println("Thread " + threadID + " SQLState:   " + e.getSQLState());
								System.out.println("Thread " + threadID + " Message:    " + e.getMessage());
								System.out.println("Thread " + threadID + " Error code: " + e.getErrorCode());

								if (tryCount > retryCount) {
									phase = "rolling back";
									con.rollback();
									phase = "closing connection";
									con.close();
									endTimeMillis = System.currentTimeMillis();
									deltaTime = (endTimeMillis - startTimeMillis) / 1000;

									if (deltaTime != 0)
										opsPerSec = (float) (totalSelectCount / deltaTime);
									else
										opsPerSec = 0;

									System.out.println("Thread " + threadID
											+ " Attempted to perform "
											+ (2 * (endNum - startNum + 1))
											+ " selects, actually performed "
											+ totalSelectCount
											+ " (ops/sec = " + opsPerSec + ")");

									logMessage("Attempted to perform "
											+ (2 * (endNum - startNum + 1))
											+ " selects, actually performed "
											+ totalSelectCount
											+ " (ops/sec = " + opsPerSec + ")");

									if (logtime) {
										System.out.println("Thread " + threadID + " Elapsed time: "
												+ (endTimeMillis - startTimeMillis));
										logMessage("Elapsed time: "
												+ (endTimeMillis - startTimeMillis));
									}
									syncPoint.leave();
									if (syncLoginFlag) {
										loginSyncPoint.leave();
									}
									return;
								}
							}
						}
					}

					// Select from child table for each row in parent table
					if (success) {
						cst2.setString(1, subtable);
						cst2.setString(2, subfield);
						cst2.setInt(3, i);
						tryCount = 0;
						success = false;
						while (success == false && tryCount <= retryCount) {
							try {
								// Counts as one child select on success, with the same retry,
								// pause, quiet-point and progress handling as the parent call.
								cst2.executeUpdate();
								success = true;
								childSelectCount++;
								totalSelectCount++;
								sleep(pauseTime);
								if ((quietOps > 0)
										&& (totalSelectCount % quietOps == 0))
									runQuiet(quietTime, dbname);
								if ((totalSelectCount % 100) == 0) {
									System.out.println("Thread " + threadID
											+ " Performed " + parentSelectCount
											+ "/" + childSelectCount + " selects of "
											+ (endNum - startNum + 1) + "/"
											+ (endNum - startNum + 1) + " from parent/child table");
									logMessage("Performed " + parentSelectCount
											+ "/" + childSelectCount + " selects of "
											+ (endNum - startNum + 1) + "/"
											+ (endNum - startNum + 1) + " from parent/child table");
								}
							} catch (SQLException e) {
								tryCount++;
								if (threadDebugFlag == true
										|| tryCount > retryCount) {
									logMessage("SQLState:   " + e.getSQLState());
									logMessage("Message:    " + e.getMessage());
									logMessage("Error code: " + e.getErrorCode());
									System.out.println("Thread " + threadID + " SQLState:   " + e.getSQLState());
									System.out.println("Thread " + threadID + " Message:    " + e.getMessage());
									System.out.println("Thread " + threadID + " Error code: " + e.getErrorCode());

									if (tryCount > retryCount) {
										phase = "rolling back";
										con.rollback();
										phase = "closing connection";
										con.close();
										endTimeMillis = System
												.currentTimeMillis();
										deltaTime = (endTimeMillis - startTimeMillis) / 1000;

										if (deltaTime != 0)
											opsPerSec = (float) (totalSelectCount / deltaTime);
										else
											opsPerSec = 0;

										System.out.println("Thread " + threadID
												+ " Attempted to perform "
												+ (2 * (endNum - startNum + 1))
												+ " selects, actually performed "
												+ totalSelectCount
												+ " (ops/sec = " + opsPerSec + ")");

										logMessage("Attempted to perform "
												+ (2 * (endNum - startNum + 1))
												+ " selects, actually performed "
												+ totalSelectCount
												+ " (ops/sec = " + opsPerSec + ")");

										if (logtime) {
											System.out
											.println("Thread " + threadID + " Elapsed time: "
													+ (endTimeMillis - startTimeMillis));
											logMessage("Elapsed time: "
													+ (endTimeMillis - startTimeMillis));
										}
										syncPoint.leave();
										if (syncLoginFlag) {
											loginSyncPoint.leave();
										}
										return;
									}
								}
							}
						}
					}
				}
			}

			// Pause the specified number of milliseconds before committing
			if (comPause > 0) {
				// Keeps the still-open transaction alive for compause seconds before committing.
				// An interrupt just ends the pause early and the commit goes ahead.
				phase = "pausing before commit";
				logMessage("Pausing for " + comPause + " msec before committing");
				try {
					Thread.sleep(comPause);
				} catch (InterruptedException ie) {
					// Do nothing
				}
			}

			// Commit the transaction and complete work
			phase = "committing";
			// Normal end: all selects are committed together. When every select succeeds,
			// totalSelectCount equals the attempted count of two per key.
			con.commit();
			phase = "closing connection";
			con.close();
			endTimeMillis = System.currentTimeMillis();
			// Same integer ops/sec calculation as the failure paths, so a run that finishes in
			// under a second reports 0.
			deltaTime = (endTimeMillis - startTimeMillis) / 1000;

			if (deltaTime != 0)
				opsPerSec = (float) (totalSelectCount / deltaTime);
			else
				opsPerSec = 0;

			System.out.println("Thread " + threadID
					+ " Attempted to perform " + (2 * (endNum - startNum + 1))
					+ " selects, actually performed " + totalSelectCount
					+ " (ops/sec = " + opsPerSec + ")");

			logMessage("Attempted to perform "
					+ (2 * (endNum - startNum + 1))
					+ " selects, actually performed " + totalSelectCount
					+ " (ops/sec = " + opsPerSec + ")");

			if (logtime) {
				System.out.println("Thread " + threadID + " Elapsed time: "
						+ (endTimeMillis - startTimeMillis));
				logMessage("Elapsed time: "
						+ (endTimeMillis - startTimeMillis));
			}
			syncPoint.leave();
			if (syncLoginFlag) {
				loginSyncPoint.leave();
			}
			return;

		} catch (SQLException ex) {
			// phase names the step that threw. For example, an error from prepareStatement reports
			// "preparing statements", and an error from rollback after exhausted retries reports
			// "rolling back".
			System.out.println("Thread " + threadID + " failed while "
					+ phase + " - message: "
					+ ex.getMessage());
			logMessage("SQL Exception received while "
					+ phase);
			logMessage("SQLState:   " + ex.getSQLState());
			logMessage("Message:    " + ex.getMessage());
			logMessage("Error code: " + ex.getErrorCode());

			// con is still null if getConnection itself failed. Errors from this close are ignored
			// because the thread is already on its way out.
			if (con != null) {
				try {
					con.close();
				} catch (SQLException se) {
				}
			}
			syncPoint.leave();
			if (syncLoginFlag) {
				loginSyncPoint.leave();
			}
		} catch (ClassNotFoundException fex) {
			// Raised only by Class.forName in the direct-connect path, when the named driver class
			// cannot be found.
			System.out.println("Unable to instantiate JDBC driver");
			logMessage("Unable to instantiate JDBC driver");
			syncPoint.leave();
			if (syncLoginFlag) {
				loginSyncPoint.leave();
			}
		} catch (Exception e) {
			// Catches any other exception thrown inside the try, prints its stack trace and, like
			// the other handlers, still leaves syncPoint and, when joined, loginSyncPoint.
			System.out.println("Unexpected exception received");
			logMessage("Unexpected exception received");
			e.printStackTrace();
			syncPoint.leave();
			if (syncLoginFlag) {
				loginSyncPoint.leave();
			}
		}
	} // End of run method
} // End of JSelect class
