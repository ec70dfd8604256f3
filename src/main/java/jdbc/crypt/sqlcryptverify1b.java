/*
 * Runs one worker thread that applies an insert, update or delete workload to two tables at once:
 * the table named by the table argument and the one named by etable. run reads its settings from
 * argList and opens a connection while holding the shared connectSync lock. It then sets the
 * isolation level, turns autocommit off, builds one SQL text per table from the comma-separated
 * field list and prepares both statements. doInsert, doUpdate or doDelete loops over record ids
 * start through end; for insert and update, doSetTypes binds matching values to both statements
 * for each record. Each record ends in a commit or rollback, and streams opened while binding are
 * held in openStreams until closeOpenStreams releases them.
 */
package jdbc.crypt;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

/**
 * Each instance works through one range of record ids on its own connection, taking its settings
 * from the inherited argList, its name from threadID and writing progress through logMessage.
 */
public class sqlcryptverify1b extends ThreadParent
{
   /**
    * Static, so every instance of this class shares one lock object; run holds it only around
    * driver loading and getConnection, so threads open connections one at a time while their
    * workloads run in parallel.
    */
   static Integer connectSync = new Integer(0);

   // Streams bound by doSetTypes for the current record; closed once the record is finished.
   private Vector openStreams = new Vector();

   /**
    * Closes every non-null stream recorded in openStreams, then empties the vector so the next
    * record starts with none. A failure to close one stream is logged and the loop carries on with
    * the rest, so one bad close does not leave later streams open.
    */
   private void closeOpenStreams()
   {
      for ( int s = 0 ; s < openStreams.size() ; s++ )
      {
         try
         {
            if ( openStreams.get( s ) != null )
               (( FileInputStream )openStreams.get( s )).close();
         }
         catch ( IOException ioe )
         {
            logMessage( "Unable to close stream" );
         }
      }
      // Clearing happens even after failed closes, so no stream is handed to close a second time
      // by a later call.
      openStreams.clear();
   }

   // localRandomString - build a random alphanumeric string of the given length

   public String localRandomString(
      int len )
   {
      String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      String returnVal = "";

      // This Random is created fresh on each call without a seed, so its output does not follow
      // the seed given to the RandomGenerator used elsewhere in this class.
      Random randomGen = new Random();

      // randomChars holds 26 lowercase letters, 10 digits and 26 uppercase letters, so each of the
      // len passes draws an index from 0 to 61. A zero or negative len skips the loop entirely.
      for ( int i = 0 ; i < len ; i++ )
      {
         int stridx = randomGen.nextInt( randomChars.length() );
         returnVal += randomChars.charAt( stridx );
      }
      return ( returnVal );
   }

   // doSetTypes - method to set the data types

   public void doSetTypes(
      PreparedStatement pst,
      PreparedStatement epst,
      Vector vtypes,
      RandomGenerator randGen,
      int recid,
      int len,
      String ftask )
      throws SQLException
   {
      logMessage( "Enter doSetTypes" );

      // Walks the type codes in list order and binds parameter i+1 of both pst and epst, so the
      // code at position 0 fills the first placeholder of each statement. Codes are matched top to
      // bottom. Most are exact strings, while array codes are matched on a prefix followed by an
      // element count.
      for ( int i = 0 ; i < vtypes.size() ; i++ )
      {
         // The "i" code binds the record id itself; for example, recid 7 binds 7 at this position
         // in both statements.
         if ( (( String )vtypes.get( i )).equals( "i" ))
         {
            pst.setInt( i + 1, recid );
            epst.setInt( i + 1, recid );
         }
         else if ( (( String )vtypes.get( i )).equals( "iv" ))
         {
            // One value is drawn and reused for both statements; drawing twice would give the two
            // tables different data for the same record.
            int randint = randGen.getInteger();

            pst.setInt( i + 1, randint );
            epst.setInt( i + 1, randint );
         }
         else
            if ( (( String )vtypes.get( i )).equals( "l" ))
         {
            long randlong = randGen.getBigint();

            pst.setLong( i + 1, randlong );
            epst.setLong( i + 1, randlong );
         }
         else
            if ( (( String )vtypes.get( i )).equals( "c" ))
         {
            // The text comes from the task and the record id; for example, recid 12 under insert
            // gives "Insert Record # 12". Any other ftask value binds nothing at this index in
            // this call.
            if ( ftask.equals( "insert" ))
            {
               pst.setString( i + 1, "Insert Record # " +
                  Integer.toString( recid ));
               epst.setString( i + 1, "Insert Record # " +
                  Integer.toString( recid ));
            }
            else
               if ( ftask.equals( "update" ))
            {
               pst.setString( i + 1, "Update Record # " +
                  Integer.toString( recid ));
               epst.setString( i + 1, "Update Record # " +
                  Integer.toString( recid ));
            }
         }
         else
            if ( (( String )vtypes.get( i )).equals( "cf" ))
         {
            // len is the string length passed down from run, where a missing or zero len argument
            // becomes 20.
            String randfstring = randGen.getFixedString( len, false, 5 );

            pst.setString( i + 1, randfstring );
            epst.setString( i + 1, randfstring );
         }
         else
            if ( (( String )vtypes.get( i )).equals( "cv" ))
         {
            String randvstring = randGen.getVariableString( len, false, 5 );

            pst.setString( i + 1, randvstring );
            epst.setString( i + 1, randvstring );
         }
         else
            if ( (( String )vtypes.get( i )).equals( "d" ))
         {
            BigDecimal randbigdec = randGen.getBigDecimal( 5 );

            pst.setBigDecimal( i + 1, randbigdec );
            epst.setBigDecimal( i + 1, randbigdec );
         }
         else
            if ( (( String )vtypes.get( i )).equals( "B" ))
         {
            boolean randboolean = randGen.getBoolean();

            pst.setBoolean( i + 1, randboolean );
            epst.setBoolean( i + 1, randboolean );
         }
         else
            if ( (( String )vtypes.get( i )).equals( "D" ))
         {
            java.sql.Date randdate = randGen.getDate();

            pst.setDate( i + 1, randdate );
            epst.setDate( i + 1, randdate );
         }
         else
            if ( (( String )vtypes.get( i )).equals( "T" ))
         {
            java.sql.Time randtime = randGen.getTime();

            pst.setTime( i + 1, randtime );
            epst.setTime( i + 1, randtime );
         }
         else
            if ( (( String )vtypes.get( i )).equals( "DT" ))
         {
            java.sql.Timestamp randts = randGen.getTimestamp();

            pst.setTimestamp( i + 1, randts );
            epst.setTimestamp( i + 1, randts );
         }
         else
            if ( (( String )vtypes.get( i )).equals( "DTTZ" ))
         {
            String randtstz = randGen.getTimestampTZ();

            pst.setString( i + 1, randtstz );
            epst.setString( i + 1, randtstz );
         }
         else
            if ( (( String )vtypes.get( i )).equals( "b" ))
         {
            // This code binds the bytes of a fixed 16-character text rather than random data, so
            // this column gets the same value in every record. getBytes replaces the array
            // allocated just before it; for these ASCII characters the default charset yields 16
            // bytes.
            String paramBytes = "0123456789ABCDEF";
            byte parambData[] = new byte[paramBytes.length()];

            parambData = paramBytes.getBytes();

            pst.setBytes( i + 1, parambData );
            epst.setBytes( i + 1, parambData );
         }
         else
            if ( (( String )vtypes.get( i )).equals( "bl" ))
         {
            FileInputStream randblobfile;
            String blobFileName;

            /* Need to do a setBinaryStream */

            blobFileName = "testblob" + threadID.trim();
            randblobfile =
               randGen.getBlob( blobFileName, 25000 );
            // getBlob supplies the stream for pst, and a second FileInputStream on the same file
            // name feeds epst, because one stream is consumed by a single read. Both are kept in
            // openStreams so they stay open until the caller has executed the statements and calls
            // closeOpenStreams.
            openStreams.add( randblobfile );

            // The length 25000 here and in the epst call is the same size that was requested from
            // getBlob.
            pst.setBinaryStream( i + 1, randblobfile, 25000 );

            try
            {
               FileInputStream fin = new FileInputStream( blobFileName );
               openStreams.add( fin );

               epst.setBinaryStream( i + 1, fin, 25000 );
               fin = null;
            }

            catch ( FileNotFoundException fnfe )
            {
               // If the file cannot be opened, the error is only printed and binding carries on
               // with the next code. In that case, this call does not set epst's parameter at this
               // index.
               fnfe.printStackTrace();
               System.out.println( "Synthesized blob file (" +
                  blobFileName + ") not found" );
            }

            catch ( IOException ioe )
            {
               ioe.printStackTrace();
            }
            // Nulling the locals closes nothing; the streams are still reachable through
            // openStreams, and closeOpenStreams closes them from there.
            randblobfile = null;
         }
         else
            if ( (( String )vtypes.get( i )).equals( "cl" ))
         {
            FileInputStream randclobfile;
            String clobFileName;

            /* Need to do a setAsciiStream */

            clobFileName = "testclob" + threadID.trim();
            randclobfile =
               randGen.getClob( clobFileName, 25000 );
            openStreams.add( randclobfile );

            pst.setAsciiStream( i + 1, randclobfile, 25000 );

            try
            {
               FileInputStream fin = new FileInputStream( clobFileName );
               openStreams.add( fin );

               epst.setAsciiStream( i + 1, fin, 25000 );
               fin = null;
            }

            catch ( FileNotFoundException fnfe )
            {
               fnfe.printStackTrace();
               System.out.println( "Synthesized blob file (" +
                  clobFileName + ") not found" );
            }

            catch ( IOException ioe )
            {
               ioe.printStackTrace();
            }

            // As with the blob branch, the stream remains open and is closed later through
            // openStreams.
            randclobfile = null;
         }
         else
            if ( (( String )vtypes.get( i )).substring( 0, 2 ).equals( "Ac" ))
         {
            int nelem =
               Integer.parseInt((( String )vtypes.get( i )).substring( 2 ));
            // Every array value is returned by RandomGenerator as a String and bound with
            // setString rather than as a JDBC array.
            String fixstr = randGen.getFixedString( len, true, 0, nelem );

            pst.setString( i + 1, fixstr );
            epst.setString( i + 1, fixstr );
         }
         else
            if ( (( String )vtypes.get( i )).substring( 0, 2 ).equals( "Ai" ))
         {
            int nelem =
               Integer.parseInt((( String )vtypes.get( i )).substring( 2 ));
            String randarrayint = randGen.getInteger( nelem );

            pst.setString( i + 1, randarrayint );
            epst.setString( i + 1, randarrayint );
         }
         else
            if ( (( String )vtypes.get( i )).substring( 0, 2 ).equals( "Al" ))
         {
            int nelem =
               Integer.parseInt((( String )vtypes.get( i )).substring( 2 ));
            String randarraybint = randGen.getBigint( nelem );

            pst.setString( i + 1, randarraybint );
            epst.setString( i + 1, randarraybint );
         }
         else
            if ( (( String )vtypes.get( i )).substring( 0, 2 ).equals( "AB" ))
         {
            int nelem =
               Integer.parseInt((( String )vtypes.get( i )).substring( 2 ));
            String randarraybool = randGen.getBoolean( nelem );

            pst.setString( i + 1, randarraybool );
            epst.setString( i + 1, randarraybool );
         }
         else
            if ( (( String )vtypes.get( i )).substring( 0, 2 ).equals( "Ad" ))
         {
            // The match is case-sensitive, so "Ad" (decimal arrays) and "AD" (date arrays) are
            // separate codes.
            int nelem =
               Integer.parseInt((( String )vtypes.get( i )).substring( 2 ));
            String randarraydec = randGen.getBigDecimal( nelem, 2 );

            pst.setString( i + 1, randarraydec );
            epst.setString( i + 1, randarraydec );
         }
         else
            if ( (( String )vtypes.get( i )).substring( 0, 2 ).equals( "AD" ) && !(( String )vtypes.get( i )).startsWith("ADT"))
         {
            int nelem =
               Integer.parseInt((( String )vtypes.get( i )).substring( 2 ));
            String randarraydate = randGen.getDate( nelem );

            pst.setString( i + 1, randarraydate );
            epst.setString( i + 1, randarraydate );
         }
         else
            if ( (( String )vtypes.get( i )).substring( 0, 2 ).equals( "AT" ))
         {
            int nelem =
               Integer.parseInt((( String )vtypes.get( i )).substring( 2 ));
            String randarraytime = randGen.getTime( nelem );

            pst.setString( i + 1, randarraytime );
            epst.setString( i + 1, randarraytime );
         }
         else
            if ( (( String )vtypes.get( i )).startsWith("ADT") && !(( String )vtypes.get( i )).startsWith("ADTTZ"))
         {
            int nelem =
               Integer.parseInt((( String )vtypes.get( i )).substring(3));
            String randarrayts = randGen.getTimestamp( nelem );

            pst.setString( i + 1, randarrayts );
            epst.setString( i + 1, randarrayts );
         }
         else
            if ( (( String )vtypes.get( i )).startsWith("ADTTZ"))
         {
            // "ADTTZ" is five letters long, so substring(5) holds the count; for example, "ADTTZ2"
            // gives 2.
            int nelem =
               Integer.parseInt((( String )vtypes.get( i )).substring(5));
            String randarraytstz = randGen.getTimestampTZ( nelem );

            pst.setString( i + 1, randarraytstz );
            epst.setString( i + 1, randarraytstz );
         }
         else
         {
            // Only codes of two or more characters that match no branch reach here. They leave
            // this index unbound by this call, and the only trace is this log line.
            logMessage( "Not implemented type!" );
         }
      }
      logMessage( "Leave doSetTypes" );
   }

   /**
    * Splits typesText into a list of codes once, then handles each recid from start through end in
    * turn. For each record it binds the values, executes both inserts and commits or rolls back
    * according to commitFlag, so every record is its own transaction. Any exception rolls back the
    * current record and stops the loop, while records committed earlier remain.
    */
   public void doInsert(
      Connection con,
      PreparedStatement pst,
      PreparedStatement epst,
      int start,
      int end,
      boolean commitFlag,
      RandomGenerator randGen,
      int len,
      String typesText )
   {
      String subphase = "";
      int serrorcode = 0;
      boolean stopflag = false;
      Vector vtypes = new Vector();
      String token = "";
      // The tokenizer starts with whitespace delimiters, but each nextToken(",") call switches
      // them to commas, so "i,cv,d" yields i, cv and d. A space next to a comma stays inside the
      // token, and a code such as " cv" then matches no branch in doSetTypes.
      StringTokenizer typeTokens = new StringTokenizer( typesText );

      logMessage( "Enter doInsert" );

      while ( typeTokens.hasMoreTokens() )
      {
         token = typeTokens.nextToken( "," );
         vtypes.add( token );
      }

      // Because the loop condition checks stopflag, one failed record ends the whole range. When
      // start is greater than end, no record is processed.
      for ( int recid = start ; recid <= end && !stopflag ; recid++ )
      {
         try
         {
            subphase = "Set type";
            // Parameters stay set on the statements between records, so each pass overwrites them
            // by position before executing.
            doSetTypes( pst, epst, vtypes, randGen, recid, len, "insert" );
            subphase = "Execute Update";
            logMessage( "Execute Update" );
            // Both inserts run on the same connection with autocommit off, so the commit or
            // rollback below covers the pair together.
            epst.executeUpdate();
            subphase = "Execute Update epst";
            pst.executeUpdate();
            logMessage( "Commit" );
            // Without the commit argument, every record is rolled back after executing, so the
            // statements run but leave no rows.
            if ( commitFlag )
            {
               subphase = "Commit the work";
               con.commit();
            }
            else
            {
               subphase = "Rollback the work";
               con.rollback();
            }
         }
         catch ( SQLException ex )
         {
            // Logs the SQLState, message and vendor code along with the step named by subphase,
            // then rolls back so the pair of statements is undone together.
            serrorcode = ex.getErrorCode();
            logMessage( "SQL Exception received while " +
               subphase );
            logMessage( "SQLState: " + ex.getSQLState());
            logMessage( "Message:  " + ex.getMessage());
            logMessage( "Error Code:   " +
               serrorcode );
            stopflag = true;
            try
            {
               con.rollback();
            }
            catch ( SQLException subex )
            {
               logMessage( "Rollback transaction failed!" );
            }
         }
         catch ( Exception e )
         {
            // Non-SQL failures, such as a bad array code thrown out of doSetTypes, also stop the
            // loop after a rollback.
            logMessage( "Unexpected exception when" + subphase );
            stopflag = true;
            try
            {
               con.rollback();
            }
            catch ( SQLException subex )
            {
               logMessage( "Rollback transaction failed!" );
            }
         }
         // Runs after success and after failure alike, releasing this record's blob and clob
         // streams before the next doSetTypes opens new ones.
         closeOpenStreams();
      }
   }

   /**
    * Follows the same per-record flow as doInsert, with one difference: a lock failure repeats the
    * same record instead of ending the run. recid advances only after the record's commit or
    * rollback, or once the retries run out.
    */
   public void doUpdate(
      Connection con,
      PreparedStatement pst,
      PreparedStatement epst,
      int start,
      int end,
      boolean commitFlag,
      RandomGenerator randGen,
      int len,
      String typesText )
   {
      String subphase = "";
      int serrorcode = 0;
      // Counts consecutive lock failures on the current record; a value of zero means the next
      // pass must bind fresh values.
      int retry = 0;
      boolean stopflag = false;
      Vector vtypes = new Vector();
      String token = "";
      StringTokenizer typeTokens = new StringTokenizer( typesText );

      while ( typeTokens.hasMoreTokens() )
      {
         token = typeTokens.nextToken( "," );
         vtypes.add( token );
      }

      for ( int recid = start ; recid <= end && !stopflag ; )
      {
         try
         {
            // On a retry, the parameters bound during the first attempt are still set on both
            // statements. The same values are therefore executed again rather than new random ones
            // being drawn.
            if ( retry == 0 )
            {
               subphase = "Set type";
               // The types list arrives from run with stype appended, so its last code binds the
               // where parameter. With stype "i", that parameter gets recid and so targets the row
               // stored under the same id.
               this.doSetTypes( pst, epst, vtypes, randGen, recid, len, "update" );
            }
            subphase = "Execute Update";
            pst.executeUpdate();
            subphase = "Execute Update epst";
            epst.executeUpdate();
            if ( commitFlag )
            {
               subphase = "Commit the work";
               con.commit();
            }
            else
            {
               subphase = "Rollback the work";
               con.rollback();
            }
            // retry is reset and recid advanced only after the whole record has been committed or
            // rolled back.
            retry = 0;
            recid++;
         }
         catch ( SQLException ex )
         {
            serrorcode = ex.getErrorCode();
            // -210015: lock could not be obtained, retry the same record
            if ( serrorcode == -210015 )
            {
               // For example, three lock failures in a row leave retry at 3 and recid unchanged,
               // so the next pass executes the already-bound statements again.
               retry++;
               logMessage( "can't get lock, try: " + Integer.toString( retry ) + " at recid " + Integer.toString( recid ));
               try
               {
                  con.rollback();
               }
               catch ( SQLException subex )
               {
                  logMessage( "Rollback transaction fail!" );
               }
               // After the 1000th consecutive lock failure, the record is skipped rather than
               // failed. The loop moves on without setting stopflag, and retry returns to 0 so the
               // next record binds new values.
               if ( retry >= 1000 )
               {
                  logMessage( "SQL Exception received while " +
                     subphase );
                  logMessage( "SQLState: " + ex.getSQLState());
                  logMessage( "Message:  " + ex.getMessage());
                  logMessage( "Error Code:   " +
                     serrorcode );
                  recid++;
                  retry = 0;
                  logMessage( "give up after try 1000 times to get the locks, move to the next record." );
               }
            }
            else
            {
               logMessage( "SQL Exception received while " +
                  subphase );
               logMessage( "SQLState: " + ex.getSQLState());
               logMessage( "Message:  " + ex.getMessage());
               logMessage( "Error Code:   " +
                  serrorcode );
               // Any SQL error other than the lock code ends the loop for the rest of the range.
               stopflag = true;
               try
               {
                  con.rollback();
               }
               catch ( SQLException subex )
               {
                  logMessage( "Rollback transaction fail!" );
               }
            }
         }
         catch ( Exception e )
         {
            logMessage( "Unexpected exception when" + subphase );
            stopflag = true;
            try
            {
               con.rollback();
            }
            catch ( SQLException subex )
            {
               logMessage( "Rollback transaction fail!" );
            }
         }
         // While a retry is pending, the streams bound on the first attempt stay open for the next
         // execution. They are closed once the record is done, skipped or the loop stops.
         if ( retry == 0 || stopflag )
            closeOpenStreams();
      }
   }

   /**
    * Deletes rows by binding only recid to the single parameter of each statement. It uses the
    * same lock retry and skip rules as doUpdate but does not call doSetTypes, so it opens no
    * streams.
    */
   public void doDelete(
      Connection con,
      PreparedStatement pst,
      PreparedStatement epst,
      int start,
      int end,
      boolean commitFlag,
      RandomGenerator randGen )
   {
      String subphase = "";
      int serrorcode = 0;
      int retry = 0;
      boolean stopflag = false;

      for ( int recid = start ; recid <= end && !stopflag ; )
      {
         try
         {
            if ( retry == 0 )
            {
               subphase = "Set type";
               // Each statement has exactly one parameter, the where value that run built from
               // sfield.
               pst.setInt( 1, recid );
               subphase = "Set type for epst";
               epst.setInt( 1, recid );
            }
            subphase = "Execute Update";
            pst.executeUpdate();
            subphase = "Execute Update epst";
            epst.executeUpdate();
            if ( commitFlag )
            {
               subphase = "Commit the work";
               con.commit();
            }
            else
            {
               subphase = "Rollback the work";
               con.rollback();
            }
            retry = 0;
            recid++;
         }
         catch ( SQLException ex )
         {
            serrorcode = ex.getErrorCode();

            // -210015: lock could not be obtained, retry the same record
            if ( serrorcode == -210015 )
            {
               retry++;
               logMessage( "can't get lock, try: " + Integer.toString( retry ) + " at recid " + Integer.toString( recid ));
               try
               {
                  con.rollback();
               }
               catch ( SQLException subex )
               {
                  logMessage( "Rollback transaction fail!" );
               }
               if ( retry >= 1000 )
               {
                  logMessage( "SQL Exception received while " +
                     subphase );
                  logMessage( "SQLState: " + ex.getSQLState());
                  logMessage( "Message:  " + ex.getMessage());
                  logMessage( "Error Code:   " +
                     serrorcode );
                  recid++;
                  retry = 0;
                  logMessage( "give up after try 1000 times to get the locks, move to the next record." );
               }
            }
            else
            {
               logMessage( "SQL Exception received while " +
                  subphase );
               logMessage( "SQLState: " + ex.getSQLState());
               logMessage( "Message:  " + ex.getMessage());
               logMessage( "Error Code:   " +
                  serrorcode );
               stopflag = true;
               try
               {
                  con.rollback();
               }
               catch ( SQLException subex )
               {
                  logMessage( "Rollback transaction fail!" );
               }
            }
         }
         catch ( Exception e )
         {
            logMessage( "Unexpected exception when" + subphase );
            stopflag = true;
            try
            {
               con.rollback();
            }
            catch ( SQLException subex )
            {
               logMessage( "Rollback transaction fail!" );
            }
         }
      }
   }

   /**
    * Reads every setting from argList, checks them, connects, prepares the two statements and
    * hands them to the loop that matches the task. Once past the argument checks, it closes
    * whatever statements and connection were created before returning.
    */
   @Override
   public void run()
   {
      String username = null;
      String password = null;
      String hostname = null;
      String service = null;
      String dbname = null;
      String driverClass = null;
      String url = null;
      String table = null;
      String etable = null;
      String seedText = null;
      String task = null;
      String startText = null;
      String endText = null;
      String fields = null;
      String types = null;
      String sfield = "nothing";
      String stype = "notype";
      String til = null;
      String commitText = null;
      String lenText = null;
      RandomGenerator randGen = null;
      Connection con = null;
      PreparedStatement pst = null;
      PreparedStatement epst = null;
      // READ UNCOMMITTED stays in effect when no TIL argument is given.
      int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      int len = 0;
      int defaultLen = 20;
      int seed = 0;
      int start = 0;
      int end = 0;
      boolean commitFlag = false;
      String stmtText = "";
      String estmtText = "";
      String phase = "";
      String parmTranslated = "";

      username = ( String )argList.get( "$username" );
      password = ( String )argList.get( "$password" );
      dbname = ( String )argList.get( "$dbname" );
      hostname = ( String )argList.get( "$host" );
      service = ( String )argList.get( "$service" );
      driverClass = ( String )argList.get( "driver" );
      url = ( String )argList.get( "url" );
      table = ( String )argList.get( "table" );
      etable = ( String )argList.get( "etable" );
      seedText = ( String )argList.get( "seed" );
      task = ( String )argList.get( "task" );
      startText = ( String )argList.get( "start" );
      endText = ( String )argList.get( "end" );
      lenText = ( String )argList.get( "len" );
      fields = ( String )argList.get( "fields" );
      types = ( String )argList.get( "types" );
      sfield = ( String )argList.get( "sfield" );
      stype = ( String )argList.get( "stype" );
      til = ( String )argList.get( "TIL" );
      // Only TIL is replaced by an empty string, so the isolation checks below can call
      // equalsIgnoreCase on it; other missing values stay null.
      if ( til == null )
         til = "";
      commitText = ( String )argList.get( "commit" );

      try
      {
         // parmTranslated names the value being parsed, so the catch can report which one failed.
         // For example, len "abc" logs "Unable to translate len value", and the thread ends before
         // connecting.
         parmTranslated = "len";
         if ( lenText != null )
            len = Integer.parseInt( lenText );
         parmTranslated = "seed";
         if ( seedText != null )
            seed = Integer.parseInt( seedText );
         parmTranslated = "start record";
         if ( startText != null )
            start = Integer.parseInt( startText );
         parmTranslated = "end record";
         if ( endText != null )
            end = Integer.parseInt( endText );
      }
      catch ( NumberFormatException e )
      {
         System.out.println( "Thread " + threadID + " unable to translate " + parmTranslated + " value" );
         this.logMessage( "Unable to translate " + parmTranslated + " value" );
         return;
      }

      // Any commit argument at all turns commits on, whatever its text; without one, every record
      // is rolled back.
      if ( commitText != null )
         commitFlag = true;

      // Codes are compared ignoring case, so "rc" selects READ COMMITTED. An empty TIL keeps the
      // default, and any other text ends the thread before it connects.
      if ( til.equalsIgnoreCase( "RU" ))
         isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      else
         if ( til.equalsIgnoreCase( "RC" ))
         isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      else
         if ( til.equalsIgnoreCase( "RR" ))
         isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      else
         if ( til.equalsIgnoreCase( "S" ))
         isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      else
         if ( !til.equals( "" ))
      {
         System.out.println( "Thread " + threadID +
            "Invalid transaction isolation level " +
            "specified: " +
            til );
         this.logMessage( "Invalid transaction isolation level specified: " + til );
         return;
      }
      else
      {
         System.out.println( "Transaction isolation level not specified - using READ UNCOMMITTED" );
         this.logMessage( "Transaction isolation level not specified - using READ UNCOMMITTED" );
      }

      if ( username.equals( "" ) ||
         dbname.equals( "" ) ||
         hostname.equals( "" ) ||
         service.equals( "" ) ||
         driverClass == null ||
         url == null ||
         table == null ||
         task == null )
      {
         String errorString = "sqlencryptverify1 - missing parameters:";

         // The message lists each missing item in a fixed order; for example, a missing table and
         // url with etable present gives "sqlencryptverify1 - missing parameters: table url".
         if ( username.equals( "" ))
            errorString = errorString + " username";
         if ( dbname.equals( "" ))
            errorString = errorString + " dbname";
         if ( hostname.equals( "" ))
            errorString = errorString + " hostname";
         if ( service.equals( "" ))
            errorString = errorString + " service";
         if ( table == null )
            errorString = errorString + " table";
         if ( etable == null )
            errorString = errorString + " etable";
         if ( task == null )
            errorString = errorString + " task";
         if ( driverClass == null )
            errorString = errorString + " driver";
         if ( url == null )
            errorString = errorString + " url";

         System.out.println( errorString );
         this.logMessage( errorString );

         return;
      }

      // A len of 0, whether given explicitly or left out, falls back to defaultLen, which is 20.
      if ( len == 0 )
      {
         this.logMessage( "String length not specified - assuming default bytes " + len );
         len = defaultLen;
      }

      this.logMessage( "Username: " + username );
      this.logMessage( "Database: " + dbname );
      this.logMessage( "Host:     " + hostname );
      this.logMessage( "Service:  " + service );
      this.logMessage( "Driver class: " + driverClass );
      this.logMessage( "URL: " + url );
      this.logMessage( "Primary table: " + table );
      this.logMessage( "task: " + task );
      this.logMessage( "table: " + table );
      this.logMessage( "etable: " + etable );
      this.logMessage( "fields: " + fields );
      this.logMessage( "field types: " + types );
      this.logMessage( "search field: " + sfield );
      this.logMessage( "search type: " + stype );
      this.logMessage( "seed: " + Integer.toString( seed ));
      this.logMessage( "start rec: " + Integer.toString( start ));
      this.logMessage( "end rec: " + Integer.toString( end ));
      this.logMessage( "String length: " + len );
      this.logMessage( "Commit: " + commitFlag );

      try
      {
         // Only driver loading and connection setup are serialized across threads; the rest of run
         // proceeds without the lock.
         synchronized ( connectSync )
         {
            this.logMessage( "Enter synchronized block" );
            try
            {
               /* make sure the driver class is loaded */
               Class.forName( driverClass );
               phase = "creating connection";
               con = DriverManager.getConnection( url,
                  username,
                  password );
               this.logMessage( "IS CONNECTED" );
            }
            catch ( SQLException subex )
            {
               // Failures here are logged and leave con null, and execution continues after the
               // synchronized block.
               System.out.println( "Thread " + threadID + " failed while " + phase + " - message: " + subex.getMessage());
               this.logMessage( "SQL Exception received while " +
                  phase );
               this.logMessage( "SQLState: " + subex.getSQLState());
               this.logMessage( "Message:  " + subex.getMessage());
               this.logMessage( "Error Code:   " +
                  subex.getErrorCode());
            }
            catch ( ClassNotFoundException subfex )
            {
               System.out.println( "Unable to instantiate JDBC driver" );
               this.logMessage( "Unable to instantiate JDBC driver" );
            }
            catch ( Exception sube )
            {
               System.out.println( "Unexpected exception received" );
               this.logMessage( "Unexpected exception received" );
               sube.printStackTrace();
            }
            this.logMessage( "Leave synchronized block" );
         }

         // If connecting failed, con is null here, and this call throws into the outer general
         // handler. Otherwise, with autocommit off, each loop iteration sets its own transaction
         // boundary by committing or rolling back.
         con.setTransactionIsolation( isolationLevel );
         con.setAutoCommit( false );

         // Reads the level back and logs what the driver reports, which may differ from the level
         // requested; a value outside the four standard levels logs "nothing".
         int currentTIL = con.getTransactionIsolation();

         switch ( currentTIL )
         {
            case Connection.TRANSACTION_READ_UNCOMMITTED:
               this.logMessage( "Transaction isolation set to TRANSACTION_READ_UNCOMMITTED" );
               break;
            case Connection.TRANSACTION_READ_COMMITTED:
               this.logMessage( "Transaction isolation set to TRANSACTION_READ_COMMITTED" );
               break;
            case Connection.TRANSACTION_REPEATABLE_READ:
               this.logMessage( "Transaction isolation set to TRANSACTION_REPEATABLE_READ" );
               break;
            case Connection.TRANSACTION_SERIALIZABLE:
               this.logMessage( "Transaction isolation set to TRANSACTION_SERIALIZABLE" );
               break;
            default:
               this.logMessage( "Transaction isolation set to nothing" );
               break;
         }

         // The generator is seeded with the seed argument, or 0 when none was given.
         randGen = new RandomGenerator( seed );

         /* Build the statement text for the primary and the encrypted table */

         StringTokenizer fieldTokens = new StringTokenizer( fields == null ? "" : fields );

         // For insert, one placeholder is added per comma-separated field; for example, fields
         // "a,b,c" gives "insert into T (a,b,c) values (?,?,?)". The same field list is used for
         // both tables, so preparing fails unless both have those columns.
         if ( task.equalsIgnoreCase( "insert" ))
         {
            int fcount = 0;

            stmtText = "insert into " + table + " (" + fields + ") values (";
            estmtText = "insert into " + etable + " (" + fields + ") values (";

            while ( fieldTokens.hasMoreTokens() )
            {
               fcount++;
               fieldTokens.nextToken( "," );
               if ( fcount == 1 )
               {
                  stmtText += "?";
                  estmtText += "?";
               }
               else
               {
                  stmtText += ",?";
                  estmtText += ",?";
               }
            }

            stmtText += ")";
            estmtText += ")";
         }
         else
            if ( task.equalsIgnoreCase( "update" ))
         {
            int fcount = 0;

            // For update, fields "a,b" with sfield "id" give "update T set a = ?, b = ? where id
            // =?". The where parameter comes after all field parameters, which is why stype is
            // appended to types below.
            stmtText = "update " + table + " set ";
            estmtText = "update " + etable + " set ";

            while ( fieldTokens.hasMoreTokens() )
            {
               String t;

               fcount++;
               t = fieldTokens.nextToken( "," );
               if ( fcount == 1 )
               {
                  stmtText += t + " = ?";
                  estmtText += t + " = ?";
               }
               else
               {
                  stmtText += ", " + t + " = ?";
                  estmtText += ", " + t + " = ?";
               }
            }

            stmtText += " where " + sfield + " =?";
            estmtText += " where " + sfield + " =?";
         }
         else
         {
            // Any task other than insert or update, compared ignoring case, builds a delete keyed
            // on sfield.
            stmtText = "delete from " + table + " where " + sfield + " = ?";
            estmtText = "delete from " + etable + " where " + sfield + " = ?";
         }

         this.logMessage( stmtText );
         this.logMessage( estmtText );
         phase = "creating prepare statement";
         // Both statements are prepared on the same connection, so the loops commit or roll back
         // the work on both tables together.
         pst = con.prepareStatement( stmtText );
         epst = con.prepareStatement( estmtText );

         if ( task.equalsIgnoreCase( "insert" ))
         {
            doInsert( con, pst, epst, start, end, commitFlag, randGen, len, types );
         }
         else
         {
            if ( task.equalsIgnoreCase( "update" ))
            {
               // Add the type for sfield
               types += "," + stype;
               doUpdate( con, pst, epst, start, end, commitFlag, randGen, len, types );
            }
            else
               doDelete( con, pst, epst, start, end, commitFlag, randGen );
         }
      }
      catch ( SQLException ex )
      {
         // SQL errors raised outside the loops, such as setting the isolation level or preparing a
         // statement, land here. Errors inside the loops are handled there and do not reach this
         // catch.
         System.out.println( "Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
         this.logMessage( "SQL Exception received while " +
            phase );
         this.logMessage( "SQLState: " + ex.getSQLState());
         this.logMessage( "Message:  " + ex.getMessage());
         this.logMessage( "Error Code:   " +
            ex.getErrorCode());
      }
      catch ( Exception e )
      {
         System.out.println( "Unexpected exception received" );
         this.logMessage( "Unexpected exception received" );
         e.printStackTrace();
      }

      try
      {
         // Statements are closed before the connection, and any that were never created are
         // skipped. A failure while closing one skips the rest of this block.
         phase = "Close the statement";
         if ( pst != null )
            pst.close();
         if ( epst != null )
            epst.close();
         phase = "Close the connection";
         if ( con != null )
            con.close();
      }
      catch ( SQLException ex )
      {
         System.out.println( "Thread " + threadID + " failed while " + phase + " - message: " + ex.getMessage());
         this.logMessage( "SQL Exception received while " +
            phase );
         this.logMessage( "SQLState: " + ex.getSQLState());
         this.logMessage( "Message:  " + ex.getMessage());
         this.logMessage( "Error Code:   " +
            ex.getErrorCode());
      }
      catch ( Exception e )
      {
         System.out.println( "Unexpected exception received" );
         this.logMessage( "Unexpected exception received" );
         e.printStackTrace();
      }

      this.logMessage( "disconnect" );
      return;
   }
}
