/*
 * Runs hydra history and trader threads under JDriver, each on a database loaded from hydra.sql by
 * the loader, and checks the rows and log lines they produce. A run that does not end by itself
 * goes through a background CompletableFuture beside a ShutdownListener on a free port. The test
 * polls until a condition holds, 60 seconds pass or JDriver exits, then sends ShutdownSender and
 * joins the run. A bounded run sets numpasses=1 and uses Harness.jdriver. The prices helpers read
 * the first two columns into sorted maps.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import jdbc.Harness;
import org.junit.jupiter.api.Test;

/**
 * Price-history threads run by JDriver beside a ShutdownListener, as the hydra
 * configurations run them, and stopped by ShutdownSender.
 */
class HydraWorkloadTest {

    /**
     * Later tests add a suffix to this name, so each gets its own database.
     */
    private static final String DB = "HydraWorkloadTest";
    /** One symbol of each kind the history threads read, and one fund asset. */
    private static final String[] ONE_OF_EACH = {
        "insert into pub.stockinfo values ('S1', 10)",
        "insert into pub.bondinfo values ('B1', 'Bond', 100, 90, 5, 4)",
        "insert into pub.commodityinfo values ('C1', 'Corn', 3.5, date '2030-01-01', 'bu')",
        "insert into pub.currencyinfo values ('EUR', 'Euro', 1.1)",
        "insert into pub.metalinfo values ('AU', 'Gold', 'oz', 1800)",
        "insert into pub.mutualfundinfo values ('F1', 'Fund', 5, 50, 10, 0, 0, 0, true)",
        "insert into pub.mutualfundassets values ('F1', 'S1', 5)"};

    private static Map<String, BigDecimal> prices(String sql) throws Exception {
        return prices(DB, sql);
    }

    /**
     * The TreeMap keeps symbols sorted; a symbol seen twice keeps the price from its last row.
     */
    private static Map<String, BigDecimal> prices(String db, String sql) throws Exception {
        Map<String, BigDecimal> prices = new TreeMap<>();
        try (Connection c = Harness.connect(db);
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
            // pub must exist before the load, which logs in as pub.
            st.execute("create user if not exists pub password 'pub' admin");
        }
        Path schema = Path.of("src/main/resources/hydra.sql").toAbsolutePath();
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db", DB,
                "-S", port, "-user", "pub", "-password", "pub", "-infile", schema.toString());
        try (Connection c = Harness.connect(DB); Statement st = c.createStatement()) {
            // AAAA, ABCD and BXYZ fall in [A, C), CAAA falls in neither range, and DAAA falls in
            // [D, E).
            st.execute("insert into pub.stockinfo values ('AAAA', 10), ('ABCD', 20.5),"
                    + " ('BXYZ', 30.25), ('CAAA', 40), ('DAAA', 50)");
            st.execute("insert into pub.mutualfundinfo (fundsym, sharesoutstanding)"
                    + " values ('AF', 10)");
            // Fund AF holds 5 shares of AAAA.
            st.execute("insert into pub.mutualfundassets values ('AF', 'AAAA', 5)");
        }
        Map<String, BigDecimal> before = prices("select stocksym, stockprice from pub.stockinfo");
        // Five stocks show that the load and the inserts both worked; the load output is the
        // failure message.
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
        // JDriver runs until it is told to stop, so it runs in the background. The supplier cannot
        // throw checked exceptions, so failures are wrapped.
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
        // Polls until four stock symbols (AAAA, ABCD, BXYZ, DAAA) and one fund have history rows.
        // Polling also stops at the deadline or if JDriver has already exited.
        while ((prices("select stocksym, stockprice from pub.stockhist").size() < 4
                || prices("select fundsym, fundprice from pub.mutualfundhist").isEmpty())
                && System.currentTimeMillis() < end && !jdriver.isDone()) {
            Thread.sleep(200);
        }
        // The sender reaches the listener on the port written into hist.cfg.
        Harness.Run stop = Harness.run(dir, Map.of(), null, "jdbc.hydra.ShutdownSender",
                "localhost", String.valueOf(listenerPort));
        // join waits for JDriver to exit; if the run threw, join throws a CompletionException.
        Harness.Run run = jdriver.join();
        assertEquals(0, run.exit, run + "\n" + stop);
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        assertTrue(log.contains("Completed stock information pass"), log);
        assertTrue(log.contains("Completed fund information pass"), log);
        assertTrue(log.contains("Listener: exiting"), log);

        // The history holds the old price of each symbol in [A, C); the new price is within 1.
        Map<String, BigDecimal> hist = prices("select stocksym, stockprice from pub.stockhist");
        Map<String, BigDecimal> after = prices("select stocksym, stockprice from pub.stockinfo");
        // Removing DAAA checks the price JStockHist recorded and leaves only the symbols written
        // by JStockHistS.
        assertEquals(before.get("DAAA"), hist.remove("DAAA"), log);
        // The map has no CAAA entry, so C is an exclusive end of the range.
        assertEquals(Map.of("AAAA", before.get("AAAA"), "ABCD", before.get("ABCD"),
                "BXYZ", before.get("BXYZ")), hist, log);
        for (String sym : hist.keySet()) {
            // For example, 10 moving to 10.9 passes and 10 moving to 11.1 fails.
            assertTrue(after.get(sym).subtract(before.get(sym)).abs()
                    .compareTo(new BigDecimal("1.001")) <= 0, sym + " " + after);
        }
        // CAAA lies outside both ranges, so its price is unchanged.
        assertEquals(before.get("CAAA"), after.get("CAAA"));
    }

    /** Loads hydra.sql into db as user, then the given rows; returns the working folder. */
    private static Path load(String db, String user, String password, String... rows)
            throws Exception {
        Path dir = Harness.workDir("hydrawork");
        Path schema = Path.of("src/main/resources/hydra.sql").toAbsolutePath();
        Harness.Run load = Harness.run(dir, Map.of(), null, "jdbc.batchupdate.ddlload", "-db", db,
                "-S", String.valueOf(Harness.port()), "-user", user, "-password", password,
                "-infile", schema.toString());
        // The rows below need the loaded tables, so a failed load stops the test here.
        assertEquals(0, load.exit, load.toString());
        try (Connection c = Harness.connect(db); Statement st = c.createStatement()) {
            // Each row is a full SQL statement, run in the given order.
            for (String row : rows) {
                st.execute(row);
            }
        }
        return dir;
    }

    @Test
    void historyThreadsWithoutReadOnlyConnectionReadOnTheirOneConnection() throws Exception {
        String db = DB + "NoRo";
        // Loaded as the harness user, with one symbol of each kind.
        Path dir = load(db, Harness.USER, Harness.PASSWORD, ONE_OF_EACH);
        // noroquery: the reads run on the read-write connection, as with a pool and no replica.
        Files.writeString(dir.resolve("norq.cfg"),
                "set noroquery=yes nosync=yes numpasses=1 startrange=A\n"
                + "jdbc.hydra.JStockHist\njdbc.hydra.JBondHist\njdbc.hydra.JCommodityHist\n"
                + "jdbc.hydra.JCurrencyHist\njdbc.hydra.JMetalHist\njdbc.hydra.JFundHist\n");
        Harness.Run run = Harness.jdriver(dir, db, "norq.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // Each of the six kinds must log its single pass.
        for (String kind : new String[] {"stock", "bond", "commodity", "currency", "metal", "fund"}) {
            assertTrue(log.contains("Completed " + kind + " information pass 1 of 1"), kind + "\n" + log);
        }
    }

    @Test
    void historyThreadsReadOnAutoCommitConnectionWhereTheDriverRefusesCommit() throws Exception {
        String db = DB + "Ro";
        Path dir = load(db, Harness.USER, Harness.PASSWORD, ONE_OF_EACH);
        // The reads run on an autocommit read-only connection: to the database, then to a replica
        // (the same database). With this setting the stand-in's driver refuses commit and
        // rollback in auto-commit mode, as the JDBC contract has it.
        String threads = "jdbc.hydra.JStockHist\njdbc.hydra.JBondHist\njdbc.hydra.JCommodityHist\n"
                + "jdbc.hydra.JCurrencyHist\njdbc.hydra.JMetalHist\njdbc.hydra.JFundHist\n";
        // Two sets of the six threads follow: one before and one after repldbname points at the
        // same database, so each kind should complete twice.
        Files.writeString(dir.resolve("ro.cfg"), "set nosync=yes numpasses=1 startrange=A\n"
                + threads + "set repldbname=" + db + " replservice=" + Harness.port() + "\n" + threads);
        Harness.Run run = Harness.run(dir, Map.of("h2.forceAutoCommitOffOnCommit", "true"), null,
                "jdbc.jdriver.JDriver", db, "-S", String.valueOf(Harness.port()), "-user",
                Harness.USER, "-password", Harness.PASSWORD, "-cfgfile", "ro.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        // With limit -1, split keeps trailing empty parts, so the number of parts minus one counts
        // the matches; for example, two matches give three parts.
        for (String kind : new String[] {"stock", "bond", "commodity", "currency", "metal", "fund"}) {
            assertEquals(2, log.split("Completed " + kind + " information pass 1 of 1", -1).length - 1,
                    kind + "\n" + log);
        }
    }

    @Test
    void currencyHistoryWithOldDriverAndSpyReadsTheReplica() throws Exception {
        String db = DB + "Cur";
        // The main database has EUR and USD.
        Path dir = load(db, Harness.USER, Harness.PASSWORD,
                "insert into pub.currencyinfo values ('EUR', 'Euro', 1.1), ('USD', 'Dollar', 1)");
        // The replica lists only EUR, so a pass that reads it records EUR alone.
        load(db + "Repl", Harness.USER, Harness.PASSWORD,
                "insert into pub.currencyinfo values ('EUR', 'Euro', 1.1)");
        // The replica database has the name db + "Repl" on the same server port.
        Files.writeString(dir.resolve("repl.cfg"), "set nosync=yes numpasses=1 startrange=A"
                + " olddriver=yes jdbcspy=yes repldbname=" + db + "Repl replservice=" + Harness.port()
                + "\njdbc.hydra.JCurrencyHist\n");
        Harness.Run run = Harness.jdriver(dir, db, "repl.cfg");
        assertEquals(0, run.exit, run.toString());
        String log = Files.readString(dir.resolve("jdriver_log.txt"));
        assertTrue(log.contains("Completed currency information pass 1 of 1"), log);
        // USD is missing, so the pass read the replica. BigDecimal equals compares scale too, so
        // 1.100 must match the column's scale.
        assertEquals(Map.of("EUR", new BigDecimal("1.100")),
                prices(db, "select currencysym, currencyvaluedollars from pub.currencyhist"), log);
    }

    /**
     * Runs thread (a configuration line) as pub under JDriver beside a ShutdownListener until
     * done holds (at most 60 seconds), then stops it with ShutdownSender.
     */
    private static Harness.Run runAsPub(Path dir, String db, String thread,
            Callable<Boolean> done, String... options) throws Exception {
        int listenerPort;
        try (ServerSocket s = new ServerSocket(0)) {
            listenerPort = s.getLocalPort();
        }
        // The listener line comes first, followed by a blank line and the thread line.
        Files.writeString(dir.resolve("run.cfg"), "jdbc.hydra.ShutdownListener port="
                + listenerPort + "\n\n" + thread + "\n");
        List<String> args = new ArrayList<>(List.of(db, "-S", String.valueOf(Harness.port()),
                "-user", "pub", "-password", "pub", "-cfgfile", "run.cfg"));
        // Extra options such as -debug go after the cfgfile argument.
        args.addAll(List.of(options));
        CompletableFuture<Harness.Run> jdriver = CompletableFuture.supplyAsync(() -> {
            try {
                return Harness.run(dir, Map.of(), null, "jdbc.jdriver.JDriver",
                        args.toArray(new String[0]));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        long end = System.currentTimeMillis() + 60_000;
        // done is checked before each sleep; any exception it throws ends the wait and fails the
        // test.
        while (!done.call() && System.currentTimeMillis() < end && !jdriver.isDone()) {
            Thread.sleep(200);
        }
        // The sender's own result is ignored; the joined JDriver run is returned.
        Harness.run(dir, Map.of(), null, "jdbc.hydra.ShutdownSender", "localhost",
                String.valueOf(listenerPort));
        return jdriver.join();
    }

    private static Path loadAsPub(String db, String... rows) throws Exception {
        try (Connection c = Harness.connect(db); Statement st = c.createStatement()) {
            // pub must exist and be an admin before the load logs in as it.
            st.execute("create user if not exists pub password 'pub' admin");
        }
        return load(db, "pub", "pub", rows);
    }

    @Test
    void fundHistorySPassPricesTheFundAtAssetValuePerShare() throws Exception {
        String db = DB + "Fund";
        Path dir = loadAsPub(db, "insert into pub.stockinfo values ('AAAA', 10)",
                "insert into pub.mutualfundinfo (fundsym, sharesoutstanding) values ('AF', 10)",
                "insert into pub.mutualfundassets values ('AF', 'AAAA', 5)");
        // The join returns a fund's price only after a history row for that fund exists.
        String sql = "select i.fundsym, i.fundprice from pub.mutualfundinfo i"
                + " join pub.mutualfundhist h on h.fundsym = i.fundsym";
        // 5 shares of AAAA at 10 make 50; over 10 shares outstanding that gives 5, read back as
        // 5.000.
        Harness.Run run = runAsPub(dir, db, "jdbc.hydra.JFundHistS startrange=A endrange=C",
                () -> !prices(db, sql).isEmpty());
        // 5 shares of AAAA at 10 over 10 shares outstanding.
        assertEquals(Map.of("AF", new BigDecimal("5.000")), prices(db, sql), run.toString());
    }

    @Test
    void traderWaitsForTheNextIntervalAfterAPass() throws Exception {
        String db = DB + "Trader";
        // The trader draws customer ids below the highest one, so it trades for customer 1.
        Path dir = loadAsPub(db, "insert into pub.custinfo values (1, 'C1'), (2, 'C2')",
                "insert into pub.acct values (1, 1, 1, 'cash', 0, 1000)");
        // -debug logs the customer of each pass; after a pass the trader sleeps until the next
        // 5-minute boundary.
        Path logFile = dir.resolve("jdriver_log.txt");
        // A one-element array gives the lambda a value it can change, since captured locals must
        // be effectively final.
        long[] firstPass = {0};
        Harness.Run run = runAsPub(dir, db, "jdbc.hydra.JTraderS caution=1", () -> {
            // The log file may not exist yet when polling starts.
            if (firstPass[0] == 0 && Files.exists(logFile)
                    && Files.readString(logFile).contains("Customer identity")) {
                firstPass[0] = System.currentTimeMillis();
            }
            // After the first pass is seen, polling waits two more seconds before it stops.
            return firstPass[0] > 0 && System.currentTimeMillis() - firstPass[0] > 2000;
        }, "-debug");
        long passes = Files.readString(logFile).lines()
                .filter(l -> l.contains("Customer identity")).count();
        // A second pass can occur only if a 5-minute boundary falls inside those two seconds, so
        // one or two passes are allowed.
        assertTrue(passes >= 1 && passes <= 2, passes + " passes\n" + run);
    }
}
