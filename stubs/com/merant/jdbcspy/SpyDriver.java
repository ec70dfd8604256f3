/*
 * Stand-in for the vendor's JDBC spy driver of this name, which can't be had here.
 *   jdbc:spy:{INNER}[;]name=value;...
 * INNER is the URL of the connection to watch (it is opened through DriverManager with the
 * same properties) or a driver class name, which is loaded so that it registers itself.
 * The connection it returns hands every call on to the inner connection and, while logging is
 * enabled (com.ddtek.jdbc.extensions.ExtLogControl), writes each JDBC call made on it, and on the
 * statements, result sets and metadata it hands out, to the log= file ("log=(file)NAME" or
 * "log=NAME", appended to). logTName=yes adds the thread's name, timestamp=yes the time.
 * The OpenEdgeDriver stand-in's SpyAttributes=(...) option and OpenEdgeDataSource's
 * spyAttributes property go through wrap. com.ddtek.jdbcspy.SpyDriver hands on to this class.
 */
package com.merant.jdbcspy;

import com.ddtek.jdbc.extensions.ExtLogControl;
import com.ddtek.jdbc.openedge.OpenEdgeDriver;
import com.ddtek.jdbc.openedge.PrefixDriver;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SpyDriver extends PrefixDriver {

    private static final String PREFIX = "jdbc:spy:";

    /** One writer per log file, shared by all connections that log to it. */
    private static final Map<String, PrintWriter> LOGS = new HashMap<>();

    static {
        try {
            DriverManager.registerDriver(new SpyDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public SpyDriver() {
        super(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        String rest = url.substring(PREFIX.length());
        if (!rest.startsWith("{")) throw new SQLException("spy URL needs {INNER}: " + url, "08001");
        int end = OpenEdgeDriver.split(rest.substring(1), '}').get(0).length() + 1;
        if (end >= rest.length()) throw new SQLException("spy URL has no closing }: " + url, "08001");
        String inner = rest.substring(1, end);
        String attributes = rest.substring(end + 1);
        if (attributes.startsWith(";")) attributes = attributes.substring(1);
        if (!inner.regionMatches(true, 0, "jdbc:", 0, 5)) {
            try {
                Class.forName(inner);
            } catch (ClassNotFoundException e) {
                throw new SQLException("spy: driver class not found: " + inner, "08001", e);
            }
            throw new SQLException("spy: " + inner + " loaded, but the spy URL names no database URL"
                                   + " to connect to: " + url, "08001");
        }
        return wrap(DriverManager.getConnection(inner, info == null ? new Properties() : info), attributes);
    }

    /**
     * Wraps con so that its calls are logged as the attributes say (log=..., logTName=yes,
     * timestamp=yes). Logging is enabled when a log file is named.
     */
    public static Connection wrap(Connection con, String attributes) throws SQLException {
        Map<String, String> a = OpenEdgeDriver.options(OpenEdgeDriver.split(attributes, ';'));
        String log = a.get("log");
        if (log != null && log.regionMatches(true, 0, "(file)", 0, 6)) log = log.substring(6);
        PrintWriter out = null;
        if (log != null && !log.isEmpty()) {
            synchronized (LOGS) {
                out = LOGS.get(log);
                if (out == null) {
                    try {
                        out = new PrintWriter(new FileWriter(log, true), true);
                    } catch (IOException e) {
                        throw new SQLException("spy: cannot open log " + log + ": " + e.getMessage(), "08001", e);
                    }
                    LOGS.put(log, out);
                }
            }
        }
        Spy spy = new Spy(out, "yes".equalsIgnoreCase(a.get("logtname")),
                          "yes".equalsIgnoreCase(a.get("timestamp")));
        spy.enabled = out != null;
        return (Connection) spy.proxy(con, Connection.class);
    }

    /** The shared state of one spied connection and everything it hands out. */
    private static final class Spy implements ExtLogControl {
        final PrintWriter out;
        final boolean threadName, timestamp;
        volatile boolean enabled;
        private int ids;

        Spy(PrintWriter out, boolean threadName, boolean timestamp) {
            this.out = out;
            this.threadName = threadName;
            this.timestamp = timestamp;
        }

        public void setEnableLogging(boolean enable) {
            enabled = enable && out != null;
        }

        synchronized String name(Class<?> type) {
            return type.getSimpleName() + "[" + (++ids) + "]";
        }

        Object proxy(Object target, Class<?> type) {
            String name = name(type);
            Class<?>[] types = type == Connection.class
                ? new Class<?>[] {Connection.class, ExtLogControl.class} : new Class<?>[] {type};
            InvocationHandler h = (p, m, args) -> invoke(name, target, p, m, args);
            return Proxy.newProxyInstance(SpyDriver.class.getClassLoader(), types, h);
        }

        Object invoke(String name, Object target, Object self, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == ExtLogControl.class) {
                setEnableLogging((Boolean) args[0]);
                return null;
            }
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return self == args[0];
                    case "hashCode": return System.identityHashCode(target);
                    default: return name + " on " + target;
                }
            }
            String list = args == null ? "[]" : Arrays.deepToString(args);
            String call = name + "." + m.getName() + "(" + list.substring(1, list.length() - 1) + ")";
            Object result;
            try {
                result = m.invoke(target, args);
            } catch (InvocationTargetException e) {
                log(call, "threw " + e.getCause());
                throw e.getCause();
            }
            Class<?> rt = m.getReturnType();
            if (result != null && rt.isInterface() && rt.getPackageName().equals("java.sql")
                    && rt.isInstance(result)) {
                result = proxy(result, rt);
            }
            log(call, m.getReturnType() == void.class ? "OK" : "returns " + result);
            return result;
        }

        void log(String call, String outcome) {
            if (!enabled) return;
            StringBuilder line = new StringBuilder();
            if (timestamp) line.append(new Timestamp(System.currentTimeMillis())).append(' ');
            if (threadName) line.append('[').append(Thread.currentThread().getName()).append("] ");
            line.append(call).append(' ').append(outcome);
            synchronized (out) {
                out.println(line);
            }
        }
    }
}
