package jdbc.hydra;

import com.ddtek.pool.PooledConnectionDataSource;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Timer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

///////////////////////////////////////////////////////////////////////////////
// Java class: Common
///////////////////////////////////////////////////////////////////////////////
public class Common
{
	/**
	 * Scale applied by trimDigits. Every BigDecimal read through this class carries exactly this
	 * many decimal places.
	 */
	public static final int PRECISION = 3;
	
	public Common()
	{
	}
	
	/**
	Looks up the pooled data source named dbname + "cp" in the file system
	JNDI context and returns a connection from it.
	*/
	public Connection getPooledConnection(String dbname)
		throws NamingException, SQLException
	{
		DirContext ctx;
		Hashtable env;
		
		Connection con = null;
		
		env = new Hashtable(11);
		// The file system provider resolves names to files under PROVIDER_URL. "file:." is the
		// process working directory, so the bound pool objects must be reachable from where the
		// program is started.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
		env.put(Context.PROVIDER_URL, "file:.");
	
		ctx = new InitialDirContext(env);
		// The bound name is the database name with "cp" appended. For example, "orders" is looked
		// up as "orderscp".
		PooledConnectionDataSource cpds = (PooledConnectionDataSource)ctx.lookup(dbname + "cp");
		con = cpds.getConnection();
		// The context is closed only after the connection is obtained. The connection stays open
		// and belongs to the caller.
		ctx.close();
		
		return con;
	}
	
	/**
	 * This is a daemon timer, so it never keeps the JVM alive. It is shared by every instance and
	 * every call, and each call below schedules one new SQLTimer on it.
	 */
	private static final Timer myTimer = new Timer (true);
	
	private static void releaseTimer(SQLTimer timer)
	{
		timer.cancel();
		myTimer.purge();
	}
	
	/**
	This method reduces the precision of a value to match the precision in the
	target database.  This avoids localized type transformation errors.
	
	@param value	The value to be transformed
	@return			The transformed value
	*/
	public BigDecimal trimDigits(BigDecimal value)
	{
		// ROUND_DOWN truncates toward zero rather than rounding. For example, 12.34567 becomes
		// 12.345, -1.2349 becomes -1.234, and 5 becomes 5.000.
		return value.setScale(PRECISION, BigDecimal.ROUND_DOWN);
	}
	/**
	This method retrieves a value from the current row.
	@param myRs		The ResultSet object from which to retrieve the value
	@param fieldNum	The field number to retrieve
	@return			The BigDecimal value contained in the specified field.
	
	@exception SQLException	
	@exception HydraLockException
	*/
	public BigDecimal getBigDecimal(ResultSet myRs, int fieldNum)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		// This placeholder is always overwritten before a successful return.
		BigDecimal returnVal = new BigDecimal(0.0);
		// Each call uses a fresh SQLTimer. The retry loop runs only while its shouldContinue flag
		// is true.
		SQLTimer mySQLTimer = new SQLTimer();
	
		// 900000 ms is 15 minutes, the time limit this call gives its SQLTimer. Every wrapper in
		// this class uses the same value.
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				returnVal = myRs.getBigDecimal(fieldNum);
				// wasNull is only meaningful right after the get call, so it must stay directly
				// after it. A SQL NULL is returned as null and is not trimmed.
				if (! myRs.wasNull())
				{
					returnVal = this.trimDigits(returnVal);
				}
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				// These two error codes and SQLState 24000 are retried without any pause. Any
				// other SQLException is rethrown at once.
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			// This is reached only when the loop ends without a successful read. The caller sees
			// HydraLockException instead of a value.
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs			The ResultSet object from which to retrieve the value
	@param fieldName	The name of the field  to retrieve
	@return				The BigDecimal value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public BigDecimal getBigDecimal(ResultSet myRs, String fieldName)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		BigDecimal returnVal = new BigDecimal(0.0);
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				returnVal = myRs.getBigDecimal(fieldName);
				if (! myRs.wasNull())
				{
					returnVal = this.trimDigits(returnVal);
				}
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs		The ResultSet object from which to retrieve the value
	@param fieldNum	The field number to retrieve
	@return			The float value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public float getFloat(ResultSet myRs, int fieldNum)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		float returnVal = 0.0f;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				// A SQL NULL comes back as 0.0f from getFloat. The wasNull check used in
				// getBigDecimal is not repeated here.
				returnVal = myRs.getFloat(fieldNum);
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs			The ResultSet object from which to retrieve the value
	@param fieldName	The name of the field to retrieve
	@return				The float value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public float getFloat(ResultSet myRs, String fieldName)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		float returnVal = 0.0f;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				returnVal = myRs.getFloat(fieldName);
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs		The ResultSet object from which to retrieve the value
	@param fieldNum	The field number to retrieve
	@return			The String value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public String getString(ResultSet myRs, int fieldNum)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		String returnVal = null;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				returnVal = myRs.getString(fieldNum);
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs			The ResultSet object from which to retrieve the value
	@param fieldName	The name of the field to retrieve
	@return				The String value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public String getString(ResultSet myRs, String fieldName)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		String returnVal = null;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				returnVal = myRs.getString(fieldName);
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs		The ResultSet object from which to retrieve the value
	@param fieldNum	The field number to retrieve
	@return			The integer value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public int getInt(ResultSet myRs, int fieldNum)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		int returnVal = 0;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				// A SQL NULL comes back as 0 from getInt and cannot be told apart from a stored
				// zero.
				returnVal = myRs.getInt(fieldNum);
				releaseTimer(mySQLTimer);
				opSucceeded = true;			
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs			The ResultSet object from which to retrieve the value
	@param fieldName	The name of the field  to retrieve
	@return				The integer value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public int getInt(ResultSet myRs, String fieldName)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		int returnVal = 0;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				returnVal = myRs.getInt(fieldName);
				releaseTimer(mySQLTimer);
				opSucceeded = true;			
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs		The ResultSet object from which to retrieve the value
	@param fieldNum	The field number to retrieve
	@return			The long value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public long getLong(ResultSet myRs, int fieldNum)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		long returnVal = 0;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				returnVal = myRs.getLong(fieldNum);
				releaseTimer(mySQLTimer);
				opSucceeded = true;			
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs			The ResultSet object from which to retrieve the value
	@param fieldName	The name of the field  to retrieve
	@return				The long value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public long getLong(ResultSet myRs, String fieldName)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		long returnVal = 0;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				returnVal = myRs.getLong(fieldName);
				releaseTimer(mySQLTimer);
				opSucceeded = true;			
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs		The ResultSet object from which to retrieve the value
	@param fieldNum	The field number to retieve
	@return			The date value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public Date getDate(ResultSet myRs, int fieldNum)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		Date returnVal = null;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				returnVal = myRs.getDate(fieldNum);
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs			The ResultSet object from which to retrieve the value
	@param fieldName	The name of the field  to retrieve
	@return				The date value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public Date getDate(ResultSet myRs, String fieldName)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		Date returnVal = null;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				returnVal = myRs.getDate(fieldName);
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs		The ResultSet object from which to retrieve the value
	@param fieldNum	The field number to retieve
	@return			The boolean value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public boolean getBoolean(ResultSet myRs, int fieldNum)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		boolean returnVal = false;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				returnVal = myRs.getBoolean(fieldNum);
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method retrieves a value from the current row.
	@param myRs			The ResultSet object from which to retrieve the value
	@param fieldName	The name of the field  to retrieve
	@return				The boolean value contained in the specified field.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public boolean getBoolean(ResultSet myRs, String fieldName)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		boolean returnVal = false;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				returnVal = myRs.getBoolean(fieldName);
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return returnVal;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method executes the PreparedStatement object passed as an argument.
	@param myPst	The PreparedStatement to be executed.
	@return			The ResultSet object returned upon execution.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public ResultSet tryExecuteQuery(PreparedStatement myPst)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		ResultSet myRs = null;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				// Only the executeQuery call is retried. The statement's parameters must already
				// be set, because the same PreparedStatement is executed again on each retry.
				myRs = myPst.executeQuery();
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return myRs;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method executes a query on the Statement object passed as an argument.
	@param mySt			The Statement to be executed.
	@param queryText	The SQL text of the query.
	@return				The ResultSet object returned upon execution.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public ResultSet tryExecuteQuery(Statement mySt, String queryText)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		ResultSet myRs = null;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				myRs = mySt.executeQuery(queryText);
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return myRs;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method executes the PreparedStatement passed as an argument.
	@param myPst	The PreparedStatement to be executed.
	@return			The number of rows affected.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public int tryExecuteUpdate(PreparedStatement myPst)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		int resultCount = 0;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				// A retried update runs the same statement again. Callers rely on the failed
				// attempt having had no effect.
				resultCount = myPst.executeUpdate();
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return resultCount;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method executes an update on the Statement passed as an argument.
	@param mySt			The Statement to be executed.
	@param queryText	The SQL text of the update.
	@return				The number of rows affected.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public int tryExecuteUpdate(Statement mySt, String queryText)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		int resultCount = 0;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				resultCount = mySt.executeUpdate(queryText);
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return resultCount;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method moves to the next row in the  ResultSet object passed as an
	argument, unless it is already positioned after the last row.
	@param myRs	The ResultSet object on which to operate.
	@return		The current ResultSet.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public ResultSet tryRsNext(ResultSet myRs)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				// The cursor is not advanced once it is past the last row. The boolean from next()
				// is discarded, and isAfterLast stays false on an empty ResultSet, so callers bound
				// their reads by getRowCount.
				if (! myRs.isAfterLast())
				{
					myRs.next();
				}
				
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return myRs;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method returns the total row count for the  ResultSet object passed as an
	argument, restoring the cursor position afterwards.
	@param myRs	The ResultSet object on which to operate.
	@return		The number of rows in the ResultSet.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public int getRowCount(ResultSet myRs)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		SQLTimer mySQLTimer = new SQLTimer();
		int currentRow = 0;
		boolean beforeFirst = false;
		boolean afterLast = false;
		boolean firstIteration = true;
		int rowCount = 0;
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				// The original cursor position is captured only on the first pass. A retry after
				// last() has moved the cursor would otherwise record the wrong position.
				if (firstIteration)
				{
					currentRow = myRs.getRow();
					beforeFirst = myRs.isBeforeFirst();
					afterLast = myRs.isAfterLast();
					firstIteration = false;
				}
				try
				{
					// last() needs a scrollable ResultSet. It moves the cursor, and the steps
					// below put it back.
					myRs.last();
				}
				catch(SQLException se)
				{
					// Drivers without ResultSet.last end up with a HydraLockException
					if(se.getMessage().indexOf("Unsupported method: ResultSet.last") != -1)
					{
						// Breaking here leaves opSucceeded false, so the method ends in
						// HydraLockException rather than returning a count.
						releaseTimer(mySQLTimer);
						break;
					}
					else
					{
						throw se;
					}
				}
				// After last(), getRow gives the row count. An empty result has no last row, so
				// the count is 0.
				rowCount = myRs.getRow();
				if (beforeFirst)
				{
					myRs.beforeFirst();
				}
				if (afterLast)
				{
					myRs.afterLast();
				}
				// A currentRow of 0 means there was no current row, so no absolute move is made.
				// For example, if the cursor was on row 4 of 10, rowCount is 10 and absolute(4)
				// restores it.
				if (!(beforeFirst || afterLast) && (currentRow > 0))
				{
					myRs.absolute(currentRow); 
				}
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
				
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return rowCount;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method deletes a row from a result set.
	@param myRs	The ResultSet object on which it operate.
	@return		The current ResultSet.
	
	@exception SQLException
	@exception HydraLockException
	*/
	public ResultSet tryDeleteRow(ResultSet myRs)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		int currentRow = 0;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				// deleteRow needs an updatable ResultSet positioned on a row. The cursor position
				// afterwards depends on the driver.
				myRs.deleteRow();
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
			return myRs;
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method updates a BigDecimal field, given by number, in the current row.
	*/
	public void updateBigDecimal(ResultSet myRs, int fieldNum, BigDecimal newValue)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		SQLTimer mySQLTimer = new SQLTimer();

		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				// This only changes the value held by the ResultSet. tryUpdateRow must be called
				// to write it to the database.
				myRs.updateBigDecimal(fieldNum, newValue);
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method writes the changes of the current row to the database.
	*/
	public void tryUpdateRow(ResultSet myRs)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		int currentRow = 0;
		SQLTimer mySQLTimer = new SQLTimer();
	
		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				// updateRow writes every pending updateXxx change for the current row. A retry
				// sends the same pending values again.
				myRs.updateRow();
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
		}
		else
		{
			throw new HydraLockException();
		}
	}
	
	/**
	This method updates a BigDecimal field, given by name, in the current row.
	*/
	public void updateBigDecimal(ResultSet myRs, String fieldName, BigDecimal newValue)
	throws SQLException, HydraLockException
	{
		boolean opSucceeded = false;
		SQLTimer mySQLTimer = new SQLTimer();

		myTimer.schedule(mySQLTimer, Settings.LOCKWAITTIME);
		
		while (mySQLTimer.shouldContinue)
		{
			try
			{
				// As with the numbered variant, the new value is held in the ResultSet until
				// tryUpdateRow is called.
				myRs.updateBigDecimal(fieldName, newValue);
				releaseTimer(mySQLTimer);
				opSucceeded = true;
				break;
			}
			catch (SQLException ex)
			{
				if ((ex.getErrorCode() == Settings.TABLOCKFAIL) || 
					(ex.getErrorCode() == Settings.RECNOLOCK) || 
					(ex.getSQLState().equals(Settings.INVCURSTATE)))
				{
					continue;
				}
				else
				{
					releaseTimer(mySQLTimer);
					mySQLTimer = null;
					throw ex;
				}
			}
		}
		
		mySQLTimer = null;
		if (opSucceeded)
		{
		}
		else
		{
			throw new HydraLockException();
		}
	}	
}
