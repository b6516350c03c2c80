/*
 * Wraps a real CuriosityRover for tests. It builds the game on the EDT and stops its Swing timer
 * and sound thread. A test can then send key events, advance game time in fixed 33 ms ticks, fetch
 * one frame from the render thread, and read or write private fields and call private methods by
 * reflection. tick calls the game's update methods in a fixed order with an explicit clock, so
 * results do not rest on wall-clock timing, and touchDown and land build on tick to reach the
 * surface. The static helpers ink, changed and brightness turn images into counts that tests
 * compare against thresholds.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The real CuriosityRover as main builds it, with its Swing timer stopped so that a test drives
 * the game's own tick methods with explicit times, and its private state read by reflection.
 */
final class Game {
    /**
     * W and H give the component size used for drawing, and DT is one tick in milliseconds.
     */
    static final int W = 800, H = 600, DT = 33;

    final CuriosityRover rover;
    /** Game time of the last tick. It starts at the wall clock, as the key handlers read it. */
    long now = System.currentTimeMillis();
    /**
     * Reflected methods cached under the key "name/argument count".
     */
    private final Map<String, Method> methods = new HashMap<>();

    Game() {
        CuriosityRover[] made = new CuriosityRover[1];
        try {
            // The timer is stopped inside the same EDT task that builds the game, so no timer
            // event can run on the EDT in between.
            SwingUtilities.invokeAndWait(() -> {
                made[0] = new CuriosityRover();
                ((Timer) get(made[0], "timer")).stop();
            });
        } catch (Exception e) {
            // Wraps the checked exceptions of invokeAndWait.
            throw new IllegalStateException(e);
        }
        rover = made[0];
        // Gives the component a size without any window, so drawing has dimensions.
        rover.setSize(W, H);
        // The sound thread would decay the envelopes that the tests read.
        set(sound(), "running", false);
        // Waits up to 2 s for each thread named SoundEngine to end once running is cleared.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("SoundEngine")) {
                try { t.join(2000); } catch (InterruptedException ignored) { }
            }
        }
    }

    // ---------- keys ----------
    void press(int key) { press(key, 0); }

    void press(int key, int modifiers) {
        rover.keyPressed(new KeyEvent(rover, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                modifiers, key, KeyEvent.CHAR_UNDEFINED));
    }

    void release(int key) {
        rover.keyReleased(new KeyEvent(rover, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
                0, key, KeyEvent.CHAR_UNDEFINED));
    }

    void tap(int key) { press(key); release(key); }

    /**
     * The key handlers read the wall clock, while the ticks run ahead of it: before a key that
     * starts a timed job, the game clock is set back to the wall clock.
     */
    void sync() { now = System.currentTimeMillis(); }

    // ---------- ticks: actionPerformed's order, at explicit times ----------
    void tick() {
        // The clock advances first, so every update in this tick sees the time at its end.
        now += DT;
        long dt = DT;
        call("updateLanding", dt, now);
        call("updateSun", now);
        // Before the surface phase, only landing and sun are updated, and sound targets are left
        // untouched.
        if (!phase().equals("SURFACE")) return;
        call("updateMast", dt);
        call("updateHeadlights", dt);
        call("updateChemcam", dt, now);
        call("updateDrill", dt, now);
        call("updatePhysics", dt, now);
        call("updateOrientation");
        call("updateEnergyFromSolar", dt);
        call("updateSoundTargets", now);
        call("addTrackIfNeeded", now);
    }

    void run(double seconds) {
        // Ticks while the clock is short of the end, so the last tick may overshoot by up to 32
        // ms. For example, run(3) makes 91 ticks, which is 3003 ms.
        for (long end = now + (long) (seconds * 1000); now < end; ) tick();
    }

    /** Leaves orbit and brakes the way a player does, until the lander is down. */
    void touchDown() {
        // A tap in orbit starts the descent.
        tap(KeyEvent.VK_SPACE);
        boolean braking = false;
        for (int i = 0; i < 100_000 && phase().equals("DESCENT"); i++) {
            double v = d("landerVerticalSpeed");
            // Wants to brake while falling faster than sqrt(6·altitude), with 0.6 m/s as the
            // floor. At 24 m that threshold is 12 m/s, and near the ground it is 0.6, under the 1
            // m/s soft-landing limit.
            boolean want = v > Math.max(0.6, Math.sqrt(6.0 * d("landerAltitude")));
            // Presses or releases only when the wish changes, as a player holding the key would.
            if (want && !braking) press(KeyEvent.VK_SPACE);
            if (!want && braking) release(KeyEvent.VK_SPACE);
            braking = want;
            tick();
        }
        // Leaves SPACE released after touchdown, so later ticks see no held key.
        if (braking) release(KeyEvent.VK_SPACE);
    }

    /** A soft landing, then ticks until the rover is on the surface. */
    Game land() {
        touchDown();
        // After touchdown, up to 1000 ticks, about 33 s, for the ramp to open.
        for (int i = 0; i < 1000 && !phase().equals("SURFACE"); i++) tick();
        if (!phase().equals("SURFACE")) throw new IllegalStateException("not landed: " + phase());
        return this;
    }

    /** Replaces the heightmap by ground whose world height is f(world x). */
    void terrain(DoubleUnaryOperator f) {
        float[][] map = (float[][]) get("heightmap");
        // Treats cells as half a metre apart, each holding half the world height: cell x lies at
        // world x·0.5 and stores f/2.
        for (float[] row : map)
            for (int x = 0; x < row.length; x++) row[x] = (float) (f.applyAsDouble(x * 0.5) / 2);
    }

    // ---------- pictures ----------
    /** One frame from the render thread, requested the way actionPerformed requests it. */
    int[] view() {
        set("bigFrameReady", false);
        set("renderRequested", true);
        // Clearing bigFrameReady and then setting renderRequested asks the render thread for one
        // new frame, and the loop polls for it for up to 20 s.
        long end = System.currentTimeMillis() + 20_000;
        while (!(boolean) get("bigFrameReady") && System.currentTimeMillis() < end) {
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        set("bigFrameReady", false);
        // Copied so that later frames cannot overwrite what the test compares.
        return ((int[]) get("renderPixels")).clone();
    }

    /** What paint draws: renderSceneTo with or without the HUD. */
    BufferedImage screen(boolean hud) { return draw("renderSceneTo", hud); }

    /** Draws with one of the game's drawing methods, given a Graphics2D first, on black. */
    BufferedImage draw(String method, Object... more) {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The drawing method's Graphics2D goes first, followed by the caller's arguments.
        Object[] args = new Object[more.length + 1];
        args[0] = g;
        System.arraycopy(more, 0, args, 1, more.length);
        call(method, args);
        g.dispose();
        return img;
    }

    /** Pixels in rows y0..y1 of this colour at 60 % of its strength or more, as text on black. */
    static int ink(BufferedImage img, int y0, int y1, Color c) {
        int n = 0;
        for (int y = Math.max(0, y0); y <= Math.min(img.getHeight() - 1, y1); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                Color p = new Color(img.getRGB(x, y));
                // k scales the target colour to the pixel's total brightness, so text dimmed by
                // antialiasing still counts. For (100,200,255), a pixel (70,140,178) gives k ≈
                // 0.70 and matches.
                double k = (p.getRed() + p.getGreen() + p.getBlue())
                        / (double) (c.getRed() + c.getGreen() + c.getBlue());
                // Each channel must be within 12 of the scaled colour, which keeps other hues out.
                if (k >= 0.6 && Math.abs(p.getRed() - k * c.getRed()) <= 12
                        && Math.abs(p.getGreen() - k * c.getGreen()) <= 12
                        && Math.abs(p.getBlue() - k * c.getBlue()) <= 12) n++;
            }
        return n;
    }

    /** Pixels whose channels add up to more than 30 apart: above grain and the sun's drift. */
    static int changed(int[] a, int[] b) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            // Sum of the absolute per-channel differences of packed RGB. A pixel that differs by
            // 10 in every channel gives 30 and is not counted.
            int d = Math.abs(((a[i] >> 16) & 0xff) - ((b[i] >> 16) & 0xff))
                    + Math.abs(((a[i] >> 8) & 0xff) - ((b[i] >> 8) & 0xff)) + Math.abs((a[i] & 0xff) - (b[i] & 0xff));
            if (d > 30) n++;
        }
        return n;
    }

    static double brightness(int[] px, int y0, int y1) {
        long sum = 0;
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = 60; x < 180; x++, n++) {
                // Indexes px as rows 240 pixels wide.
                int p = px[y * 240 + x];
                sum += ((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff);
            }
        return sum / (double) n;
    }

    // ---------- reflection ----------
    String phase() { return ((Enum<?>) get("landingPhase")).name(); }

    Object sound() { return get("soundEngine"); }

    Object get(String field) { return get(rover, field); }

    /**
     * Any numeric field, widened to a double.
     */
    double d(String field) { return ((Number) get(field)).doubleValue(); }

    void set(String field, Object value) { set(rover, field, value); }

    static Object get(Object o, String field) {
        try {
            return field(o, field).get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object o, String field, Object value) {
        try {
            field(o, field).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object call(String name, Object... args) {
        // Methods match by name and parameter count only, and the first declared match wins. An
        // unknown name throws IllegalArgumentException and leaves the cache unchanged.
        Method m = methods.computeIfAbsent(name + "/" + args.length, k -> {
            for (Method c : CuriosityRover.class.getDeclaredMethods()) {
                if (c.getName().equals(name) && c.getParameterCount() == args.length) {
                    c.setAccessible(true);
                    return c;
                }
            }
            throw new IllegalArgumentException(name);
        });
        try {
            return m.invoke(rover, args);
        } catch (ReflectiveOperationException e) {
            // Unwraps the invocation wrapper, so a failure shows the game's own exception as its
            // cause.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }
}
