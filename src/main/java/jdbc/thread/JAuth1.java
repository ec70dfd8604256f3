/*
 * Runs a database authorization stress test in one of two roles, chosen by the "thread" argument.
 * A "grant" thread keeps granting or revoking DBA on randomly numbered users and checks the
 * catalog after each change. A "query" thread logs in as one such user, selects from random
 * tables, and checks that each success or failure matches whether that user held DBA at the time.
 * All instances share the static threadSem and syncPoint. Work runs in passes: each pass opens a
 * connection through getDBConn, loops for runInterval ms, closes everything and sleeps sleepTime
 * ms, repeating until totalRuntime ms have passed since the thread started.
 */
package jdbc.thread;

import com.ddtek.pool.PooledConnectionDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.Semaphore;
import jdbc.jdriver.ThreadParent;

public class JAuth1 extends ThreadParent {

  /**
   * Static, so every JAuth1 instance shares it. Revokes, and each query together with its DBA
   * check, run between down() and up(), so a revoke never lands between a query and its check.
   */
  static Semaphore threadSem = new Semaphore();
  /**
   * Static barrier shared by all instances. Each thread joins it in the constructor and leaves it
   * once in run: grant threads right after validation, query threads when they finish or fail.
   */
  static Rendezvous syncPoint = new Rendezvous();

  /**
   * Matched against SQLException.getErrorCode(). These three codes mark authorization or table
   * failures that a query thread treats as expected when its user has no DBA.
   */
  final static int AUTHORIZATIONFAILED = -20228;
  final static int TABLENOTFOUND = -20005;
  final static int PERMISSIONDENIED = -20121;

  /**
   * Lock-acquisition error codes. Wherever they are caught, the code retries or skips the
   * operation instead of ending the thread.
   */
  final static int NOEXCLSCHEMALOCK = -210017;
  final static int NOSHRSCHEMALOCK = -210001;
  final static int NOSCHEMAREADLOCK =  -210065;

  /**
   * Joining here, before run starts, means every constructed thread is counted at syncPoint. run
   * must therefore reach exactly one syncPoint.leave() on each path.
   */
  public JAuth1() {

    syncPoint.join();

  }

  /**
   * Opens the connection for one pass. Grant threads log in with $username/$password, and query
   * threads with the user/pass arguments. threadPoolFlag picks the source: DriverManager with a
   * loaded driver class, or a pooled data source found by JNDI. ClassNotFoundException can only
   * come from the first path and NamingException only from the second.
   */
  public Connection getDBConn(String driverClass, 
                              String url,
                              String threadType,
                              String username,
                              String password,
                              String loginUser,
                              String loginPass,
                              String dbname)
                              throws SQLException,
                                     ClassNotFoundException,
                                     NamingException {

    Connection con = null;

    // Without pooling, the driver class is loaded by name before each connect, and the url comes
    // straight from the arguments.
    if (!threadPoolFlag) {
      Class.forName(driverClass);
      if (threadType.equalsIgnoreCase("grant")) {
        con = DriverManager.getConnection(url, username, password);
      } else {
        con = DriverManager.getConnection(url, loginUser, loginPass);
      }
    } else {
      // File-system JNDI context rooted at the process's current directory, so the bound data
      // source must be stored there.
      Hashtable env = new Hashtable(11);
      env.put(Context.INITIAL_CONTEXT_FACTORY,
              "com.sun.jndi.fscontext.RefFSContextFactory");
      env.put(Context.PROVIDER_URL, "file:.");
    
      DirContext ctx = new InitialDirContext(env);
    
      // The binding name is the database name plus "cp"; for example, dbname "test" looks up
      // "testcp".
      PooledConnectionDataSource cpds =
          (PooledConnectionDataSource)ctx.lookup(dbname + "cp");

      if (threadType.equalsIgnoreCase("grant")) {
        con = cpds.getConnection(username, password);
      } else {
        con = cpds.getConnection(loginUser, loginPass);
      }

      // The context is only needed for the lookup and is closed once the connection is in hand.
      ctx.close();
    }

    return con;

  }

  /**
   * Reads and checks the parameters for the chosen role, then runs that role's pass loop. Each
   * early return first leaves syncPoint, unless a grant thread has already left it before its
   * loop.
   */
  public void run() {

    String username = null;
    String password = null;
    String dbname = null;
    String threadType = null;
    int maxUserNum = 0;
    int maxTableNum = 0;
    int totalRuntime = 0;
    int runInterval = 0;
    int sleepTime = 0;
    String loginUser = null;
    String loginPass = null;
    String tablePrefix = null;
    String driverClass = null;
    String url = null;
    Connection con = null;
    String phase = "";
    String query = "";
    String dbaPriv = "";
    int userNum = 0;
    int tableNum = 0;

    boolean missingParms = false;

    long threadStartTime = 0;
    long passStartTime = 0;
    long passEndTime = 0;
    long deltaTime = 0;

    int firstValue = 0;
    int secondValue = 0;
    int grantRevokeCount = 0;

    int queryCount = 0;

    boolean grantPerformed = false;
    boolean grantRevokeSucceeded = false;
    boolean grantConnectionMade = false;
    boolean queryConnectionMade = false;
    boolean querySucceeded = false;
    boolean hasSemaphore = false;

    Statement st = null;
    ResultSet rs = null;
    Statement checkStmt = null;

    String runTimeStr = null;
    String intervalStr = null;
    String maxTableNumStr = null;
    String maxUserNumStr = null;
    String sleepTimeStr = null;
    String parmTranslated = null;

    // The type is matched without regard to case. A missing or unknown value ends the thread at
    // once.
    threadType = (String)argList.get("thread");

    if (threadType != null) {
      if (!threadType.equalsIgnoreCase("grant") &&
          !threadType.equalsIgnoreCase("query")) {
        System.out.println("Invalid thread type - values are 'grant' or 'query'");
        logMessage("Invalid thread type - values are 'grant' or 'query'");
        syncPoint.leave();
        return;
      }
    } else {
      System.out.println(
          "Thread " + threadID + " missing threadtype parameter");
      logMessage("Missing threadtype parameter");
      syncPoint.leave();
      return;
    }

    // The grant role reads only the admin credentials, the database, the user count and the timing
    // values. user, pass, prefix and maxtabnum are ignored here.
    if (threadType.equalsIgnoreCase("grant")) {
      username = (String)argList.get("$username");
      password = (String)argList.get("$password");
      dbname = (String)argList.get("$dbname");
      maxUserNumStr = (String)argList.get("maxusernum");
      runTimeStr = (String)argList.get("totalruntime");
      sleepTimeStr = (String)argList.get("sleeptime");
      intervalStr = (String)argList.get("runinterval");

      driverClass = (String)argList.get("driver");
      url = (String)argList.get("url");

      try {

        // parmTranslated records which value is being parsed, so the NumberFormatException message
        // can name it. A parameter that is absent stays 0 and is rejected later by validation.
        parmTranslated = "maxusernum";
        if (maxUserNumStr != null) {
          maxUserNum = Integer.parseInt(maxUserNumStr);
        }
        parmTranslated = "totalruntime";
        if (runTimeStr != null) {
          totalRuntime = Integer.parseInt(runTimeStr);
          // Minutes to milliseconds; for example, "5" becomes 300000. Values above 35791 minutes
          // exceed int range and wrap.
          totalRuntime = totalRuntime * 60 * 1000;
        }
        parmTranslated = "runinterval";
        if (intervalStr != null) {
          runInterval = Integer.parseInt(intervalStr);
          // Seconds to milliseconds; for example, "30" becomes 30000.
          runInterval = runInterval * 1000;
        }
      
        parmTranslated = "sleeptime";
        if (sleepTimeStr != null) {
          sleepTime = Integer.parseInt(sleepTimeStr);
          sleepTime = sleepTime * 1000;
        }

      } catch (NumberFormatException e) {
        System.out.println("Thread " + threadID + " unable to translate " + 
                           parmTranslated + " value");
        logMessage("Unable to translate " + 
                           parmTranslated + " value");
        syncPoint.leave();
        return;
      }

    } else {
      // The query role also needs the login user and password it connects as, and the prefix and
      // count used to build table names.
      username = (String)argList.get("$username");
      password = (String)argList.get("$password");
      dbname = (String)argList.get("$dbname");
      loginUser = (String)argList.get("user");
      loginPass = (String)argList.get("pass");
      tablePrefix = (String)argList.get("prefix");
      maxUserNumStr = (String)argList.get("maxusernum");
      maxTableNumStr = (String)argList.get("maxtabnum");
      runTimeStr = (String)argList.get("totalruntime");
      sleepTimeStr = (String)argList.get("sleeptime");
      intervalStr = (String)argList.get("runinterval");

      driverClass = (String)argList.get("driver");
      url = (String)argList.get("url");

      try {

        parmTranslated = "maxusernum";
        if (maxUserNumStr != null) {
          maxUserNum = Integer.parseInt(maxUserNumStr);
        }
        parmTranslated = "maxtabnum";
        if (maxTableNumStr != null) {
          maxTableNum = Integer.parseInt(maxTableNumStr);
        }
        parmTranslated = "totalruntime";
        if (runTimeStr != null) {
          totalRuntime = Integer.parseInt(runTimeStr);
          totalRuntime = totalRuntime * 60 * 1000;
        }
        parmTranslated = "runinterval";
        if (intervalStr != null) {
          runInterval = Integer.parseInt(intervalStr);
          runInterval = runInterval * 1000;
        }
      
        parmTranslated = "sleeptime";
        if (sleepTimeStr != null) {
          sleepTime = Integer.parseInt(sleepTimeStr);
          sleepTime = sleepTime * 1000;
        }

      } catch (NumberFormatException e) {
        System.out.println("Thread " + threadID + " unable to translate " + 
                           parmTranslated + " value");
        logMessage("Unable to translate " + 
                           parmTranslated + " value");
        syncPoint.leave();
        return;
      }
    }

    // Without pooling, the admin username, dbname, driver and url must all be present. The pooled
    // path checks only dbname, because getDBConn then ignores driver and url. Every missing name
    // is appended, so one message lists them all, e.g. "JAuth1 - missing parameters: driver url".
    if (!threadPoolFlag) {
      String errorString =  "JAuth1 - missing parameters:";
      if (username.equals("")) {
        errorString = errorString + " username";
        missingParms = true;
      }
      if (dbname.equals("")) {
        errorString = errorString + " dbname";
        missingParms = true;
      }
      if (driverClass == null) {
        errorString = errorString + " driver";
        missingParms = true;
      }
      if (url == null) {
        errorString = errorString + " url";
        missingParms = true;
      }
      if (driverClass != null && driverClass.equals("")) {
        errorString = errorString + " driver";
        missingParms = true;
      }
      if (url != null && url.equals("")) {
        errorString = errorString + " url";
        missingParms = true;
      }

      // Numeric parameters use 0 to mean absent, so an explicit 0 is also rejected. The query role
      // additionally needs user, pass, prefix and maxtabnum.
      if (threadType.equalsIgnoreCase("grant")) {
        if (maxUserNum == 0) {
          errorString = errorString + " maxusernum";
          missingParms = true;
        }
        if (totalRuntime == 0) {
          errorString = errorString + " totalruntime";
          missingParms = true;
        }
        if (runInterval == 0) {
          errorString = errorString + " runinterval";
          missingParms = true;
        }
        if (sleepTime == 0) {
          errorString = errorString + " sleeptime";
          missingParms = true;
        }
      } else {
        if (loginUser == null) {
          errorString = errorString + " user";
          missingParms = true;
        }
        if (loginPass == null) {
          errorString = errorString + " pass";
          missingParms = true;
        }
        if (tablePrefix == null) {
          errorString = errorString + " prefix";
          missingParms = true;
        }
        if (maxTableNum == 0) {
          errorString = errorString + " maxtabnum";
          missingParms = true;
        }
        if (totalRuntime == 0) {
          errorString = errorString + " totalruntime";
          missingParms = true;
        }
        if (runInterval == 0) {
          errorString = errorString + " runinterval";
          missingParms = true;
        }
        if (sleepTime == 0) {
          errorString = errorString + " sleeptime";
          missingParms = true;
        }
        if (maxUserNum == 0) {
          errorString = errorString + " maxusernum";
          missingParms = true;
        }

      }

      if (missingParms) {
        System.out.println(errorString);
        logMessage(errorString);
        syncPoint.leave();
        return;
      }
    } else {
      // Same role-specific checks as above, minus username, driver and url.
      String errorString =  "JAuth1 - missing parameters:";
      if (dbname.equals("")) {
        errorString = errorString + " dbname";
        missingParms = true;
      }

      if (threadType.equalsIgnoreCase("grant")) {
        if (maxUserNum == 0) {
          errorString = errorString + " maxusernum";
          missingParms = true;
        }
        if (totalRuntime == 0) {
          errorString = errorString + " totalruntime";
          missingParms = true;
        }
        if (runInterval == 0) {
          errorString = errorString + " runinterval";
          missingParms = true;
        }
        if (sleepTime == 0) {
          errorString = errorString + " sleeptime";
          missingParms = true;
        }
      } else {
        if (loginUser == null) {
          errorString = errorString + " user";
          missingParms = true;
        }
        if (loginPass == null) {
          errorString = errorString + " pass";
          missingParms = true;
        }
        if (tablePrefix == null) {
          errorString = errorString + " prefix";
          missingParms = true;
        }
        if (maxTableNum == 0) {
          errorString = errorString + " maxtabnum";
          missingParms = true;
        }
        if (totalRuntime == 0) {
          errorString = errorString + " totalruntime";
          missingParms = true;
        }
        if (runInterval == 0) {
          errorString = errorString + " runinterval";
          missingParms = true;
        }
        if (sleepTime == 0) {
          errorString = errorString + " sleeptime";
          missingParms = true;
        }
        if (maxUserNum == 0) {
          errorString = errorString + " maxusernum";
          missingParms = true;
        }

      }

      if (missingParms) {
        System.out.println(errorString);
        logMessage(errorString);
        syncPoint.leave();
        return;
      }
    }

    // The grant thread leaves syncPoint before its loop, so it takes no part in the per-pass
    // rendezvous that query threads perform.
    if (threadType.equalsIgnoreCase("grant")) {

      syncPoint.leave();

      threadStartTime = System.currentTimeMillis();

    //
    //  Loop and grant/revoke DBA for randomly chosen users for a
    //  specified amount of time.
    //
      while (deltaTime < totalRuntime) { 

        try {

	  logMessage("Starting grant/revoke pass");
          phase = "creating connection";
          grantConnectionMade = false;
          // Only NOSHRSCHEMALOCK is retried, calling pause() between attempts. Any other
          // SQLException ends the pass through the outer catch and the thread returns.
          while (!grantConnectionMade) {
            try {
              con = getDBConn(driverClass,
                              url, 
                              threadType, 
                              username, 
                              password, 
                              loginUser, 
                              loginPass,
                              dbname);
              grantConnectionMade = true;
            } catch (SQLException ex) {
              int errorCode = ex.getErrorCode();
              if (errorCode == NOSHRSCHEMALOCK) {
                if (threadDebugFlag) {
                  logMessage("Failed to acquire shared schema lock - retrying");
                }
		pause();
              } else {
                throw ex;
              }
            }
          }
          phase = "setting autocommit";
          // Autocommit makes each grant or revoke commit on its own, before checkStmt reads the
          // catalog.
          con.setAutoCommit(true);

          phase = "creating statement";
          st = con.createStatement();

          phase = "creating check statement";
          // A second statement keeps the catalog check's result set apart from the statement used
          // for grant and revoke.
          checkStmt = con.createStatement();

          passStartTime = System.currentTimeMillis();
          passEndTime = System.currentTimeMillis();

          grantRevokeCount = 0;

          // Time is sampled only after each operation, so a pass can run past runInterval by one
          // operation.
          while ((passEndTime - passStartTime) < runInterval) { 
            // Math.random() is in [0,1), giving user numbers 1..maxUserNum. For example, with
            // maxUserNum 10 and a random value of 0.97, this gives 9 + 1 = 10.
            userNum = (int)(maxUserNum * Math.random()) + 1;
            // Roughly half of the operations are grants and half are revokes.
            if (Math.random() < .5) {
              query = "grant dba to user" + userNum;
              phase = "granting DBA to user" + userNum;
              grantPerformed = true;
            } else {
              query = "revoke dba from user" + userNum;
              phase = "revoking DBA from user" + userNum;
              grantPerformed = false;
            }

          //
          //  Wait until it is safe to do a revoke
          //
            if (!grantPerformed) {
              // Only revokes take threadSem; grants run without it. A revoke blocks while any
              // query thread holds the semaphore for a query and its check.
              threadSem.down();
              hasSemaphore = true;
            }

            try {
 	      // Assumed true and cleared on lock or authorization errors. Those operations are neither
 	      // retried nor counted; the next iteration picks a fresh user.
 	      grantRevokeSucceeded = true;
              st.executeUpdate(query);
              grantRevokeCount = grantRevokeCount + 1;
            } catch (SQLException ex) {
	      int errorCode = ex.getErrorCode();
	      if (errorCode == NOEXCLSCHEMALOCK || 
                  errorCode == NOSHRSCHEMALOCK ||
                  errorCode == AUTHORIZATIONFAILED) {
                if (threadDebugFlag) {
                  logMessage("Failed to acquire shared schema lock - retrying");
                }
                grantRevokeSucceeded = false;
              } else {
                // Before rethrowing, the semaphore is released and hasSemaphore cleared, so the
                // outer handlers do not release it a second time.
                if (!grantPerformed) {
                  threadSem.up();
                  hasSemaphore = false;
                }

                throw ex;
              }
            }

            if (grantRevokeSucceeded) {
              // Reads the user's DBA flag from sysdbauth to confirm that the change took effect.
              rs = checkStmt.executeQuery(
               "select dba_acc from sysprogress.sysdbauth where grantee = 'user" +
               userNum + "'");
              rs.next();
              dbaPriv = rs.getString(1);
              rs.close();

              // && binds tighter than ||, so the test reads: a grant left the flag not "y", or a
              // revoke left it "y". Either case is reported as a failure.
              if ((!dbaPriv.equals("y")) && grantPerformed ||
                  (dbaPriv.equals("y") && !grantPerformed)) {
                if (grantPerformed) {
                  System.out.println("Thread " + threadID + 
                                     " Unable to grant DBA to user" + userNum);
                  logMessage("Thread " + threadID + 
                                     " Unable to grant DBA to user" + userNum);
                } else {
                  System.out.println("Thread " + threadID + 
                                     " Unable to revoke DBA from user" + userNum);
                  logMessage("Thread " + threadID + 
                                     " Unable to revoke DBA from user" + userNum);
                }
              }
            }

            // Released only after the catalog check, so a revoke and its check happen while
            // threadSem is held.
            if (!grantPerformed) {
              threadSem.up();
              hasSemaphore = false;
            }

            passEndTime = System.currentTimeMillis();
          }
          logMessage("Completed " + grantRevokeCount + " grant/revoke operations");

          // Measured from the thread start, so earlier sleeps count toward totalRuntime. For
          // example, with runInterval 30000 and sleepTime 10000, passes end near 30000, 70000,
          // 110000 and so on, and the loop stops once a pass ends at or after totalRuntime.
          deltaTime = passEndTime - threadStartTime;

          phase = "closing statement";
          st.close();
          phase = "closing check statement";
          checkStmt.close();
          phase = "closing connection";
          con.close();

          // Pause between passes. An interrupt only cuts the sleep short.
          try {
            sleep(sleepTime);
          } catch (InterruptedException e) {
          }
	} catch (NamingException e) {
        // Every handler ends the thread, releasing threadSem first if a revoke still holds it. No
        // leave() here, because the grant thread left syncPoint before its loop.
        System.out.println("Thread " + threadID + " failed " + phase);
        logMessage("Failed " + phase);

        if (hasSemaphore) {
          threadSem.up();
        }
        return;

	} catch (SQLException ex) {
        System.out.println("Thread " + threadID + " failed " + phase);
        System.out.println("Message:  " + ex.getMessage());
        logMessage("SQL Exception received while " + phase);
        logMessage("SQLState:   " + ex.getSQLState());
        logMessage("Message:    " + ex.getMessage());
        logMessage("Error code: " + ex.getErrorCode());
        ex.printStackTrace();

        if (hasSemaphore) {
          threadSem.up();
        }

          // Closing is best effort; a failure to close is ignored so the thread can still return.
          try {
            if (con != null) con.close();
          } catch (SQLException z) {}

        return;

	} catch (ClassNotFoundException fex) {
	  System.out.println("Unable to instantiate JDBC driver");
          logMessage("Unable to instantiate JDBC driver");

          if (hasSemaphore) {
            threadSem.up();
          }
	  return;

        } catch (Exception e) {
          System.out.println("Unexpected exception received");
          logMessage("Unexpected exception received");
          e.printStackTrace();

          if (hasSemaphore) {
            threadSem.up();
          }

          return;
        }
      }

    } else {

      threadStartTime = System.currentTimeMillis();

      // The number after the first four characters of the login user. For example, "user12" gives
      // 12. A missing or non-numeric suffix ends the thread before the loop begins.
      try {
        userNum = (Integer.parseInt(loginUser.substring(4, loginUser.length())));
      } catch (RuntimeException e) {
        System.out.println("Thread " + threadID + " unable to translate user number from " +
                           loginUser);
        logMessage("Unable to translate user number from " + loginUser);
        syncPoint.leave();
        return;
      }
      // Each pass opens a connection as loginUser, which has no DBA unless a grant thread has just
      // granted it.
      while (deltaTime < totalRuntime) {
        try {
	  logMessage("Starting query pass");
          phase = "creating connection";
          queryConnectionMade = false;
          // Connect retry as in the grant loop: only NOSHRSCHEMALOCK is retried, with pause()
          // between attempts.
          while (!queryConnectionMade) {
            try {
              con = getDBConn(driverClass,
                              url,
                              threadType,
                              username,
                              password,
                              loginUser,
                              loginPass,
                              dbname);
              queryConnectionMade = true;
            } catch (SQLException ex) {
              int errorCode = ex.getErrorCode();
              if (errorCode == NOSHRSCHEMALOCK) {
                if (threadDebugFlag) {
                  logMessage("Failed to acquire shared schema lock - retrying");
                }
		pause();
              } else {
                throw ex;
              }
            }
          }

          checkStmt = con.createStatement();

          st = con.createStatement();

          passStartTime = System.currentTimeMillis();
          passEndTime = System.currentTimeMillis();

          queryCount = 0;

          while ((passEndTime - passStartTime) < runInterval) {
            // Table numbers run from 1 to maxTableNum, and tables are qualified by the admin
            // username. For example, username "admin", prefix "t" and number 3 give "select * from
            // admin.t3".
            tableNum = (int)(maxTableNum * Math.random()) + 1;
            query = "select * from " +
              username + "." + tablePrefix + tableNum;
            phase = "while querying " + tablePrefix + tableNum;

            try {
              // Held across both the query and the DBA check that follows, so no revoke can change
              // the user's DBA between them.
              threadSem.down();
              hasSemaphore = true;
              try {
                // Every row is fetched, with its first two columns read as ints, so the whole
                // result is read under the semaphore.
                querySucceeded = true;
                rs = st.executeQuery(query);
                while (rs.next()) {
                  firstValue = rs.getInt(1);
                  secondValue = rs.getInt(2);
                }
                rs.close();
              } catch (SQLException ex) {
                // Lock and authorization errors mark the query as not succeeded and skip the
                // check. Other errors go to the catch below, which still holds the semaphore.
                querySucceeded = false;
                int errorCode = ex.getErrorCode();
                if (errorCode == NOSHRSCHEMALOCK ||
                    errorCode == NOSCHEMAREADLOCK ||
                    errorCode == AUTHORIZATIONFAILED) {
                  if (threadDebugFlag) {
                    if (errorCode != AUTHORIZATIONFAILED) {
                             logMessage("Failed to acquire shared schema lock - retrying");
		    } else {
                      logMessage("Failed to get authorization - retrying");
                    }

                  }
                } else {
                  throw ex;
                }
              }
              if (querySucceeded) {
                querySucceeded = false;

                // Repeats the catalog read until it succeeds, retrying immediately on lock or
                // authorization errors. Any other error is thrown out of the pass.
                while (!querySucceeded) {
                  try {
                    rs = checkStmt.executeQuery(
                     "select dba_acc from sysprogress.sysdbauth where grantee = '" +
                     loginUser + "'");
                    rs.next();
                    dbaPriv = rs.getString(1);
                    rs.close();
                    querySucceeded = true;
                  } catch (SQLException ex) {
                    int errorCode = ex.getErrorCode();
                    if (errorCode == NOSHRSCHEMALOCK ||
		        errorCode == NOSCHEMAREADLOCK ||
                        errorCode == AUTHORIZATIONFAILED) {
                      if (threadDebugFlag) {
		        if (errorCode != AUTHORIZATIONFAILED) {
                          logMessage("Failed to acquire shared schema lock - retrying");
			} else {
                          logMessage("Failed to get authorization - retrying");
                        }
                      }
                    } else {
                      throw ex;
                    }
                  }
                }

                // A query that succeeded without DBA is reported as illegal access; with DBA it is
                // counted.
                if (!dbaPriv.equals("y")) {
                  System.out.println("Thread " + threadID + " User "  + loginUser + 
                                    " accessed table " + tablePrefix + tableNum + 
                                    " illegally");
                  logMessage("User "  + loginUser + 
                                    " accessed table " + tablePrefix + tableNum + 
                                    " illegally");
                  System.out.println("Thread " + threadID + " User " + loginUser + 
                                     " has DBA: /" + dbaPriv + "/");
                  logMessage("User " + loginUser + 
                                     " has DBA: /" + dbaPriv + "/");

                } else {
                  queryCount = queryCount + 1;
		}
              }
              threadSem.up();
              hasSemaphore = false;
            } catch (SQLException ex) {
              int errorCode = ex.getErrorCode();
              if (errorCode == AUTHORIZATIONFAILED ||
                  errorCode == TABLENOTFOUND ||
                  errorCode == PERMISSIONDENIED) {
                querySucceeded = false;
                while (!querySucceeded) {
                  try {
                    rs = checkStmt.executeQuery(
                     "select dba_acc from sysprogress.sysdbauth where grantee = '" +
                     loginUser + "'");
                    rs.next();
                    dbaPriv = rs.getString(1);
                    rs.close();
                    querySucceeded = true;
                  } catch (SQLException se) {
                    int eCode = se.getErrorCode();
                    if (eCode == NOSHRSCHEMALOCK ||
		        eCode == NOSCHEMAREADLOCK ||
                        eCode == AUTHORIZATIONFAILED) {
                      if (threadDebugFlag) {
                        if (eCode != AUTHORIZATIONFAILED) {
                          logMessage("Failed to acquire shared schema lock - retrying");
			} else {
                          logMessage("Failed to get authorization - retrying");
                        }
                      }
                    } else {
                      throw se;
                    }
                  }
                }
                if (dbaPriv.equals("y")) {
                  System.out.println("Thread " + threadID + " User "  + loginUser + 
                                    " was not able to access table " + tablePrefix +
                                     tableNum);
                  logMessage("User "  + loginUser + 
                                     " was not able to access table " + tablePrefix +
                                     tableNum);
                  System.out.println("Thread " + threadID + " User " + loginUser + 
                                     " has DBA: /" + dbaPriv + "/");
                  logMessage("User " + loginUser + 
                                     " has DBA: /" + dbaPriv + "/");
		} else {
                  queryCount = queryCount + 1;
		}
                threadSem.up();
                hasSemaphore = false;
              } else { 
                threadSem.up();
                hasSemaphore = false;

                System.out.println("Thread " + threadID + " failed " + phase);
                System.out.println("Message:  " + ex.getMessage());
                logMessage("SQL Exception received while " + phase);
                logMessage("SQLState:   " + ex.getSQLState());
                logMessage("Message:    " + ex.getMessage());
                logMessage("Error code: " + ex.getErrorCode());

                try {
                  if (con != null) con.close();
                } catch (SQLException z) {}

                syncPoint.leave();

		if (hasSemaphore) {
                  threadSem.up();
                }

                if (hasSemaphore) {
                  threadSem.up();
                }

                return;
              }
            }

            passEndTime = System.currentTimeMillis();
          }
          logMessage("Completed " + queryCount + " query operations");

          // Same elapsed-time rule as the grant loop: measured from thread start, so past sleeps
          // count.
          deltaTime = passEndTime - threadStartTime;

          phase = "closing statement";
          st.close();
          phase = "closing check statement";
          checkStmt.close();
          phase = "closing connection";
          con.close();

          // After each completed pass, every query thread still joined meets here before sleeping.
          syncPoint.rendezvous();

          try {
            sleep(sleepTime);
          } catch (InterruptedException e) {
          }
        } catch (NamingException e) {
        // Query threads are still joined to syncPoint, so each failure handler leaves it before
        // returning and releases threadSem if it is held.
        System.out.println("Thread " + threadID + " failed " + phase);
        logMessage("Failed " + phase);

        syncPoint.leave();

        if (hasSemaphore) {
          threadSem.up();
        }
        return;

	} catch (SQLException ex) {
        System.out.println("Thread " + threadID + " failed " + phase);
        System.out.println("Message:  " + ex.getMessage());
        logMessage("SQL Exception received while " + phase);
        logMessage("SQLState:   " + ex.getSQLState());
        logMessage("Message:    " + ex.getMessage());
        logMessage("Error code: " + ex.getErrorCode());
        ex.printStackTrace();

        if (hasSemaphore) {
          threadSem.up();
        }

          try {
            if (con != null) con.close();
          } catch (SQLException z) {}

          syncPoint.leave();

        return;


        } catch (ClassNotFoundException fex) {
          System.out.println("Unable to instantiate JDBC driver");
          logMessage("Unable to instantiate JDBC driver");
          syncPoint.leave();

          if (hasSemaphore) {
            threadSem.up();
          }

          return;

        } catch (Exception e) {
          System.out.println("Unexpected exception received");
          logMessage("Unexpected exception received");
          e.printStackTrace();
          syncPoint.leave();

          if (hasSemaphore) {
            threadSem.up();
          }

          return;
        }
      }

      // Normal end after totalRuntime: the one leave() on the success path.
      syncPoint.leave();

    }

    return;

  }  //  run

}
