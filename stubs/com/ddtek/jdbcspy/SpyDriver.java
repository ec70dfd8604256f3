/*
 * Stand-in for the vendor's JDBC spy driver of this name, which can't be had here. It takes the
 * same jdbc:spy:{INNER}name=value;... URLs as the com.merant.jdbcspy.SpyDriver stand-in, which
 * does the work.
 */
package com.ddtek.jdbcspy;

import java.sql.DriverManager;
import java.sql.SQLException;

public class SpyDriver extends com.merant.jdbcspy.SpyDriver {

    static {
        try {
            DriverManager.registerDriver(new SpyDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
