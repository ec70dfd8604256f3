package jdbc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.h2.tools.Server;

/**
 * Test helper: starts H2's TCP server (the stand-in for the target server) once per test JVM on
 * a free port, and runs a program's main in a child JVM, as a user would, since the programs call
 * System.exit.
 */
public final class Harness {

    /**
     * Child programs receive these through -D settings or JDriver options; tests read back with
     * the same pair through connect.
     */
    public static final String USER = "tester";
    public static final String PASSWORD = "secret";

    private static Server server;
    private static Path baseDir;

    private Harness() {
    }

    /** Port of the stand-in server, started on first use. */
    public static synchronized int port() {
        // The server starts once per test JVM and is shared by every test. The method is
        // synchronized so two tests starting together do not start two servers.
        if (server == null) {
            try {
                baseDir = Files.createTempDirectory("standin-db");
                int port;
                // Binding port 0 lets the system choose a free port. The socket is closed before
                // H2 binds that port.
                try (ServerSocket s = new ServerSocket(0)) {
                    port = s.getLocalPort();
                }
                // -ifNotExists lets a client create a database by naming it, so each test can pick
                // its own database name. -baseDir keeps the database files inside the temporary
                // folder.
                server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists",
                        "-baseDir", baseDir.toString()).start();
            } catch (IOException | SQLException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return server.getPort();
    }

    /** The URL of the OpenEdge driver stand-in for database db. */
    public static String url(String db) {
        // Tests that use different db names see separate databases, so their tables never collide.
        return "jdbc:datadirect:openedge://localhost:" + port() + ";databaseName=" + db;
    }

    /** A direct H2 connection to database db, as USER, for checking what a program left. */
    public static Connection connect(String db) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:tcp://localhost:" + port() + "/" + db, USER,
                PASSWORD);
    }

    /** The -D settings that Common.getList() programs read, for database db. */
    public static Map<String, String> commonProps(String db) {
        return Map.of("URL", url(db), "DRIVER", "com.ddtek.jdbc.openedge.OpenEdgeDriver",
                "USER", USER, "PASSWD", PASSWORD);
    }

    /** A new empty working folder. */
    public static Path workDir(String name) throws IOException {
        return Files.createTempDirectory(name);
    }

    /** What a child JVM printed (standard output and error together) and its exit code. */
    public static final class Run {
        public final int exit;
        public final String out;

        Run(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }

        @Override
        public String toString() {
            return "exit " + exit + "\n" + out;
        }
    }

    /**
     * Runs mainClass in a child JVM in folder dir with the -D settings props, the given standard
     * input (null for none) and arguments; it is stopped after 180 seconds.
     */
    public static Run run(Path dir, Map<String, String> props, String stdin, String mainClass,
                          String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        // Surefire sets surefire.test.class.path; outside Surefire the JVM's own class path is
        // used.
        String cp = System.getProperty("surefire.test.class.path",
                System.getProperty("java.class.path"));
        cmd.add("-cp");
        // A doubled separator is an empty entry, which the JVM reads as the current folder, here
        // the work folder dir.
        cmd.add(cp.replace(File.pathSeparator + File.pathSeparator, File.pathSeparator));
        // A program that takes its login from user.name gets USER.
        cmd.add("-Duser.name=" + USER);
        for (Map.Entry<String, String> e : props.entrySet()) {
            cmd.add("-D" + e.getKey() + "=" + e.getValue());
        }
        cmd.add(mainClass);
        cmd.addAll(List.of(args));
        // Merging standard error into output means one reader thread sees everything, in the order
        // it was written.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .start();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The reader starts before stdin is written and before the wait. A child that fills its
        // output pipe would otherwise block and hit the timeout.
        Thread reader = new Thread(() -> copy(p.getInputStream(), buf));
        reader.start();
        // The stream is closed even when stdin is null, so the child sees end of input instead of
        // waiting for more.
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null) {
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // the program ended without reading all its input
        }
        if (!p.waitFor(180, TimeUnit.SECONDS)) {
            // Waiting after the kill makes exitValue below return instead of throwing
            // IllegalThreadStateException.
            p.destroyForcibly().waitFor();
        }
        // The join guarantees buf holds all output before it is read.
        reader.join();
        return new Run(p.exitValue(), buf.toString(StandardCharsets.UTF_8));
    }

    /**
     * Runs JDriver in folder dir as a user runs it: database db on the stand-in, as USER, with the
     * configuration file cfgfile of dir and the further options (such as -pool).
     */
    public static Run jdriver(Path dir, String db, String cfgfile, String... options)
            throws IOException, InterruptedException {
        List<String> args = new ArrayList<>(List.of(db, "-S", String.valueOf(port()), "-user",
                USER, "-password", PASSWORD, "-cfgfile", cfgfile));
        args.addAll(List.of(options));
        return run(dir, Map.of(), null, "jdbc.jdriver.JDriver", args.toArray(new String[0]));
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException ignored) {
            // the process was stopped
        }
    }
}
