/*
 * Runs the game's main in a JVM of its own through GameProcess, on a real display. It checks, from
 * the lines that process prints, that the window matches the screen size, that the timer, render
 * thread and sound thread are up, and that both ways of quitting end the process with exit code 0.
 * runMain collects stdout and stderr as lines, and each test looks for exact strings among them.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 15: main on a real display (Xvfb), and the two ways out. */
class AppTest {

    /** Runs main in a JVM of its own, quitting as told; returns what it printed. */
    private static List<String> runMain(String quit) throws Exception {
        // Without DISPLAY the child JVM could not open a window, so the test stops here and names
        // the cause.
        assertNotNull(System.getenv("DISPLAY"), "needs a display: run the tests under xvfb-run");
        // Uses this JVM's own java binary and classpath, so the child sees the same game and test
        // classes.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "GameProcess", quit)
                .redirectErrorStream(true).start();
        // GameProcess gives up by itself ten seconds after asking to quit, so the 90 s bound only
        // covers a start that hangs.
        assertTrue(p.waitFor(90, SECONDS), "the game did not quit");
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // GameProcess's fallback exits with 3, so a quit that failed fails here, with the whole
        // output as the message.
        assertEquals(0, p.exitValue(), out);
        return Arrays.asList(out.split("\\R"));
    }

    @Test
    void mainOpensScreenSizedWindowWithItsThreadsAndClosingItExits() throws Exception {
        List<String> out = runMain("close");
        // substring(7) drops the "screen " prefix, so "screen 1024x768" becomes "1024x768", which
        // must then appear as "window 1024x768".
        String screen = out.stream().filter(l -> l.startsWith("screen ")).findFirst().orElseThrow().substring(7);
        assertTrue(out.contains("window " + screen), String.join("\n", out));
        assertTrue(out.contains("fullscreen true maximized false") || out.contains("fullscreen false maximized true"));
        assertTrue(out.contains("timer true") && out.contains("phase ORBIT"));
        assertTrue(out.contains("thread RoverRenderThread"));
        // A SoundEngine thread must exist exactly when the 44.1 kHz 16-bit mono line is reported
        // as supported.
        assertEquals(out.contains("audio true"), out.contains("thread SoundEngine"), "sound thread runs where a line exists");
        assertTrue(!out.contains("still running"));
    }

    @Test
    void escTwiceQuits() throws Exception {
        List<String> out = runMain("esc");
        assertTrue(!out.contains("still running"), String.join("\n", out));
    }
}
