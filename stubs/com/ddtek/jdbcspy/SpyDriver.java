/*
 * Stand-in for the vendor's JDBC spy driver of this name, which can't be had here. It takes the
 * same jdbc:spy:{INNER}name=value;... URLs and hands every connect on to the
 * com.merant.jdbcspy.SpyDriver stand-in, which does the work.
 */
package com.ddtek.jdbcspy;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SpyDriver implements Driver {

    private static final com.merant.jdbcspy.SpyDriver SPY = new com.merant.jdbcspy.SpyDriver();

    static {
        try {
            DriverManager.registerDriver(new SpyDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) { return SPY.acceptsURL(url); }

    public Connection connect(String url, Properties info) throws SQLException {
        return SPY.connect(url, info);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return SPY.getPropertyInfo(url, info);
    }

    public int getMajorVersion() { return SPY.getMajorVersion(); }

    public int getMinorVersion() { return SPY.getMinorVersion(); }

    public boolean jdbcCompliant() { return SPY.jdbcCompliant(); }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return SPY.getParentLogger();
    }
}
