package jdbc.networkprotocol;

/* Runs a single LOB test. Takes the whole argument array rather than
 * only a test class name.
 */
public class LobTestHarness extends TestHarness
{
  
  /**
   * Expects args[0] as test class name and args[1] as table name; BlobTest also needs args[2] type
   * and args[3] blob name, ClobTest args[2] CLOB file and an optional args[3] charset. A shorter
   * array throws ArrayIndexOutOfBoundsException.
   */
  public int runTests(String[] args)
  {
    int rc = 0;
    int i = 0;
    Class c = null;
    ByteSwapTest test = null;
    String testName = args[0];
    startLogger(testName);
  
    rc = checkInputs();
    if(rc != 0)
      return rc;

    // Create an instance of the test class
    try {
      // The class name is resolved inside this package, so only a simple name is accepted.
      c = Class.forName("jdbc.networkprotocol." + testName);
      test = (ByteSwapTest)c.newInstance();
    }
    catch(Exception e)
    {
      log.severe("Can't create test " + testName);
      log.severe(e.toString());
      return Status.SETUP_ERROR;
    }
       
    // Set the properties that are common to all tests
    test.setDriver(driver);
    test.setSrcDBUrl(srcDBUrl);
    test.setDestDBUrl(destDBUrl);
    test.setUserName(userName);
    test.setPassWord(passWord);
    test.setNumRecs(numRecs);
    test.setLogName(log.getName());

    // Set the test specific properties
    if(testName.compareTo("BlobTest") == 0)
    {
      BlobTest blob = (BlobTest)test;
      blob.setTableName(args[1]);
      rc = blob.setType(args[2]);
      if(rc != 0)
        return rc;
      blob.setBlobName(args[3]);
    }
      else if(testName.compareTo("ClobTest") == 0)
    {
      log.fine("ClobTest");
      ClobTest clob = (ClobTest)test;
      clob.setTableName(args[1]);
      clob.setClobName(args[2]);
      if(args.length == 4)
        clob.setCharSet(args[3]);
    }
    else
    {
      log.severe("Invalid parameter " + testName);
      return Status.INVALID_PARAMETER;
    }

    System.out.println("About to call setup");

    rc = test.setup();
    if(rc != 0)
    {
      log.severe("Can't setup test");
    }
    else
    {
      rc = test.run();
    }

    // Cleanup its resources
    test.cleanup();

    return rc;
  }

  public static void main(String[] args)
  {
    int rc = 0;
    LobTestHarness test = new LobTestHarness();

    rc = test.runTests(args);

    if(rc != 0)
      System.exit(rc);
  }

}
