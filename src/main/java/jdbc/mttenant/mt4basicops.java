package jdbc.mttenant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;
import jdbc.largedbutils.RandomLob;

////////////////////////////////////////////////////////////////////////
//
//   Class mt4basicops
//
//   Multi-tenancy feature basic operations (insert, update, delete,
//   selecteach, and selectall) through JDBC.
//
//   The thread class, mt4basicops (extends the ThreadParent class),
//   reads its parameters from argList.
//
//   The parameters are required:
//
//   driver:   JDBC driver class
//   url:      JDBC URL format
//   username: database user id
//   dbname:   database name
//   host:     database server hostname
//   service:  database server port number
//   nuser:    number of users
//   table:    table name
//   task:     task name
//
//   The optional parameters:
//   password: database password
//   user:     user id overriding username
//   sfield:   search field name
//   stype:    search field type
//   fields:   table field names
//   types:    table field types
//   start:    start record number
//   end:      end record number
//   transize: the size of each transaction
//   TIL:      transaction isolation level (RU, RC, RR, S)
//   pause:    The number of milliseconds to pause after each
//             transaction/unit of work
//   cycle:    cycle to start if end of the range is reached
//   commit:   commit or rollback
//   len:      variable length field size
//   seed:     random number generator seed
//   alphabet: characters to use for chars and vchars generation
//   setid:    Set id for tenancy/security
//   groupid:  Group id for tenancy/security
//   tnname:   tenant name
//
////////////////////////////////////////////////////////////////////////
public class mt4basicops extends ThreadParent
{
  //------------------------------------------------------------------
  //  Data members
  //------------------------------------------------------------------

  //------------------------------------------------------------------
  // Counter and control mechanisms
  //------------------------------------------------------------------

  // Counter for the number of threads
  static int nusercount = 0;

  // Synchronization object to lock/unlock nusercount
  static Integer nusercountSync = new Integer(0);

  // Rendezvous class, which allows threads to wait for one another
  static Rendezvous syncPoint = new Rendezvous();

  //------------------------------------------------------------------
  // Control flag/mechanism when sql clients are ready
  //------------------------------------------------------------------

  // Flag for turning on sql client signal generating
  static boolean clientflag = false;

  // Synchronization object to control clientflag lock/unlock
  static Integer clientflagSync = new Integer(0);

  // FileOutputStream members
  static FileOutputStream f = null;

  // Output file handle
  static PrintWriter fHandle = null;

  // Synchronization object to control connect lock/unlock
  static Integer connectSync = new Integer(0);

  //-------------------------------------------------------------------
  // Alternative Random string generator
  //-------------------------------------------------------------------

  public String localRandomString(int len)
  {
    // A new Random is made on each call, so the output does not follow the seed parameter.
    String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    String returnVal = "";
    Random randomGen = new Random();

    for ( int i=0; i<len; i++) {

      int stridx = randomGen.nextInt(randomChars.length());
      returnVal += randomChars.charAt(stridx);
    }
    // end outer for

    return returnVal;
  }
  // end localRandomString

  //------------------------------------------------------------------
  // Method: launchsignal
  //
  // This method creates a file signalling that all SQL clients
  // are running
  //------------------------------------------------------------------

  private void launchsignal()
  {
    // The sqlflag file is created in the working directory and overwritten if present. If it
    // cannot be created, the process leaves the rendezvous and exits with status 1, ending every
    // thread.
    try {
      f = new FileOutputStream("sqlflag");
      fHandle = new PrintWriter(f);
    } catch (FileNotFoundException fi) {
      System.err.println("Unexpected out file create error: " +
                         fi.getMessage());
      syncPoint.leave();
      System.exit(1);
    }

    fHandle.println("All SQL clients are running");
    fHandle.flush();
    fHandle.close();
  }
  // end launchsignal

  //------------------------------------------------------------------
  // Method: doSetTypes
  //
  // This method sets the java sql type to be consistent with the
  // field types.
  //------------------------------------------------------------------

  public void doSetTypes(PreparedStatement pst,
                         Vector vtypes,
                         RandomGenerator randGen,
                         RandomLob randGenLob,
                         int recid,
                         int len,
                         String task,
                         long setid,
                         long groupid,
                         String     tnname)
                throws SQLException
  {
    // Set every column according to the specified type.
    // The first three columns hold the set id, group id and tenant name.
    for ( int i=0; i<vtypes.size(); i++)
    {
      // The first three parameters are fixed to set id, group id and tenant name whatever type
      // vtypes lists for them, so the table's first three columns must take those values in that
      // order.
      if ( i == 0 ) {
        pst.setLong(i+1, setid);
      } else
      if ( i == 1 ) {
        pst.setLong(i+1, groupid);
      } else
      if ( i == 2 ) {
        pst.setString( i+1, tnname );
      } else
      // the columns at index 6 and 19 get strings prefixed with
      // the tenant identification

      if ( i == 6 ) {
        String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
        pst.setString( i+1,ptenant + randGen.getFixedString(len,false,5) );
      } else if ( i == 19 ) {
        String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
        pst.setString( i+1,ptenant + randGen.getVariableString(len,false,5) );
      } else
      if ( ((String) vtypes.get(i)).equals("i") ) {
        // Type "i" binds the record number itself, which makes it the column that delete,
        // selecteach and update look records up by.
        pst.setInt( i+1,recid );
      } else
      if ( ((String) vtypes.get(i)).equals("iv") ) {
        pst.setInt( i+1, randGen.getInteger() );
      } else
      if ( ((String) vtypes.get(i)).equals("l") ) {
        pst.setLong( i+1,randGen.getBigint() );
      } else
      if ( ((String) vtypes.get(i)).equals("c") ) {
        // For "c" the text depends on the task, so rows written by insert and by update can be
        // told apart when read back.
        if ( task.equalsIgnoreCase("insert") ) {
          pst.setString( i+1,"Insert Rec " + Integer.toString(recid) );
        } else
        if ( task.equalsIgnoreCase("update") ){
          pst.setString( i+1,"Update Rec " + Integer.toString(recid) );
        } else {
          pst.setString( i+1,"XXXXXXXXXX " + Integer.toString(recid) );
        }
      } else
      if ( ((String) vtypes.get(i)).equals("cf") ) {
        pst.setString( i+1,randGen.getFixedString(len,false,5) );
      } else
      if ( ((String) vtypes.get(i)).equals("cfl") ) {
        // "cfl" asks for a string 10000 characters longer than len, e.g. len 20 gives 10020.
        pst.setString( i+1,randGen.getFixedString(len+10000,false,5) );
      } else
      if ( ((String) vtypes.get(i)).equals("cv") ) {
        pst.setString( i+1,randGen.getVariableString(len,false,5) );
      } else
      if ( ((String) vtypes.get(i)).equals("d") ) {
        pst.setBigDecimal( i+1,randGen.getBigDecimal(5) );
      } else
      if ( ((String) vtypes.get(i)).equals("B") ) {
        pst.setBoolean( i+1,randGen.getBoolean() );
      } else
      if ( ((String) vtypes.get(i)).equals("D") ) {
        pst.setDate( i+1,randGen.getDate() );
      } else
      if ( ((String) vtypes.get(i)).equals("T") ) {
        pst.setTime( i+1,randGen.getTime() );
      } else
      if ( ((String) vtypes.get(i)).equals("DT") ) {
        pst.setTimestamp( i+1,randGen.getTimestamp() );
      } else
      if ( ((String) vtypes.get(i)).equals("DTTZ") ) {
        pst.setString( i+1,randGen.getTimestampTZ() );
      } else
      if ( ((String) vtypes.get(i)).equals("b") ) {
        String paramBytes = "0123456789ABCDEF";
        byte[] parambData = new byte[paramBytes.length()];
        parambData = paramBytes.getBytes();
        pst.setBytes( i+1,parambData );
      } else
      if ( ((String) vtypes.get(i)).equals("bl") ) {
        String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
        // Both LOB kinds use a length of 25000 with the tenant prefix passed to RandomLob, so the
        // declared stream length and the generated content must agree on 25000.
        pst.setBinaryStream( i+1,randGenLob.getBlob(25000,ptenant),25000 );
      } else
      if ( ((String) vtypes.get(i)).equals("cl") ) {
        String ptenant = Long.toString(setid) + Long.toString(groupid) + tnname;
        pst.setAsciiStream( i+1,randGenLob.getClob(25000,ptenant),25000 );
      } else
      if ( ((String) vtypes.get(i)).substring(0,2).equals("Ac") ) {
        int alen = 18;
        int nelem = Integer.parseInt( ((String) vtypes.get(i)).substring(2) );
        String fixstr = randGen.getFixedString(alen,false,0,nelem);
        pst.setString( i+1,fixstr );
      } else
      if ( ((String) vtypes.get(i)).substring(0,2).equals("Ai") ) {
        int nelem = Integer.parseInt( ((String) vtypes.get(i)).substring(2) );
        pst.setString( i+1,randGen.getInteger(nelem) );
      } else
      if ( ((String) vtypes.get(i)).substring(0,2).equals("Al") ) {
        int nelem = Integer.parseInt( ((String) vtypes.get(i)).substring(2) );
        pst.setString( i+1,randGen.getBigint(nelem) );
      } else
      if ( ((String) vtypes.get(i)).substring(0,2).equals("AB") ) {
        int nelem = Integer.parseInt( ((String) vtypes.get(i)).substring(2) );
        pst.setString( i+1,randGen.getBoolean(nelem) );
      } else
      if ( ((String) vtypes.get(i)).substring(0,2).equals("Ad") ) {
        int nelem = Integer.parseInt( ((String) vtypes.get(i)).substring(2) );
        pst.setString( i+1,randGen.getBigDecimal(nelem,2) );
      } else
      if ( ((String) vtypes.get(i)).substring(0,2).equals("AD") && !((String) vtypes.get(i)).startsWith("ADT") ) {
        int nelem = Integer.parseInt( ((String) vtypes.get(i)).substring(2) );
        pst.setString( i+1,randGen.getDate(nelem) );
      } else
      if ( ((String) vtypes.get(i)).substring(0,2).equals("AT") ) {
        int nelem = Integer.parseInt( ((String) vtypes.get(i)).substring(2) );
        pst.setString( i+1,randGen.getTime(nelem) );
      } else
      if ( ((String) vtypes.get(i)).startsWith("ADT") && !((String) vtypes.get(i)).startsWith("ADTTZ") ) {
        int nelem = Integer.parseInt( ((String) vtypes.get(i)).substring(3) );
        pst.setString( i+1,randGen.getTimestamp(nelem) );
      } else
      if ( ((String) vtypes.get(i)).startsWith("ADTTZ") ) {
        int nelem = Integer.parseInt( ((String) vtypes.get(i)).substring(5) );
        pst.setString( i+1,randGen.getTimestampTZ(nelem) );
      } else
        logMessage("Not implemented type!");
    }

  }
  //end doSetTypes

  //------------------------------------------------------------------
  // Method: doInsert
  //
  // This method inserts a set of records using the prepared
  // statement.
  //------------------------------------------------------------------

  public void doInsert(Connection con,
                       PreparedStatement pst,
                       int        start,
                       int        end,
                       int        transize,
                       boolean    commitFlag,
                       RandomGenerator randGen,
                       RandomLob  randGenLob,
                       int        len,
                       String     typesText,
                       String     task,
                       long       setid,
                       long       groupid,
                       String     tnname,
                       int        pause)
  {
    String subphase = "";
    int    serrorcode = 0;
    int    recid;
    boolean stopflag = false;
    File   fexist = new File("endflagfile");
    String      token;
    Vector      vtypes = new Vector();

    // Create Tokenizer objects
    StringTokenizer typeTokens = new StringTokenizer(typesText);

    // Move the field types into a local vector
    token = "";
    // The explicit "," delimiter splits the types list on commas only, so "i,l,cv" gives three
    // codes. An empty list gives no codes and nothing is bound.
    while ( typeTokens.hasMoreTokens() )
    {
      token = typeTokens.nextToken(",");
      vtypes.add(token);
    }

    logMessage("Start inserting...");

    recid = start;
    // The loop stops at the end of the range, on the first error, or as soon as a file named
    // endflagfile exists in the working directory, which lets an outside process stop every
    // thread.
    while ( recid <= end && !stopflag && !fexist.exists() )
    {
      try
      {
        subphase = "Set type at record " + Integer.toString(recid);
        doSetTypes( pst,
                    vtypes,
                    randGen,
                    randGenLob,
                    recid,
                    len,
                    task,
                    setid,
                    groupid,
                    tnname );

        subphase = "Execute Update at record " + Integer.toString(recid);
        pst.executeUpdate();

        // A transaction ends on every record number that is a multiple of transize, not every
        // transize records counted from start. With start 5, end 14 and transize 4, commits happen
        // at 8 and 12, and run commits records 13 and 14 after the loop when commit is on.
        if ( (recid % transize) == 0 )
        {
          // Without the commit flag each batch is rolled back, so the run drives the database load
          // without leaving rows behind.
          if ( commitFlag ) {
            subphase = "Commit the work";
            con.commit();
            logMessage("done inserting record: " + Integer.toString(recid));
          } else {
            subphase = "Rollback the work";
            con.rollback();
            logMessage("rollback inserting record: " + Integer.toString(recid));
          }
          // end if commit

          // Sleep for at least the specified time
          if ( pause > 0 ) {
            logMessage("pause for " + pause + " milliseconds");
	    try {
	      Thread.sleep(pause);
	    } catch (Exception sleepE) { }

          }

        }
        // end if transize

        recid++;

      } catch (SQLException ex) {
        // Insert has no retry: any SQL error stops the loop, and the work since the last commit is
        // not rolled back here.
        serrorcode = ex.getErrorCode();
        logMessage("SQL Exception received while " + subphase);
        logMessage("SQLState: " + ex.getSQLState());
        logMessage("Message:  " + ex.getMessage());
        logMessage("Error Code:   " + serrorcode);
        stopflag = true;
      } catch (Exception e) {
        logMessage("Unexpected exception when" + subphase);
        stopflag = true;
      }
      // end try
    }
    // end while recid

    logMessage("Finish inserting...");

  }
  // end doInsert

  //------------------------------------------------------------------
  // Method: doUpdate
  //
  // This method updates a set of records using the prepared
  // statement.
  //------------------------------------------------------------------

  public void doUpdate(Connection con,
                       PreparedStatement pst,
                       int        start,
                       int        end,
                       int        transize,
                       boolean    commitFlag,
                       RandomGenerator randGen,
                       RandomLob  randGenLob,
                       int        len,
                       String     typesText,
                       String     task,
                       long       setid,
                       long       groupid,
                       String     tnname,
                       int        pause)
  {
    String subphase = "";
    int    serrorcode = 0;
    int    recid;
    int    retry = 0;
    boolean stopflag = false;
    File   fexist = new File("endflagfile");
    String      token;
    Vector      vtypes = new Vector();

    // Create Tokenizer objects
    StringTokenizer typeTokens = new StringTokenizer(typesText);

    // Move the field types into a local vector
    token = "";
    while ( typeTokens.hasMoreTokens() )
    {
      token = typeTokens.nextToken(",");
      vtypes.add(token);
    }

    logMessage("Start updating...");

    recid = start;
    while ( recid <= end && !stopflag && !fexist.exists() )
    {
      try
      {
        // On a retry the parameters from the failed attempt are still bound, so the same row
        // values are sent again instead of new random ones.
        if ( retry == 0 ) {
          subphase = "Set type at record " + Integer.toString(recid);

          doSetTypes( pst,
                      vtypes,
                      randGen,
                      randGenLob,
                      recid,
                      len,
                      task,
                      setid,
                      groupid,
                      tnname );
        }

        subphase = "Execute Update";
        pst.executeUpdate();

        if ( (recid % transize) == 0 )
        {
          if ( commitFlag ) {
            subphase = "Commit the work";
            con.commit();
            logMessage("commit updating record: " + Integer.toString(recid));
          } else {
            subphase = "Rollback the work";
            con.rollback();
            logMessage("rollback updating record: " + Integer.toString(recid));
          }
          // end if commit

          // Sleep for at least the specified time
          if ( pause > 0 ) {
            logMessage("pause for " + pause + " milliseconds");
	    try {
	      Thread.sleep(pause);
	    } catch (Exception sleepE) { }

          }
        }
        // end if transize

        retry = 0;
        // increment record id
        recid++;
      } catch (SQLException ex) {
        serrorcode = ex.getErrorCode();
        // Error code -210015 is treated as a lock that could not be obtained and is retried on the
        // same record with no delay between attempts. Any other SQL error stops the loop.
        if ( serrorcode == -210015 ) {
          retry++;
          logMessage("can't get lock, try: " +
                     Integer.toString(retry) +
                     " at recid " +
                     Integer.toString(recid)
                    );
          // give up after try 1000 times to get the locks
          // move to the next record
          if ( retry >= 1000 ) {
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + serrorcode);
            recid++;
            retry = 0;
            logMessage("give up after try 1000 times to get the locks, move to the next record.");
          }
          // end if retry
        } else {
          // end if -210015
          logMessage("SQL Exception received while " + subphase);
          logMessage("SQLState: " + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + serrorcode);
          stopflag = true;
        }
        // end if -210015 else
      } catch (Exception e) {
        logMessage("Unexpected exception when" + subphase);
        stopflag = true;
      }
      // end try
    }
    // end while recid

    logMessage("Finish updating...");

  }
  // end doUpdate

  //------------------------------------------------------------------
  // Method: doDelete
  //
  // This method deletes a set of records using the prepared
  // statement.
  //------------------------------------------------------------------

  public void doDelete(Connection con,
                       PreparedStatement pst,
                       int        start,
                       int        end,
                       int        transize,
                       boolean    commitFlag,
                       int        pause)
  {
    String subphase = "";
    int    serrorcode = 0;
    int    recid;
    int    retry = 0;
    boolean stopflag = false;
    File   fexist = new File("endflagfile");

    logMessage("Start deleting...");

    recid = start;
    while ( recid <= end && !stopflag && !fexist.exists() )
    {
      try
      {
        if ( retry == 0 ) {
          subphase = "Set type at record " + Integer.toString(recid);
          // Delete binds only the first parameter, the record number, matching the single
          // placeholder of the delete statement.
          pst.setInt( 1,recid );
        }

        subphase = "Execute Update";
        pst.executeUpdate();

        if ( (recid % transize) == 0 )
        {
          if ( commitFlag ) {
            subphase = "Commit the work";
            con.commit();
            logMessage("commit deleting record: " + Integer.toString(recid));
          } else {
            subphase = "Rollback the work";
            con.rollback();
            logMessage("rollback deleting record: " + Integer.toString(recid));
          }
          // end if commit

          // Sleep for at least the specified time
          if ( pause > 0 ) {
            logMessage("pause for " + pause + " milliseconds");
	    try {
	      Thread.sleep(pause);
	    } catch (Exception sleepE) { }

          }

        }
        // end if transize

        retry = 0;
        recid++;
      } catch (SQLException ex) {
        serrorcode = ex.getErrorCode();
        if ( serrorcode == -210015 ) {
          retry++;
          logMessage("can't get lock, try: " +
                     Integer.toString(retry) +
                     " at recid " +
                     Integer.toString(recid)
                    );
          // give up after try 1000 times to get the locks
          // move to the next record
          if ( retry >= 1000 ) {
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + serrorcode);
            recid++;
            retry = 0;
            logMessage("give up after try 1000 times to get the locks, move to the next record.");
          }
          // end if retry
        } else {
          // end if -210015
          logMessage("SQL Exception received while " + subphase);
          logMessage("SQLState: " + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + serrorcode);
          stopflag = true;
        }
        // end if -210015 else
      } catch (Exception e) {
        logMessage("Unexpected exception when" + subphase);
        stopflag = true;
      }
      // end try
    }
    // end while recid

    logMessage("Finish deleting...");

  }
  // end doDelete

  //------------------------------------------------------------------
  // Method: doSelectEach
  //
  // This method selects a set of records using the prepared
  // statement.
  //------------------------------------------------------------------

  public void doSelectEach(Connection con,
                           PreparedStatement pst,
                           int        start,
                           int        end,
                           int        transize,
                           boolean    commitFlag,
                           String     tnname,
                           String     table,
                           boolean    cycle,
                           int        pause)
  {
    String subphase = "";
    int    serrorcode = 0;
    int    recid;
    int    retry = 0;
    boolean stopflag = false;
    File   fexist = new File("endflagfile");

    recid = start;
    ResultSet rs = null;
    ResultSetMetaData rsmd = null;
    int nCols = 0;
    int localType = 0;
    FileOutputStream fout = null;
    PrintWriter fHandle = null;
    FileOutputStream cfos = null;
    FileOutputStream bfos = null;
    boolean ClobFileFlag = false;
    boolean BlobFileFlag = false;

    try {
      // The output file name joins tenant, table and thread id, e.g. tenant "T1", table "t" and
      // thread "3" give "T1_t_Thr3.out", so concurrent threads never share a file. If the open
      // fails, fHandle stays null and the first printed column throws, which ends the loop.
      fout = new FileOutputStream(tnname + "_" + table + "_Thr" + threadID.trim() + ".out");
      fHandle = new PrintWriter(fout);
    } catch (Exception FileException) {
      logMessage("Can't open file!!!");
    }

    logMessage("Start selecting...");

    while ( recid <= end && !stopflag && !fexist.exists() )
    {
      try
      {
        if ( retry == 0 ) {
          subphase = "Set type at record " + Integer.toString(recid);
          pst.setInt( 1,recid );
        }

        subphase = "Execute Query at "+ Integer.toString(recid);
        rs = pst.executeQuery();

        rsmd = rs.getMetaData();
        nCols = rsmd.getColumnCount();
        // A lookup by record number can return zero, one or many rows; each row becomes one
        // tab-separated line.
        while (rs.next()) {
          for ( int i = 1; i <= nCols; i++ ) {
            localType = rsmd.getColumnType( i );
            if ( localType == Types.BLOB ) {
              if ( BlobFileFlag == false ) {
                // The LOB files are opened only when the first LOB column is met, and every LOB of
                // the run is appended to that one file, not one file per row.
                bfos = new FileOutputStream(tnname + "_" + table + "_Thr" + threadID.trim() + ".bmp");
                BlobFileFlag = true;
              }
              subphase = "getBlob at " + Integer.toString(recid);
              Blob bl = rs.getBlob( i );
              // The int cast caps a readable LOB at Integer.MAX_VALUE bytes.
              byte[] data = bl.getBytes( 1,(int) bl.length() );
              String value = new String( data );
              // Only the first 20 characters of each LOB go to the text output; a BLOB shorter
              // than 20 bytes throws here and stops the loop.
              fHandle.print( value.substring(0,20) + "\t" );
              fHandle.flush();
              bfos.write( data );
              bfos.flush();
              bl = null;
              data = null;
            } else if ( localType == Types.CLOB ) {
              if ( ClobFileFlag == false ) {
                cfos = new FileOutputStream(tnname + "_" + table + "_Thr" + threadID.trim() + ".txt");
                ClobFileFlag = true;
              }
              subphase = "getClob at " + Integer.toString(recid);
              Clob cl = rs.getClob( i );
              fHandle.print( cl.getSubString( 1,20 ) + "\t" );
              fHandle.flush();
              String scl = cl.getSubString( 1,(int) cl.length() );
              subphase = "write to the output file";
              cfos.write( scl.getBytes() );
              cfos.flush();
              cl = null;
            } else {
              fHandle.print(rs.getString(i) + "\t");
              fHandle.flush();
            }
          } // end for
          fHandle.println();
          fHandle.flush();
        } // end while

        if ( (recid % transize) == 0 )
        {
          if ( commitFlag ) {
            subphase = "Commit the work at " + Integer.toString(recid);
            con.commit();
            logMessage("commit selecting record: " + Integer.toString(recid));
          } else {
            subphase = "Rollback the work at " + Integer.toString(recid);
            con.rollback();
            logMessage("rollback selecting record: " + Integer.toString(recid));
          }
          // end if commit

          // Sleep for at least the specified time
          if ( pause > 0 ) {
            logMessage("pause for " + pause + " milliseconds");
	    try {
	      Thread.sleep(pause);
	    } catch (Exception sleepE) { }

          }

        }
        // end if transize

        retry = 0;
        recid++;
        // With cycle on, the range repeats from start without end, so only endflagfile or an error
        // stops this thread.
        if ( recid > end && cycle ) {
          recid = start;
          logMessage("end of range, re-cycle to select from start");
          fHandle.println("end of range, re-cyle to select from start");
        }
        // The result set is closed only on success; after an error rs is simply replaced on the
        // next query.
        rs.close();
      } catch (SQLException ex) {
        serrorcode = ex.getErrorCode();
        if ( serrorcode == -210015 ) {
          retry++;
          logMessage("can't get lock, try: " +
                     Integer.toString(retry) +
                     " at recid " +
                     Integer.toString(recid)
                    );
          // give up after try 1000 times to get the locks
          // move to the next record
          if ( retry >= 1000 ) {
            logMessage("SQL Exception received while " + subphase);
            logMessage("SQLState: " + ex.getSQLState());
            logMessage("Message:  " + ex.getMessage());
            logMessage("Error Code:   " + serrorcode);
            recid++;
            retry = 0;
            logMessage("give up after try 1000 times to get the locks, move to the next record.");
          }
          // end if retry
        } else {
          // end if -210015
          logMessage("SQL Exception received while " + subphase);
          logMessage("SQLState: " + ex.getSQLState());
          logMessage("Message:  " + ex.getMessage());
          logMessage("Error Code:   " + serrorcode);
          stopflag = true;
        }
        // end if -210015 else
      } catch (Exception e) {
        logMessage("Unexpected exception when" + subphase);
        stopflag = true;
      }
      // end try
    }
    // end while recid

    // close the data record file
    fHandle.close();
    if ( BlobFileFlag == true )
    {
      try {
        bfos.close();
      } catch (Exception be) {
        logMessage("can't close blob file");
      }

    }
    // end if BlobFileFlag
    if ( ClobFileFlag == true )
    {
      try {
        cfos.close();
      } catch (Exception fe) {
        logMessage("can't close clob file");
      }

    }
    // end if ClobFileFlag

    logMessage("Finish selecting...");

  }
  // end doSelectEach

  //------------------------------------------------------------------
  // Method: doSelectAll
  //
  // This method selects a set of records using the prepared
  // statement.
  //------------------------------------------------------------------

  public void doSelectAll(Connection con,
                          PreparedStatement pst,
                          boolean    commitFlag,
                          String     tnname,
                          String     table)
  {
    String subphase = "";
    boolean stopflag = false;

    ResultSet rs = null;
    ResultSetMetaData rsmd = null;
    int nCols = 0;
    int localType = 0;
    FileOutputStream fout = null;
    PrintWriter fHandle = null;
    FileOutputStream cfos = null;
    FileOutputStream bfos = null;
    boolean ClobFileFlag = false;
    boolean BlobFileFlag = false;

    logMessage("Starting selecting ...");

    try
    {
      // Selectall runs one query over the whole table ordered by sfield; any error ends it, and
      // the files opened before the error are not closed.
      fout = new FileOutputStream(tnname + "_" + table + "_Thr" + threadID.trim() + ".out");
      fHandle = new PrintWriter(fout);
      subphase = "Execute Query";
      rs = pst.executeQuery();

      rsmd = rs.getMetaData();
      nCols = rsmd.getColumnCount();
      while (rs.next()) {
        for ( int i = 1; i <= nCols; i++ ) {
          localType = rsmd.getColumnType( i );
          if ( localType == Types.BLOB ) {
            if ( BlobFileFlag == false ) {
              bfos = new FileOutputStream(tnname + "_" + table + "_Thr" + threadID.trim() + ".bmp");
              BlobFileFlag = true;
            }
            subphase = "getBlob";
            Blob bl = rs.getBlob( i );
            byte[] data = bl.getBytes( 1,(int) bl.length() );
            String value = new String( data );
            fHandle.print( value.substring(0,20) + "\t" );
            fHandle.flush();
            bfos.write( data );
            bfos.flush();
            bl = null;
            data = null;
          } else if ( localType == Types.CLOB ) {
            if ( ClobFileFlag == false ) {
              cfos = new FileOutputStream(tnname + "_" + table + "_Thr" + threadID.trim() + ".txt");
              ClobFileFlag = true;
            }
            subphase = "getClob";
            Clob cl = rs.getClob( i );
            fHandle.print( cl.getSubString( 1,20 ) + "\t" );
            fHandle.flush();
            String scl = cl.getSubString( 1,(int) cl.length() );
            subphase = "write to the output file";
            cfos.write( scl.getBytes() );
            cfos.flush();
            cl = null;
          } else {
            fHandle.print(rs.getString(i) + "\t");
            fHandle.flush();
          }
        } // end for
        fHandle.println();
        fHandle.flush();
      } // end while

      // Even a read-only run ends its transaction, releasing any locks the query held under the
      // chosen isolation level.
      if ( commitFlag ) {
        con.commit();
      } else {
        con.rollback();
      }

      rs.close();
      fHandle.close();
      if ( BlobFileFlag == true )
      {
        bfos.close();
      }
      if ( ClobFileFlag == true )
      {
        cfos.close();
      }

    } catch (SQLException ex) {
      logMessage("SQL Exception received while " + subphase);
      logMessage("SQLState: " + ex.getSQLState());
      logMessage("Message:  " + ex.getMessage());
      stopflag = true;

    } catch (Exception e) {
      logMessage("Unexpected exception when" + subphase);
      stopflag = true;
    }

    logMessage("Finish selecting...");

  }
  // end doSelectAll

  //------------------------------------------------------------------
  // OVERRIDE Entry point method: run
  //
  // This method executes as a new thread providing JDBC access based
  // on the parameters in argList.
  //------------------------------------------------------------------

  @Override
  public void run()
  {
    // DB specific objects
    String username   = null;
    String password   = null;
    String hostname   = null;
    String service    = null;
    String dbname     = null;
    String driverClass = null;
    String url        = null;

    // Table information
    String table      = null;
    String seedText   = null;
    String task       = null;
    String startText  = null;
    String endText    = null;
    String fields     = null;
    String types      = null;
    String sfield     = "nothing";
    String stype      = "notype";
    String til        = null;

    String transizeText = null;
    String commitText = null;
    String cycleText  = null;
    String pauseText  = null;
    String lenText    = null;
    String setidText    = null;
    String groupidText  = null;
    String nuserText  = null;
    String user       = null;
    String tnname     = null;
    String alphabet   = null;

    // Object class information
    RandomGenerator randGen = null;
    RandomLob  randGenLob = null;

    Connection        con = null;
    PreparedStatement pst = null;
    // READ UNCOMMITTED stays in place only when TIL is missing or the empty string.
    int    isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    int    len          = 0;
    int    pause        = 0;
    int    nuser        = 0;
    int    defaultLen   = 20;
    int    transize     = 0;
    int    seed         = 0;
    int    start        = 0;
    int    end          = 0;
    long   setid        = 0;
    long   groupid      = 0;
    boolean commitFlag  = false;
    boolean cycle       = false;

    String stmtText     = "";

    String phase = "";
    String parmTranslated = "";

    // extract needed parms from parm vector

    username     =  (String) argList.get("$username");
    password     =  (String) argList.get("$password");
    dbname       =  (String) argList.get("$dbname");
    hostname     =  (String) argList.get("$host");
    service      =  (String) argList.get("$service");
    driverClass  =  (String) argList.get("driver");
    url          =  (String) argList.get("url");

    nuserText    =  (String) argList.get("nuser");
    table        =  (String) argList.get("table");
    seedText     =  (String) argList.get("seed");
    task         =  (String) argList.get("task");

    startText    =  (String) argList.get("start");
    endText      =  (String) argList.get("end");
    lenText      =  (String) argList.get("len");
    pauseText    =  (String) argList.get("pause");
    setidText    =  (String) argList.get("setid");
    groupidText  =  (String) argList.get("groupid");
    tnname       =  (String) argList.get("tnname");

    fields       =  (String) argList.get("fields");
    types        =  (String) argList.get("types");
    sfield       =  (String) argList.get("sfield");
    stype        =  (String) argList.get("stype");
    til          =  (String) argList.get("TIL");

    transizeText =  (String) argList.get("transize");
    commitText   =  (String) argList.get("commit");
    cycleText    =  (String) argList.get("cycle");
    user         =  (String) argList.get("user");
    alphabet     =  (String) argList.get("alphabet");

    // convert the necessary parms from strings to numbers and
    // return a diagnostic error message if a parm cannot be converted

    try {
       parmTranslated = "user";
       if ( user != null ) {
          username = user;
         }

       parmTranslated = "len";
       if ( lenText != null ) {
          len = Integer.parseInt(lenText);
         }

       parmTranslated = "pause";
       if ( pauseText != null ) {
          pause = Integer.parseInt(pauseText);
         }

       parmTranslated = "seed";
       if ( seedText != null ) {
          seed = Integer.parseInt(seedText);
         }

       parmTranslated = "transaction size";
       if ( transizeText != null ) {
          transize = Integer.parseInt(transizeText);
         }
       parmTranslated = "start record";
       if ( startText != null ) {
          start = Integer.parseInt(startText);
         }


       parmTranslated = "end record";
       if ( endText != null ) {
          end = Integer.parseInt(endText);
         }

       parmTranslated = "set id";
       if ( setidText != null ) {
          setid = Long.parseLong(setidText);
         }

         parmTranslated = "group id";
       if ( groupidText != null ) {
          groupid = Long.parseLong(groupidText);
         }

       parmTranslated = "set nuser";
       if (nuserText != null ) {
          nuser = Integer.parseInt(nuserText);
         }

       }

    catch ( NumberFormatException e) {
      System.out.println("Thread " + threadID +
                      " unable to translate " + parmTranslated + " value");
      logMessage("Unable to translate " + parmTranslated + " value");
      return;
      }

    // if commit exists (value is irrelevant), set the commit flag

    if (commitText != null) commitFlag = true;

    // if cycle exists (value is irrelevant), set the cycle flag

    if (cycleText != null) cycle = true;

    // put validity check on transaction isolation level
    // if not matching values, print out unmodified trans iso

    if (til == null) til = "";
    if (til.equalsIgnoreCase("RU")) isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
    else
    if (til.equalsIgnoreCase("RC")) isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
    else
    if (til.equalsIgnoreCase("RR")) isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
    else
    if (til.equalsIgnoreCase("S")) isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
    else
    if (til.equals(""))
                   {
                    System.out.println("Transaction isolation level not specified"
                                  + " - using READ UNCOMMITTED");
                    logMessage("Transaction isolation level not specified"
                                  + " - using READ UNCOMMITTED");
                   }
    else {
          System.out.println("Thread " + threadID + "Invalid transaction isolation level "
                           + "specified: " + til);
          logMessage("Invalid transaction isolation level specified: " + til);
          return;
         }

    // if the required connection parameters are missing
    // write a diagnostic error message and return

    if (username.equals("") ||
        dbname.equals("")   ||
        hostname.equals("") ||
        service.equals("")  ||
        driverClass == null ||
        url         == null ||
        nuserText   == null ||
        table       == null ||
        task        == null ||
        pause < 0 ) {

      String errorString = "sqlencryptverify1 - missing parameters:";
      if (username.equals("")) errorString += " username";
      if (dbname.equals(""))   errorString += " dbname";
      if (hostname.equals("")) errorString += " hostname";
      if (service.equals(""))  errorString += " service";
      // Reached only when nuserText is non-null or another check failed; a null nuser together
      // with another missing field throws here.
      if (nuserText.equals(""))    errorString += " nuser";
      if (table == null)       errorString += " table";
      if (task == null)        errorString += " task";
      if (driverClass == null) errorString += " driver";
      // Tokens after the first reuse the "," delimiter set by the first nextToken call; splitting
      // on commas only keeps a type like "Ac5" whole.
      if (url == null)         errorString += " url";
      if (pause < 0)           errorString += " pause";
      System.out.println(errorString);
      logMessage(errorString);
      return;
      } // missing parms string return

    // set up defaults on invocation-specific parms which were not set up.

    if (len <= 0) {
      logMessage("String length not specified - " +
                 "assuming default bytes " +
                 defaultLen);
      len = defaultLen;
    }

    // A transaction size of zero would cause a division by zero in the modulo tests, so anything
    // not positive becomes 1, i.e. one commit per record.
    if (transize <= 0) {
      logMessage("Invalid or Unspecified transaction size - " +
                 "assuming 1");
      transize = 1;
    }

    if ( tnname == null ) tnname = "Default";

    // echo the parameters to the throughput report

    logMessage("Username: " + username);
    logMessage("Database: " + dbname);
    logMessage("Host:     " + hostname);
    logMessage("Service:  " + service);
    logMessage("Driver class: " + driverClass);
    logMessage("URL: " + url);

    logMessage("Total number of users run simultaneously: " + nuser);
    logMessage("Primary table: " + table);
    logMessage("task: " + task);
    logMessage("table: "  + table);
    logMessage("fields: " + fields);
    logMessage("field types: " + types);
    logMessage("search field: " + sfield);
    logMessage("search type: "  + stype);
    logMessage("seed: "  + Integer.toString(seed));
    logMessage("start rec: "  + Integer.toString(start));
    logMessage("end rec: "  + Integer.toString(end));
    logMessage("String length: " + len);
    logMessage("Number of milliseconds after each transaction: " + pause);
    logMessage("Tenant name: " + tnname);
    logMessage("Group id: " + Long.toString(groupid));
    logMessage("Set id: " + Long.toString(setid));
    logMessage("Commit: " + commitFlag);
    logMessage("Cycle: " + cycle);
    logMessage("Transaction size: " + transize);

    //lock on the static object while joining the sync point
    synchronized ( nusercountSync ) {
      syncPoint.join();
      nusercount++;
      logMessage( "Join syncPoint and increase nusercount to " + nusercount );
    }

    // load the jdbc driver, open the connection to the database

    // all DB-specific phases must have a unique text string in the
    // "phase" variable, in order to identify exactly where in the JDBC
    // procedure the error occurs.

    try {
	// get a connection to the database

	// acquire the lock on the static sync object
	// for the actual connection
	// this insures that two threads can't connect at the same time

	synchronized ( connectSync ) {
	  logMessage("Enter synchronized block");
	  try {

	    // instantiate driverClass and create connection
	    Class.forName( driverClass );

            phase = "creating connection";
            // A tenant other than "Default" is selected by appending "@tenant" to the user name,
            // e.g. "user@T1".
            if ( tnname.equalsIgnoreCase("Default") ) {
              con = DriverManager.getConnection( url,username,password );
            } else {
	      con = DriverManager.getConnection( url,username + "@" + tnname,password );
            }

	    logMessage("IS CONNECTED");

	  } catch(SQLException subex){
	    System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + subex.getMessage());
	    logMessage("SQL Exception received while " + phase);
	    logMessage("SQLState: " + subex.getSQLState());
	    logMessage("Message:  " + subex.getMessage());
	    logMessage("Error Code:   " + subex.getErrorCode());
	  } catch ( ClassNotFoundException subfex ){
	      System.out.println("Unable to instantiate JDBC driver");
	      logMessage("Unable to instantiate JDBC driver");
	    } catch (Exception sube) {
		System.out.println("Unexpected exception received");
		logMessage("Unexpected exception received");
		sube.printStackTrace();
	      } // end of nested try/catch block for connection
	   logMessage("Leave synchronized block");
	  } // end of a synchronized block
        con.setTransactionIsolation(isolationLevel);
        con.setAutoCommit(false);

        // verify transaction isolation level set

        int currentTIL = con.getTransactionIsolation();
        switch ( currentTIL ) {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
          logMessage("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
          break;
        case Connection.TRANSACTION_READ_COMMITTED:
          logMessage("Transaction isolation set to TRANSACTION_READ_COMMITTED");
          break;
        case Connection.TRANSACTION_REPEATABLE_READ:
          logMessage("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
          break;
        case Connection.TRANSACTION_SERIALIZABLE:
          logMessage("Transaction isolation set to TRANSACTION_SERIALIZABLE");
          break;
        default:
          logMessage("Transaction isolation set to nothing");
          break;
        }

      // wait until all threads have joined before letting any of
      // them continue to the next phase

      // spin until all users have joined
      while (nusercount < nuser) {
        try {
           Thread.sleep(2); // be nice to the OS
          } catch (Exception sleepE) { }
        }

      logMessage(nusercount + " users all join syncPoint");

      // start the synchronized code
      syncPoint.rendezvous();

      // reset the counter before going any further
      synchronized(nusercountSync) {
         nusercount = 0;
        }

      // prepare the SQL construct fields
      randGen    = new RandomGenerator(seed);
      if ( alphabet != null ) randGen.setAlphabet(alphabet);
      randGenLob = new RandomLob(seed);
      // Create Tokenizer objects
      StringTokenizer fieldTokens = new StringTokenizer( fields );
      // Statement text is built from the raw fields, table and sfield values. fields is split only
      // to count placeholders: "a,b,c" gives "values (?,?,?)".
      if ( task.equalsIgnoreCase("insert") )
      {
        int fcount = 0;
        stmtText = "insert into " + table + " (" + fields + ") values (";
        while ( fieldTokens.hasMoreTokens() )
        {
          fcount++;
          fieldTokens.nextToken(",");
          if ( fcount == 1 ) {
	    stmtText += "?";
          } else {
	    stmtText += ",?";
	  }
        }
        stmtText += ")";
      } else
      if ( task.equalsIgnoreCase("update") )
      {
        int fcount = 0;
        stmtText = "update " + table + " set ";
        while ( fieldTokens.hasMoreTokens() )
        {
          fcount++;
          String t = fieldTokens.nextToken(",");
          if ( fcount == 1 ) {
	    stmtText += t + " = ?";
          } else {
	    stmtText += ", " + t + " = ?";
	  }
        }
        stmtText += " where " + sfield + " =?";
      } else
      if ( task.equalsIgnoreCase("delete") )
      {
        stmtText = "delete from " + table + " where " + sfield + " = ?";
      } else
      if ( task.equalsIgnoreCase("selecteach") )
      {
        stmtText = "select " + fields + " from " + table + " where " + sfield + " = ?";
      } else
      if ( task.equalsIgnoreCase("selectall") )
      {
        stmtText = "select " + fields + " from " + table + " order by " + sfield;
      } else
      {
        stmtText = "select " + fields + " from " + table + " where " + sfield + " between " 
                 + Integer.toString(start) + " and " + Integer.toString(end)
                 + " order by " + sfield;
      }
      logMessage(stmtText);

      logMessage("rendezvous here !!!");
      // The second rendezvous makes every thread finish setup before any of them signals or starts
      // work.
      syncPoint.rendezvous();

      // signal the sql clients are running
      synchronized (clientflagSync) {
        logMessage("enters synchronized");
        // Only the first thread through writes the sqlflag file; the flag stays set for the life
        // of the class, so later runs in the same JVM never signal again.
        if ( clientflag == false ) {
          logMessage("signal that all clients are ready to run");
          clientflag = true;
          launchsignal();
        }
        logMessage("leave synchronized");
      }

      // prepare the appropriate sql statement

      phase = "creating prepare statement";
      pst = con.prepareStatement(stmtText);

      // call the operations method

      if ( task.equalsIgnoreCase("insert") )
      {
        doInsert( con,
                  pst,
                  start,
                  end,
                  transize,
                  commitFlag,
                  randGen,
                  randGenLob,
                  len,
                  types,
                  task,
                  setid,
                  groupid,
                  tnname,
                  pause);
      } else
      if ( task.equalsIgnoreCase("update") )
      {
        // Update appends the search field type last, so the parameter after all the set columns
        // (the where-clause placeholder) is filled by doSetTypes with the same rules as any other
        // column. For example, types "l,l,cv" with stype "i" gives four parameters, and the last
        // receives recid.
        types = types + "," + stype;
        doUpdate( con,
                  pst,
                  start,
                  end,
                  transize,
                  commitFlag,
                  randGen,
                  randGenLob,
                  len,
                  types,
                  task,
                  setid,
                  groupid,
                  tnname,
                  pause);
      } else
      if ( task.equalsIgnoreCase("delete") )
      {
        doDelete( con,
                  pst,
                  start,
                  end,
                  transize,
                  commitFlag,
                  pause);
      } else
      if ( task.equalsIgnoreCase("selecteach") )
      {
        doSelectEach( con,
                      pst,
                      start,
                      end,
                      transize,
                      commitFlag,
                      tnname,
                      table,
                      cycle,
                      pause);
      } else
      {
        doSelectAll( con,
                     pst,
                     commitFlag,
                     tnname,
                     table);
      }

      // The work after the last transize boundary is committed here when commit is on.
      if ( commitFlag ) {
        phase = "Commit the remaining work";
        con.commit();
      }

    // catch blocks for DB operations

    } catch (SQLException ex) {
    System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
      logMessage("SQL Exception received while " + phase);
      logMessage("SQLState: " + ex.getSQLState());
      logMessage("Message:  " + ex.getMessage());
      logMessage("Error Code:   " + ex.getErrorCode());
    } catch (Exception e) {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
    }

    // Clean up the statement and connection

    try {

       phase = "Close the statement";
       // If the connection or statement was never created, the first close throws
       // NullPointerException. It is caught, but the connection is then left open.
       pst.close();

       phase = "Close the connection";
       con.close();

    } catch ( SQLException ex ) {
      System.out.println("Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
      logMessage("SQL Exception received while " + phase);
      logMessage("SQLState: " + ex.getSQLState());
      logMessage("Message:  " + ex.getMessage());
      logMessage("Error Code:   " + ex.getErrorCode());

    } catch (Exception e) {
        System.out.println("Unexpected exception received");
        logMessage("Unexpected exception received");
        e.printStackTrace();
    }

  logMessage("disconnect");
  // Leaving the rendezvous happens on every path that joined it, including failed connections.
  syncPoint.leave();

  } // end run method

} // end class mt4basicops
