/*
 * Holds one entry from an XML sqlquery, presqlquery or postsqlquery element: the role that runs
 * it, the SQL text, an expected-failure flag, and the type derived from the text.
 */
package jdbc.openedge.common;

public class SQLQuery {
	private HelperUtil.USER queryExecutor = HelperUtil.USER.DBA;
	private String query;
	private Boolean isNegativeCase = false;
	private HelperUtil.QUERYTYPE queryType = HelperUtil.QUERYTYPE.SELECT;

	public SQLQuery(String[] data) {
		// Needs at least three fields. The role may be in any case, e.g. tenant1 gives TENANT1,
		// but a non-constant name makes valueOf throw IllegalArgumentException. Only true, in any
		// case, sets the flag.
		queryExecutor = HelperUtil.USER.valueOf(data[0].toUpperCase().trim());
		query = data[1].trim();
		isNegativeCase = Boolean.parseBoolean(data[2].trim());
		queryType = HelperUtil.queryType(query);
	}

	public String getQuery() {
		return query;
	}

	public HelperUtil.USER getQueryExecutor() {
		return queryExecutor;
	}

	public Boolean getIsNegativeCase() {
		return isNegativeCase;
	}

	public HelperUtil.QUERYTYPE getQueryType() {
		return queryType;
	}
}
