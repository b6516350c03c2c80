/*
 * Follows the lander from orbit to the surface or to a crash, calling the game's update methods
 * through Game and drawing its HUD into images. It checks the orbit HUD over the lander camera and
 * that SPACE starts the descent. Held SPACE must brake at 6 m/s² against 1.71 m/s² gravity and
 * burn 2.5 % of fuel per second. It also checks the altitude marker, the ramp and sounds of a soft
 * landing, and the crash path with its timed reset to orbit. The last test pins the touchdown
 * limit at exactly 1 m/s.
 */
import static java.awt.event.KeyEvent.VK_SPACE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Jobs 1–5: the orbit view, the descent, the touchdown and the crash. */
class LandingTest {
    private static final Color HUD_TITLE = new Color(255, 160, 80);
    private static final Color ALTITUDE_MARKER = new Color(255, 200, 0);

    @Test
    void startShowsOrbitHudOverLanderCamera() {
        Game g = new Game();
        assertEquals("ORBIT", g.phase());
        BufferedImage camera = g.screen(false);
        BufferedImage withHud = g.screen(true);
        // The centre pixel must differ from 0x101020, which is taken to mean the camera drew
        // something there.
        assertNotEquals(0x101020, camera.getRGB(400, 300) & 0xffffff, "lander camera drawn");
        // Without the HUD, no pixel may carry the HUD title colour.
        assertEquals(0, Game.ink(camera, 0, 599, HUD_TITLE));
        assertTrue(Game.ink(withHud, 0, 60, HUD_TITLE) > 20, "orbit HUD over the camera");
        g.view();
        // Copy of the render thread's staging frame, compared after a paint to show that paint
        // leaves it alone.
        int[] staged = ((int[]) g.get("bigStagingPixels")).clone();
        g.screen(false);
        assertArrayEquals(staged, (int[]) g.get("bigStagingPixels"), "the lander camera leaves the render thread's frame alone");
    }

    @Test
    void spaceInOrbitBeginsDescent() {
        Game g = new Game();
        g.tick();
        assertEquals("ORBIT", g.phase(), "nothing happens without a key");
        g.press(VK_SPACE);
        assertEquals("DESCENT", g.phase());
        assertTrue(((String) g.get("landingMessage")).startsWith("ТОРМОЖЕНИЕ"));
    }

    @Test
    void heldSpaceBrakesBurnsFuelAndSoundsTheEngines() {
        Game g = new Game();
        g.tap(VK_SPACE);
        g.run(3);
        double v = g.d("landerVerticalSpeed");
        // Three seconds of free fall at 1.71 m/s² give 5.13 m/s.
        assertEquals(1.71 * 3, v, 0.1, "free fall under Mars gravity");
        assertTrue(((String) g.get("landingMessage")).startsWith("ОПАСНО! ВЫСОТА"), "warning message");
        g.press(VK_SPACE);
        // Game.tick skips the sound update outside the surface phase, so a full game step is run
        // here to set the engine volume.
        g.rover.actionPerformed(null);
        assertEquals(0.8, (double) Game.get(g.sound(), "descentEngineVol"), "descent engine sound");
        v = g.d("landerVerticalSpeed");
        double fuel = g.d("landerFuel");
        long t0 = g.now;
        g.run(0.5);
        // Uses the game time that actually passed, 16 ticks making 0.528 s, so the expected values
        // can be exact.
        double s = (g.now - t0) / 1000.0;
        // Net deceleration is 6.0 − 1.71 = 4.29 m/s².
        assertEquals(v - s * (6.0 - 1.71), g.d("landerVerticalSpeed"), 1e-9, "6 m/s² thrust against gravity");
        assertEquals(fuel - s * 2.5, g.d("landerFuel"), 1e-9, "2.5 %/s of fuel");
        g.run(2);
        // Two more seconds of braking would push the speed below zero, and it is expected to hold
        // at 0.
        assertEquals(0, g.d("landerVerticalSpeed"), "thrust stops the fall but never lifts");
        g.release(VK_SPACE);
        g.rover.actionPerformed(null);
        assertEquals(0.0, (double) Game.get(g.sound(), "descentEngineVol"));
    }

    @Test
    void emptyTankStopsTheThrust() {
        Game g = new Game();
        g.tap(VK_SPACE);
        g.run(1);
        g.press(VK_SPACE);
        // 41 s at 2.5 % per second is expected to empty the tank.
        g.run(41);
        assertEquals(0, g.d("landerFuel"));
        double v = g.d("landerVerticalSpeed");
        g.run(1);
        // With no fuel, one more second must add 1.71 m/s even though SPACE is still held.
        assertEquals(v + 1.71, g.d("landerVerticalSpeed"), 0.05, "falls freely with SPACE still held");
    }

    @Test
    void landingHudDrawsAltitudeScaleWhoseMarkerFollowsAltitude() {
        Game g = new Game();
        // Marker row before the descent. It should stay put above 100 m and be over 100 rows lower
        // by 50 m.
        int top = markerRow(g.draw("drawHudLanding"));
        g.tap(VK_SPACE);
        while (g.d("landerAltitude") > 100) g.tick();
        assertEquals(top, markerRow(g.draw("drawHudLanding")), 1, "pinned at the top above 100 m");
        while (g.d("landerAltitude") > 50) g.tick();
        int mid = markerRow(g.draw("drawHudLanding"));
        assertTrue(top >= 0 && mid - top > 100, "marker follows the altitude down: " + top + " " + mid);
    }

    /** First row of the altitude marker in the right quarter of the HUD, or -1. */
    private static int markerRow(BufferedImage img) {
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 600; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xffffff) == (ALTITUDE_MARKER.getRGB() & 0xffffff)) return y;
        return -1;
    }

    @Test
    void softLandingOpensRampWithCreakThenSurface() {
        Game g = new Game();
        g.touchDown();
        assertEquals("LANDED", g.phase());
        // touchDown keeps the speed near 0.6 m/s, under the 1 m/s limit.
        assertTrue(g.d("landerVerticalSpeed") <= 1.0);
        Object s = g.sound();
        assertEquals(1.0, (double) Game.get(s, "touchdownEnv"), "touchdown sound");
        assertEquals(1.0, (double) Game.get(s, "deployServoEnv"), "servo sound");
        assertTrue((boolean) Game.get(s, "rampCreakOn"), "ramp creaks while it opens");
        // At 0.7 per second, 1 s opens the ramp to 0.7, and 1.5 s passes full, after which the
        // surface phase is expected.
        g.run(1.0);
        assertEquals("LANDED", g.phase());
        assertEquals(0.7, g.d("rampAngle"), 0.05, "ramp opens at 0.7/s");
        g.run(0.5);
        assertEquals("SURFACE", g.phase());
        assertFalse((boolean) Game.get(s, "rampCreakOn"), "creak stops on the surface");
    }

    @Test
    void surfaceHudShowsArrivalMessage() {
        Game g = new Game().land();
        BufferedImage hud = g.draw("drawHudSurface");
        assertEquals("CURIOSITY НА ПОВЕРХНОСТИ МАРСА!", g.get("statusMessage"));
        assertTrue(Game.ink(hud, 530, 565, new Color(200, 255, 200)) > 20, "message line drawn");
    }

    @Test
    void crashWithSpaceHeldStaysCrashedThenResetsToOrbit() throws Exception {
        Game g = new Game();
        g.tap(VK_SPACE);
        while (g.d("landerAltitude") > 20) g.tick();
        // Braking from 20 m is too late, so touchdown comes too fast and is a crash.
        g.press(VK_SPACE);
        while (g.d("landerAltitude") > 0) g.tick();
        String crash = (String) g.get("landingMessage");
        assertTrue(crash.startsWith("АВАРИЯ! СКОРОСТЬ"), crash);
        // 150 ticks, about 5 s of game time, with SPACE held must not turn the crash into a
        // landing.
        for (int i = 0; i < 150; i++) {
            g.tick();
            assertEquals("DESCENT", g.phase(), "a crash never becomes a landing");
        }
        assertEquals(crash, g.get("landingMessage"), "the crash message stands");
        // The game schedules the reset on a real 5 s timer.
        long end = System.currentTimeMillis() + 8000;
        while (!g.phase().equals("ORBIT") && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("ORBIT", g.phase());
        // The reset restores the starting altitude of 125 m.
        assertEquals(125.0, g.d("landerAltitude"));
    }

    @Test
    void touchdownAtOneMetrePerSecondIsSoftAndFasterIsACrash() {
        for (double v : new double[] {1.0, 1.01}) {
            Game g = new Game();
            g.tap(VK_SPACE);
            // Puts the lander on the ground at a chosen speed and runs one landing step of zero
            // length.
            g.set("landerAltitude", 0.0);
            g.set("landerVerticalSpeed", v);
            g.call("updateLanding", 0L, g.now);
            assertEquals(v <= 1.0 ? "LANDED" : "DESCENT", g.phase(), "touchdown at " + v);
            // Only a crash schedules the reset.
            assertEquals(v > 1.0, g.get("crashResetScheduled"));
        }
    }
}
