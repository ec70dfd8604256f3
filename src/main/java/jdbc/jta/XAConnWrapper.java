package jdbc.jta;

import java.sql.Connection;

import javax.sql.XAConnection;

/**
 * Holds an XAConnection together with the Connection obtained from it,
 * so that both can be handed back from one call.
 */

public class XAConnWrapper
{
	protected XAConnection xaCon;
	/**
	 * Nothing ties con to xaCon here; the caller sets both, and each stays null until set.
	 */
	protected Connection con;

	public void setXAConnection(XAConnection xaCon)
	{
		this.xaCon = xaCon;
	}

	public void setConnection(Connection con)
	{
		this.con = con;
	}

	public XAConnection getXAConnection()
	{
		return xaCon;
	}

	public Connection getConnection()
	{
		return con;
	}
}
