/*
 * Stand-in for the vendor's older JDBC driver of this name, which can't be had here. It hands
 * every connection on to H2's TCP server through the com.ddtek.jdbc.openedge.OpenEdgeDriver
 * stand-in's H2 URL and mode (schema PUB and the user's own default schema made on connect; the
 * connection answers as that stand-in's do, e.g. a duplicate key as error code -10102):
 *   jdbc:jdbcprogress:T:HOST:PORT:DB  (prefix matched without regard to case, PORT a number)
 *     -> jdbc:h2:tcp://HOST:PORT/./DB;MODE=LEGACY, with the given user and password.
 * Other URLs are not its own; a URL with this prefix but not this shape is refused on connect.
 */
package com.progress.sql.jdbc;

import com.ddtek.jdbc.openedge.OpenEdgeDriver;
import com.ddtek.jdbc.openedge.PrefixDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class JdbcProgressDriver extends PrefixDriver {

    private static final String PREFIX = "jdbc:jdbcprogress:T:";

    static {
        try {
            DriverManager.registerDriver(new JdbcProgressDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public JdbcProgressDriver() {
        super(PREFIX);
    }

    private static boolean ours(String url) {
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /** HOST, PORT and DB of a URL of this driver's, or null if it is not of that shape. */
    private static String[] parse(String url) {
        if (!ours(url)) return null;
        String[] p = url.substring(PREFIX.length()).split(":", -1);
        if (p.length != 3 || p[0].isEmpty() || p[2].isEmpty() || !p[1].matches("[0-9]+")) return null;
        return p;
    }

    public boolean acceptsURL(String url) {
        return parse(url) != null;
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!ours(url)) return null;
        String[] p = parse(url);
        if (p == null) throw new SQLException("URL is not of the form " + PREFIX + "HOST:PORT:DB: " + url, "08001");
        String user = info == null ? null : info.getProperty("user");
        String password = info == null ? null : info.getProperty("password");
        return OpenEdgeDriver.open(OpenEdgeDriver.h2Url(p[0], p[1], p[2], OpenEdgeDriver.MODE), user, password);
    }
}
