/*
 * Part of the stand-ins (not a class of the vendor's): what the driver stand-ins share. A driver
 * owns the URLs that begin with its prefix, matched without regard to case, and has no
 * properties to describe and no logger of its own.
 */
package com.ddtek.jdbc.openedge;

import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class PrefixDriver implements Driver {

    private final String prefix;

    protected PrefixDriver(String prefix) {
        this.prefix = prefix;
    }

    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() { return 1; }

    public int getMinorVersion() { return 0; }

    public boolean jdbcCompliant() { return false; }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
