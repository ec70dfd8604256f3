/*
 * Part of the stand-ins (not a class of the vendor's): makes an H2 connection answer as the
 * project's programs expect of the target server. OpenEdgeDriver.open wraps every connection the
 * driver stand-ins and OpenEdgeDataSource.getConnection hand out, and the statements, result sets
 * and metadata it hands out in turn:
 * - H2's duplicate key (error code 23505) comes as error code -10102, with H2's message and
 *   SQLState (a BatchUpdateException keeps its update counts);
 * - ResultSetMetaData.getColumnTypeName gives the lower-case short names: varchar, char,
 *   varbinary, blob, clob, bit for BOOLEAN, other names lower-cased;
 * - ResultSetMetaData.getColumnType gives Types.BIT where H2 gives BOOLEAN;
 * - a catalog "%" given to DatabaseMetaData is taken as any catalog;
 * - DatabaseMetaData.getMaxColumnsInTable gives H2's own limit where H2 answers 0;
 * - in SQL text given to prepareStatement, prepareCall, execute, executeQuery, executeUpdate and
 *   addBatch, each quoted date of the target's form 'M/D/YYYY' reaches H2 as 'YYYY-M-D'.
 * unwrap and isWrapperFor answer for the wrapper first, then for H2's object.
 */
package com.ddtek.jdbc.openedge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.h2.api.ErrorCode;
import org.h2.engine.Constants;

final class TargetAnswers {

    /** The target server's error code for a duplicate key. */
    static final int DUPLICATE_KEY = -10102;

    private static final Set<Class<?>> WRAPPED = Set.of(Connection.class, Statement.class,
        PreparedStatement.class, CallableStatement.class, ResultSet.class, ResultSetMetaData.class,
        DatabaseMetaData.class);

    private static final Map<String, String> TYPE_NAMES = Map.of("CHARACTER VARYING", "varchar",
        "CHARACTER", "char", "BINARY VARYING", "varbinary", "BINARY LARGE OBJECT", "blob",
        "CHARACTER LARGE OBJECT", "clob", "BOOLEAN", "bit");

    private static final Set<String> SQL_TEXT = Set.of("prepareStatement", "prepareCall", "execute",
        "executeQuery", "executeUpdate", "addBatch");

    /** The target server's date literal, month/day/year. */
    private static final Pattern TARGET_DATE = Pattern.compile("'(\\d{1,2})/(\\d{1,2})/(\\d{4})'");

    private TargetAnswers() {
    }

    static Connection wrap(Connection con) {
        return (Connection) proxy(con, Connection.class);
    }

    private static Object proxy(Object target, Class<?> type) {
        return Proxy.newProxyInstance(TargetAnswers.class.getClassLoader(), new Class<?>[] {type},
                                      (self, m, args) -> invoke(target, self, m, args));
    }

    private static Object invoke(Object target, Object self, Method m, Object[] args) throws Throwable {
        if (m.getDeclaringClass() == Object.class) {
            switch (m.getName()) {
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                default: return target.toString();
            }
        }
        if (m.getName().equals("unwrap") && ((Class<?>) args[0]).isInstance(self)) return self;
        if (m.getName().equals("isWrapperFor") && ((Class<?>) args[0]).isInstance(self)) return true;
        if (target instanceof DatabaseMetaData && args != null && "%".equals(args[0])) args[0] = null;
        if (args != null && args[0] instanceof String && SQL_TEXT.contains(m.getName()))
            args[0] = TARGET_DATE.matcher((String) args[0]).replaceAll("'$3-$1-$2'");
        Object result;
        try {
            result = m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw answer(e.getCause());
        }
        if (result instanceof String && m.getName().equals("getColumnTypeName")) {
            String name = (String) result;
            return TYPE_NAMES.getOrDefault(name, name.toLowerCase(Locale.ROOT));
        }
        if (m.getName().equals("getColumnType") && Integer.valueOf(Types.BOOLEAN).equals(result))
            return Types.BIT;
        if (m.getName().equals("getMaxColumnsInTable") && Integer.valueOf(0).equals(result))
            return Constants.MAX_COLUMNS;
        Class<?> rt = m.getReturnType();
        return result != null && WRAPPED.contains(rt) ? proxy(result, rt) : result;
    }

    /** H2's duplicate key as the target server's; other exceptions as they are. */
    private static Throwable answer(Throwable t) {
        if (!(t instanceof SQLException) || ((SQLException) t).getErrorCode() != ErrorCode.DUPLICATE_KEY_1)
            return t;
        SQLException e = (SQLException) t;
        if (e instanceof BatchUpdateException)
            return new BatchUpdateException(e.getMessage(), e.getSQLState(), DUPLICATE_KEY,
                                            ((BatchUpdateException) e).getLargeUpdateCounts(), e);
        return new SQLIntegrityConstraintViolationException(e.getMessage(), e.getSQLState(),
                                                            DUPLICATE_KEY, e);
    }
}
