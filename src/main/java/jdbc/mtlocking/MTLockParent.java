/*
 * Gives the lock-test client threads a common base: static rendezvous control points and sync
 * integers shared by every instance, numeric result codes that the clients pass to System.exit,
 * and a helper that reports which database server a connection is attached to. The shared arrays
 * are filled once, by whichever instance is constructed first, under a lock. Subclass constructors
 * run after this constructor, so they can join control points that already exist.
 */
package jdbc.mtlocking;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;

public class MTLockParent extends ThreadParent
{
  // result codes
  public static final int TESTSUCCESS       = 0;
  public static final int TESTFAILURE       = 1;
  public static final int NAMINGEXCEPTION   = 2;
  public static final int INVALIDVALUE      = 3;
  public static final int ILLEGALARGUMENT   = 4;
  public static final int XAEXCEPTION       = 5;
  public static final int SQLEXCEPTION      = 6;
  public static final int DRIVERNOTFOUND    = 7;
  public static final int INTERNALERROR     = 8;

  /**
   * Control point and sync variable indexes used by subclasses must stay below these sizes.
   */
  private static final int  NUMCTLPOINTS     = 10;
  private static final int  NUMSYNCVARS     = 10;

  protected static Rendezvous       controlPoint[] = new Rendezvous[NUMCTLPOINTS];
  protected static Integer          syncVar[] = new Integer[NUMSYNCVARS];

  /**
   * Created with new, so this lock object is a distinct instance held only by this class.
   */
  private static final Integer      constructorSync = new Integer(0);
  private static boolean            constructorInitDone = false;

  public MTLockParent()
  {
    // Fill the shared control points and sync vars once, guarded so that
    // concurrently constructed instances initialize them only one time
    synchronized( constructorSync )
    {
      // Only the first constructor to get the lock fills the arrays, so later instances never
      // replace Rendezvous objects that earlier ones have already joined.
      if (constructorInitDone == false)
      {
        // Initialize control point array to objects
        for (int i = 0; i < NUMCTLPOINTS; i++)
        {
          controlPoint[i]   = new Rendezvous();
        }

        for (int i = 0; i < NUMSYNCVARS; i++)
        {
          syncVar[i] = new Integer(0);
        }
        constructorInitDone = true;
      }
    }
  }


  /**
   * Joins the connect table with the my-connection table on user id to find this session's server
   * number; returns -1 when no row matches or when any SQLException occurs, since the exception is
   * swallowed.
   */
  public int getServerNumber(Connection con)
  {
    ResultSet rs  = null;
    Statement st  = null;
    int       serverNum = -1;

    try
    {
      st = con.createStatement();

        rs = st.executeQuery("select \"_Connect-Server\" from "+
                             "pub.\"_Connect\" c, pub.\"_MyConnection\" "+
                             "m where c.\"_Connect-Usr\" = "+
                             "m.\"_MyConn-UserId\"");

      if (rs.next() == true)
      {
        // Only the first matching row is used.
        serverNum = rs.getInt(1);
      }

      rs.close();

      st.close();
    } 
    catch(SQLException se)
    {}

    return serverNum;
  }
}
