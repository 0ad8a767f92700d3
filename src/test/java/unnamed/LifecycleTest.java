package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The MIDlet's end and its next start, each in a JVM of its own (see Driver).
 */
public class LifecycleTest {
    private static File home;

    /** Runs the driver to its end and returns the line it printed, if any. */
    private static String run(String scenario) throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("climber").toFile();
        }
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), Driver.class.getName(), scenario);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String printed = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("BEST") || printed == null && line.equals("ENDED")) {
                printed = line;
            }
        }
        assertTrue("the MIDlet did not end", process.waitFor(30, TimeUnit.SECONDS));
        return printed;
    }

    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        assertEquals("ENDED", run("exit"));
    }

    @Test
    public void theBestPerPlayerTypeOutlivesARestart() throws Exception {
        assertEquals("BEST 0 0", run("show"));
        run("best");
        assertEquals("BEST 10 10", run("show"));
    }
}
