/*
 * Builds a sequence definition script and a matching drop script from system properties and writes
 * both to files in the working directory. main checks the properties and picks a constructor by
 * whether minValue and maxValue are both given. Each constructor stores the settings in
 * sequenceMap and then, for client type 4GL or SQL, calls the matching create method. That method
 * appends clauses to the shared sequence buffer and writes it with printCreateSequence.
 * printDropSequence then replaces the buffer with the drop text, so those two calls must stay in
 * that order.
 */
package jdbc.sequence;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class SequenceGenerator
{
	/**
	 * Stores all six settings, so sequenceMap holds six entries and the create methods emit min
	 * and max clauses. sequenceMap and sequence are set by their declarations before this body
	 * runs. Any clientType other than 4GL or SQL stores the settings and writes no file.
	 */
	public SequenceGenerator(String sequenceName, long startValue, long increment, long minValue, long maxValue, String cycle, String clientType)
	{
		sequenceMap.put("sequenceName", sequenceName);
		sequenceMap.put("startValue", new Long(startValue));
		sequenceMap.put("increment", new Long(increment));
		sequenceMap.put("minValue", new Long(minValue));
		sequenceMap.put("maxValue", new Long(maxValue));
		sequenceMap.put("cycle", cycle);

		System.out.println("In constructor client type " + clientType);
		if (clientType.equals("4GL"))
		{
			// call the 4GL specific gen method
			this.create4GLSequence();

		}
		else if (clientType.equals("SQL"))
		{
			// call the SQL specific gen method
			this.createSQLSequence();
		}
	}

	/**
	 * Leaves minValue and maxValue out of sequenceMap, so the map holds four entries and the
	 * create methods skip those clauses.
	 */
	public SequenceGenerator(String sequenceName, long startValue, long increment, String cycle, String clientType)
	{
		sequenceMap.put("sequenceName", sequenceName);
		sequenceMap.put("startValue", new Long(startValue));
		sequenceMap.put("increment", new Long(increment));
		sequenceMap.put("cycle", cycle);

		if (clientType.equals("4GL"))
		{
			// call the 4GL specific gen method
			this.create4GLSequence();

		}
		else if (clientType.equals("SQL"))
		{
			// call the SQL specific gen method
			this.createSQLSequence();
		}
	}

	/**
	 * Emits the quoted name and then one option per line, in the fixed order INITIAL, INCREMENT,
	 * MIN-VAL, MAX-VAL, CYCLE-ON-LIMIT.
	 */
	public void create4GLSequence()
	{
		// The count includes sequenceName, so after the decrement at each option it reaches 1
		// exactly at the last option present, which gets no trailing newline. With six entries it
		// runs 5, 4, 3, 2, 1; with four entries it runs 3, 2, 1 and ends on the cycle line.
		int parameterCount = sequenceMap.size();

		sequence.append("ADD SEQUENCE ");
		sequence.append("\"" + (String) sequenceMap.get("sequenceName") + "\"\n");

		if (sequenceMap.containsKey("startValue"))
		{
			sequence.append("INITIAL ");
			this.addStartValue();
			if ((--parameterCount) != 1)
			{
				this.addCRLF();
			}
		}

		if (sequenceMap.containsKey("increment"))
		{
			sequence.append("INCREMENT ");
			this.addIncrement();
			if ((--parameterCount) != 1)
			{
				this.addCRLF();
			}
		}

		if (sequenceMap.containsKey("minValue"))
		{
			sequence.append("MIN-VAL ");
			this.addMinValue();
			if ((--parameterCount) != 1)
			{
				this.addCRLF();
			}
		}

		if (sequenceMap.containsKey("maxValue"))
		{
			sequence.append("MAX-VAL ");
			this.addMaxValue();
			if ((--parameterCount) != 1)
			{
				this.addCRLF();
			}
		}

		if (sequenceMap.containsKey("cycle"))
		{
			sequence.append("CYCLE-ON-LIMIT ");
			String cycleValue = (String) sequenceMap.get("cycle");

			// Only the exact text true turns cycling on; any other value, such as TRUE or yes,
			// writes no.
			if (cycleValue.equals("true"))
				sequence.append("yes");
			else
				sequence.append("no");

			if ((--parameterCount) != 1)
			{
				this.addCRLF();
			}
		}

		// Two newlines separate the last option line from the fixed trailer lines.
		this.sequence.append("\n\n.\nPSC\ncpstream=ibm850");

		// Write the create and drop scripts to files
		this.printCreateSequence("4GL");
		this.printDropSequence("4GL", (String) sequenceMap.get("sequenceName"));
		// printDropSequence has already replaced the buffer with the drop text, so this discards
		// it, and any later append on this object would meet a null buffer.
		this.sequence = null;
	}

	/**
	 * For name S, start 10, increment 2 and cycle false, the text is CREATE SEQUENCE S, then START
	 * WITH 10, and INCREMENT BY 2, on their own lines, then NOCYCLE; followed by a blank line and
	 * commit work;.
	 */
	public void createSQLSequence()
	{
		int parameterCount = sequenceMap.size();

		sequence.append("CREATE SEQUENCE ");
		sequence.append((String) sequenceMap.get("sequenceName"));
		// The newline after the name is added only when a clause follows; both constructors put at
		// least four entries in the map.
		if (parameterCount != 1)
		{
			this.sequence.append("\n");
		}

		if (sequenceMap.containsKey("startValue"))
		{
			sequence.append("START WITH ");
			this.addStartValue();
			if ((--parameterCount) != 1)
			{
				this.addCommaCRLF();
			}
		}

		if (sequenceMap.containsKey("increment"))
		{
			sequence.append("INCREMENT BY ");
			this.addIncrement();
			if ((--parameterCount) != 1)
			{
				this.addCommaCRLF();
			}
		}

		if (sequenceMap.containsKey("minValue"))
		{
			sequence.append("MINVALUE ");
			this.addMinValue();
			if ((--parameterCount) != 1)
			{
				this.addCommaCRLF();
			}
		}

		if (sequenceMap.containsKey("maxValue"))
		{
			sequence.append("MAXVALUE ");
			this.addMaxValue();
			if ((--parameterCount) != 1)
			{
				this.addCommaCRLF();
			}
		}

		if (sequenceMap.containsKey("cycle"))
		{
			String cycleValue = (String) sequenceMap.get("cycle");

			if (cycleValue.equals("true"))
				sequence.append("CYCLE");
			else
				sequence.append("NOCYCLE");

			if ((--parameterCount) != 1)
			{
				this.addCommaCRLF();
			}
		}

		this.sequence.append(";");

		this.sequence.append("\n\ncommit work;");

		// Write the create and drop scripts to files
		this.printCreateSequence("SQL");
		this.printDropSequence("SQL", (String) sequenceMap.get("sequenceName"));
	}

	public void addIncrement()
	{
		Long incrementValue = (Long) sequenceMap.get("increment");

		// An increment of zero is written as 1, so the script never sets a zero step; Long.equals
		// compares values, so any zero Long matches ZERO.
		if (!ZERO.equals(incrementValue))
			this.sequence.append(incrementValue.toString());
		else
			this.sequence.append("1");

	}

	public void addStartValue()
	{
		Long startValueValue = (Long) sequenceMap.get("startValue");

		this.sequence.append(startValueValue.toString());

	}

	public void addMinValue()
	{
		Long minValueValue = (Long) sequenceMap.get("minValue");

		this.sequence.append(minValueValue.toString());

	}

	public void addMaxValue()
	{
		Long maxValueValue = (Long) sequenceMap.get("maxValue");

		this.sequence.append(maxValueValue.toString());

	}

	public void addCommaCRLF()
	{
		this.sequence.append(", \n");
	}

	public void addCRLF()
	{
		this.sequence.append("\n");
	}

	/**
	 * Writes the current buffer to createSequence.sql or createSequence.df in the working
	 * directory, replacing any existing file; an unrecognized client type gives a file named
	 * createSequence with no suffix.
	 */
	public void printCreateSequence(String clientType)
	{

		FileOutputStream fout = null;
		PrintStream pout = null;
		String suffix = "";
		if (clientType.equals("SQL"))
			suffix = ".sql";
		else if (clientType.equals("4GL"))
			suffix = ".df";

		// FileOutputStream reports a file it cannot open as FileNotFoundException, a kind of
		// IOException, so that case ends the whole program with status IOEXCEPTION instead of
		// returning.
		try
		{
			fout = new FileOutputStream("createSequence" + suffix);
			pout = new PrintStream(fout);

			pout.println(this.sequence.toString());

		}
		catch (IOException ioe)
		{
			System.err.println("SEQUENCE:: Exception while printing sequence file createSequenceFile." + suffix);
			System.err.println(ioe.getMessage());
			System.err.println(ioe.getCause());
			System.exit(IOEXCEPTION);
		}
		finally
		{
			try
			{
				fout.close();
				pout.close();
			}
			catch (IOException ioe)
			{
			}
		}
	}

	/**
	 * Gives sequence a fresh buffer, discarding the create text, then writes a drop statement and
	 * a commit to dropSequence plus the suffix set below. The 4GL form qualifies the name with the
	 * pub schema.
	 */
	public void printDropSequence(String clientType, String sequenceName)
	{
		String suffix = "";

		this.sequence = new StringBuffer();

		if (clientType.equals("SQL"))
		{
			this.sequence.append("DROP SEQUENCE " + sequenceName + ";");

			this.sequence.append("\n\ncommit work;");

			suffix = ".sql";
		}
		else if (clientType.equals("4GL"))
		{
			this.sequence.append("DROP SEQUENCE pub." + sequenceName + ";");

			this.sequence.append("\n\ncommit work;");

			suffix = ".sql";
		}

		FileOutputStream fout = null;
		PrintStream pout = null;

		try
		{
			fout = new FileOutputStream("dropSequence" + suffix);
			pout = new PrintStream(fout);

			pout.println(this.sequence.toString());

		}
		catch (IOException ioe)
		{
			System.err.println("SEQUENCE:: Exception while printing sequence drop file dropSequence." + suffix);
			System.err.println(ioe.getMessage());
			System.err.println(ioe.getCause());
			System.exit(IOEXCEPTION);
		}
		finally
		{
			try
			{
				fout.close();
				pout.close();
			}
			catch (IOException ioe)
			{
			}
		}
	}

	/**
	 * Reads settings from system properties, for example -DsequenceName=S -DstartValue=1
	 * -Dincrement=1 -Dcycle=false -DclientType=SQL. It throws IllegalArgumentException for a
	 * missing mandatory value or for text that Long.parseLong rejects.
	 */
	public static void main(String[] args)
	{
		String sequenceName = null;
		String startValueTxt = null;
		String incrementTxt = null;
		String minValueTxt = null;
		String maxValueTxt = null;
		String cycle = null;
		String clientType = null;

		sequenceName = System.getProperty("sequenceName");
		startValueTxt = System.getProperty("startValue");
		incrementTxt = System.getProperty("increment");
		minValueTxt = System.getProperty("minValue");
		maxValueTxt = System.getProperty("maxValue");
		cycle = System.getProperty("cycle");
		clientType = System.getProperty("clientType");

		SequenceGenerator sequenceGenerator = null;

		/* Check if the minimum required number of user parameters is provided */
		if (sequenceName == null)
			throw new IllegalArgumentException("SEQUENCE:: Sequence Name is a mandatory field");

		if (startValueTxt == null)
			throw new IllegalArgumentException("SEQUENCE:: startValue is a mandatory field");

		long startValue;
		try
		{
			startValue = Long.parseLong(startValueTxt);
		}
		catch (NumberFormatException nfe)
		{
			throw new IllegalArgumentException("SEQUENCE:: Illegal start value format");
		}

		if (incrementTxt == null)
			throw new IllegalArgumentException("SEQUENCE:: increment is a mandatory field");

		long increment;
		try
		{
			increment = Long.parseLong(incrementTxt);
		}
		catch (NumberFormatException nfe)
		{
			throw new IllegalArgumentException("SEQUENCE:: Invalid increment format");
		}

		if (cycle == null)
			throw new IllegalArgumentException("SEQUENCE:: cycle is a mandatory field");

		if (clientType == null)
			throw new IllegalArgumentException("SEQUENCE:: clientType is a mandatory field");

		// minValue and maxValue go together: both given selects the six-setting constructor,
		// neither selects the four-setting one, and just one is rejected.
		long minValue;
		long maxValue;

		/* Find if we have minValue/maxValue provided as user parameters */
		if ((minValueTxt != null) && (maxValueTxt != null))
		{
			try
			{
				minValue = Long.parseLong(minValueTxt);
				maxValue = Long.parseLong(maxValueTxt);
			}
			catch (NumberFormatException nfe)
			{
				throw new IllegalArgumentException("SEQUENCE:: Either Min Value or Max Value are an invalid value");
			}
			// Constructing the object writes the script files as a side effect; nothing else is
			// called on it.
			sequenceGenerator = new SequenceGenerator(sequenceName, startValue, increment, minValue, maxValue, cycle, clientType);
		}
		else
		/* There are no minValue/maxValue as user parameters, check if the contructor that has been used is correct */
		{
			if ((minValueTxt != null) || (maxValueTxt != null))
				throw new IllegalArgumentException("SEQUENCE:: Incorrect number of arguments for the contructors defined");
			else
				sequenceGenerator = new SequenceGenerator(sequenceName, startValue, increment, cycle, clientType);
		}

		// Exits with status 0 once the files are written; an I/O failure has already exited with
		// status 1 inside the print methods.
		System.exit(0);

	}

	/**
	 * Holds the settings under fixed key names; which keys are present decides which clauses the
	 * create methods emit.
	 */
	private Map sequenceMap = new HashMap();
	/**
	 * Shared output buffer: filled by a create method, written by printCreateSequence, then
	 * replaced by printDropSequence.
	 */
	private StringBuffer sequence = new StringBuffer();

	public static final Long ZERO = new Long(0L);
	public static final BigInteger maxValue = new BigInteger("9223372036854807");
	public static final BigInteger minValue = new BigInteger("-9223372036854775808");
	/**
	 * Process exit status used when a script file cannot be written.
	 */
	public static final int IOEXCEPTION = 1;

}
