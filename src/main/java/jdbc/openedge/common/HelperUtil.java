/*
 * Drives a reflective SQL test harness over JDBC. Command-line options and an XML input file fill
 * static state, connections are opened for each role, and test methods found by name prefix are
 * invoked with their results logged. init must run its steps in the order options, XML, driver
 * class, connections, because each step reads fields the one before it set. The query helpers
 * classify a statement by its leading keyword and use that type to choose between executeQuery and
 * executeUpdate. All state is static and shared, including the connection field that every
 * createConnection call overwrites.
 */
package jdbc.openedge.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HelperUtil {
	/*
	 * inner enum class stating all enumeration used by the Driver.
	 */
	public enum USER {
		DBA, SUPERTENANT, TENANT1, TENANT2, DEFAULT, ALL
	}

	public enum QUERYTYPE {

		INSERT, SELECT, UPDATE, DELETE, CREATE, ALTER, DROP, GRANT, SUPERTENINSERT
	};

	public enum TESTRESULT {
		PASS, FAIL, UNRESOLVED, WARNING
	};

	/**
	 * Holds one user entry read from an XML user element. The constructor expects at least five
	 * lines in the order user name, password, domain, tenant, role, and throws
	 * ArrayIndexOutOfBoundsException on fewer. Its trim calls also remove the NUL characters that
	 * parseXMLInput puts in place of tabs, since trim strips every character up to a space.
	 */
	public static class UserPersona {
		private String userName;
		private String passWord;
		private String domainName;
		private String tenantName;
		private String role;

		public UserPersona(String data[]) {
			userName = data[0].trim();
			passWord = data[1].trim();
			domainName = data[2].trim();
			tenantName = data[3].trim();
			role = data[4].trim();
		}

		public String getUserName() {
			return userName;
		}

		public String getPassWord() {
			return passWord;
		}

		public String getDomainName() {
			return domainName;
		}

		public String getTenantName() {
			return tenantName;
		}

		public String getRole() {
			return role;
		}
	} // End of UserPersona inner static class

	public static String getLogFileName() {
		return logFileName;
	}

	/*
	 * Data members.
	 */
	private static Hashtable<String, UserPersona> userList = new Hashtable<String, UserPersona>();
	private static ArrayList<SQLQuery> sqlQueries = new ArrayList<SQLQuery>();
	private static ArrayList<SQLQuery> preSqlQueries = new ArrayList<SQLQuery>();
	private static ArrayList<SQLQuery> postSqlQueries = new ArrayList<SQLQuery>();
	/**
	 * Used only by parseXMLInput(String[]); the other overloads take the file name from the caller
	 * or from the inputfile option.
	 */
	private static String xmlInputFile = "Input.xml";
	public static String url;
	public static String dbName;
	public static String driverName = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
	private static String inputFile;
	private static String[] tagNames;
	/**
	 * Logging.setLog(Level) reads this, so a logfile option only takes effect if fetchOptionValues
	 * runs before that call.
	 */
	private static String logFileName = "Test.out";
	/**
	 * Set to true by the mere presence of a logonconsole option, whatever value follows it.
	 */
	public static Boolean logOnConsole = false;

	/**
	 * After userSpecificConnection this holds the last connection made, the one for DEFAULT,
	 * because DEFAULT is the last role before ALL.
	 */
	public static Connection connection = null;

	public static ArrayList<Method> testCases = new ArrayList<Method>();
	public static ArrayList<Method> preTestCases = new ArrayList<Method>();
	public static ArrayList<Method> postTestCases = new ArrayList<Method>();

	/**
	 * Refers to the same Hashtable as userList, which works because userList is declared first.
	 * Users added by parseXMLInput therefore appear here, but a later setUserList does not change
	 * what this field refers to.
	 */
	public static Hashtable<String, UserPersona> userRoles = HelperUtil
			.getUserList();
	public static Hashtable<USER, Connection> userConnection = new Hashtable<USER, Connection>();

	/*
	 * getter method to get the newline character used by the platform
	 */
	public static final String newLine() {
		return System.getProperty("line.separator");
	}

	/*
	 * Initialize Basic Settings.
	 */
	public static void init(String[] args) {
		// Order matters: parsing reads inputFile and tagNames from the options, and the
		// connections need the personas from the XML plus url and dbName. Only
		// ClassNotFoundException is caught; other exceptions reach the caller.
		try {
			HelperUtil.fetchOptionValues(args);
			HelperUtil.parseXMLInput();
			Class.forName(driverName);
			userSpecificConnection();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/*
	 * method to process option-value pair given as command line argument
	 */
	public static void fetchOptionValues(String[] args) {
		// Each argument is split on '=' and its key is matched by suffix after lowercasing, so a
		// leading dash is ignored: -DBName=db1 sets dbName to db1. The first matching suffix wins,
		// and every key except logonconsole needs a value, or nextToken throws
		// NoSuchElementException.
		for (String arg : args) {
			StringTokenizer tokens = new StringTokenizer(arg, "=");
			String param = tokens.nextToken().toLowerCase();
			if (param.endsWith("inputfile")) {
				inputFile = tokens.nextToken();
			} else if (param.endsWith("dbname")) {
				dbName = tokens.nextToken();
			} else if (param.endsWith("logfile")) {
				logFileName = tokens.nextToken();
			} else if (param.toLowerCase().endsWith("url")) {
				url = tokens.nextToken();
			} else if (param.endsWith("tagname")) {
				// The value is a comma-separated list, e.g. tagname=user,sqlquery gives
				// {"user","sqlquery"}. A repeated option replaces the array.
				int count = 0;
				StringTokenizer tagToken = new StringTokenizer(
						tokens.nextToken(), ",");
				HelperUtil.tagNames = new String[tagToken.countTokens()];
				while (tagToken.hasMoreTokens()) {
					HelperUtil.tagNames[count++] = tagToken.nextToken();
				}
			} else if (param.endsWith("logonconsole")) {
				logOnConsole = true;
			}
		}
	}

	/**
	 * Runs the pre, main and post test methods on classObj in that order, each with no arguments.
	 * A method passes only if it returns the PASS constant. Any other return value, including null
	 * from a void method, and any reflective exception counts as FAIL, and the loop goes on to the
	 * next method.
	 */
	public static void run(Object classObj) {
		for (Method preTestCase : preTestCases) {
			HelperUtil.TESTRESULT result = TESTRESULT.PASS;
			try {
				Logging.printLine();
				Logging.logHeader("TestCase:" + preTestCase.getName());
				if (TESTRESULT.PASS != preTestCase
						.invoke(classObj, (Object[])null))
					result = TESTRESULT.FAIL;
			} catch (IllegalArgumentException e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			} catch (IllegalAccessException e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			} catch (InvocationTargetException e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
			Logging.logResult(result);
		}
		Logging.printLine();
		for (Method testCase : testCases) {
			TESTRESULT result = TESTRESULT.PASS;
			try {
				Logging.printLine();
				// For main test cases the header uses the annotation's id and description instead
				// of the method name.
				TestAnnotation annotation = testCase
						.getAnnotation(TestAnnotation.class);
				Logging.logHeader("Testcase:" + annotation.id()
						+ " Description:" + annotation.description());
				if (TESTRESULT.PASS != testCase
						.invoke(classObj, (Object[])null))
					result = TESTRESULT.FAIL;
			} catch (IllegalArgumentException e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			} catch (IllegalAccessException e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			} catch (InvocationTargetException e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			}
			Logging.logResult(result);
		}
		Logging.printLine();
		for (Method postTestCase : HelperUtil.postTestCases) {
			TESTRESULT result = TESTRESULT.PASS;
			try {
				Logging.printLine();
				Logging.logHeader("TestCase:" + postTestCase.getName());
				if (TESTRESULT.PASS != postTestCase
						.invoke(classObj, (Object[])null))
					result = TESTRESULT.FAIL;
			} catch (IllegalArgumentException e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			} catch (IllegalAccessException e) {
				Logging.logException(e);
				result = TESTRESULT.FAIL;
			} catch (InvocationTargetException e) {
				Logging.logException(e);

				result = TESTRESULT.FAIL;
			}
			Logging.logResult(result);
		}
		Logging.printLine();
	}

	/**
	 * Sorts public methods, inherited ones included, by lowercase name prefix. Neither pretestcase
	 * nor posttestcase starts with testcase, so each method lands in at most one list. The lists
	 * are only appended to, so a second call adds duplicates, and the order follows getMethods,
	 * which the JVM does not fix.
	 */
	public static void getTestCaseMethods(Object classObj) {
		Method[] methods = classObj.getClass().getMethods();
		for (Method method : methods) {
			String methodName = method.getName().toLowerCase();
			if (methodName.startsWith("testcase"))
				HelperUtil.testCases.add(method);
			else if (methodName.startsWith("pretestcase"))
				HelperUtil.preTestCases.add(method);
			else if (methodName.startsWith("posttestcase"))
				HelperUtil.postTestCases.add(method);
		}
	}

	/**
	 * Runtime retention lets run read id and description through reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface TestAnnotation {
		String id();

		String description();
	}

	public void setDriver(String driverName) {
		try {
			Class.forName(driverName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Each role except ALL is looked up in userRoles by its enum name, so the XML must supply
	 * users whose last line is DBA, SUPERTENANT, TENANT1, TENANT2 and DEFAULT.
	 */
	public static void userSpecificConnection() {

		for (USER user : USER.values()) {
			if (user != USER.ALL)
				userConnection.put(user, createConnection(user.toString()));
		}

	}

	public static boolean isDBA(USER user) {
		if (user.equals(USER.DBA) || user.equals(USER.SUPERTENANT))
			return true;
		else
			return false;
	}

	/**
	 * Also overwrites the shared connection field. On SQLException the field is set to null and
	 * null is returned.
	 */
	public static Connection createConnection(String conStr, String user,
			String password) {
		try {
			connection = DriverManager.getConnection(conStr, user, password);
		} catch (SQLException e) {
			e.printStackTrace();
			connection = null;
		}
		return connection;
	}

	/**
	 * The login is name@domain unless the domain is the literal none; for example, name u1 and
	 * domain d1 give u1@d1. ;databaseName= plus dbName is appended to url, and the call replaces
	 * the shared connection field.
	 */
	public static Connection createConnection(String role) {
		UserPersona user = userRoles.get(role);
		String userName = user.getUserName();
		if (!user.getDomainName().equals("none"))
			userName += "@" + user.getDomainName();
		return HelperUtil.createConnection(url + ";databaseName=" + dbName,
				userName, user.getPassWord());
	}

	public static Object executeQuery(Connection connection, String query) {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
		} catch (SQLException e) {
			Logging.logException(e);
		}
		return HelperUtil.executeQuery(stmt, query);
	}

	/**
	 * The connection argument is not used. CallableStatement is tested first because it extends
	 * PreparedStatement; in the reverse order it would go to executePrepared. Any other object,
	 * null included, yields null.
	 */
	public static Object executeQuery(Connection connection, Object stmt,
			String query) {
		if (stmt instanceof CallableStatement) {
			return HelperUtil.executeQuery((CallableStatement) stmt, query);
		} else if (stmt instanceof PreparedStatement) {
			return HelperUtil.executePrepared((PreparedStatement) stmt, query);
		} else
			return null;
	}

	/**
	 * Only SELECT uses executeQuery. Every other type, including null for an unknown keyword, goes
	 * to executeUpdate, whose count is boxed as an Integer. The statement stays open, and a
	 * failure is logged and returns null.
	 */
	private static Object executePrepared(PreparedStatement stmt, String query) {
		Object results = null;
		try {
			if (HelperUtil.queryType(query) == QUERYTYPE.SELECT)
				results = stmt.executeQuery();
			else
				results = stmt.executeUpdate();
		} catch (SQLException e) {
			Logging.logException(e);
		}
		return results;
	}

	/**
	 * SUPERTENINSERT has no case, so such a query is not run and null is returned. An unknown
	 * query gives a null type; the switch then throws NullPointerException, which the generic
	 * catch logs. The statement is not closed here.
	 */
	public static Object executeQuery(CallableStatement stmt, String query) {
		Object results = null;
		try {
			switch (HelperUtil.queryType(query)) {
			case SELECT:
				results = stmt.executeQuery();
				break;
			case ALTER:
			case INSERT:
			case UPDATE:
			case DELETE:
			case GRANT:
			case CREATE:
			case DROP:
				results = stmt.executeUpdate();
			}
		} catch (SQLException e) {
			Logging.logException(e);
		} catch (Exception ex) {
			Logging.logException(ex);
		}
		return results;
	}

	/**
	 * Closes the statement unless a ResultSet is returned, which keeps its statement open. Returns
	 * a ResultSet for SELECT, an update count for the update
	 * types, or null for an unrecognised query or on failure. A null stmt leads to a
	 * NullPointerException in finally.
	 */
	public static Object executeQuery(Statement stmt, String query) {
		Object results = null;
		// Set just before a DROP runs, so any failure of a DROP is dropped without logging and
		// results stays null.
		Boolean ignoreException = false;
		try {
			switch (HelperUtil.queryType(query)) {
			case SELECT:
				results = stmt.executeQuery(query);
				Logging.logDetails("executeQuery()Returned ResultSet");
				break;
			case ALTER:
			case INSERT:
			case UPDATE:
			case DELETE:
			case GRANT:
			case CREATE:
			case SUPERTENINSERT:
				results = stmt.executeUpdate(query);
				break;
			case DROP:
				ignoreException = true;
				results = stmt.executeUpdate(query);
				break;
			}
		} catch (SQLException e) {
			if (!ignoreException)
				Logging.logException(e);
		} catch (Exception ex) {
			if (!ignoreException)
				Logging.logException(ex);
		} finally {
			try {
				if (!(results instanceof ResultSet))
					stmt.close();
			} catch (SQLException e) {
				Logging.logException(e);
			}
		}
		return results;
	}

	public static ArrayList<SQLQuery> getPreSqlQueries() {
		return preSqlQueries;
	}

	public static void setPreSqlQueries(ArrayList<SQLQuery> preSqlQueries) {
		HelperUtil.preSqlQueries = preSqlQueries;
	}

	public static Hashtable<String, UserPersona> getUserList() {
		return userList;
	}

	public static void setUserList(Hashtable<String, UserPersona> userList) {
		HelperUtil.userList = userList;
	}

	public static void setSqlQueries(ArrayList<SQLQuery> sqlQueries) {
		HelperUtil.sqlQueries = sqlQueries;
	}

	public static ArrayList<SQLQuery> getSqlQueries() {
		return sqlQueries;
	}

	/**
	 * Classifies by leading keyword after trimming and lowercasing, e.g. "  Select * from t" gives
	 * SELECT; any other keyword gives null. The \s* parts of the pattern can match nothing, so any
	 * insert containing tenant anywhere, even in tenants, becomes SUPERTENINSERT.
	 */
	public static QUERYTYPE queryType(String query) {
		QUERYTYPE queryType = null;
		String tempStore = query.trim().toLowerCase();
		if (tempStore.startsWith("select"))
			queryType = QUERYTYPE.SELECT;
		else if (tempStore.startsWith("insert")) {
			if ((Pattern.matches(".*\\s*tenant\\s*.*", tempStore)))
				queryType = QUERYTYPE.SUPERTENINSERT;
			else
				queryType = QUERYTYPE.INSERT;
		} else if (tempStore.startsWith("update"))
			queryType = QUERYTYPE.UPDATE;
		else if (tempStore.startsWith("delete"))
			queryType = QUERYTYPE.DELETE;
		else if (tempStore.startsWith("create"))
			queryType = QUERYTYPE.CREATE;
		else if (tempStore.startsWith("drop"))
			queryType = QUERYTYPE.DROP;
		else if (tempStore.startsWith("alter"))
			queryType = QUERYTYPE.ALTER;
		else if (tempStore.startsWith("grant"))
			queryType = QUERYTYPE.GRANT;
		return queryType;
	}

	/**
	 * Needs fetchOptionValues to have run: with no tagname option, tagNames is null and reading
	 * its length throws NullPointerException.
	 */
	public static void parseXMLInput() {
		HelperUtil.parseXMLInput(inputFile, tagNames);
	}

	public static void parseXMLInput(String[] tagNames) {
		HelperUtil.parseXMLInput(xmlInputFile, tagNames);
	}

	public static void parseXMLInput(String fileName, String tagName) {
		String[] tagNames = { tagName };
		HelperUtil.parseXMLInput(fileName, tagNames);
	}

	public static void parseXMLInput(String fileName, String[] tagNames) {
		try {
			File inputFile = new File("Input//" + fileName);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			// Keep external entities and DTDs from being resolved
			dbFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			dbFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			// If the factory does not recognise a feature, setFeature throws
			// ParserConfigurationException, which is logged, and no element is read.
			dbFactory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputFile);
			// getElementsByTagName matches case-sensitively, while the element kind below is
			// compared ignoring case.
			NodeList[] nodeList = new NodeList[tagNames.length];
			for (int count = 0; count < tagNames.length; count++) {
				nodeList[count] = doc.getElementsByTagName(tagNames[count]);
				for (int list = 0; list < nodeList[count].getLength(); list++) {
					Node nNode = nodeList[count].item(list);
					// Each line of the element text becomes one field, and tabs become NUL
					// characters that later trim calls remove. For example, a user element with
					// the lines u1, pw, none, t1, DBA splits into five fields and is keyed by DBA.
					String[] userData = nNode.getTextContent().trim()
							.replace('\t', '\00').split("\n");
					if (nNode.getNodeName().equalsIgnoreCase("sqlquery"))
						HelperUtil.sqlQueries.add(new SQLQuery(userData));
					else if (nNode.getNodeName().equalsIgnoreCase("user")) {
						// Keyed by the last line, which is the role when there are exactly five
						// lines; a second user with the same role replaces the first. Repeated
						// parsing adds to the lists and to this table.
						HelperUtil.userList.put(
								userData[userData.length - 1].trim(),
								new UserPersona(userData));
					} else if (nNode.getNodeName().equalsIgnoreCase(
							"presqlquery")) {
						HelperUtil.preSqlQueries
								.add(new SQLQuery(userData));
					} else if (nNode.getNodeName().equalsIgnoreCase(
							"postsqlquery")) {
						HelperUtil.postSqlQueries
								.add(new SQLQuery(userData));
					}
				}
			}
		} catch (FileNotFoundException e) {
			Logging.logException(e);
		} catch (ParserConfigurationException e) {
			Logging.logException(e);
		} catch (IOException e) {
			Logging.logException(e);
		} catch (SAXException e) {
			Logging.logException(e);
		}
	}

	/**
	 * Reports PASS whatever the outcome: errors are only logged, and for DROP not even that.
	 */
	public static TESTRESULT cleanup(String query) {
		HelperUtil.executeQuery(HelperUtil.userConnection.get(USER.DBA), query);
		return TESTRESULT.PASS;
	}

	public static void setPostSqlQueries(ArrayList<SQLQuery> postSqlQueries) {
		HelperUtil.postSqlQueries = postSqlQueries;
	}

	public static ArrayList<SQLQuery> getPostSqlQueries() {
		return postSqlQueries;
	}
}
