/*
 * Tests a database's JDBC CallableStatement handling by creating three stored procedures, calling
 * each with IN, OUT and INOUT parameters, and printing what comes back next to what was sent. The
 * constructor opens the shared connection from the settings returned by Common.getList. execute
 * then drops and recreates the procedures and runs three cases. Each case first fills the public
 * m_ fields through one of the set*Values methods, then callProcedure binds and reads those same
 * fields. The procedures echo IN and INOUT values into a one-row result set and copy IN to OUT, so
 * every printed group should equal the expected block after it; nothing is compared in code.
 */
package jdbc.callablestatement;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import jdbc.Common.Common;

public class tst80121
{
	/**
	 * Public inputs shared by the setters and callProcedure. Each test case overwrites all of them
	 * before the call, and after it they are printed again as the expected values.
	 */
	public String m_st;
	public boolean m_boolean;
	public byte m_byt;
	public short m_short;
	public int m_int;
	public long m_long;
	public float m_flot;
	public double m_doub;
	public BigDecimal m_bigdec;
	public byte [] m_bytes;
	public Date m_date;
	public Time m_time;
	public Timestamp m_ts;

    private String url;
    private String username;
    private String password;
    private String driver;
    /**
     * Advanced by execute once per case, so the cases are numbered 1, 2 and 3 under testNo.
     */
    private int caseNo=1;
    private int testNo=80121;
    /**
     * Shared by every method. It stays null if the constructor fails, and later calls then throw
     * NullPointerException into execute's outer handler.
     */
    private Connection con;
    private Statement stmt;

    public tst80121()
    {
        // The list is read by position: driver class at 0, URL at 1, user at 2, password at 3.
        String[] list=Common.getList();
        driver=list[0];
        url=list[1];
        username=list[2];
        password=list[3];
        try 
        {
            // Loads the driver class so DriverManager can find it. A missing class lands in the
            // generic catch below.
            Class.forName(driver);
            con=DriverManager.getConnection(url,username,password);
            System.out.println("connected to database.");
            stmt=con.createStatement();
        }
        catch(SQLException sql)
        {
            System.out.println(sql.getMessage());
            System.out.println(sql.getSQLState());
            System.out.println(sql.getErrorCode());
            
            // After reporting FAILED, the constructor still returns normally, leaving con and stmt
            // null.
            Common.printStatus("FAILED");
        }
        catch(Exception e)
        {
            System.out.println(e);
            
            Common.printStatus("FAILED");
        }
    }

	
	public void execute()
	{
		try
		{
			// Dropping first stops the create from colliding with procedures left by an earlier
			// run. Drop errors are only printed, so a first run, where the procedures don't exist
			// yet, carries on.
			dropProcedure();
			createProcedure();
			
			//Test Input Parameter with normal value
			Common.printTestNo(caseNo++,testNo);
			Common.printTest("CallableStatement","Normal Values");
			setNormalValues();
			try
			{
				callProcedure();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			//Test Input Parameters with minimum value
			Common.printTestNo(caseNo++,testNo);
			Common.printTest("CallableStatement", "Minimum Values");
			// The setter must run before callProcedure, because callProcedure binds whatever the
			// m_ fields hold at that moment.
			setMinValues();
			callProcedure();
			
			//Test Input Parameter with maximum value
			Common.printTestNo(caseNo++,testNo);
			Common.printTest("CallableStatement", "Maximum Values");
			setMaxValues();
			callProcedure();
		
			// Runs only if no exception escapes the three cases; otherwise the outer catch skips
			// it.
			dropProcedure();
		}
		catch(Exception e)
		{	
			System.out.println(e.getMessage());
		}	
	}
	
 
	/**
	 * Prepares one call per procedure and binds IN, OUT and INOUT slots by position. It executes
	 * all three calls, reads the OUT and INOUT values, then reads the single result row of each.
	 * It prints every group beside the m_ values it should equal.
	 */
	public void callProcedure()
	{
		try
		{
			// Initialised to null so that a failed prepareCall, whose catch only prints, leaves a
			// null reference. The first setString then throws NullPointerException to the outer
			// catch, ending this call.
			CallableStatement call1=null;
			CallableStatement call2=null;
			CallableStatement call3=null;
			try
			{
				//Prepare the Call to the procedure
				
				call1=con.prepareCall("CALL generalProc1(?,?,?,?,?,?,?,?,?,?,?,?)");
				// The placeholder counts, 12, 12 and 15, match the parameter counts of
				// generalProc1, generalProc2 and generalProc3 in createProcedure.
				call2=con.prepareCall("CALL generalProc2(?,?,?,?,?,?,?,?,?,?,?,?)");
				call3=con.prepareCall("CALL generalProc3(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			}
			catch (SQLException sqlex)
			{
				sqlex.printStackTrace();
				System.out.println("Message : " + sqlex.getMessage());
				System.out.println("SQLState: " + sqlex.getSQLState());
				System.out.println("Vendor  : " + sqlex.getErrorCode());
				System.out.println("FAILED");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			/****************************************************************
			* The Order of Methods to be called for IN parameters:
			* setString(),setBoolean(),setByte(),setShort(),setInt(),
			* setLong(),setFloat(),setDouble(),setBigDecimal(),setBytes()
			* setDate(),setTime(),setTimestamp()
			*****************************************************************/
			
		    //Set the Input Variables  according  to Order of Callable Stmt sample
			
			call1.setString(1,m_st);//SQL_VARCHAR
			// Indices 1 to 4 are generalProc1's four IN parameters, in declaration order.
			call1.setBoolean(2,m_boolean);//SQL_BIT
			call1.setByte(3,m_byt);//SQL_TINYINT
			call1.setShort(4,m_short);
			
			call2.setInt(1,m_int);//SQL_INTEGER
			call2.setLong(2,m_long);//SQL_BIGINT
			call2.setFloat(3,m_flot);//SQL_REAL
			call2.setDouble(4,m_doub);//SQL_DOUBLE
			
			// generalProc3 has five IN parameters, so its IN slots run from 1 to 5.
			call3.setBigDecimal(1,m_bigdec);//SQL_NUMERIC
			call3.setBytes(2,m_bytes);//SQL_VARBINARY
			call3.setDate(3,m_date);//SQL_DATE
			call3.setTime(4,m_time);//SQL_TIME
			call3.setTimestamp(5,m_ts);//SQL_TIMESTAMP
			
/***************************************************************************
* The Order of Methods to be called for OUT parameters:
* registerOutParameter(index,java.sql.Types.VARCHAR), 
* registerOutParameter(index,java.sql.Types.BIT), 	
* registerOutParameter(index,java.sql.Types.TINYINT),	
* registerOutParameter(index,java.sql.Types.SMALLINT)
*
* registerOutParameter(index,java.sql.Types.INTEGER),
* registerOutParameter(index,java.sql.Types.BIGINT),	
* registerOutParameter(index,java.sql.Types.REAL),	
* registerOutParameter(index,java.sql.Types.DOUBLE)
*
* registerOutParameter(index,java.sql.Types.NUMERIC),
* registerOutParameter(index,java.sql.Types.VARBINARY),	
* registerOutParameter(index,java.sql.Types.DATE),
* registerOutParameter(index,java.sql.Types.TIME),
* registerOutParameter(index,java.sql.Types.TIMESTAMP)
****************************************************************************/
			call1.registerOutParameter(5,Types.VARCHAR);	
			call1.registerOutParameter(6,Types.BIT);
			call1.registerOutParameter(7,Types.TINYINT);
			call1.registerOutParameter(8,Types.SMALLINT);
			
			// Each procedure declares its OUT parameters right after its IN ones, so for the first
			// two procedures OUT slots are 5 to 8.
			call2.registerOutParameter(5,Types.INTEGER);
			call2.registerOutParameter(6,Types.BIGINT);
			call2.registerOutParameter(7,Types.REAL);
			call2.registerOutParameter(8,Types.DOUBLE);
			
			// generalProc3 has five IN parameters, so its OUT slots start at 6 and run to 10.
			call3.registerOutParameter(6,Types.NUMERIC);
			call3.registerOutParameter(7,Types.VARBINARY);
			call3.registerOutParameter(8,Types.DATE);
			call3.registerOutParameter(9,Types.TIME);
			call3.registerOutParameter(10,Types.TIMESTAMP);
			
/**************************************************************************
* The Order of Methods to be called for INOUT parameters:
* setString(),setBoolean(),setByte(),setShort(),setInt(),
* setLong(),setFloat(),setDouble(),setBigDecimal(),setBytes(),
* setDate(),setTime(),setTimestamp()
***************************************************************************/
		 
			//Set the INOUT parameters to the same values as the IN parameters
			call1.setString(9,m_st);
			call1.setBoolean(10,m_boolean);
			call1.setByte(11,m_byt);
			call1.setShort(12,m_short);
			// Registering an index that was already bound makes it INOUT. The procedures never
			// assign INOUT parameters, so these should come back equal to the bound values.
			call1.registerOutParameter(9,Types.VARCHAR);
			call1.registerOutParameter(10,Types.BIT);
			call1.registerOutParameter(11,Types.TINYINT);
			call1.registerOutParameter(12,Types.SMALLINT);
			
			call2.setInt(9,m_int);
			call2.setLong(10,m_long);
			call2.setFloat(11,m_flot);
			call2.setDouble(12,m_doub);
			call2.registerOutParameter(9,Types.INTEGER);
			call2.registerOutParameter(10,Types.BIGINT);
			call2.registerOutParameter(11,Types.REAL);
			call2.registerOutParameter(12,Types.DOUBLE);
				
			// generalProc3's INOUT slots are 11 to 15, after its ten IN and OUT slots.
			call3.setBigDecimal(11,m_bigdec);
			call3.setBytes(12,m_bytes);
			call3.setDate(13,m_date);
			call3.setTime(14,m_time);
			call3.setTimestamp(15,m_ts);
			call3.registerOutParameter(11,Types.NUMERIC);
			call3.registerOutParameter(12,Types.VARBINARY);
			call3.registerOutParameter(13,Types.DATE);
			call3.registerOutParameter(14,Types.TIME);
			call3.registerOutParameter(15,Types.TIMESTAMP);
			
			// All three calls execute before any getter runs. OUT and INOUT values can only be
			// read after execution, and each procedure inserts exactly one row into its result.
			ResultSet rs1=call1.executeQuery();
			ResultSet rs2=call2.executeQuery();
			ResultSet rs3=call3.executeQuery();
			
			java.lang.String x1=call1.getString(5);
			boolean x2=call1.getBoolean(6);
			byte x3=call1.getByte(7);
			short x4=call1.getShort(8);
			
			int x5=call2.getInt(5);
			long x6=call2.getLong(6);
			float x7=call2.getFloat(7);
			double x8=call2.getDouble(8);
			
			// Uses the deprecated getBigDecimal overload that takes a scale, here 10 decimal
			// places; the same scale is used for the INOUT and result-set reads.
			java.math.BigDecimal x9=call3.getBigDecimal(6,10);/*,scale */
			byte[] x10=call3.getBytes(7);
			java.sql.Date x11=call3.getDate(8);
			java.sql.Time x12=call3.getTime(9);
			java.sql.Timestamp x13=call3.getTimestamp(10);
						
			java.lang.String x14=call1.getString(9);
			boolean x15=call1.getBoolean(10);
			byte x16=call1.getByte(11);
			short x17=call1.getShort(12);
		
			int x18=call2.getInt(9);
			long x19=call2.getLong(10);
			float x20=call2.getFloat(11);
			double x21=call2.getDouble(12);
	
			java.math.BigDecimal x22=call3.getBigDecimal(11,10);/*,scale */
			byte[] x23=call3.getBytes(12);
			java.sql.Date x24=call3.getDate(13);
			java.sql.Time x25=call3.getTime(14);
			java.sql.Timestamp x26=call3.getTimestamp(15);
				
			// Output order is OUT values, expected values, INOUT values, expected values. Byte
			// arrays are printed one element per line because an array's toString shows no
			// contents.
			System.out.println("\nThe Result of OUT values are \n"+x1+"\n"+x2+"\n"+x3+"\n"+x4+"\n"
			+x5+"\n"+x6+"\n"+x7+"\n"+x8+"\n"+x9.toString());
			
			for(int i=0;i<x10.length;i++)System.out.println(x10[i]);
			
			System.out.println(x11.toString()+"\n"+x12.toString()+"\n"+x13.toString());
			
			System.out.println("\nThe Result of OUT values Expected \n"+m_st+"\n"+m_boolean+"\n"+
			m_byt+"\n"+m_short+"\n"+m_int+"\n"+m_long+"\n"+m_flot+"\n"+m_doub+"\n"+m_bigdec.toString());
			
			for(int i=0;i<m_bytes.length;i++)System.out.println(m_bytes[i]);
			
			System.out.println(m_date.toString()+"\n"+m_time.toString()+"\n"+m_ts.toString());
			
			System.out.println("\nThe Result of INOUT values are \n"+x14+"\n"+x15+"\n"+x16+"\n"+x17+"\n"
			+x18+"\n"+x19+"\n"+x20+"\n"+x21+"\n"+x22.toString());
			
			for(int i=0;i<x23.length;i++)System.out.println(x23[i]);
			
			System.out.println(x24.toString()+"\n"+x25.toString()+"\n"+x26.toString());
			
			System.out.println("\nThe Result of INOUT values Expected \n"+m_st+"\n"+m_boolean+"\n"+
			m_byt+"\n"+m_short+"\n"+m_int+"\n"+m_long+"\n"+m_flot+"\n"+m_doub+"\n"+m_bigdec.toString());
			
			for(int i=0;i<m_bytes.length;i++)System.out.println(m_bytes[i]);
			
			System.out.println(m_date.toString()+"\n"+m_time.toString()+"\n"+m_ts.toString());
			
			// The return value of next() is ignored. Each procedure inserts a single row, so one
			// call positions every cursor on its only row.
			rs1.next();
			rs2.next();
			rs3.next();
			
			// Columns 1 to 4 of rs1 hold the IN values and 5 to 8 the INOUT values, following the
			// SQLResultSet.set order in generalProc1.
			java.lang.String r1=rs1.getString(1);
			boolean r2=rs1.getBoolean(2);
			byte r3=rs1.getByte(3);
			short r4=rs1.getShort(4);
			
			int r5=rs2.getInt(1);
			long r6=rs2.getLong(2);
			float r7=rs2.getFloat(3);
			double r8=rs2.getDouble(4);
			
			// rs3 has ten columns: IN values in 1 to 5 and INOUT values in 6 to 10. They are read
			// with the same scale of 10 as the parameters.
			java.math.BigDecimal r9=rs3.getBigDecimal(1,10);/*,scale */
			byte[] r10=rs3.getBytes(2);
			java.sql.Date r11=rs3.getDate(3);
			java.sql.Time r12=rs3.getTime(4);
			java.sql.Timestamp r13=rs3.getTimestamp(5);
			
			java.lang.String r14=rs1.getString(5);
			boolean r15=rs1.getBoolean(6);
			byte r16=rs1.getByte(7);
			short r17=rs1.getShort(8);
			
			int r18=rs2.getInt(5);
			long r19=rs2.getLong(6);
			float r20=rs2.getFloat(7);
			double r21=rs2.getDouble(8);
			
			java.math.BigDecimal r22=rs3.getBigDecimal(6,10);/*,scale */
			byte[] r23=rs3.getBytes(7);
			java.sql.Date r24=rs3.getDate(8);
			java.sql.Time r25=rs3.getTime(9);
			java.sql.Timestamp r26=rs3.getTimestamp(10);
			
			System.out.println("\nThe Result obtained from ResultSet are \n"+r1+"\n"+r2+"\n"+r3+"\n"+r4+"\n"
			+r5+"\n"+r6+"\n"+r7+"\n"+r8+"\n"+r9.toString());
			
			for(int i=0;i<r10.length;i++)System.out.println(r10[i]);
			
			System.out.println(r11.toString()+"\n"+r12.toString()+"\n"+r13.toString()+"\n"+
			r14+"\n"+r15+"\n"+r16+"\n"+r17+"\n"+r18+"\n"+r19+"\n"+r20+"\n"+r21+"\n"+r22.toString());
			
			for(int i=0;i<r23.length;i++)System.out.println(r23[i]);
			
			System.out.println(r24.toString()+"\n"+r25.toString()+"\n"+r26.toString());
			
			// The expected values are printed twice, once for the IN-derived columns and once for
			// the INOUT-derived ones, because both were bound from the same fields.
			System.out.println("\nThe Result Expected from the ResultSet\n"+m_st+"\n"+m_boolean+"\n"+
			m_byt+"\n"+m_short+"\n"+m_int+"\n"+m_long+"\n"+m_flot+"\n"+m_doub+"\n"+m_bigdec.toString());
			
			for(int i=0;i<m_bytes.length;i++)System.out.println(m_bytes[i]);
			
			System.out.println(m_date.toString()+"\n"+m_time.toString()+"\n"+m_ts.toString()+"\n"
			+m_st+"\n"+m_boolean+"\n"+m_byt+"\n"+m_short+"\n"+m_int+"\n"+m_long+"\n"+m_flot+"\n"
			+m_doub+"\n"+m_bigdec.toString());
			
			for(int i=0;i<m_bytes.length;i++)System.out.println(m_bytes[i]);
			
			System.out.println(m_date.toString()+"\n"+m_time.toString()+"\n"+m_ts.toString());
		}
		catch (SQLException sqlex)
		{
			// SQL failures from binding, execution or reading end the whole call. Nothing after
			// the failing step is printed for this case.
			sqlex.printStackTrace();
			System.out.println("Message : " + sqlex.getMessage());
			System.out.println("SQLState: " + sqlex.getSQLState());
			System.out.println("Vendor  : " + sqlex.getErrorCode());
			System.out.println("FAILED");
		}	
		catch(Exception ex)
		{
			ex.printStackTrace();
			System.out.println(ex);
		}
	}
	
	/**
	 * Worked example of the deprecated constructors, which take the year minus 1900 and a
	 * zero-based month: Date(100,5,5) is 2000-06-05, and Timestamp(100,0,1,10,10,10,10000000) is
	 * 2000-01-01 10:10:10.01, since 10000000 ns is 0.01 s.
	 */
	public void setNormalValues()
	{
		m_st="JDBC";
	    m_boolean=true;
	    m_byt=100;
	    m_short=1000;
	   	m_int=10000;
	   	m_long=1000000;
	   	m_flot=(float)1000.99;
	   	m_doub=10000000.99999;
	   	// new BigDecimal(double) keeps the exact binary value of the double, so it prints many
	   	// more digits than 10000000.99999.
	   	m_bigdec=new BigDecimal(m_doub);
	   	m_bytes=new byte[5];
	   	// Fills the five bytes with i+10, giving 10, 11, 12, 13, 14.
	   	for(int i=0;i<m_bytes.length;i++)m_bytes[i]=(byte)(i+10);
	   	m_date=new Date(100,5,5);
	    m_time=new Time(10,10,10);
	    m_ts=new Timestamp(100,0,1,10,10,10,10000000);

	  	System.out.println("The MAX values set are\n"+"String="+m_st+"\n"+"Boolean="+
		m_boolean+"\n"+"Byte="+m_byt+"\n"+"Short="+m_short+"\n"+"Integer="+m_int+"\n"+
		"Long="+m_long+"\n"+"Float="+m_flot+"\n"+"Double="+m_doub+"\n"+"BigDecimal="+
		m_bigdec.toString());
		
		System.out.println("Binary values are");
		for(int i=0;i<m_bytes.length;i++)System.out.println(m_bytes[i]);
		
		System.out.println("Date="+m_date.toString()+"\n"+"Time="+m_time.toString()+"\n"+
		"Timestamp="+m_ts.toString());
	}
	
	/**
	 * Sets the lowest value of each integer type. Only two bytes, 10 and 11, are used.
	 */
	public void setMinValues()
	{
		m_st="JDBC";
	    m_boolean=true;
	    m_byt=-128;
	    m_short=-32768;
	   	m_int=Integer.MIN_VALUE;
	   	m_long=Long.MIN_VALUE;
	   	// Float.MIN_VALUE and Double.MIN_VALUE are the smallest positive values, not the most
	   	// negative ones, so these exercise tiny magnitudes.
	   	m_flot=Float.MIN_VALUE;
	   	m_doub=Double.MIN_VALUE;
	   	// Built from a long, so the value is exact: -9223372036854775808.
	   	m_bigdec=new BigDecimal(Long.MIN_VALUE);
	   	m_bytes=new byte[2];
	   	for(int i=0;i<m_bytes.length;i++)m_bytes[i]=(byte)(i+10);
	   	// Date(1,0,1) is 1901-01-01. Timestamp(0,0,0,...) asks for day 0 of January 1900, which
	   	// the lenient constructor rolls back to 1899-12-31 00:00:00.
	   	m_date=new Date(1,0,1);
	    m_time=new Time(0,0,0);
	    m_ts=new Timestamp(0,0,0,0,0,0,0);

	  	System.out.println("The MAX values set are\n"+"String="+m_st+"\n"+"Boolean="+
		m_boolean+"\n"+"Byte="+m_byt+"\n"+"Short="+m_short+"\n"+"Integer="+m_int+"\n"+
		"Long="+m_long+"\n"+"Float="+m_flot+"\n"+"Double="+m_doub+"\n"+"BigDecimal="+
		m_bigdec.toString());
		
		System.out.println("Binary values are");
		for(int i=0;i<m_bytes.length;i++)System.out.println(m_bytes[i]);
		
		System.out.println("Date="+m_date.toString()+"\n"+"Time="+m_time.toString()+"\n"+
		"Timestamp="+m_ts.toString());
	}
	
	/**
	 * Sets the highest value of each integer type and double, and fills ten bytes, 10 through 19,
	 * which fit VARBINARY(50).
	 */
	public void setMaxValues()
	{
		m_st="JDBC";
	    m_boolean=true;
	    m_byt=127;
	    m_short=32767;
	   	m_int=Integer.MAX_VALUE;
	   	m_long=Long.MAX_VALUE;
	   	m_flot=(float)3.44;
	   	m_doub=Double.MAX_VALUE;
	   	// Long.MAX_VALUE converted exactly: 9223372036854775807.
	   	m_bigdec=new BigDecimal(Long.MAX_VALUE);
	   	m_bytes=new byte[10];
	   	for(int i=0;i<m_bytes.length;i++)m_bytes[i]=(byte)(i+10);
	   	// The year argument is offset by 1900, so 1990 gives year 3890, on 31 December.
	   	m_date=new Date(1990,11,31);
	    m_time=new Time(23,26,50);
	    // The constructor normalises out-of-range fields: 24:60:60 on 2000-12-31 is 25 h 1 min 0 s
	    // into that day, so the value becomes 2001-01-01 01:01:00.009.
	    m_ts=new Timestamp(100,11,31,24,60,60,9000000);

	  	System.out.println("The MAX values set are\n"+"String="+m_st+"\n"+"Boolean="+
		m_boolean+"\n"+"Byte="+m_byt+"\n"+"Short="+m_short+"\n"+"Integer="+m_int+"\n"+
		"Long="+m_long+"\n"+"Float="+m_flot+"\n"+"Double="+m_doub+"\n"+"BigDecimal="+
		m_bigdec.toString());
		
		System.out.println("Binary values are");
		for(int i=0;i<m_bytes.length;i++)System.out.println(m_bytes[i]);
		
		System.out.println("Date="+m_date.toString()+"\n"+"Time="+m_time.toString()+"\n"+
		"Timestamp="+m_ts.toString());
	}

	/**
	 * Removes the three procedures. It is called before creation and again at the end of execute.
	 */
	public void dropProcedure() 
	{
		try
		{
			// With auto-commit on, each drop takes effect at once. If one drop fails, for example
			// because the procedure is absent, the remaining drops are skipped and auto-commit
			// stays on.
			con.setAutoCommit(true);
			Statement stmt=con.createStatement();
			stmt.execute("drop Procedure generalProc1");
			stmt.execute("drop Procedure generalProc2");
			stmt.execute("drop Procedure generalProc3");
			// Auto-commit is turned off so that createProcedure's explicit commit calls end each
			// create.
			con.setAutoCommit(false);	
		}
		catch (SQLException sqlex)
		{
			System.out.println("Message : " + sqlex.getMessage());
			System.out.println("SQLState: " + sqlex.getSQLState());
			System.out.println("Vendor  : " + sqlex.getErrorCode());
		}
	}
	
	/**
	 * Each procedure copies its IN parameters into result columns, then its INOUT parameters into
	 * the following columns. It inserts that one row and assigns each IN value to the matching OUT
	 * parameter. This one-row echo is what callProcedure reads and prints.
	 */
	public void createProcedure()
	{
		// generalProc1 covers VARCHAR(10), BIT, TINYINT and SMALLINT. The four-character string
		// "JDBC" used by every case fits VARCHAR(10).
		String s1="CREATE PROCEDURE generalProc1(IN varchar1 VARCHAR(10),\n"+
			"IN bit1 BIT,\n"+
			"IN tinyint1 TINYINT,\n"+
			"IN smallint1 SMALLINT,\n"+
			"OUT varchar2 VARCHAR(10),\n"+
			"OUT bit2 BIT,\n"+
			"OUT tinyint2 TINYINT,\n"+
			"OUT smallint2 SMALLINT,\n"+
			"INOUT varchar3 VARCHAR(10),\n"+
			"INOUT bit3 BIT,\n"+
			"INOUT tinyint3 TINYINT,\n"+
			"INOUT smallint3 SMALLINT)\n"+
			"RESULT(a1 VARCHAR(10),\n"+
			"a2 BIT,\n"+
			"a3 TINYINT,\n"+
			"a4 SMALLINT,\n"+
			"b1 VARCHAR(10),\n"+
			"b2 BIT,\n"+
			"b3 TINYINT,\n"+
			"b4 SMALLINT)\n"+
			"BEGIN\n"+
			"SQLResultSet.set(1,varchar1);\n"+
			"SQLResultSet.set(2,bit1);\n"+
			"SQLResultSet.set(3,tinyint1);\n"+
			"SQLResultSet.set(4,smallint1);\n"+
			"SQLResultSet.set(5,varchar3);\n"+
			"SQLResultSet.set(6,bit3);\n"+
			"SQLResultSet.set(7,tinyint3);\n"+
			"SQLResultSet.set(8,smallint3);\n"+
			"SQLResultSet.insert();\n"+
			"varchar2=varchar1;\n"+
			"bit2=bit1;\n"+
			"tinyint2=tinyint1;\n"+
			"smallint2=smallint1;\n"+
			"END";
		
		// generalProc2 covers INTEGER, BIGINT, REAL and DOUBLE PRECISION, matching the setInt,
		// setLong, setFloat and setDouble bindings.
		String s2="CREATE PROCEDURE generalProc2(IN integer1 INTEGER,\n"+
			"IN bigint1 BIGINT,\n"+
			"IN real1 REAL,\n"+
			"IN double1 DOUBLE PRECISION,\n"+
			"OUT integer2 INTEGER,\n"+
			"OUT bigint2 BIGINT,\n"+
			"OUT real2 REAL,\n"+
			"OUT double2 DOUBLE PRECISION,\n"+
			"INOUT integer3 INTEGER,\n"+
			"INOUT bigint3 BIGINT,\n"+
			"INOUT real3 REAL,\n"+
			"INOUT double3 DOUBLE PRECISION)\n"+
			"RESULT(a5 INTEGER,\n"+
			"a6 BIGINT,\n"+
			"a7 REAL,\n"+
			"a8 DOUBLE PRECISION,\n"+
			"b5 INTEGER,\n"+
			"b6 BIGINT,\n"+
			"b7 REAL,\n"+
			"b8 DOUBLE PRECISION)\n"+
			"BEGIN\n"+
			"SQLResultSet.set(1,integer1);\n"+
			"SQLResultSet.set(2,bigint1);\n"+
			"SQLResultSet.set(3,real1);\n"+
			"SQLResultSet.set(4,double1);\n"+
			"SQLResultSet.set(5,integer3);\n"+
			"SQLResultSet.set(6,bigint3);\n"+
			"SQLResultSet.set(7,real3);\n"+
			"SQLResultSet.set(8,double3);\n"+
			"SQLResultSet.insert();\n"+
			"integer2=integer1;\n"+
			"bigint2=bigint1;\n"+
			"real2=real1;\n"+
			"double2=double1;\n"+
			"END";
		
		// generalProc3 covers NUMERIC without a stated precision, VARBINARY(50), DATE, TIME and
		// TIMESTAMP. Its five types give it fifteen parameters and ten result columns.
		String s3="CREATE PROCEDURE generalProc3(IN numeric1 NUMERIC,\n"+
			"IN varbinary1 VARBINARY(50),\n"+
			"IN date1 DATE,\n"+
			"IN time1 TIME,\n"+
			"IN timestamp1 TIMESTAMP,\n"+
			"OUT numeric2 NUMERIC,\n"+
			"OUT varbinary2 VARBINARY(50),\n"+
			"OUT date2 DATE,\n"+
			"OUT time2 TIME,\n"+
			"OUT timestamp2 TIMESTAMP,\n"+
			"INOUT numeric3 NUMERIC,\n"+
			"INOUT varbinary3 VARBINARY(50),\n"+
			"INOUT date3 DATE,\n"+
			"INOUT time3 TIME,\n"+
			"INOUT timestamp3 TIMESTAMP)\n"+
			"RESULT(a9  NUMERIC,\n"+
			"a10 VARBINARY(50),\n"+
			"a11 DATE,\n"+
			"a12 TIME,\n"+
			"a13 TIMESTAMP,\n"+
			"b9 NUMERIC,\n"+
			"b10 VARBINARY(50),\n"+
			"b11 DATE,\n"+
			"b12 TIME,\n"+
			"b13 TIMESTAMP)\n"+
			"BEGIN\n"+
			"SQLResultSet.set(1,numeric1);\n"+
			"SQLResultSet.set(2,varbinary1);\n"+
			"SQLResultSet.set(3,date1);\n"+
			"SQLResultSet.set(4,time1);\n"+
			"SQLResultSet.set(5,timestamp1);\n"+
			"SQLResultSet.set(6,numeric3);\n"+
			"SQLResultSet.set(7,varbinary3);\n"+
			"SQLResultSet.set(8,date3);\n"+
			"SQLResultSet.set(9,time3);\n"+
			"SQLResultSet.set(10,timestamp3);\n"+
			"SQLResultSet.insert();\n"+
			"numeric2=numeric1;\n"+
			"varbinary2=varbinary1;\n"+
			"date2=date1;\n"+
			"time2=time1;\n"+
			"timestamp2=timestamp1;\n"+
			"END";
		
		// Each create has its own try, so if one fails the others are still attempted. Each is
		// committed separately.
		try
		{
			Statement stmt=con.createStatement();
			stmt.execute(s1);
			con.commit();
		}
		catch (SQLException sqlex)
		{
			System.out.println("Message : " + sqlex.getMessage());
			System.out.println("SQLState: " + sqlex.getSQLState());
			System.out.println("Vendor  : " + sqlex.getErrorCode());
		}
		try
		{
			Statement stmt=con.createStatement();
			stmt.execute(s2);
			con.commit();
		}
		catch (SQLException sqlex)
		{
			System.out.println("Message : " + sqlex.getMessage());
			System.out.println("SQLState: " + sqlex.getSQLState());
			System.out.println("Vendor  : " + sqlex.getErrorCode());
		}
		try
		{
			Statement stmt=con.createStatement();
			stmt.execute(s3);
			con.commit();
		}
		catch (SQLException sqlex)
		{
			System.out.println("Message : " + sqlex.getMessage());
			System.out.println("SQLState: " + sqlex.getSQLState());
			System.out.println("Vendor  : " + sqlex.getErrorCode());
		}
		
	}

	/**
	 * Runs the whole suite on one new instance; the constructor must connect before execute uses
	 * con.
	 */
	public static void main(String[] arg)
	{
		new tst80121().execute();
	}

}
