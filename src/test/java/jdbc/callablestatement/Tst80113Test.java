/*
 * Creates two H2 aliases in schema tester, then runs the tst80113 program once for each JVM time
 * zone. The test passes only if the output shows both expected times, each followed directly by a
 * passing status.
 */
package jdbc.callablestatement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import jdbc.Harness;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * tst80113 binds and expects times of day; one of the two zones is in daylight time whenever
 * the test runs. proc13a echoes its time, proc13b returns 06:06:06; proc13c has no stand-in.
 */
class Tst80113Test {

    /**
     * Runs once for each zone listed.
     */
    @ParameterizedTest
    @ValueSource(strings = {"Australia/Sydney", "America/New_York"})
    void timesOfDayAreRightInDaylightTime(String zone) throws Exception {
        String db = "tst80113";
        try (Connection c = Harness.connect(db); Statement s = c.createStatement()) {
            s.execute("create schema if not exists tester");
            // proc13a returns its argument unchanged, so 12:30:30 comes back only if the bound
            // time keeps its value under the zone.
            s.execute("create alias if not exists tester.proc13a as"
                    + " 'java.sql.Time f(java.sql.Time t) { return t; }'");
            s.execute("create alias if not exists tester.proc13b as 'java.time.LocalTime"
                    + " f(java.sql.Time t) { return java.time.LocalTime.of(6, 6, 6); }'");
        }
        // The common properties are copied into a mutable map so the zone can be added.
        Map<String, String> props = new HashMap<>(Harness.commonProps(db));
        // user.timezone sets the default time zone of the program's JVM.
        props.put("user.timezone", zone);
        Harness.Run run = Harness.run(Harness.workDir("tst80113"), props, null,
                "jdbc.callablestatement.tst80113");
        String out = run.out;
        assertTrue(out.contains("Result is: 12:30:30\nTest status : **PASSED**")
                && out.contains("Result is: 06:06:06\nTest status : **PASSED**"), run.toString());
    }
}
