package jdbc.jta;

import javax.transaction.xa.Xid;

/**
 * Class implementing the <code>javax.transaction.xa.Xid</code>
 * interface.  Its constructor requires the caller to provide
 * non-null BQUAL and GTRID arrays of at most 64 bytes each.
 *
 */

public class XidImpl implements Xid
{
	public static final int MAXGTRIDSIZE = 64;
	public static final int MAXBQUALSIZE = 64;

	protected int formatId;
	protected byte[] gtrid;
	protected byte[] bqual;

	/**
 	 * Constructor that has no arguments.
	 */
	public XidImpl()
	{
	}

	/**
 	 * Constructor that accepts a formatId, gtrid and bqual (in that order).
 	 * Throws an IllegalArgumentException if the GTRID or BQUAL array
 	 * is longer than its maximum size.
	 */
	public XidImpl(int formatId, byte[] gtrid, byte[] bqual)
	{
		IllegalArgumentException iae = null;

		// The first branch catches both arrays being too long and reports it as a GTRID error. A
		// null gtrid or bqual throws NullPointerException on the length check.
		if ((gtrid.length > MAXGTRIDSIZE) && (bqual.length > MAXBQUALSIZE))
		{
			iae = new IllegalArgumentException("XIDINVGTRID - Invalid GTRID value");
			iae.fillInStackTrace();
			throw iae;
		}
		else if (gtrid.length > MAXGTRIDSIZE)
		{
			iae = new IllegalArgumentException("XIDINVGTRID - Invalid GTRID value");
			iae.fillInStackTrace();
			throw iae;
		}
		else if (bqual.length > MAXBQUALSIZE)
		{
			iae = new IllegalArgumentException("XIDINVBQUAL - Invalid BQUAL value");
			iae.fillInStackTrace();
			throw iae;
		}
		else
		{
			this.formatId = formatId;
			// The arrays are stored and returned by reference, so a caller changing them later
			// changes this Xid as well.
			this.gtrid = gtrid;
			this.bqual = bqual;
		}
	}	 

	/**
 	 * Obtain the format identifier.
 	 * 
	 * @return an <code>int</code> representing the formatId.
 	 * 
	 */
	public int getFormatId()
	{
		return formatId;
	}
 
	/**
 	 * Obtain the BQUAL array.
 	 * 
	 * @return a byte array containing the BQUAL.
 	 * 
	 */
	public byte[] getBranchQualifier()
	{
		return bqual;
	}

	/**
 	 * Obtain the GTRID array.
 	 * 
	 * @return a byte array containing the GTRID.
 	 * 
	 */
	public byte[] getGlobalTransactionId()
	{
		return gtrid;
	}
}
