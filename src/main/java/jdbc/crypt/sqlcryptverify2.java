/*
 * Runs one worker thread that replays a per-client list of usernum/recordseq keys against two
 * tables at once, pub.shadow<table> and pub.enc<table>, so that both get the same insert, update
 * or delete. run reads its settings from argList, connects while holding the shared connectSync
 * lock, and prepares one statement per table with the same placeholder layout. It then hands both
 * statements to doInsert, doUpdate or doDelete according to the task. Those loops read keys from
 * uclient<clientno>.in, bind parameters, execute both statements and commit or roll back each
 * record as one transaction; doSetTypes puts identical random values into both statements. Streams
 * opened for blob and clob values are held in openStreams until the record is finished and are
 * then closed by closeOpenStreams.
 */
package jdbc.crypt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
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

public class sqlcryptverify2 extends ThreadParent
{

	/**
	 * Static lock object shared by every instance of this class, so loading the driver and opening
	 * connections happen one thread at a time.
	 */
	static Integer connectSync = new Integer(0);

	// Streams bound by doSetTypes for the current record; closed once the record is finished.
	private Vector openStreams = new Vector();

	/**
	 * Closes every stream doSetTypes bound for the record just processed. A close failure is only
	 * logged, so the remaining streams are still closed.
	 */
	private void closeOpenStreams()
	{
		for (int s = 0; s < openStreams.size(); s++) {
			try {
				// Null entries are skipped. doSetTypes adds whatever getBlob/getClob return,
				// without checking it.
				if (openStreams.get(s) != null)
					((FileInputStream) openStreams.get(s)).close();
			}
			catch(IOException ioe) { logMessage("Unable to close stream"); }
		}
		// Emptying the list stops the next record from closing these streams a second time.
		openStreams.clear();
	}

	/**
	 * Builds a string of len characters, each drawn from the 62 letters and digits above. For
	 * example, len 3 gives something like "aZ7". A len of 0 or less returns "".
	 */
	public String localRandomString( int len ) {

		String randomChars = "abcdefghijklmnopqrstuvwxyz"+
			"0123456789"+
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		String returnVal = "";

		// A fresh unseeded Random is created here, separate from the seeded RandomGenerator, so
		// the output cannot be repeated from the seed parameter.
		Random randomGen = new Random();

		for( int i = 0; i < len; i++ ) {

			int stridx = randomGen.nextInt( randomChars.length() );
			// Plain concatenation creates a new String on each pass, which is acceptable for the
			// short lengths used here.
			returnVal += randomChars.charAt( stridx );
		}

		return returnVal;
	}

	/**
	 * Walks the type codes in order and binds code i to parameter i+1 of both statements, with the
	 * same value in both, so the shadow and enc rows match. The codes therefore have to list one
	 * entry per placeholder, in placeholder order. run appends "si1,si2" to the list, so the key
	 * columns take the last two positions. Codes are compared exactly as split on commas, so a
	 * space after a comma stays in the code and falls through to "Not implemented type!". Stream
	 * values are added to openStreams so the caller can close them after executing.
	 */
	public void doSetTypes(PreparedStatement pst, 
			PreparedStatement epst, 
			Vector vtypes, 
			RandomGenerator randGen, 
			String utoken, 
			String rtoken,
			int len)
		throws SQLException {
			logMessage("Enter doSetTypes");
			// The exact codes are tested first. The two-letter prefix tests further down run only
			// if none of them matched.
			for ( int i = 0; i < vtypes.size(); i ++) {

				if ( ((String) vtypes.get(i)).equals("si1" ) ) {
					// the first and also the index column usernum
					pst.setInt( i+1, Integer.parseInt(utoken));
					epst.setInt( i+1, Integer.parseInt(utoken));

				} else if ( ((String) vtypes.get(i)).equals("si2") ){
					// the second filled in with recordseq
					pst.setInt(i+1, Integer.parseInt(rtoken));
					epst.setInt(i+1, Integer.parseInt(rtoken));

				} else if(((String)vtypes.get(i)).equals("i")) {
					// Each random value is generated once and bound to both statements, so the two
					// tables receive the same data.
					int randint = randGen.getInteger();
					pst.setInt(i+1, randint);
					epst.setInt(i+1, randint);
				} else if ( ((String) vtypes.get(i)).equals("l")) {
					long randlong = randGen.getBigint();
					pst.setLong(i+1, randlong);
					epst.setLong(i+1, randlong);

				} else if ( ((String) vtypes.get(i)).equals("d")) {
					BigDecimal randbigdec = randGen.getBigDecimal(5);
					pst.setBigDecimal(i+1, randbigdec);
					epst.setBigDecimal(i+1, randbigdec);
				} else if ( ((String) vtypes.get(i)).equals("B")) {
					boolean randboolean = randGen.getBoolean();
					pst.setBoolean(i+1, randboolean);
					epst.setBoolean(i+1, randboolean);
				} else if ( ((String) vtypes.get(i)).equals("D")) {
					Date randdate = randGen.getDate();
					pst.setDate(i+1, randdate);
					epst.setDate(i+1, randdate);
				} else if ( ((String) vtypes.get(i)).equals("T")) {
					Time randtime = randGen.getTime();
					pst.setTime(i+1, randtime);
					epst.setTime(i+1, randtime);
				} else if ( ((String) vtypes.get(i)).equals("DT")) {
					Timestamp randts = randGen.getTimestamp();
					pst.setTimestamp(i+1, randts);
					epst.setTimestamp(i+1, randts);
				} else if ( ((String) vtypes.get(i)).equals("DTTZ")) {
					String randtstz = randGen.getTimestampTZ();
					pst.setString(i+1, randtstz);
					epst.setString(i+1, randtstz);
				} else if ( ((String) vtypes.get(i)).equals("b")) {
					//generate the byte array of hexdecmial numbers
					String paramBytes = "0123456789ABCDEF";
					// The "b" code binds the same 16 ASCII bytes of the hex digit string on every
					// record. The array allocated here is replaced by the result of getBytes.
					byte parambData[] = new byte[paramBytes.length()];
					parambData = paramBytes.getBytes();
					pst.setBytes(i+1, parambData);
					epst.setBytes(i+1, parambData);
				} else if( ((String) vtypes.get(i)).equals("bl")) {

					//generate the synthesized clob/blob data for test
					String blobFileName = "testblob" + threadID.trim();
					// The generator writes the data to blobFileName and returns a stream over it,
					// which feeds the shadow statement.
					FileInputStream randblobfile = randGen.getBlob(blobFileName,25000);
					openStreams.add(randblobfile);

					pst.setBinaryStream(i+1, randblobfile, 25000);

					// and the enc counterparter

					try {
					// A stream cannot be read twice, so the file is opened again to give the enc
					// statement its own copy of the same 25000 bytes.
					FileInputStream fin = new FileInputStream( blobFileName);
					openStreams.add(fin);
					epst.setBinaryStream(i+1, fin, 25000);
					// Only the local reference is cleared. The stream stays in openStreams and is
					// closed after the record executes.
					fin = null;
					}
					catch(FileNotFoundException fnfe) { 
						fnfe.printStackTrace();
						System.out.println("Synthesized blob file ("+blobFileName+") not found");
					}
					catch(IOException ioe) { ioe.printStackTrace(); }
					randblobfile = null;
				} else if( ((String) vtypes.get(i)).equals("cl")) {

					// Same two-stream pattern as the blob branch, but bound as an ASCII character
					// stream.
					String clobFileName = "testclob" + threadID.trim();
					FileInputStream randclobfile = randGen.getClob(clobFileName,25000);
					openStreams.add(randclobfile);

					pst.setAsciiStream(i+1, randclobfile, 25000);

					//and the enc counterparter
					try {
						FileInputStream fin = new FileInputStream( clobFileName);
						openStreams.add(fin);
						epst.setAsciiStream(i+1, fin, 25000);
						fin = null;
					}
					catch(FileNotFoundException fnfe) { 
						fnfe.printStackTrace();
						System.out.println("Synthesized blob file ("+clobFileName+") not found");
					}
					catch(IOException ioe) { ioe.printStackTrace(); }
					randclobfile = null;
				} else if ( (( (String) vtypes.get(i)).substring( 0, 2)).equals("cf") ) {

					//do char type column

					int nelem = Integer.parseInt( ( ( String) vtypes.get(i)).substring(2));

					// The number after the prefix is the element count. For example, "cf10" gives
					// nelem 10 and a fixed-length string for both statements.
					String randfstring = randGen.getFixedString(nelem, false, 0);

					pst.setString(i+1, randfstring);
					epst.setString(i+1, randfstring);

				} else if ( (( (String) vtypes.get(i)).substring( 0, 2)).equals("cv") ) {
					//do char type column

					int nelem = Integer.parseInt( ( ( String) vtypes.get(i)).substring(2));

					// Variable-length counterpart of cf: "cv30" parses to 30, and the final
					// argument to the generator is 5 instead of 0.
					String randvstring = randGen.getVariableString(nelem, false, 5);

					pst.setString(i+1, randvstring);
					epst.setString(i+1, randvstring);

				} else if ( (( (String) vtypes.get(i)).substring( 0, 2)).equals("Ac") ) {

					// Ac is the only prefix code that also uses len, the string length from the
					// run parameters, together with the parsed count. For example, "Ac4" with len
					// 20 passes 20 and 4.
					int nelem = Integer.parseInt( ( ( String) vtypes.get(i)).substring(2));	

					String fixstr = randGen.getFixedString(len, true, 0, nelem);

					pst.setString(i+1, fixstr);
					epst.setString(i+1, fixstr);

				}else if ( (( (String) vtypes.get(i)).substring( 0, 2)).equals("Ai") ) {

					int nelem = Integer.parseInt( ( ( String) vtypes.get(i)).substring(2));

					// The array codes from here on bind their values as strings with setString,
					// not as typed arrays.
					String randarrayint = randGen.getInteger(nelem);

					pst.setString(i+1, randarrayint);
					epst.setString(i+1, randarrayint);
				} 	else if ( (( (String) vtypes.get(i)).substring( 0, 2)).equals("Al") ) {
					int nelem = Integer.parseInt( ( ( String) vtypes.get(i)).substring(2));

					String randarraybint = randGen.getBigint(nelem);

					pst.setString(i+1, randarraybint);
					epst.setString(i+1, randarraybint);
				} else if ( (( (String) vtypes.get(i)).substring( 0, 2)).equals("AB") ) {

					int nelem = Integer.parseInt( ( ( String) vtypes.get(i)).substring(2));

					String randarraybool = randGen.getBoolean(nelem);

					pst.setString(i+1, randarraybool);
					epst.setString(i+1, randarraybool);
				} else if ( (( (String) vtypes.get(i)).substring( 0, 2)).equals("Ad") ) {

					int nelem = Integer.parseInt( ( ( String) vtypes.get(i)).substring(2));

					String randarraydec = randGen.getBigDecimal(nelem, 2);

					pst.setString(i+1, randarraydec);
					epst.setString(i+1, randarraydec);
				} else if ( (( (String) vtypes.get(i)).substring( 0, 2)).equals("AD") && !( (String) vtypes.get(i)).startsWith("ADT") ) {

					// AD must exclude codes starting with ADT, because they share the same
					// two-letter prefix. For example, "AD7" gives 7 dates, while "ADT4" is left to
					// the timestamp branch.
					int nelem = Integer.parseInt( ( ( String) vtypes.get(i)).substring(2));

					String randarraydate = randGen.getDate(nelem);

					pst.setString(i+1, randarraydate);
					epst.setString(i+1, randarraydate);
				} else if ( (( (String) vtypes.get(i)).substring( 0, 2)).equals("AT") ) {
					int nelem = Integer.parseInt( ( ( String) vtypes.get(i)).substring(2));

					String randarraytime = randGen.getTime(nelem);

					pst.setString(i+1,randarraytime);
					epst.setString(i+1,randarraytime);
				} else if ( ( (String) vtypes.get(i)).startsWith("ADT") && !( (String) vtypes.get(i)).startsWith("ADTTZ") ) {
					// The prefix is three letters, so the count starts at index 3. "ADT4" parses
					// to 4. ADTTZ codes are excluded here and handled next.
					int nelem = Integer.parseInt( ( ( String) vtypes.get(i)).substring(3));

					String randarrayts = randGen.getTimestamp(nelem);

					pst.setString(i+1,randarrayts);
					epst.setString(i+1,randarrayts);
				} else if ( ( (String) vtypes.get(i)).startsWith("ADTTZ") ) {
					// Five-letter prefix, so "ADTTZ3" parses to 3 from substring(5).
					int nelem = Integer.parseInt( ( ( String) vtypes.get(i)).substring(5));

					String randarraytstz = randGen.getTimestampTZ(nelem);

					pst.setString(i+1,randarraytstz);
					epst.setString(i+1,randarraytstz);
				} else { 
					// The parameter for this position is left unbound in both statements, and
					// executeUpdate then reports that.
					logMessage("Not implemented type!");
				}
		}
			logMessage("Leave doSetTypes");
	}

	/**
	 * Inserts one record per input line into both tables, as one transaction per record. Unlike
	 * doUpdate and doDelete, it has no lock retry: any exception rolls back the current record and
	 * ends the loop.
	 */
	public void doInsert(Connection con, 
			PreparedStatement pst, 
			PreparedStatement epst, 
			String clientno,
			boolean commitFlag, RandomGenerator randGen, int len, String typesText)
	{
		String subphase = "";
		int serrorcode = 0;
		boolean stopflag = false;

		// Each client number has its own key file. Each line holds a usernum and a recordseq
		// separated by whitespace.
		String INFILE = "uclient" + clientno + ".in";
		BufferedReader in = null;

		String str = "";
		String utoken = "";
		String rtoken = "";
		StringTokenizer searchTokens = null;
		Vector vtypes = new Vector();
		String token = "" ;

		StringTokenizer typeTokens = new StringTokenizer(typesText);

		logMessage("Enter doInsert");

		// nextToken(",") switches the delimiter to commas only, so "i,cf10,bl" splits into three
		// codes and spaces are not trimmed.
		while (typeTokens.hasMoreTokens() ) { 
			token = typeTokens.nextToken(",");

			vtypes.add(token);
		}

		try { 		
			in = new BufferedReader( new FileReader(INFILE));
			// Only the first line is read here. An open failure only sets stopflag.
			str = in.readLine();
		}

		catch(Exception e) {
			logMessage("Unexpected exception when reading from file");

			stopflag = true;
		}

		// The first two whitespace tokens become the keys. Any extra tokens on the line are
		// ignored.
		if (str != null) {
			searchTokens = new StringTokenizer(str);
			utoken = searchTokens.nextToken();
			rtoken = searchTokens.nextToken();
			searchTokens = null;
		}
		else {
			logMessage("End of file");
			stopflag = true;
		}

		// Each pass binds, executes, ends the transaction and reads the next key line, in that
		// order. The read comes after the commit so the keys in the log still name the failed
		// record.
		while (!stopflag)
		{
			try
			{

				subphase = "Set type";
				doSetTypes(pst, epst, vtypes, randGen, utoken, rtoken, len);

				subphase = "Execute Update pst"; 
				logMessage("Execute Update");
				// The shadow row is written before the enc row. If the second update fails, the
				// rollback in the catch undoes the first, so the tables never get only one half.
				pst.executeUpdate();

				subphase = "Execute Update epst";
				epst.executeUpdate();

				logMessage("Commit");
				// With commitFlag false, every record is rolled back after executing, so the
				// statements run but no data is kept.
				if (commitFlag) 
				{
					subphase = "Commit the work";
					con.commit();
				}
				else 
				{
					subphase = "Rollback the work";
					con.rollback();
				}

				subphase = "read another values for usernum and recordseq";
				// A line with fewer than two tokens makes nextToken throw. The general catch then
				// rolls back and stops.
				str = in.readLine();
				if (str != null) 
				{
					searchTokens = new StringTokenizer(str);
					utoken = searchTokens.nextToken();
					rtoken = searchTokens.nextToken();
					searchTokens = null;
				}
				else {
					logMessage("Insert read to the end of file");
					stopflag = true;
				}
			} // end of try 
			catch(SQLException ex)
			{

				// The error code, SQL state and current keys are logged, and the loop stops after
				// the rollback below.
				serrorcode = ex.getErrorCode();

				logMessage("SQL Exception received while " + subphase);

				logMessage("at usernum " + utoken + " and recordseq " + rtoken);
				logMessage("SQLState: "  + ex.getSQLState());
				logMessage("Message:  "  + ex.getMessage());
				logMessage("Error Code:   " + serrorcode);
				stopflag = true;
				try
				{
					// The rollback discards whatever part of the record's two writes succeeded. A
					// failure here is only logged.
					con.rollback();
				}
				catch(SQLException subex)
				{
					logMessage("Rollback transaction!");
				}
			}
			catch(Exception e)
			{
				logMessage("Unexpected exception when" + subphase);
				stopflag = true;

				try
				{
					con.rollback();
				}
				catch(SQLException subex)
				{
					logMessage("Rollback transaction!!!");
				}

			} // end of catch
			// Streams are closed after every pass, whether it succeeded or failed, so each record
			// binds fresh streams.
			closeOpenStreams();

		} // end of while

		try 
		{ 
			// The key file is closed once, after the loop ends.
			in.close();
		}
		catch(IOException ioe) {
			logMessage("Error in close input file");
		}
	} // end of doInsert

	/**
	 * Updates both tables record by record like doInsert, but it retries a record whose statements
	 * hit the lock error. After 1000 consecutive lock errors it gives up on that record and moves
	 * to the next line. Any other exception rolls back and stops.
	 */
	public void doUpdate(Connection con, 
			PreparedStatement pst, 
			PreparedStatement epst, 
			String clientno,
			boolean commitFlag, 
			RandomGenerator randGen, 
			int len, 
			String typesText)
	{
		String subphase = "";
		int serrorcode = 0;
		int retry = 0;
		boolean stopflag = false;

		String INFILE = "uclient" + clientno + ".in";
		BufferedReader in = null;

		String str = "";
		String utoken = "";
		String rtoken = "";
		StringTokenizer searchTokens = null;
		Vector vtypes = new Vector();
		String token = "";

		StringTokenizer typeTokens = new StringTokenizer(typesText);
		while (typeTokens.hasMoreTokens() ) { 
			token = typeTokens.nextToken(",");
			vtypes.add(token);
		}

		try 		
		{ 
			in = new BufferedReader( new FileReader(INFILE));
			str = in.readLine();
		}

		catch(Exception e) 
		{
			logMessage("Unexpected exception when reading from file");
			stopflag = true;
		}

		if (str != null) 
		{
			searchTokens = new StringTokenizer(str);
			utoken = searchTokens.nextToken();
			rtoken = searchTokens.nextToken();
			searchTokens = null;
		}
		else 
		{
			logMessage("End of file");
			stopflag = true;
		}

		while (!stopflag)
		{
			try
			{
				// On a retry the earlier bindings are reused: JDBC keeps parameter values after
				// execution. The random values and streams therefore stay the same as on the first
				// attempt.
				if (retry == 0) {

					subphase = "Set type";
					doSetTypes(pst, epst, vtypes, randGen, utoken, rtoken, len);
				}
				subphase = "Execute Update pst"; 
				pst.executeUpdate();

				subphase = "Execute Update epst";
				epst.executeUpdate();

				if (commitFlag) {
					subphase = "Commit the work";
					con.commit();
				}
				else {
					subphase = "Rollback the work";
					con.rollback();
				}

				// Resetting here means the retry count covers only consecutive lock failures on
				// the current record.
				retry = 0;
				subphase = "read another values for usernum and recordseq";
				str = in.readLine();
				if (str != null) 
				{
					searchTokens = new StringTokenizer(str);
					utoken = searchTokens.nextToken();
					rtoken = searchTokens.nextToken();
					searchTokens = null;
				}
				else
				{
					logMessage("Update read to the end of file");
					stopflag = true;
				}

			} // end of try 

			catch(SQLException ex)
			{
				// The code -210015 is the one treated as a lock conflict (see the comment below).
				// Every other code ends the run.
				serrorcode = ex.getErrorCode();
				if (serrorcode != -210015) // can not get lock 
				{
					logMessage("SQL Exception received while " + subphase);
					logMessage("SQLState: "  + ex.getSQLState());
					logMessage("Message:  "  + ex.getMessage());

					logMessage("Error Code:   " + serrorcode);
					stopflag = true;
					try
					{
						con.rollback();
					}
					catch(SQLException subex)
					{
						logMessage("Rollback transaction!");
					}
				}
				else 
				{
					// The retry count rises once per lock failure, and the loop goes round again
					// without reading a new line.
					retry ++;
					logMessage("can't get lock, try: " + Integer.toString(retry) + " at usernum " + utoken + "and recordseq " + rtoken);
					try
					{
						// Rolling back releases the locks this transaction already holds before it
						// tries again.
						con.rollback();
					}
					catch(SQLException subex)
					{
						logMessage("Rollback transaction!!");
					}

					// Worked case: on the 1000th lock failure for one key pair, the next line is
					// read, retry goes back to 0, and the streams are closed below, so the next
					// record starts fresh.
					if (retry >=1000) 
					{

						logMessage("SQL Exception received while " + subphase);
						logMessage("SQLState: "  + ex.getSQLState());
						logMessage("Message:  "  + ex.getMessage());

						logMessage("Error Code:   " + serrorcode);
						try
						{
							// A read failure here is ignored. str then keeps the skipped record's
							// line, which would be parsed again.
							str = in.readLine();
						}
						catch(Exception se) {}
						if (str != null) 
						{
							searchTokens = new StringTokenizer(str);
							utoken = searchTokens.nextToken();
							rtoken = searchTokens.nextToken();
							searchTokens = null;
						}
						else 
						{
							logMessage("Insert read to the end of file");
							stopflag = true;
						}
						retry = 0;

						logMessage("give up after try 1000 times to get the locks, move to the next record.");
					}
				}
			} // end of catch

			catch(Exception e)
			{
				logMessage("Unexpected exception when" + subphase);
				stopflag = true;

				try
				{
					con.rollback();
				}
				catch(SQLException subex)
				{
					logMessage("Rollback transaction!!!");
				}

			} // end of catch
			// While a retry is pending, the streams stay open because the reused bindings still
			// refer to them. They are closed once the record succeeds, is given up, or the loop
			// stops.
			if (retry == 0 || stopflag)
				closeOpenStreams();

		} // end of while

		try 
		{ 
			in.close();
		}
		catch(IOException ioe) {
			logMessage("Error in close input file");
		}
	} // end of doUpdate

	/**
	 * Deletes matching rows from both tables with the same lock-retry rule as doUpdate. It binds
	 * only the two key parameters itself instead of calling doSetTypes, matching the two
	 * placeholders in the delete text built by run.
	 */
	public void doDelete(Connection con, PreparedStatement pst, PreparedStatement epst, 
			String clientno,
			boolean commitFlag, RandomGenerator randGen)
	{
		String subphase = "";
		int serrorcode = 0;
		int retry = 0;
		boolean stopflag = false;

		String INFILE = "uclient" + clientno + ".in";
		BufferedReader in = null;

		String str = "";
		String utoken = "";
		String rtoken = "";
		StringTokenizer searchTokens = null;

		try 		
		{ 
			in = new BufferedReader( new FileReader(INFILE));
			str = in.readLine();
		}

		catch(Exception e) 
		{
			logMessage("Unexpected exception when reading from file");
			stopflag = true;
		}

		if (str != null) 
		{
			searchTokens = new StringTokenizer(str);
			utoken = searchTokens.nextToken();
			rtoken = searchTokens.nextToken();
			searchTokens = null;
		}
		else {
			logMessage("End of file");
			stopflag = true;
		}

		while (!stopflag)
		{
			try
			{

				// The keys are rebound only on the first attempt for a record. Retries reuse them.
				if (retry == 0) 
				{
					subphase = "Set type";
					// Parameter 1 is usernum and parameter 2 is recordseq, in the order of the
					// where clause.
					pst.setInt( 1, Integer.parseInt(utoken));
					pst.setInt( 2, Integer.parseInt(rtoken));

					epst.setInt( 1, Integer.parseInt(utoken));
					epst.setInt( 2, Integer.parseInt(rtoken));
				}

				subphase = "Execute Update pst"; 
				pst.executeUpdate();

				subphase = "Execute Update epst";
				epst.executeUpdate();

				if (commitFlag) 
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
				subphase = "read another values for usernum and recordseq";
				str = in.readLine();
				if (str != null) 
				{
					searchTokens = new StringTokenizer(str);
					utoken = searchTokens.nextToken();
					rtoken = searchTokens.nextToken();
					searchTokens = null;
				}
				else
				{
					logMessage("Delete read to the end of file");
					stopflag = true;
				}

			} // end of try 

			catch(SQLException ex)
			{
				serrorcode = ex.getErrorCode();
				if (serrorcode != -210015) // can not get lock 
				{
					logMessage("SQL Exception received while " + subphase);
					logMessage("SQLState: "  + ex.getSQLState());
					logMessage("Message:  "  + ex.getMessage());
					logMessage("Error Code:   " + serrorcode);
					stopflag = true;
					try
					{
						con.rollback();
					}
					catch(SQLException subex)
					{
						logMessage("Rollback transaction!");
					}
				}
				else 
				{
					retry ++;
					logMessage("can't get lock, try: " + Integer.toString(retry) + " at usernum " + utoken + " and recordseq " + rtoken);
					try
					{
						con.rollback();
					}
					catch(SQLException subex)
					{
						logMessage("Rollback transaction!!");
					}

					// At 1000 consecutive lock failures, the current key pair is skipped and
					// processing continues with the next line.
					if (retry >=1000) 
					{
						logMessage("SQL Exception received while " + subphase);
						logMessage("SQLState: "  + ex.getSQLState());
						logMessage("Message:  "  + ex.getMessage());

						logMessage("Error Code:   " + serrorcode);
						try
						{
							str = in.readLine();
						}
						catch(Exception se) {}
						if (str != null) 
						{
							searchTokens = new StringTokenizer(str);
							utoken = searchTokens.nextToken();
							rtoken = searchTokens.nextToken();
							searchTokens = null;
						}
						else 
						{
							logMessage("Insert read to the end of file");
							stopflag = true;
						}

						retry = 0;

						logMessage("give up after try 1000 times to get the locks, move to the next record.");
					}
				}
			} // end of catch

			catch(Exception e)
			{
				logMessage("Unexpected exception when" + subphase);
				stopflag = true;

				try
				{
					con.rollback();
				}
				catch(SQLException subex)
				{
					logMessage("Rollback transaction!!!");
				}

			} // end of catch

		} // end of while

		try 
		{ 
			in.close();
		}
		catch(IOException ioe) {
			logMessage("Error in close input file");
		}
	} // end of doDelete

	/**
	 * Reads the settings, checks the isolation code and required values, connects, builds the
	 * paired statements, runs the chosen task, and finally closes the statements and the
	 * connection. Bad numeric values, an unknown isolation code or missing required values end the
	 * thread early, with a message on stdout and in the log.
	 */
	@Override
	public void run() {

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
		// READ UNCOMMITTED stays the level when TIL is absent or empty.
		int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		int len = 0;
		int defaultLen = 20;
		int seed = 0;
		boolean commitFlag = false;
		String stmtText = "";
		String estmtText = "";
		String phase = "";
		String parmTranslated = "";

		// Keys starting with "$" hold the connection details. The other keys configure the
		// workload.
		username = (String)argList.get("$username");
		password = (String)argList.get("$password");
		dbname   = (String)argList.get("$dbname");
		hostname = (String)argList.get("$host");
		service  = (String)argList.get("$service");
		driverClass = (String)argList.get("driver");
		url = (String) argList.get("url");
		table = (String) argList.get("table");
		clientno = (String)argList.get("clientno");
		seedText = (String)argList.get("seed");
		task = (String)argList.get("task");
		lenText = (String)argList.get("len"); // string length
		fields = (String)argList.get("fields"); // comma separated column names
		types = (String)argList.get("types"); // comma separated column type codes
		
		til      = (String)argList.get("TIL");
		commitText = (String)argList.get("commit");

		// parmTranslated records which value was being parsed, so the error message can name it.
		// For example, seed "x" reports "Unable to translate seed value".
		try
		{
			parmTranslated = "len";
			if (lenText != null)
				len = Integer.parseInt(lenText);

			parmTranslated = "seed";
			if(seedText != null)
				seed     = Integer.parseInt(seedText);
		}
		catch(NumberFormatException e)
		{
			System.out.println("Thread " + threadID + " unable to translate " + parmTranslated + " value");
			logMessage("Unable to translate " + parmTranslated + " value");
			return; // exit
		}

		// If commit tag set, commit the work instead of rolling it back
		if (commitText != null)
		{
			// Only the presence of the commit key matters. Any value, including "false", turns on
			// committing.
			commitFlag = true;
		}


		// Interpret the isolation level parameter
		if (til == null)
			til = "";
		// The codes are case-insensitive: "rc" and "RC" both select READ COMMITTED.
		if (til.equalsIgnoreCase("RU"))
		{
			isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
		}
		else if (til.equalsIgnoreCase("RC"))
		{
			isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		}
		else if (til.equalsIgnoreCase("RR"))
		{
			isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
		}
		else if (til.equalsIgnoreCase("S"))
		{
			isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
		}
		else if (!til.equals(""))
		{
			System.out.println("Thread " + threadID + "Invalid transaction isolation level " +
					"specified: " + til);
			logMessage("Invalid transaction isolation level specified: " + til);
			return; // exit
		}
		else
		{
			System.out.println("Transaction isolation level not specified - using READ UNCOMMITTED");
			logMessage("Transaction isolation level not specified - using READ UNCOMMITTED");
		}

		// The four connection strings must be non-empty, and driver, url, table, task and clientno
		// must be present. Otherwise the else branch lists what is missing.
		if ((!username.equals("")) && (!dbname.equals("")) && (!hostname.equals("")) &&
				(!service.equals("")) && (driverClass != null) && (url != null) &&
				(table != null) && (task != null) && (clientno != null))
		{
			// A len of 0, whether from a missing parameter or an explicit 0, becomes the default
			// of 20.
			if (len == 0) 
			{
				logMessage("String length not specified - assuming default bytes " + defaultLen);
				len = defaultLen;
			}
			
			logMessage("Username: " + username);
			logMessage("Database: " + dbname);
			logMessage("Host:     " + hostname);
			logMessage("Service:  " + service);
			logMessage("Driver class: " + driverClass);
			logMessage("URL: " + url);
			logMessage("Primary table: " + table);
			logMessage("task: " + task);
			logMessage("table: " + table);
			logMessage("client number: " + clientno);
			logMessage("fields: " + fields);
			logMessage("field types: " + types);
			logMessage("seed: " + Integer.toString(seed));
			logMessage("String length: " + len);
			logMessage("Commit: " + commitFlag);
			try
			{
				// Only loading the driver and connecting happen under the shared lock. The
				// statements run outside it, concurrently with other threads.
				synchronized(connectSync)
				{
					logMessage("Enter synchronized block");
					try
					{
						Class.forName(driverClass);

						phase = "creating connection";
						con = DriverManager.getConnection(url,username, password);
						logMessage("IS CONNECTED");
					}
					catch(SQLException subex)
					{
						System.out.println("Thread " + threadID + " failed while " + phase + " - message: " +
								subex.getMessage());
						logMessage("SQL Exception received while " + phase);
						logMessage("SQLState: "  + subex.getSQLState());
						logMessage("Message:  "  + subex.getMessage());

						logMessage("Error Code:   " + subex.getErrorCode());
					}
					catch(ClassNotFoundException subfex)
					{
						System.out.println("Unable to instantiate JDBC driver");
						logMessage("Unable to instantiate JDBC driver");
					}
					catch(Exception sube)
					{
						System.out.println("Unexpected exception received" );
						logMessage("Unexpected exception received" );
						sube.printStackTrace();
					}

					logMessage("Leave synchronized block");
				}
				// If the connection failed, con is null here, and the resulting exception is
				// caught by the general catch below.
				con.setTransactionIsolation(isolationLevel);
				// Autocommit must be off so that the commit or rollback in the task loops covers
				// both statements of a record together.
				con.setAutoCommit(false);
				// The level is read back from the connection because a driver may use a different
				// level from the one requested.
				int currentTIL = con.getTransactionIsolation();
				switch(currentTIL)
				{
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

				// build the statement for preparation.
				randGen = new RandomGenerator(seed);
				
				// plain shadow table and its encrypted counterpart
				stable = "pub.shadow" + table;
				// Both table names are built from the same base name with the "pub." schema, so
				// the two statements differ only in the table they target.
				etable = "pub.enc" + table;
				
				// A missing fields value gives no tokens, so no field placeholders are added.
				StringTokenizer fieldTokens = new StringTokenizer(fields == null ? "" : fields);
				//all need to replicate in enc test case.
				if( task.equalsIgnoreCase("insert"))
				{
					int fcount = 0;
					stmtText = "insert into " + stable + " (" + fields + ",usernum,recordseq" +
						") values (";
					
					estmtText = "insert into " + etable + " (" + fields + ",usernum,recordseq" +
						") values (";

					// One placeholder is added per field, then two more for the keys. For example,
					// fields "c1,c2" with table "t" give "insert into pub.shadowt
					// (c1,c2,usernum,recordseq) values (?,?,?,?)".
					while (fieldTokens.hasMoreTokens() )
					{
						fcount++;
						fieldTokens.nextToken(",");
						if ( fcount == 1 ) {
							stmtText = stmtText + "?";
							estmtText = estmtText + "?";
						}
						else {
							stmtText = stmtText + ",?";
							estmtText = estmtText + ",?";
						}
					}
					stmtText = stmtText + ",?,?)";
					estmtText = estmtText + ",?,?)";

				}
				else if (task.equalsIgnoreCase("update"))
				{
					int fcount = 0;
					stmtText = "update " + stable + " set ";
					estmtText = "update " + etable + " set ";
					while (fieldTokens.hasMoreTokens() )
					{
						fcount++;
						// The field names are copied verbatim into the SQL text. For example,
						// "c1,c2" becomes "set c1 = ?, c2 = ?".
						String t = fieldTokens.nextToken(",");
						if ( fcount == 1 ) {
							stmtText = stmtText + t + " = ?";
							estmtText = estmtText + t + " = ?";
						}
						else {
							stmtText = stmtText + ", " + t + " = ?";
							estmtText = estmtText + ", " + t + " = ?";
						}
					}

					// The key placeholders come last, after the set list, which is where the
					// appended si1/si2 codes bind them.
					stmtText = stmtText + " where usernum=? and recordseq=?";
					estmtText = estmtText + " where usernum=? and recordseq=?";
				}
				else
				{
					// Any task other than insert or update, in any case, produces a delete. This
					// matches the dispatch further down.
					stmtText = "delete from " + stable +
						" where usernum=? and recordseq=?";
					estmtText = "delete from " + etable +
					" where usernum=? and recordseq=?";
					
				}
				logMessage(stmtText);
				phase = "creating prepare statement";
				// Both statements come from the same connection, so one commit or rollback covers
				// them together.
				pst = con.prepareStatement(stmtText);
				epst = con.prepareStatement(estmtText);

				// The two key codes are appended so that usernum and recordseq take the last two
				// parameter positions in the insert and update texts. doDelete does not use this
				// list.
				types = types + ",si1,si2";

				// The task is matched case-insensitively, and any other value goes to doDelete.
				if ( task.equalsIgnoreCase("insert")) 
				{
					doInsert(con, pst, epst, clientno, commitFlag, randGen,len, types);
				}
				else if ( task.equalsIgnoreCase("update"))
				{
					doUpdate(con, pst, epst, clientno, commitFlag, randGen, len, types);
				}
				else 
				{
					doDelete(con, pst, epst, clientno, commitFlag, randGen);
				}

			} // end of try

			catch(SQLException ex)
			{
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " +
						ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: "  + ex.getSQLState());
				logMessage("Message:  "  + ex.getMessage());

				logMessage("Error Code:   " + ex.getErrorCode());
			}
			catch(Exception e)
			{
				System.out.println("Unexpected exception received" );
				logMessage("Unexpected exception received" );
				e.printStackTrace();
			}

			// Statements are closed before the connection, and each step is named in phase for the
			// error log. If pst was never prepared, the exception is caught by the general catch.
			try
			{
				phase = "Close the statement";
				pst.close();
				epst.close();

				phase = "Close the connection";
				con.close();
			}
			catch(SQLException ex)
			{
				System.out.println("Thread " + threadID + " failed while " + phase + " - message: " +
						ex.getMessage());
				logMessage("SQL Exception received while " + phase);
				logMessage("SQLState: "  + ex.getSQLState());
				logMessage("Message:  "  + ex.getMessage());

				logMessage("Error Code:   " + ex.getErrorCode());
			}
			catch(Exception e)
			{
				System.out.println("Unexpected exception received" );
				logMessage("Unexpected exception received" );
				e.printStackTrace();
			}

			logMessage("disconnect");

		}
		else // parameters specified incorrect
		{
			// Only the missing items that are checked are appended, in a fixed order, and each
			// name is preceded by a space, as in "missing parameters: table task".
			String errorString = "sqlencryptverify1 - missing parameters:";

			if (username.equals(""))
			{
				errorString = errorString + " username";
			}
			if (dbname.equals(""))
			{
				errorString = errorString + " dbname";
			}
			if (hostname.equals(""))
			{
				errorString = errorString + " hostname";
			}
			if (service.equals(""))
			{
				errorString = errorString + " service";
			}
			if (table == null)
			{
				errorString = errorString + " table";
			}
			if (clientno == null)
			{
				errorString = errorString + " client number";
			}

			if (task == null)
			{
				errorString = errorString + " task";
			}

			if (driverClass == null)
			{
				errorString = errorString + " driver";
			}

			if (url == null)
			{
				errorString = errorString + " url";
			}

			System.out.println(errorString);
			logMessage(errorString);
		}
	}
}
