/*
 * Tests how JdbcTest.setup picks its test name, user, URL, password and driver from system
 * properties, and how it connects. Each test sets properties, builds a Probe and calls setup. It
 * then checks the testName, user and url fields, runs "select 1" over con, and calls cleanup.
 * clear and restore make the keys in KEYS the only settings a test sees, and put the JVM's own
 * values back afterwards.
 */
package jdbc.Common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** How a JdbcTest program finds its test name, user, URL, password and driver, and connects. */
class JdbcTestTest {

    private static final String DB = "jdbctesttest";
    /**
     * Both spellings of each setting are listed, since setup is tested on which spelling it takes.
     */
    private static final String[] KEYS = {"testname", "TESTNAME", "user", "USER", "URL", "url",
        "DBNAME", "dbname", "PORT", "port", "passwd", "PASSWD", "driver", "DRIVER"};

    /**
     * Holds each key's value from before the test, null where it was unset.
     */
    private final Map<String, String> saved = new HashMap<>();

    /** A JdbcTest with nothing to run. */
    static class Probe extends JdbcTest {
        public void run() {
        }
    }

    @BeforeEach
    void clear() {
        for (String k : KEYS) {
            saved.put(k, System.getProperty(k));
            System.clearProperty(k);
        }
    }

    @AfterEach
    void restore() {
        for (String k : KEYS) {
            // A key that was unset is cleared rather than set, because System.setProperty rejects
            // a null value.
            if (saved.get(k) == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, saved.get(k));
            }
        }
    }

    /**
     * kv alternates key and value, so ("a", "1", "b", "2") sets a=1 and b=2; an odd count fails at
     * kv[i + 1].
     */
    private static void set(String... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            System.setProperty(kv[i], kv[i + 1]);
        }
    }

    /**
     * Returns 1 only when setup left a working connection in con.
     */
    private static int one(Probe p) throws Exception {
        try (ResultSet rs = p.con.createStatement().executeQuery("select 1")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * With both spellings set, testname and user take the lower-case value, while URL takes the
     * upper-case one over url; a given URL also beats DBNAME and PORT.
     */
    @Test
    void lowerCaseNamesComeFirstAndAGivenUrlWins() throws Exception {
        set("testname", "lower", "TESTNAME", "upper", "user", Harness.USER, "USER", "nobody",
            "URL", Harness.url(DB), "url", "jdbc:none", "DBNAME", "nodb", "PORT", "1",
            "PASSWD", Harness.PASSWORD, "DRIVER", "com.ddtek.jdbc.openedge.OpenEdgeDriver");
        Probe p = new Probe();
        p.setup();
        assertEquals("lower", p.testName);
        assertEquals(Harness.USER, p.user);
        assertEquals(Harness.url(DB), p.url);
        assertEquals(1, one(p));
        p.cleanup();

        // the other spelling is taken when the first is absent
        System.clearProperty("URL");
        set("url", Harness.url(DB), "passwd", Harness.PASSWORD, "PASSWD", "wrong",
            "driver", "com.ddtek.jdbc.openedge.OpenEdgeDriver", "DRIVER", "no.such.Driver");
        // Here connect succeeds only if lower-case passwd and driver win over the wrong PASSWD and
        // DRIVER.
        System.clearProperty("testname");
        System.clearProperty("user");
        set("USER", Harness.USER);
        p = new Probe();
        p.setup();
        assertEquals("upper", p.testName);
        assertEquals(1, one(p));
        p.cleanup();
    }

    @Test
    void withoutUrlItIsBuiltFromHostPortAndDatabase() throws Exception {
        String port = String.valueOf(Harness.port());
        set("testname", "t", "user", Harness.USER, "passwd", Harness.PASSWORD,
            "DBNAME", DB, "dbname", "other", "port", port);
        Probe p = new Probe();
        p.setup();
        // DBNAME is taken over dbname, giving jdbc:jdbcprogress:T:localhost:<port>:jdbctesttest.
        assertEquals("jdbc:jdbcprogress:T:localhost:" + port + ":" + DB, p.url);
        assertEquals(1, one(p));
        p.cleanup();
    }

    @Test
    void missingSettingsAndFailedConnectsThrow() throws Exception {
        // The checks come in order: testname, then user, then database with port. A dbname without
        // a port fails the third check.
        assertEquals("You must specify a testname",
                     assertThrows(Exception.class, () -> new Probe().setup()).getMessage());
        set("TESTNAME", "t");
        assertEquals("You must specify a user",
                     assertThrows(Exception.class, () -> new Probe().setup()).getMessage());
        set("user", Harness.USER, "dbname", DB);
        assertEquals("If you don't specify a url you must specify the database name AND port/svcname",
                     assertThrows(Exception.class, () -> new Probe().setup()).getMessage());
        Harness.connect(DB).close();
        set("url", Harness.url(DB), "passwd", "wrong",
            "driver", "com.ddtek.jdbc.openedge.OpenEdgeDriver");
        // A refused connect is reported with the URL it tried.
        assertEquals("Can't connect to " + Harness.url(DB),
                     assertThrows(Exception.class, () -> new Probe().setup()).getMessage());
    }
}
