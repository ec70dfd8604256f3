/*
 * Stand-in for the vendor's class of this name, which can't be had here. It is the interface the
 * spy drivers' connections (com.merant.jdbcspy.SpyDriver) implement, to turn their call log on
 * and off.
 */
package com.ddtek.jdbc.extensions;

public interface ExtLogControl {
    void setEnableLogging(boolean enable);
}
