/*
 * Stand-in for the vendor's JDBC driver of this name, which can't be had here. It
 * hands every connection on to H2's TCP server, in H2's MSSQLServer compatibility mode, through
 * the com.ddtek.jdbc.openedge.OpenEdgeDriver stand-in's H2 URL (schema PUB and the user's own
 * default schema made on connect; the connection answers as that stand-in's do, e.g. a duplicate
 * key as error code -10102):
 *   jdbc:JTurbo://HOST:PORT/DB[/name=value...]  (prefix matched without regard to case)
 *     -> jdbc:h2:tcp://HOST:PORT/./DB;MODE=MSSQLServer, with the given user and password.
 * The options after DB (sql70=true) have no counterpart on H2 and are ignored. Other URLs are not
 * its own.
 * H2 keeps one mode per open database, so other stand-ins' connections to the same database share
 * it, and the OpenEdge stand-ins' connections of an admin user set it to LEGACY.
 */
package com.newatlanta.jturbo.driver;

import com.ddtek.jdbc.openedge.OpenEdgeDriver;
import com.ddtek.jdbc.openedge.PrefixDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class Driver extends PrefixDriver {

    private static final String PREFIX = "jdbc:JTurbo://";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Driver() {
        super(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        String[] p = url.substring(PREFIX.length()).split("/");
        int colon = p[0].lastIndexOf(':');
        if (colon <= 0 || p.length < 2 || p[1].isEmpty())
            throw new SQLException("URL needs HOST:PORT/DB: " + url, "08001");
        String user = info == null ? null : info.getProperty("user");
        String password = info == null ? null : info.getProperty("password");
        return OpenEdgeDriver.open(OpenEdgeDriver.h2Url(p[0].substring(0, colon),
            p[0].substring(colon + 1), p[1], ";MODE=MSSQLServer"), user, password);
    }
}
