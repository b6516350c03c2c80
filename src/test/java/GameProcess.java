/*
 * Runs the game's main and waits for its window to show. It then prints one line for each fact
 * AppTest checks: window and screen size, fullscreen or maximized state, timer state, landing
 * phase, every live thread name, and whether a 44.1 kHz 16-bit mono line is supported. It then
 * quits either with two ESC presses through Robot or with a window-closing event. If the JVM is
 * still alive ten seconds later, it prints a marker and exits with 3.
 */
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Started by AppTest in a JVM of its own, on a display: runs the game's main, prints what it
 * opened, then quits the way its argument names ("esc" or "close").
 */
public final class GameProcess {
    public static void main(String[] args) throws Exception {
        CuriosityRover.main(args);
        JFrame frame = null;
        // Polls every 50 ms, for up to 30 s, for any showing frame.
        for (int i = 0; i < 600 && frame == null; i++) {
            Thread.sleep(50);
            for (Frame f : Frame.getFrames()) if (f.isShowing()) frame = (JFrame) f;
        }
        SwingUtilities.invokeAndWait(() -> { });   // main's own EDT task has finished
        // Gives threads that start after the first EDT task one more second to come up before
        // their names are listed.
        Thread.sleep(1000);
        JFrame fr = frame;
        // The game is taken to be the first component of the content pane.
        CuriosityRover sim = (CuriosityRover) fr.getContentPane().getComponent(0);
        System.out.println("window " + fr.getWidth() + "x" + fr.getHeight());
        System.out.println("screen " + Toolkit.getDefaultToolkit().getScreenSize().width + "x"
                + Toolkit.getDefaultToolkit().getScreenSize().height);
        System.out.println("fullscreen " + (GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getFullScreenWindow() == fr)
                + " maximized " + ((fr.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH));
        System.out.println("timer " + ((Timer) Game.get(sim, "timer")).isRunning());
        System.out.println("phase " + Game.get(sim, "landingPhase"));
        for (Thread t : Thread.getAllStackTraces().keySet()) System.out.println("thread " + t.getName());
        System.out.println("audio " + AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class,
                new AudioFormat(44100, 16, 1, true, false))));
        if (args.length > 0 && args[0].equals("esc")) {
            Robot robot = new Robot();
            // Two presses of ESC, 100 ms apart, as the quitting path requires.
            for (int i = 0; i < 2; i++) {
                robot.keyPress(KeyEvent.VK_ESCAPE);
                robot.keyRelease(KeyEvent.VK_ESCAPE);
                robot.delay(100);
            }
        } else {
            // Sent on the EDT, so the closing event reaches the frame the way a close from the
            // window manager would.
            SwingUtilities.invokeLater(() -> fr.dispatchEvent(new WindowEvent(fr, WindowEvent.WINDOW_CLOSING)));
        }
        // Reached only if quitting did not end the JVM, and AppTest fails on both the marker and
        // exit code 3.
        Thread.sleep(10_000);
        System.out.println("still running");
        System.exit(3);
    }
}
