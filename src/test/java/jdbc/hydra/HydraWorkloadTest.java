package jdbc.hydra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * Job 5: price-history threads run by JDriver beside a ShutdownListener, as the hydra
 * configurations run them, and stopped by ShutdownSender.
 */
class HydraWorkloadTest {

    private static final String DB = "HydraWorkloadTest";

    private static Map<String, BigDecimal> prices(String sql) throws Exception {
        Map<String, BigDecimal> prices = new TreeMap<>();
        try (Connection c = Harness.connect(DB);
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                prices.put(rs.getString(1), rs.getBigDecimal(2));
            }
        }
        return prices;
    }

    @Test
    void stockHistoryPassRecordsOldPricesAndMovesTheRangeOnly() throws Exception {
        String port = String.valueOf(Harness.port());
        Path dir = Harness.workDir("hydrawork");
        try (Connection c = Harness.connect(DB); Statement st = c.createStatement()) {
            st.execute("create user if not exists pub password 'pub' admin");
        }
        Path schema = Path.of("src/main/resources/hydra.sql").toAbsolutePath();
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db", DB,
                "-S", port, "-user", "pub", "-password", "pub", "-infile", schema.toString());
        try (Connection c = Harness.connect(DB); Statement st = c.createStatement()) {
            st.execute("insert into pub.stockinfo values ('AAAA', 10), ('ABCD', 20.5),"
                    + " ('BXYZ', 30.25), ('CAAA', 40), ('DAAA', 50)");
            st.execute("insert into pub.mutualfundinfo (fundsym, sharesoutstanding)"
                    + " values ('AF', 10)");
            st.execute("insert into pub.mutualfundassets values ('AF', 'AAAA', 5)");
        }
        Map<String, BigDecimal> before = prices("select stocksym, stockprice from pub.stockinfo");
        assertEquals(5, before.size(), load.toString());

        int listenerPort;
        try (ServerSocket s = new ServerSocket(0)) {
            listenerPort = s.getLocalPort();
        }
        // The SQL Server threads, through the JTurbo stand-in; logged in as pub, their unqualified
        // table names are pub's. JStockHist, through the OpenEdge stand-in, takes D.
        Files.writeString(dir.resolve("hist.cfg"), "jdbc.hydra.ShutdownListener port="
                + listenerPort + "\n\njdbc.hydra.JStockHistS startrange=A endrange=C\n"
                + "jdbc.hydra.JFundHistS startrange=A endrange=C\n"
                + "jdbc.hydra.JStockHist startrange=D endrange=E interval=600\n");
        CompletableFuture<Harness.Run> jdriver = CompletableFuture.supplyAsync(() -> {
            try {
                return Harness.run(dir, Map.of(), null, "jdbc.jdriver.JDriver", DB, "-S", port,
                        "-user", "pub", "-password", "pub", "-cfgfile", "hist.cfg");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // One pass commits a history row per symbol, then the thread waits for the next interval.
        long end = System.currentTimeMillis() + 60_000;
        while ((prices("select stocksym, stockprice from pub.stockhist").size() < 4
                || prices("select fundsym, fundprice from pub.mutualfundhist").isEmpty())
                && System.currentTimeMillis() < end && !jdriver.isDone()) {
            Thread.sleep(200);
        }
        Harness.Run stop = Harness.run(dir, Map.of(), null, "jdbc.hydra.ShutdownSender",
                "localhost", String.valueOf(listenerPort));
        Harness.Run run = jdriver.join();
        assertEquals(0, run.exit, run + "\n" + stop);
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        assertTrue(log.contains("Completed stock information pass"), log);
        assertTrue(log.contains("Completed fund information pass"), log);
        assertTrue(log.contains("Listener: exiting"), log);

        // The history holds the old price of each symbol in [A, C); the new price is within 1.
        Map<String, BigDecimal> hist = prices("select stocksym, stockprice from pub.stockhist");
        Map<String, BigDecimal> after = prices("select stocksym, stockprice from pub.stockinfo");
        assertEquals(before.get("DAAA"), hist.remove("DAAA"), log);
        assertEquals(Map.of("AAAA", before.get("AAAA"), "ABCD", before.get("ABCD"),
                "BXYZ", before.get("BXYZ")), hist, log);
        for (String sym : hist.keySet()) {
            assertTrue(after.get(sym).subtract(before.get(sym)).abs()
                    .compareTo(new BigDecimal("1.001")) <= 0, sym + " " + after);
        }
        assertEquals(before.get("CAAA"), after.get("CAAA"));
    }
}
