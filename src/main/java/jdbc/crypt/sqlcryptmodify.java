/*
 * Each thread reads its connection settings and a task from argList and connects over JDBC with
 * autocommit off. It then either inserts, updates or deletes rows in two tables built from one
 * name ("pub.shadow" and "pub.enc" plus the table argument), or runs the statements in
 * changecipher.sql. For row tasks, keys come line by line from uclient<clientno>.in, and
 * doSetTypes binds the same generated value to both prepared statements, so the two tables get
 * identical data. Once its work is done, a thread meets the others at the static syncPoint. The
 * first thread into the shutdbSync block writes the flagshutdb file. All threads then meet again
 * and spin, without ending their transactions, until that file is gone, and only then close and
 * leave syncPoint.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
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

import jdbc.jdriver.Rendezvous;
import jdbc.jdriver.ThreadParent;
import jdbc.largedbutils.RandomGenerator;

// Multi-threaded program that modifies shadow and encrypted tables or changes cipher keys
public class sqlcryptmodify extends ThreadParent
{
   	
    /**
     * Shared by every thread instance. The constructor joins it, run leaves it on each early
     * return and at its end, and threads meet at it twice after their work.
     */
    static Rendezvous syncPoint = new Rendezvous ( );
    /**
     * Set to true under shutdbSync by the first thread that reaches the signal block, so the flag
     * file is written once per process.
     */
    static boolean shutdbflag = false;
    /**
     * Used only as the monitor that guards shutdbflag. Because it is created with new, it is a
     * distinct object and not one shared through the Integer cache.
     */
    static Integer shutdbSync = new Integer( 0 );

    /**
     * Set only by signalshutdb, which the shutdbflag check lets run once per process.
     */
    static FileOutputStream f = null;
    static PrintWriter fHandle = null;

    public sqlcryptmodify ( )
    {
        // Registers this instance with syncPoint when it is constructed, before run starts, so the
        // later meeting points account for it.
        syncPoint.join ( );
    }
  
    /**
     * Creates flagshutdb in the working directory, writes one line and closes it. run calls this
     * only inside the synchronized block on shutdbSync, after checking shutdbflag. The same file
     * name is polled at the end of run, where threads wait for as long as the file exists.
     */
    private void signalshutdb ( )
    {
	// create the flag file that signals the database can be shut down for the index check
        try 
            { 
       	     // FileOutputStream truncates any existing file with this name. If it cannot be
       	     // created, the thread leaves syncPoint and exits the whole JVM with status 1, which
       	     // ends every other thread too.
       	     f = new FileOutputStream("flagshutdb");
             fHandle = new PrintWriter( f );
            }
	
        catch ( FileNotFoundException fi )
            {
             System.err.println("Unexpected out file create error: " + fi.getMessage());
             syncPoint.leave();
             System.exit(1);
            }
	
        catch ( IOException e )
            {
             System.err.println("Unexpected I/O exception: " + e.getMessage());
             syncPoint.leave();
             System.exit(1);
            }
      
        // Writing, flushing and closing here puts the line on disk before the caller leaves the
        // synchronized block and reaches the second meeting point.
        fHandle.println("Ready for idxcheck online" );
        fHandle.flush( );
        fHandle.close( );
    }
    
	/**
	 * Builds a string of len characters, each drawn uniformly from the 62 letters and digits. It
	 * uses a fresh, unseeded Random, so its output does not follow the seed given to randGen. A
	 * len of zero or less returns "".
	 */
	public String localRandomString (int len )
	{
		String randomChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String returnVal = "";
		
		Random randomGen = new Random();
		
		for ( int i=0; i<len; i++ )
		{
		 	// nextInt(62) returns 0 through 61, so every index is valid for randomChars.
		 	int stridx = randomGen.nextInt(randomChars.length());
			returnVal += randomChars.charAt(stridx);
		}
		
		return returnVal;
	}

    // Reads the whole stream so its contents can be bound to more than one statement.
    private byte[] readStream ( FileInputStream in ) throws SQLException
    {
        // Copies the stream in 4096-byte chunks until read returns -1, then closes it. An
        // IOException is rethrown as an SQLException that carries only its message, so doSetTypes
        // passes it on like any other SQL error.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buf[] = new byte[4096];
        try
        {
            int n;
            while ( (n = in.read(buf)) != -1 ) { out.write(buf, 0, n); }
            in.close();
        }
        catch ( IOException e )
        {
            throw new SQLException( e.getMessage() );
        }
        // Returning bytes instead of the stream lets doSetTypes wrap them in two separate
        // ByteArrayInputStreams, because a single stream could be consumed only once.
        return out.toByteArray();
    }
    
   /**
    * For each type code at index i of vtypes, binds parameter i+1 on both pst and epst with one
    * shared value, so the shadow and encrypted rows match. Codes are tested in order: exact codes
    * first, then two-letter prefixes followed by a count, then the ADT and ADTTZ prefixes. si1 and
    * si2 are the usernum and recordseq tokens, which run appends as the last two codes. A bad
    * number in a token throws NumberFormatException, which is not an SQLException.
    */
   public void doSetTypes ( PreparedStatement pst, PreparedStatement epst, Vector vtypes, RandomGenerator randGen, 
                             String utoken, String rtoken, int len ) throws SQLException
   {     
        logMessage ( "Enter doSetTypes" );
        for (int i=0; i< vtypes.size(); i++)
        {
            if ( ((String) vtypes.get(i)).equals("si1") )
            {
                // si1 carries usernum and si2 carries recordseq, both parsed from the current line
                // of the input file.
                pst.setInt ( i+1, Integer.parseInt(utoken) ); 
                epst.setInt ( i+1, Integer.parseInt(utoken) ); 
            
            }
            else if ( ((String) vtypes.get(i)).equals("si2") )
            {

                pst.setInt ( i+1, Integer.parseInt(rtoken) );
                epst.setInt ( i+1, Integer.parseInt(rtoken) );
                
            }
            else if ( ((String) vtypes.get(i)).equals("i") )
            {
                // Each random value is generated once and bound to both statements. Calling
                // randGen twice would give the two tables different data.
                int randint = randGen.getInteger();
                pst.setInt ( i+1, randint );
                epst.setInt ( i+1, randint );
            }
            else if ( ((String) vtypes.get(i)).equals("l") )
            {
                long randlong = randGen.getBigint();
                pst.setLong ( i+1, randlong );
                epst.setLong ( i+1, randlong );
            }
            else if ( ((String) vtypes.get(i)).equals("d") )
            {
                BigDecimal randbigdec = randGen.getBigDecimal (5);
                pst.setBigDecimal (i+1, randbigdec);
                epst.setBigDecimal (i+1, randbigdec);
            }
            else if ( ((String) vtypes.get(i)).equals("B") )
            {
                boolean randboolean = randGen.getBoolean();
                pst.setBoolean(i+1, randboolean);
                epst.setBoolean(i+1, randboolean);
            }
            else if ( ((String) vtypes.get(i)).equals("D") )
            {
                Date randdate = randGen.getDate();
                pst.setDate(i+1, randdate);
                epst.setDate(i+1, randdate);
            }
            else if ( ((String) vtypes.get(i)).equals("T") )
            {
                Time randtime = randGen.getTime();
                pst.setTime(i+1, randtime);
                epst.setTime(i+1, randtime);
            }
            else if ( ((String) vtypes.get(i)).equals("DT") )
            {
                Timestamp randts = randGen.getTimestamp();
                pst.setTimestamp(i+1, randts);
                epst.setTimestamp(i+1, randts);
            }
            else if ( ((String) vtypes.get(i)).equals("DTTZ") )
            {
                String randtstz = randGen.getTimestampTZ();
                pst.setString(i+1, randtstz);
                epst.setString(i+1, randtstz);
            }
            
            else if ( ((String) vtypes.get(i)).equals("b") )
            {
                // Binds the same 16 ASCII bytes on every call, so this column does not vary from
                // row to row.
                String paramBytes = "0123456789ABCDEF";
                byte parambData[] = new byte[paramBytes.length()];
                parambData = paramBytes.getBytes();
                pst.setBytes(i+1, parambData);
                epst.setBytes(i+1, parambData);
            }
            else if ( ((String) vtypes.get(i)).equals("bl") )
            {
                // The file name is built from threadID, so each thread works with its own blob
                // file. The 25000 requested here is also the length declared to setBinaryStream.
                FileInputStream randblobfile = randGen.getBlob("testblob"+threadID.trim(),25000);
                byte blobData[] = readStream(randblobfile);
                pst.setBinaryStream(i+1, new ByteArrayInputStream(blobData), 25000);
                epst.setBinaryStream(i+1, new ByteArrayInputStream(blobData), 25000);
            }
            else if ( ((String) vtypes.get(i)).equals("cl") )
            {
                FileInputStream randclobfile = randGen.getClob("testclob"+threadID.trim(),25000);
                byte clobData[] = readStream(randclobfile);
                // Character large objects are bound as ASCII streams, with the same declared
                // length of 25000 that was requested from getClob.
                pst.setAsciiStream(i+1, new ByteArrayInputStream(clobData), 25000);
                epst.setAsciiStream(i+1, new ByteArrayInputStream(clobData), 25000);
            }
            else if ((((String) vtypes.get(i)).substring(0,2)).equals("cf") )
            {
                int nelem = Integer.parseInt( (((String) vtypes.get(i)).substring(2)) );
                String randfstring = randGen.getFixedString(nelem, false, 0);
                pst.setString ( i+1, randfstring);
                epst.setString ( i+1, randfstring);
            }
            else if ((((String) vtypes.get(i)).substring(0,2)).equals("cv") )
            {
                // For example, "cv30" gives nelem 30 and calls getVariableString(30, false, 5).
                int nelem = Integer.parseInt( (((String) vtypes.get(i)).substring(2)) );
                String randvstring = randGen.getVariableString(nelem,false, 5);
                pst.setString ( i+1, randvstring);
                epst.setString ( i+1, randvstring);
            }
            else if ((((String) vtypes.get(i)).substring(0,2)).equals("Ac") )
            {
                // Unlike the other prefix codes, this one passes len (the run parameter, 20 by
                // default) as the first argument and passes the parsed count as the fourth. For
                // example, "Ac5" with len 20 calls getFixedString(20, true, 0, 5).
                int nelem = Integer.parseInt( (((String) vtypes.get(i)).substring(2)) );
                String fixstr = randGen.getFixedString(len,true,0,nelem);
                pst.setString(i+1,fixstr);
                epst.setString(i+1,fixstr);
            }
            else if ((((String) vtypes.get(i)).substring(0,2)).equals("Ai") )
            {
                // The array codes (Ai, Al, AB, Ad, AD, AT, ADT, ADTTZ) all get a String from
                // randGen and bind it with setString, not with an array type.
                int nelem = Integer.parseInt( (((String) vtypes.get(i)).substring(2)) );
                String randarrayint = randGen.getInteger(nelem);
                pst.setString(i+1,randarrayint);
                epst.setString(i+1,randarrayint);
            }
            else if ((((String) vtypes.get(i)).substring(0,2)).equals("Al") )
            {
                int nelem = Integer.parseInt( (((String) vtypes.get(i)).substring(2)) );
                String randarraybint = randGen.getBigint(nelem);
                pst.setString(i+1,randarraybint);
                epst.setString(i+1,randarraybint);
            }
            else if ((((String) vtypes.get(i)).substring(0,2)).equals("AB") )
            {
                int nelem = Integer.parseInt( (((String) vtypes.get(i)).substring(2)) );
                String randarraybool = randGen.getBoolean(nelem);
                pst.setString(i+1, randarraybool);
                epst.setString(i+1, randarraybool);
            }
            else if ((((String) vtypes.get(i)).substring(0,2)).equals("Ad") )
            {
                int nelem = Integer.parseInt( (((String) vtypes.get(i)).substring(2)) );
                String randarraydec = randGen.getBigDecimal(nelem, 2);
                pst.setString(i+1,randarraydec);
                epst.setString(i+1,randarraydec);
            }
            else if ((((String) vtypes.get(i)).substring(0,2)).equals("AD") && !((String) vtypes.get(i)).startsWith("ADT") )
            {
                int nelem = Integer.parseInt( (((String) vtypes.get(i)).substring(2)) );
                String randarraydate = randGen.getDate(nelem);
                pst.setString(i+1,randarraydate);
                epst.setString(i+1,randarraydate);
            }
            else if ((((String) vtypes.get(i)).substring(0,2)).equals("AT") )
            {
                int nelem = Integer.parseInt( (((String) vtypes.get(i)).substring(2)) );
                String randarraytime = randGen.getTime(nelem);
                pst.setString(i+1,randarraytime);
                epst.setString(i+1,randarraytime);
            }
            else if ( ((String) vtypes.get(i)).startsWith("ADT") && !((String) vtypes.get(i)).startsWith("ADTTZ") )
            {
                // The prefix here is three letters, so the count starts at index 3: "ADT4" gives
                // 4. The ADTTZ branch below uses index 5, so "ADTTZ2" gives 2.
                int nelem = Integer.parseInt( (((String) vtypes.get(i)).substring(3)) );
                String randarrayts = randGen.getTimestamp(nelem);
                pst.setString(i+1,randarrayts);
                epst.setString(i+1,randarrayts);
            }
            else if ( ((String) vtypes.get(i)).startsWith("ADTTZ") )
            {
                int nelem = Integer.parseInt( (((String) vtypes.get(i)).substring(5)) );
                String randarraytstz = randGen.getTimestampTZ(nelem);
                pst.setString(i+1,randarraytstz);
                epst.setString(i+1,randarraytstz);
            }
            else
            {
                // Parameter i+1 is left as it was. JDBC keeps a value bound on an earlier row
                // until parameters are cleared, and nothing here clears them.
                logMessage("Not implemented type!");
            }
        }
        logMessage ( "Leave doSetTypes" );
       
    }  

    /**
     * Inserts one row into each table for every line of uclient<clientno>.in. The line's usernum
     * and recordseq fill the last two parameters, and doSetTypes generates the other values. The
     * loop stops at end of file, at the first SQLException, or at any other exception. There is no
     * retry, and nothing here commits or rolls back, so the inserts stay in the transaction opened
     * by run.
     */
    public void doInsert ( Connection con, PreparedStatement pst, PreparedStatement epst, String clientno, boolean commitFlag, RandomGenerator randGen, int len, String typesText )
    {
        String subphase = "";
        int serrorcode = 0;
        boolean stopflag = false;
        String INFILE = "uclient"+clientno+".in";
        BufferedReader in = null;
        String str = "";
        String utoken = "";
        String rtoken = "";
        StringTokenizer searchTokens = null;
        Vector vtypes = new Vector() ;
        String token = "";
        // This tokenizer starts with the default whitespace delimiters, but nextToken(",")
        // switches it to commas for every later call. "i,cv30,si1,si2" splits into i, cv30, si1
        // and si2. Spaces around the commas would stay inside the codes and stop them from
        // matching.
        StringTokenizer typeTokens = new StringTokenizer ( typesText );

        logMessage ( "Enter doInsert" );
        while ( typeTokens.hasMoreTokens() )
        {
            token = typeTokens.nextToken(",");
            vtypes.add ( token );
        }

        try
        {
            in = new BufferedReader(new FileReader(INFILE));
            // The first key pair is read before the loop so that the first pass has usernum and
            // recordseq ready to bind.
            str = in.readLine(); // for insert , read only 1 line to get the 1st pair of usernum and recordseq
        }
        catch ( Exception e )
        {
            logMessage ( "Unexpected exception when reading from file" );
            stopflag = true;
        }

        if ( str != null )
        {
            // Each line must hold at least two whitespace-separated tokens, usernum then
            // recordseq. Any further tokens are ignored.
            searchTokens = new StringTokenizer(str);
            utoken = searchTokens.nextToken();
            rtoken = searchTokens.nextToken();
            searchTokens = null;
        }
        else
        {
            logMessage ( "End of file" );
            stopflag = true;
        }

        while ( ! stopflag )
        {
            try
            {    
                subphase = "Set type";
                doSetTypes ( pst, epst, vtypes, randGen, utoken, rtoken, len );
     
                subphase = "Execute Update pst";
                logMessage ( "Execute Update" );
                // The shadow statement runs before the encrypted one. If epst fails, the shadow
                // insert for that record is already done inside the open transaction.
                pst.executeUpdate();
                subphase = "Execute Update epst";
                epst.executeUpdate();
                subphase = "read another values for usernum and recordseq";
                str = in.readLine();
                if ( str != null ) 
                {  
                   searchTokens = new StringTokenizer(str);
                   utoken = searchTokens.nextToken();
                   rtoken = searchTokens.nextToken();
                   searchTokens = null;
                }
                else
                {
                   logMessage ( "Insert read to the end of file" ); 
                   stopflag =true;
                }
            } // try
            catch ( SQLException ex )
            {
                serrorcode = ex.getErrorCode();
                logMessage ( "SQL Exception received while " + subphase );
                // Logging the key pair identifies which input line failed, because the loop stops
                // at this point.
                logMessage ( "at usernum " + utoken + " and recordseq " + rtoken);
                logMessage ( "SQLState: " + ex.getSQLState() );
                logMessage ( "Message:  " + ex.getMessage() );
                logMessage ( "Error Code:   " + serrorcode );
                stopflag = true;
            } 
            catch ( Exception e )
            {
                logMessage ( "Unexpected exception when" + subphase );
                stopflag = true;
            } 
        } // while ( ! stopflag)
        
    	// Runs after the loop whichever way it ended, releasing the input file.
    	try
    	{ in.close();  }
         catch ( IOException ioe)
         { logMessage ( "Error in close input file" ); }
         
    } // doInsert( )

    /**
     * Updates the row matching each usernum and recordseq line in both tables. An SQLException
     * carrying the error code that the code logs as a lock failure is retried on the same record
     * instead of ending the loop. After 1000 consecutive failures on one record, the record is
     * skipped. Any other SQLException or exception stops the loop. Unlike doDelete, nothing is
     * rolled back between retries.
     */
    public void doUpdate ( Connection con, PreparedStatement pst, PreparedStatement epst, String clientno, boolean commitFlag, RandomGenerator randGen, int len, String typesText )
    {
        String subphase = "";
        int serrorcode = 0;
        int retry = 0;
        boolean stopflag = false;
        String INFILE = "uclient"+clientno+".in";
        BufferedReader in = null;
        String str = "";
        String utoken = "";
        String rtoken = "";
        StringTokenizer searchTokens = null;
        Vector vtypes = new Vector() ;
        String token = "";
        StringTokenizer typeTokens = new StringTokenizer ( typesText );

        while ( typeTokens.hasMoreTokens() )
        {
            token = typeTokens.nextToken(",");
            vtypes.add ( token );
        }

        try
        {
            in = new BufferedReader(new FileReader(INFILE));
            str = in.readLine(); // for update , read only 1 line to get the 1st pair of usernum and recordseq
        }
        catch ( Exception e )
        {
            logMessage ( "Unexpected exception when reading from file" );
            stopflag = true;
        }

        if ( str != null ) 
        {
           searchTokens = new StringTokenizer(str);
           utoken = searchTokens.nextToken();
           rtoken = searchTokens.nextToken();
           searchTokens = null;
        }
        else
        {
            logMessage ( "End of file" );
            stopflag = true;
        }

        while ( ! stopflag )
        {
            try 
            {
                // if lock timeout, no need to re-do set type since it's already done.
                if ( retry == 0 )
                {
                  subphase = "Set type";
                  doSetTypes ( pst, epst, vtypes, randGen, utoken, rtoken, len );
                }

                subphase = "Execute Update pst";
                pst.executeUpdate();

                subphase = "Execute Update epst";
                epst.executeUpdate();
        
                // Resetting the counter after both updates succeed makes the next record bind
                // fresh values. It also gives each record its own budget of 1000 attempts.
                retry = 0;
                subphase = "read another values for usernum and recordseq";
                str = in.readLine();
                if ( str != null )
                {
                   searchTokens = new StringTokenizer(str);
                   utoken = searchTokens.nextToken();
                   rtoken = searchTokens.nextToken();
                   searchTokens = null;
                }
                else
                {
                   logMessage ( "Update read to the end of file" ); 
                   stopflag =true;
                }
            } // try
            catch ( SQLException ex )
            {
                serrorcode = ex.getErrorCode();
                // Attempts 1 through 999 loop straight back, with no delay, and re-execute both
                // statements, including pst if only epst had failed. On the 1000th consecutive
                // failure, the details are logged and the next line is read.
                if ( serrorcode == -210015 ) 
                {
                    retry++;
                    logMessage ( "can't get lock, try: " + Integer.toString(retry) + " at usernum " + utoken + "and recordseq " + rtoken);
                    if ( retry >= 1000 )
                    {          
                       logMessage ( "SQL Exception received while " + subphase );
                       logMessage ( "SQLState: " + ex.getSQLState() );
                       logMessage ( "Message:  " + ex.getMessage() );
                       logMessage ( "Error Code:   " + serrorcode );               
                       try { str = in.readLine( ); } catch ( Exception se) { }
                       if ( str != null )
                       {
                          searchTokens = new StringTokenizer(str);
                          utoken = searchTokens.nextToken();
                          rtoken = searchTokens.nextToken();
                          searchTokens = null;
                       }
                       else
                       {
                          logMessage ( "Insert read to the end of file" ); 
                          stopflag =true;
                       }           
                       // Clearing retry makes the next pass call doSetTypes for the new key
                       // instead of reusing the old bindings.
                       retry=0;
                       logMessage("give up after try 1000 times to get the locks, move to the next record.");
                   }
                }
                else
                { 
                   logMessage ( "SQL Exception received while " + subphase );
                   logMessage ( "SQLState: " + ex.getSQLState() );
                   logMessage ( "Message:  " + ex.getMessage() );
                   logMessage ( "Error Code:   " + serrorcode );
                   // Any other SQL error ends the loop, leaving the remaining lines unprocessed.
                   stopflag = true;
                }
            } 
            catch ( Exception e )
            {
                logMessage ( "Unexpected exception when" + subphase );
                stopflag = true;
            }

        } // while ( ! stopflag)

    	try
    	{ in.close();  }
        catch ( IOException ioe)
        { logMessage ( "Error in close input file" ); }
         
    } // doUpdate( )
   
    /**
     * Deletes the row matching each usernum and recordseq line from both tables. Only these two
     * parameters are bound, so randGen is not consulted. Lock failures are retried up to 1000
     * times per record, as in doUpdate, but each failure first rolls back the connection.
     */
    public void doDelete ( Connection con, PreparedStatement pst, PreparedStatement epst, String clientno, boolean commitFlag, RandomGenerator randGen )
    {
        String subphase = "";
        int serrorcode = 0;
        int retry = 0;
        boolean stopflag = false;
        String INFILE = "uclient"+clientno+".in";
        BufferedReader in = null;
        String str = "";
        String utoken = "";
        String rtoken = "";
        StringTokenizer searchTokens = null;

        try
        {
            in = new BufferedReader(new FileReader(INFILE));
            str = in.readLine(); // for delete, read only 1 line to get the 1st pair of usernum and recordseq
        }
        catch ( Exception e )
        {
            logMessage ( "Unexpected exception when reading from file" );
            stopflag = true;
        }

        if ( str != null )
        {
            searchTokens = new StringTokenizer(str);
            utoken = searchTokens.nextToken();
            rtoken = searchTokens.nextToken();
            searchTokens = null;
        }
        else
        {
            logMessage ( "End of file" );
            stopflag = true;
        }

        while ( ! stopflag )
        {
            try 
            {
                // After a lock failure, the key parameters are already bound to the same record,
                // so they are set again only for a new record.
                if ( retry == 0 )
                {
                    subphase = "Set type";
                    pst.setInt(1, Integer.parseInt(utoken));
                    pst.setInt(2, Integer.parseInt(rtoken));
                    epst.setInt(1, Integer.parseInt(utoken));
                    epst.setInt(2, Integer.parseInt(rtoken));
                }
                
                subphase = "Execute Update pst";
                pst.executeUpdate();
                subphase = "Execute Update epst";
                epst.executeUpdate();
             
                retry = 0;
                subphase = "read another values for usernum and recordseq";
                str = in.readLine();
                if ( str != null ) 
                {  
                   searchTokens = new StringTokenizer(str);
                   utoken = searchTokens.nextToken();
                   rtoken = searchTokens.nextToken();
                   searchTokens = null;
                }
                else
                {
                   logMessage ( "Delete read to the end of file" ); 
                   stopflag =true;
                }
            } // try
            catch ( SQLException ex )
            {
                serrorcode = ex.getErrorCode();

                if ( serrorcode == -210015 ) 
                {
                    retry++;
                    logMessage ( "can't get lock, try: " + Integer.toString(retry) + " at usernum " + utoken + " and recordseq "+rtoken);
                    try {
                        // With autocommit off, rollback undoes every uncommitted change on this
                        // connection. That includes deletes already done for earlier records in
                        // this loop, not only the failed one.
                        con.rollback();
                    }
                    catch (SQLException subex) {
                       logMessage( "Rollback transaction!!" );
                    }                    
                    // The limit matches doUpdate. The 1000th consecutive lock failure on one
                    // record logs the error and moves on to the next line.
                    if ( retry >= 1000 )
                    {
                       logMessage ( "SQL Exception received while " + subphase );
                       logMessage ( "SQLState: " + ex.getSQLState() );
                       logMessage ( "Message:  " + ex.getMessage() );
                       logMessage ( "Error Code:   " + serrorcode );
                       try { str = in.readLine( ); } catch ( Exception se) { }
  		       if ( str != null )
                       {  
                          searchTokens = new StringTokenizer(str);
                          utoken = searchTokens.nextToken();
                          rtoken = searchTokens.nextToken();
                          searchTokens = null;
                       }
                       else
                       {
                          logMessage ( "Insert read to the end of file" ); 
                          stopflag =true;
                       }                  
                       // Resetting retry makes the next pass bind the keys of the line that was
                       // just read.
                       retry=0;
                       logMessage("give up after try 1000 times to get the locks, move to the next record.");
                    }
                 }
                else
                { 
                   logMessage ( "SQL Exception received while " + subphase );
                   logMessage ( "SQLState: " + ex.getSQLState() );
                   logMessage ( "Message:  " + ex.getMessage() );
                   logMessage ( "Error Code:   " + serrorcode );
                   stopflag = true;
                }
            } 
            catch ( Exception e )
            {
                logMessage ( "Unexpected exception when" + subphase );
                stopflag = true;
            }
        } // while ( ! stopflag)

    	try
    	{ in.close();  }
        catch ( IOException ioe)
        { logMessage ( "Error in close input file" ); }
        
    } // doDelete( )

    /**
     * Reads and checks the parameters, connects, builds matching statements for the two tables and
     * runs the chosen task. It then joins the two-step shutdown handshake and finally closes
     * everything. Each early return leaves syncPoint, so threads that fail validation do not stay
     * registered.
     */
    @Override
    public void run ( )
    {
        String username = null;
        String password = null;
	String hostname = null;
	String service = null;
        String dbname = null;
        String driverClass = null;
        String url = null;
        String table = null;
	String stable = null;
	String etable = null;
        String clientno = null;
        String seedText = null;
        String task = null;
	String startText = null;
	String endText = null;
	String fields = null;
	String types = null;
	String til = null;
	String commitText = null;
	String lenText = null;
	
        RandomGenerator randGen = null;
        Connection con = null;

        PreparedStatement pst = null;
        PreparedStatement epst = null;
         
        // Read uncommitted is the default. The TIL parameter below can replace it.
        int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        int len = 0;
        int defaultLen	= 20;
        int seed = 0;
	boolean commitFlag = false;
	String stmtText = "";
	String estmtText = "";
	String phase = "";
	String parmTranslated = "";
	
	File fexist = new File ( "flagshutdb" );
	
        username = (String) argList.get("$username");
        password = (String) argList.get("$password");
        dbname = (String) argList.get("$dbname");
        hostname = (String) argList.get("$host");
        service = (String) argList.get("$service");
        driverClass = (String) argList.get("driver");
        url = (String) argList.get("url");
        table = (String) argList.get ( "table");
        clientno = (String) argList.get ( "clientno");
        seedText = (String) argList.get ( "seed" );
        task = (String) argList.get ( "task" );
	lenText = (String) argList.get ( "len" );
	fields = (String) argList.get ( "fields" );
	types = (String)argList.get ( "types" );
	til = (String) argList.get ("TIL");
	commitText = (String)argList.get ( "commit" );
        try
        {
            parmTranslated = "len";
            // parmTranslated records which value was being parsed, so the failure message names
            // it. On a bad number, the thread returns before any connection is made.
            if ( lenText!= null ) { len = Integer.parseInt( lenText); }
            parmTranslated = "seed";
            if ( seedText != null ) { seed = Integer.parseInt( seedText); }
        }
        catch (NumberFormatException e )
        {
            System.out.println( "Thread "+threadID+" unable to translate "+parmTranslated+" value" );
            logMessage ( "Unable to translate "+parmTranslated+" value" );
            syncPoint.leave();
            return;
        }
        
 	// The presence of any commit value, even an empty or "false" one, sets the flag.
 	if ( commitText != null )
        { commitFlag = true; }
        
        // A missing or empty TIL selects the default level.
        if ( til == null )
        { til = ""; }
        // Codes are matched without regard to case: RU, RC, RR and S. Any other non-empty value
        // ends the thread, and an empty value keeps read uncommitted and logs that choice.
        if ( til.equalsIgnoreCase("RU") )
        { isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED; }
        else if ( til.equalsIgnoreCase("RC") )
        { isolationLevel = Connection.TRANSACTION_READ_COMMITTED; }
        else if ( til.equalsIgnoreCase("RR") )
        { isolationLevel = Connection.TRANSACTION_REPEATABLE_READ; }
        else if ( til.equalsIgnoreCase("S") )
        { isolationLevel = Connection.TRANSACTION_SERIALIZABLE; }
        else if ( !til.equals("") )
        {
            System.out.println( "Thread "+threadID+"Invalid transaction isolation level "+ "specified: "+til );
            logMessage ( "Invalid transaction isolation level specified: "+til );
            syncPoint.leave();
            return;
        }
        else  // not specified
        {
            System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
            logMessage ( "Transaction isolation level not specified - using READ UNCOMMITTED" );
        }
        
        // username, dbname, host and service are checked against the empty string, while driver,
        // url, table, task and clientno are checked for null. The message lists every missing
        // item, not just the first. password, fields, types, len, seed and commit are optional.
        if ( username.equals("") ||
            dbname.equals("") ||
            hostname.equals("") ||
            service.equals("") ||
            driverClass == null ||
            url == null     ||
            table == null ||
            task == null ||
            clientno == null )
            {
                String errorString = "sqlencryptverify1 - missing parameters:";
                if ( username.equals("") )
                { errorString = errorString + " username"; }
                if ( dbname.equals("") )
                { errorString = errorString + " dbname"; }
                if ( hostname.equals("") )
                { errorString = errorString + " hostname"; }
                if ( service.equals("") )
                { errorString = errorString + " service"; }
                if ( table == null )
                { errorString = errorString + " table"; }
                if ( clientno == null )
                { errorString = errorString + " client number"; }
                if ( task == null )
                { errorString = errorString + " task"; }
                if ( driverClass == null )
                { errorString = errorString + " driver"; }
                if ( url == null )
                { errorString = errorString + " url"; }
                System.out.println( errorString );
                logMessage ( errorString );
                syncPoint.leave();
                return;
            }
        
        // An absent len, or an explicit 0, becomes 20. A negative value is kept.
        if ( len == 0 )
        {
            logMessage ( "String length not specified - assuming default bytes "+defaultLen );
            len = defaultLen;
        }

        logMessage ( "Username: " + username );
        logMessage ( "Database: " + dbname );
        logMessage ( "Host:     " + hostname );
        logMessage ( "Service:  " + service );
        logMessage ( "Driver class: "+driverClass );
        logMessage ( "URL: "+   url );
        logMessage ( "Primary table: "+table);
        logMessage ( "task: "+task);
        logMessage ( "table: "+table);
        logMessage ( "client number: "+ clientno );
	logMessage ( "fields: "+fields);
	logMessage ( "field types: "+types);
        logMessage ( "seed: "+Integer.toString(seed) );
        logMessage ( "String length: "+len);
        logMessage ( "Commit: "+commitFlag );
        try
        {
            // Loading the driver class by name lets it register itself with DriverManager before
            // getConnection is called.
            Class.forName(driverClass);

            phase = "creating connection";
            con = DriverManager.getConnection(url, username, password );

            logMessage ( "IS CONNECTED" );  
            con.setTransactionIsolation(isolationLevel);
            con.setAutoCommit(false);
            // The level is read back and logged, because the driver may apply a different level
            // from the one requested.
            int currentTIL = con.getTransactionIsolation();

            switch ( currentTIL )
            {
                case ( Connection.TRANSACTION_READ_UNCOMMITTED ) :
                     logMessage ("Transaction isolation set to TRANSACTION_READ_UNCOMMITTED");
                     break;
                case ( Connection.TRANSACTION_READ_COMMITTED ) :
                     logMessage ("Transaction isolation set to TRANSACTION_READ_COMMITTED");
                     break;
                case ( Connection.TRANSACTION_REPEATABLE_READ ) :
                     logMessage ("Transaction isolation set to TRANSACTION_REPEATABLE_READ");
                     break;
                case ( Connection.TRANSACTION_SERIALIZABLE ) :
                     logMessage ("Transaction isolation set to TRANSACTION_SERIALIZABLE");
                     break;
                default:
                     logMessage ("Transaction isolation set to nothing");
                     break;
            }
            
            randGen = new RandomGenerator(seed);

            // For table "t", the statements target pub.shadowt and pub.enct. Both statements
            // always have the same text apart from the table, which keeps their parameter lists
            // identical.
            stable = "pub.shadow" + table;
            etable = "pub.enc" + table;
               
	    // Construct prepared statements
	    	
	    StringTokenizer fieldTokens = new StringTokenizer ( fields == null ? "" : fields );

            if ( task.equalsIgnoreCase ( "insert" ) )
            {
                int fcount = 0;
		// Writes one placeholder per comma-separated field plus two for usernum and recordseq. For
		// example, fields "a,b" gives insert into pub.shadowt (a,b,usernum,recordseq) values
		// (?,?,?,?).
		stmtText = "insert into "+stable + " ("+fields+",usernum,recordseq) values (";
		estmtText = "insert into "+etable + " ("+fields+",usernum,recordseq) values (";

		while ( fieldTokens.hasMoreTokens() )
		{
		    fcount++;
		    fieldTokens.nextToken(",");
		    if ( fcount==1 )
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
		 stmtText += ",?,?)";
		 estmtText += ",?,?)";
		}
		else if ( task.equalsIgnoreCase ( "update" ) )
		{
                    int fcount = 0;
	            // For example, fields "a,b" gives update pub.shadowt set a = ?, b = ? where
	            // usernum=? and recordseq=?. The key placeholders come last, matching the si1 and
	            // si2 codes appended below.
	            stmtText = "update "+stable+" set ";
		    estmtText = "update "+etable+" set ";
		    while ( fieldTokens.hasMoreTokens() )
		    {
			fcount++;
			String t = fieldTokens.nextToken(",");
			if ( fcount==1 )
			{
                  	    stmtText += t+" = ?";
			    estmtText += t+" = ?";
			}
			else
			{
			    stmtText += ", "+t+" = ?";
			    estmtText += ", "+t+" = ?";
			}
		    }
		    stmtText = stmtText + " where usernum=? and recordseq=?";
		    estmtText = estmtText + " where usernum=? and recordseq=?";
		}
		else  // delete
		{
		    // Any task other than insert or update, including the cipher change, prepares these
		    // delete statements. They are executed only by doDelete.
		    stmtText = "delete from "+stable+" where usernum=? and recordseq=?";
		    estmtText = "delete from "+etable+" where usernum=? and recordseq=?";
		}

		logMessage ( stmtText );
		
		phase = "creating prepare statement";
		pst = con.prepareStatement ( stmtText );
		epst = con.prepareStatement ( estmtText );
            // The appended codes bind usernum and recordseq to the last two placeholders. This
            // lines up only if types holds one code per field, in the same order as fields.
            types = types + ",si1,si2";
		if ( task.equalsIgnoreCase ( "insert" ) )
                { doInsert ( con, pst, epst, clientno, commitFlag, randGen, len, types ); }
		else if ( task.equalsIgnoreCase ( "update" ) )
                { doUpdate ( con, pst, epst, clientno, commitFlag, randGen, len, types ); }
		else if ( task.equalsIgnoreCase ( "delete" ) )
                { doDelete ( con, pst, epst, clientno, commitFlag, randGen ); }
	        else 
                {
                  // for task changecipher
                  String SQLFILE = "changecipher.sql";
                  String str = "";
                  String subSQL = "";
                  String SQLStmt = "";
                  BufferedReader in=null;	
	
                  // The cipher change reads changecipher.sql and joins trimmed lines with spaces
                  // until a line ends in ";". For example, the lines "abc" and "def;" run as "abc
                  // def". Lines left at end of file without a closing ";" are never executed.
                  phase = "Open sql file";
                  in = new BufferedReader(new FileReader(SQLFILE));
                  while ((str = in.readLine()) != null)
                  {
                      subSQL = str.trim();
                      if (!subSQL.endsWith(";"))
                      {
                          SQLStmt = SQLStmt + subSQL + " ";
                      }
                      else
                      {
                          // remove trailing ;
                          subSQL = subSQL.substring(0, subSQL.lastIndexOf(";")); 
                          SQLStmt = SQLStmt + subSQL;
                          logMessage(SQLStmt);
                          phase = "prepare statement";
                          // Each statement from the file is prepared, executed once and closed
                          // before the next one is built.
                          pst = con.prepareStatement(SQLStmt);
                          phase = "executeUpdate";
                          pst.executeUpdate();
                          pst.close();
                          SQLStmt = "";
                      } 
                  }                  
                  in.close();
                } // else 

                logMessage ("rendezvous here");
                // The shutdown signal is written only after this call returns, so it comes after
                // this thread's work is done.
                syncPoint.rendezvous();
                // send a msg for stopping database
                synchronized ( shutdbSync ) 
                {
                   logMessage ("enters synchronized");
                   if ( ! shutdbflag ) 
                   {
                      logMessage ("signal to shutdown db");
		      shutdbflag = true;                        
                      signalshutdb();
                   }
                   logMessage ("leave synchronized");
                 }
              
                // The second meeting point is reached only after the flag file has been written by
                // whichever thread entered the block first.
                syncPoint.rendezvous();
                logMessage ("Don't end transaction, just wait here");
                // Spins continuously, re-checking the file, until something else removes
                // flagshutdb. Nothing commits before this point, so the work done under autocommit
                // off stays in an open transaction throughout the wait.
                while ( fexist.exists() ) {}
                logMessage ("Done shutdown!");

            }
        catch ( SQLException ex )
        {
            System.out.println ("Thread "+threadID+ " failed while "+phase+" - message: "+ex.getMessage());
            logMessage ( "SQL Exception received while " + phase );
            logMessage ( "SQLState: " + ex.getSQLState() );
            logMessage ( "Message:  " + ex.getMessage() );
            logMessage ( "Error Code:   " + ex.getErrorCode() );
        }
        catch( ClassNotFoundException fex)
        {
            System.out.println("Unable to instantiate JDBC driver");
            logMessage ("Unable to instantiate JDBC driver");
        }

        catch( Exception e )
        {
            System.out.println("Unexpected exception received");
            logMessage ( "Unexpected exception received" );
            e.printStackTrace ();
        }

        try
        {
            // Closing runs both after success and after any caught exception above, with
            // statements closed before the connection.
            phase = "Close the statement";
                pst.close();
                epst.close();
            phase = "Close the connection";
            con.close();
        }
        catch( SQLException ex)
        {
            System.out.println ("Thread "+threadID+ " failed while "+phase+" - message: "+ex.getMessage());
            logMessage ( "SQL Exception received while " + phase );
            logMessage ( "SQLState: " + ex.getSQLState() );
            logMessage ( "Message:  " + ex.getMessage() );
            logMessage ( "Error Code:   " + ex.getErrorCode() );
        }
        
        catch (Exception e)
        {
            System.out.println("Unexpected exception received");
            logMessage ( "Unexpected exception received" );
            e.printStackTrace ();
        }
    
        logMessage ( "disconnect" );
        // Matches the join in the constructor. This is the last step of every run that passes
        // validation.
        syncPoint.leave();
    }
}
