/*
 * Runs one test class against each table in testTables. main takes the fully qualified class name,
 * and runTests starts the logger and loads connection settings and the record count from
 * test.properties. For each table it then creates a fresh instance of that class by reflection,
 * hands it the settings, and calls setup, then run if setup succeeded, then cleanup. checkInputs
 * needs the logger from startLogger, so that order must hold; the process exits with the returned
 * code when it is not SUCCESS.
 */
package jdbc.networkprotocol;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Logger;

import jdbc.openedge.common.OEFormatter;

public class TestHarness
{
  /**
   * Accepted range for numRecs; values outside it are replaced by 10 rather than rejected.
   */
  public static final int MIN_RECS = 1;
  public static final int MAX_RECS = 1000;

  protected String driver;
  protected String srcDBUrl;
  protected String destDBUrl;
  protected String userName;
  protected String passWord;
  protected int numRecs;
  protected String logFileName;
  protected String logName;
  protected Logger log;

  /* The test table names carry the schema name prefix. */
  protected String testTables[] = {"testdata.integerpostbl",
                                 "testdata.integernegtbl",
                                 "testdata.smallintpostbl",
                                 "testdata.smallintnegtbl",
                                 "testdata.tinyintpostbl",
                                 "testdata.tinyintnegtbl",
                                 "testdata.numericpostbl",
                                 "testdata.numericnegtbl",
                                 "testdata.realpostbl",
                                 "testdata.realnegtbl",
                                 "testdata.doublepostbl",
                                 "testdata.doublenegtbl",
                                 "testdata.chartbl",
                                 "testdata.varchartbl",
                                 "testdata.timetbl",
                                 "testdata.timestamptbl",
                                 "testdata.datetbl",
                                 "testdata.bittbl"};
                               

  public TestHarness()
  {
  }

  /**
   * Gives the root logger's handlers an OEFormatter, so every logger's output is formatted the
   * same way; any exception gives LOG_ERROR.
   */
  public int startLogger(String name)
  {
    int rc;

    try {
      log = Logger.getLogger(name);

      //  iterate over all handlers in root and set custom formatter
      Handler[] handlers = Logger.getLogger("").getHandlers();

      for(int i = 0; i < handlers.length; i++)
        handlers[i].setFormatter(new OEFormatter());

      rc = 0;
    }
    catch(Exception e)
    {
      System.out.println("ERROR: Can't setup logging. " + e.toString());
      rc = Status.LOG_ERROR;
    }
    return rc;
  }

  /**
   * Reads test.properties from the working directory. driver, destDBUrl, userName and numRecs are
   * required, srcDBUrl may be missing, and a missing passWord becomes the empty string.
   */
  public int checkInputs()
  {
    Properties prop = new Properties();
    Integer i;
    String cnt;

    try
    {
      prop.load(new FileInputStream("test.properties"));
      driver = prop.getProperty("driver");
      log.config("driver: " + driver);
      srcDBUrl = prop.getProperty("srcDBUrl");
      log.config("srcDBUrl: " + srcDBUrl);
      destDBUrl = prop.getProperty("destDBUrl");
      log.config("destDBUrl: " + destDBUrl);
      userName = prop.getProperty("userName");
      log.config("username: " + userName);
      passWord = prop.getProperty("passWord");
      // The password value is masked in the log.
      log.config("password: " + (passWord == null ? "null" : "********"));
      cnt = prop.getProperty("numRecs");
      log.config("numRecs: " + cnt);
    }
    catch(IOException e)
    {
      log.severe("Can't open property file: " + e.getMessage());
      return Status.PROPERTY_FILE_ERROR;
    }
            
    if(driver == null)
    {
      log.severe("driver not specified");
      return Status.INVALID_PARAMETER;
    }
    if(srcDBUrl == null)
      log.config("srcDBUrl not specified");
    if(destDBUrl == null)
    {
      log.severe("destDBUrl not specified");
      return Status.INVALID_PARAMETER;
    }
    if(userName == null)
    {
      log.severe("userName not specified");
      return Status.INVALID_PARAMETER;
    }
    if(passWord == null)
      passWord = "";

    if(cnt == null)
    {
      log.severe("numRecs not specified");
      return Status.INVALID_PARAMETER;
    }
    else
    {
      try {
        // A non-numeric value such as abc gives INVALID_PARAMETER.
        i = new Integer(cnt);
        numRecs = i.intValue();
      }
      catch(NumberFormatException e)
      {
        log.severe("Number format exception for numRecs: " + cnt);
        return Status.INVALID_PARAMETER;
      }
      // Both 0 and 5000 fall outside the range and become 10.
      if(numRecs < MIN_RECS)
      {
        log.config("numRecs must be at least " + MIN_RECS + ". " +
          "Assuming 10....");
        numRecs = 10;
      }
      else if (numRecs > MAX_RECS)
      {
        log.config("numRecs must be " + MAX_RECS + " or less. " +
          "Assuming 10...");
        numRecs = 10;
      }
    }

    return Status.SUCCESS;
  }

  public int runTests(String testName)
  {
    int rc = 0;

    // Its return code is not checked; checkInputs only needs log to be set.
    startLogger(testName);
  
    rc = checkInputs();
    if(rc != 0)
      return rc;

    for(int i = 0; i < testTables.length; i++)
    {
      log.fine("Processing table " + testTables[i]);

      ByteSwapTest test;
      try {
        // The name must be fully qualified and the class must extend ByteSwapTest; a failure here
        // stops all remaining tables.
        Class c = Class.forName(testName);
        test = (ByteSwapTest)c.newInstance();
      }
      catch(Exception e)
      {
        log.severe("Can't create test " + testName);
        log.severe(e.toString());
        return  Status.SETUP_ERROR;
      }
      test.setTableName(testTables[i]);
      test.setDriver(driver);
      test.setSrcDBUrl(srcDBUrl);
      test.setDestDBUrl(destDBUrl);
      test.setUserName(userName);
      test.setPassWord(passWord);
      test.setNumRecs(numRecs);
      test.setLogName(log.getName());
      rc = test.setup();
      if(rc != 0)
      {
        log.severe("Can't setup test for " + testTables[i]);
      }
      else
      {
        rc = test.run();
        if(rc == 0)
          log.info(testTables[i] + ": " + testName + " Test PASSED");
        else
          log.info(testTables[i] + ": " + testName + " Test FAILED");
      }
      // Runs even when setup failed, so resources opened before the failure are released.
      test.cleanup();
    }

    // Only the last table's code is returned; earlier results appear only in the log.
    return rc;
  }

  public static void main(String[] args)
  {
    int rc = 0;
    // Exactly one argument, the test class name, is required.
    if(args.length != 1)
    {
      System.out.println("Must specify name of test class");
      System.exit(1);
    }

    TestHarness test = new TestHarness();

    rc = test.runTests(args[0]);
    if(rc != Status.SUCCESS)
      System.exit(rc);
  }
}
