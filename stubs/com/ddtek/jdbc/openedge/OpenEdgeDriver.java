/*
 * Stand-in for the vendor's JDBC driver of this name, which can't be had here. It hands every
 * connection on to H2's TCP server (org.h2.Driver):
 *   jdbc:datadirect:openedge://HOST:PORT;databaseName=DB[;name=value...]
 *     -> jdbc:h2:tcp://HOST:PORT/./DB;MODE=LEGACY (DB under the server's -baseDir), with the given
 *        user and password.
 * A port of -1 (or none) takes its number from the serviceName option. defaultSchema=S sets the
 * default schema; lockWaitTimeout=SECONDS sets H2's lock timeout. SpyAttributes=(...) logs the
 * connection's calls through com.merant.jdbcspy.SpyDriver. Other options (encryption, trust
 * store, retry counts, crash points, ...) have no counterpart on H2 and are ignored.
 * On connect the database is made to look as the target server's do (prepare): schema PUB exists,
 * and the user's default schema is one named after the user, made if absent (a schema another
 * connection makes meanwhile is no error). H2 is told that VALUE and DAY, which the project's
 * programs use as column names, are not keywords. H2's LEGACY mode takes SEQ.nextval for a
 * sequence's next value; H2 keeps one mode per open database, which a user without admin rights
 * can't change, so such a user connecting while another stand-in holds the database open in its
 * own mode works in that mode.
 * The connections answer through TargetAnswers as the programs expect of the target server: a
 * duplicate key as error code -10102, column type names in lower case (varchar, blob, bit, ...),
 * a catalog "%" as any catalog.
 * The data sources and the other driver stand-ins use h2Url, open and prepare below.
 */
package com.ddtek.jdbc.openedge;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import org.h2.api.ErrorCode;

public class OpenEdgeDriver extends PrefixDriver {

    private static final String PREFIX = "jdbc:datadirect:openedge://";

    /** H2 settings every stand-in connection is opened with (see h2Url). */
    static final String SETTINGS = ";NON_KEYWORDS=VALUE,DAY";

    /** The H2 mode the OpenEdge stand-ins open their databases in, for SEQ.nextval (see h2Url). */
    public static final String MODE = ";MODE=LEGACY;IGNORE_UNKNOWN_SETTINGS=TRUE";

    static {
        try {
            DriverManager.registerDriver(new OpenEdgeDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public OpenEdgeDriver() {
        super(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        List<String> parts = split(url.substring(PREFIX.length()), ';');
        Map<String, String> opts = options(parts.subList(1, parts.size()));
        String hostPort = parts.get(0);
        int colon = hostPort.lastIndexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        String port = colon < 0 ? "" : hostPort.substring(colon + 1);
        if (port.isEmpty() || port.equals("-1")) port = opts.get("servicename");
        String db = opts.get("databasename");
        if (host.isEmpty() || port == null || db == null)
            throw new SQLException("URL needs a host, a port (or serviceName) and a databaseName: " + url, "08001");
        String user = info == null ? null : info.getProperty("user");
        String password = info == null ? null : info.getProperty("password");
        String schema = opts.get("defaultschema");
        Connection con = open(h2Url(host, port, db, MODE), user, password,
                              schema != null ? schema : user, opts.get("lockwaittimeout"));
        String spy = opts.get("spyattributes");
        if (spy != null) {
            if (spy.startsWith("(") && spy.endsWith(")")) spy = spy.substring(1, spy.length() - 1);
            con = com.merant.jdbcspy.SpyDriver.wrap(con, spy);
        }
        return con;
    }

    /** The H2 URL of database db on H2's TCP server at host:port (under the server's -baseDir,
     * relative or not), with the stand-in settings and more H2 settings (";NAME=VALUE..." or ""). */
    public static String h2Url(String host, String port, String db, String more) {
        return "jdbc:h2:tcp://" + host + ":" + port + "/./" + db + SETTINGS + more;
    }

    /** Opens an H2 URL made by h2Url with the given user and password, prepares it and wraps it
     * in TargetAnswers. */
    public static Connection open(String h2url, String user, String password) throws SQLException {
        return open(h2url, user, password, user, null);
    }

    private static Connection open(String h2url, String user, String password, String schema,
                                   String lockWaitTimeout) throws SQLException {
        Properties p = new Properties();
        if (user != null) p.setProperty("user", user);
        if (password != null) p.setProperty("password", password);
        Connection con = org.h2.Driver.load().connect(h2url, p);
        try {
            prepare(con, schema, lockWaitTimeout);
        } catch (SQLException e) {
            con.close();
            throw e;
        }
        return TargetAnswers.wrap(con);
    }

    /**
     * Makes a new connection look as the target server's do: schema PUB exists and the default
     * schema is the one named schema (the user's name, or the URL's defaultSchema), both made if
     * absent. A user without the right to make a schema keeps H2's default schema. A
     * lockWaitTimeout in seconds, if given, becomes H2's lock timeout.
     */
    public static void prepare(Connection con, String schema, String lockWaitTimeout) throws SQLException {
        ensureSchema(con, "PUB");
        try (Statement s = con.createStatement()) {
            if (schema != null && !schema.isEmpty()) {
                String name = schema.toUpperCase(Locale.ROOT);
                if (ensureSchema(con, name)) s.execute("SET SCHEMA \"" + name.replace("\"", "\"\"") + "\"");
            }
            if (lockWaitTimeout != null)
                s.execute("SET LOCK_TIMEOUT " + Long.parseLong(lockWaitTimeout.trim()) * 1000);
        } catch (NumberFormatException e) {
            throw new SQLException("lockWaitTimeout is not a number: " + lockWaitTimeout, "08001");
        }
    }

    /** Makes the schema if absent; false if it is absent and this user may not make it. */
    private static boolean ensureSchema(Connection con, String name) throws SQLException {
        if (schemaExists(con, name)) return true;
        try (Statement s = con.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS \"" + name.replace("\"", "\"\"") + "\"");
            return true;
        } catch (SQLException e) {
            if (schemaExists(con, name)) return true; // made meanwhile by another connection
            if (e.getErrorCode() == ErrorCode.ADMIN_RIGHTS_REQUIRED) return false;
            throw e;
        }
    }

    private static boolean schemaExists(Connection con, String name) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
                 "SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Splits s at sep, except inside parentheses or braces. */
    public static List<String> split(String s, char sep) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == '{') depth++;
            else if ((c == ')' || c == '}') && depth > 0) depth--;
            else if (c == sep && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    /** name=value items as a map keyed by the lower-cased name; empty items are skipped. */
    public static Map<String, String> options(List<String> items) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String item : items) {
            int eq = item.indexOf('=');
            if (item.trim().isEmpty()) continue;
            if (eq < 0) m.put(item.trim().toLowerCase(Locale.ROOT), "");
            else m.put(item.substring(0, eq).trim().toLowerCase(Locale.ROOT), item.substring(eq + 1).trim());
        }
        return m;
    }
}
