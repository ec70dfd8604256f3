/*
 * Stand-in for the vendor's JDBC driver of this name, which can't be had here. It
 * hands every connection on to H2's TCP server, in H2's MSSQLServer compatibility mode, through
 * the com.ddtek.jdbc.openedge.OpenEdgeDriver stand-in's H2 URL (schema PUB and the user's own
 * default schema made on connect; the connection answers as that stand-in's do, e.g. a duplicate
 * key as error code -10102):
 *   jdbc:datadirect:sqlserver://HOST:PORT;DatabaseName=DB[;name=value...]
 *     -> jdbc:h2:tcp://HOST:PORT/./DB;MODE=MSSQLServer, with the given user and password.
 * Other options have no counterpart on H2 and are ignored. Other URLs are not its own.
 * H2 keeps one mode per open database, so other stand-ins' connections to the same database share
 * it, and the OpenEdge stand-ins' connections of an admin user set it to LEGACY.
 */
package com.ddtek.jdbc.sqlserver;

import com.ddtek.jdbc.openedge.OpenEdgeDriver;
import com.ddtek.jdbc.openedge.PrefixDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SQLServerDriver extends PrefixDriver {

    private static final String PREFIX = "jdbc:datadirect:sqlserver://";

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public SQLServerDriver() {
        super(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        List<String> parts = OpenEdgeDriver.split(url.substring(PREFIX.length()), ';');
        Map<String, String> opts = OpenEdgeDriver.options(parts.subList(1, parts.size()));
        String hostPort = parts.get(0);
        int colon = hostPort.lastIndexOf(':');
        String db = opts.get("databasename");
        if (colon <= 0 || db == null || db.isEmpty())
            throw new SQLException("URL needs HOST:PORT and a DatabaseName: " + url, "08001");
        String user = info == null ? null : info.getProperty("user");
        String password = info == null ? null : info.getProperty("password");
        return OpenEdgeDriver.open(OpenEdgeDriver.h2Url(hostPort.substring(0, colon),
            hostPort.substring(colon + 1), db, ";MODE=MSSQLServer"), user, password);
    }
}
