/*
 * Tries to connect to nine URLs formed by appending different spellings of a database name to a
 * base URL, and prints PASS or FAIL for each depending on whether connecting matched the expected
 * outcome. The base URL comes from the BASE_URL environment variable and the name from DB_NAME,
 * while only the driver, user and password are taken from Common.getList. The constructor derives
 * three directory prefixes from the working directory (Windows style with a drive letter,
 * cross-platform, and Unix style), and execute combines them with the name into three parallel
 * arrays that the loop walks by index.
 */
package jdbc.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import jdbc.Common.Common;

public class validate_client_dbname
{

  private String base_url;
  private String driver;
  private String username;
  private String password;
  private String user_directory;
  private String directory_separator;
  private String win_dir_separator = "\\";
  private String unix_dir_separator = "/";
  private String cross_plt_path;
  private String win_path;
  private String unix_path;
  private String db_name ;
  /**
   * Used by the two entries expected to fail, with and without a Windows path prefix.
   */
  private String bad_db_name = "dbsql";

  /**
   * Must equal the length of the three arrays in execute; a larger value throws
   * ArrayIndexOutOfBoundsException, caught by the Throwable handler, and a smaller one skips
   * trailing URLs.
   */
  static int NUM_URLS = 9;

  public validate_client_dbname()
  {
    String param[]			= Common.getList();
    driver 			    = param[0];
    //    Obtain BASE_URL value from environment variable
    base_url 			= System.getenv("BASE_URL");
    user_directory 	= System.getProperty("user.dir");
    directory_separator = System.getProperty("file.separator");
    db_name = System.getenv("DB_NAME");
    username = param[2];
    password = param[3];
    // compareTo returning 0 means the separator string equals "/", which selects the Unix branch.
    if (directory_separator.compareTo (unix_dir_separator) == 0)
      {
        //In UNIX platforms user.dir returns path with only forward slash (/).
        unix_path = user_directory + unix_dir_separator;
        cross_plt_path = user_directory.replace
          (unix_dir_separator, win_dir_separator);
        cross_plt_path = cross_plt_path + win_dir_separator;
        win_path = "c:" + cross_plt_path;
      }
    else
      {
        //In Windows platforms user.dir returns path with only back slash (\).
        win_path = user_directory + directory_separator;
        // For user.dir C:\work\run this gives win_path C:\work\run\ and cross_plt_path
        // C:/work/run/, and unix_path is set to that same forward-slash string.
        cross_plt_path = user_directory.replace
          (win_dir_separator, unix_dir_separator);
        cross_plt_path = cross_plt_path + unix_dir_separator;
        unix_path  = cross_plt_path;
      }

    try {
      Class.forName(driver);
    } catch(Exception e) {
      System.out.println(e);
      Common.printStatus("FAILED");
    }
  }

  public void execute()
  {
    // String concatenation turns an unset DB_NAME (null) into the text null, so URLs are still
    // built and simply fail or pass according to the server.
    String  win_path_db = win_path + db_name;
    String  cross_plt_path_db = cross_plt_path + db_name;
    String  unix_path_db = unix_path + db_name;
    String  win_path_bad_db = win_path + bad_db_name;
    String DB_names[] = {win_path_db, cross_plt_path_db, unix_path_db,
                            db_name, win_path_bad_db, bad_db_name,
                            cross_plt_path_db + ".db", unix_path_db + ".db",
                            db_name + ".db"};

    String URL_Types[] = {"URL with Windows Path/Drive letter",
                             "URL with Windows Path",
                             "URL with UNIX Path",
                             "URL with No Path",
                             "URL with Bad Db and Windows Path/Drive letter",
                             "URL with Bad Db",
                             "URL with Windows Path with .db",
                             "URL with UNIX Path with .db",
                             "URL with No Path with .db"};

    // Only indexes 4 and 5, the two bad-name URLs, expect connecting to fail.
    boolean URL_Status[] = {true, true, true, true, false, false, true, true, true};

    try {
        Class.forName(driver);

        for (int i = 0; i < NUM_URLS; i++)
          {
            //Pass URL, URL Type and expected status for the URL
            test_connect(base_url + DB_names[i],
               URL_Types[i],
               URL_Status[i]);
          }
    } catch( java.lang.ClassNotFoundException cnfe ) {
      System.out.println("Unable to instantiate driver");
    } catch( java.lang.Throwable excp ) {
      excp.printStackTrace();
    }
  }


  private void test_connect(String url_test, String url_type, boolean expected_status)
  {
    Connection con = null;
    boolean URL_status = true;
    try  {
      // A successful connection is closed at once; an SQLException from either getConnection or
      // close marks the URL as failed.
      con = DriverManager.getConnection(url_test, username, password);
      con.close();
    }  catch  (SQLException ex2)  {
      URL_status = false;
    }
    System.out.println();
    System.out.println("URL_status = " + URL_status);

    // PASS means the outcome matched the expectation, so a refused bad-name URL prints PASS and an
    // accepted one prints FAIL.
    if (URL_status == expected_status)
      System.out.println(url_type + ": PASS");
    else
      System.out.println(url_type + ": FAIL");

  }

  public static void main(String[] arg)
  {
    new validate_client_dbname().execute();
  }


}
