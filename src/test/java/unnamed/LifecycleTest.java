/*
 * Runs each Driver scenario in a fresh headless JVM and checks only the last line it prints. All
 * runs share one temporary user.home, so data one run stores can be read by the next. The
 * best-score test depends on that: it reads, runs a round that ends, then reads again in a new
 * process.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The MIDlet's end and its next start, each in a JVM of its own (see Driver).
 */
public class LifecycleTest {
    /**
     * Created on the first run and kept for the whole class, so every scenario in both tests uses
     * the same directory.
     */
    private static File home;

    /** Runs the driver to its end and returns the last line it printed. */
    private static String run(String scenario) throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("climber").toFile();
        }
        File out = new File(home, scenario + ".out");
        // Starts the same java binary and class path as the test, with user.home pointed at the
        // shared directory.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), Driver.class.getName(), scenario);
        // Errors are merged into the same file, so a crash trace can end up as the last line.
        builder.redirectErrorStream(true).redirectOutput(out);
        Process process = builder.start();
        // Waits at most 60 seconds, then kills the child so a hung MIDlet fails the test instead
        // of blocking it.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("the MIDlet did not end");
        }
        List<String> lines = Files.readAllLines(out.toPath());
        // An empty output file makes get(-1) throw, which also fails the test.
        return lines.get(lines.size() - 1);
    }

    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        assertEquals("ENDED", run("exit"));
    }

    @Test
    public void theBestPerPlayerTypeOutlivesARestart() throws Exception {
        // Shows 0 0 while nothing is stored yet; after "best" ends, a new JVM reads 10 10 back
        // from disk.
        assertEquals("BEST 0 0", run("show"));
        assertEquals("ENDED", run("best"));
        assertEquals("BEST 10 10", run("show"));
    }
}
