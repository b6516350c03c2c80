/*
 * Lands a real game through Game, then drives it with synthetic key events and explicit 33 ms
 * ticks. It checks speed per gear, braking, turning, energy use, tilt from the terrain, slip and
 * tipping on slopes, stops at obstacles and wheel tracks. Most tests flatten or tilt the heightmap
 * through Game.terrain so that the numbers come out exact, and onSlope is the shared setup that
 * reaches 1st-gear cruise before tilting. The last test also races track laying against a reading
 * thread on a fresh game.
 */
import static java.awt.event.KeyEvent.VK_A;
import static java.awt.event.KeyEvent.VK_SPACE;
import static java.awt.event.KeyEvent.VK_W;
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** Job 6: driving, and the rules of motion it rests on. */
class DriveTest {

    @Test
    void driveOverTheTerrain() {
        Game g = new Game().land();
        int[] before = g.view();
        double energy = g.d("energy");
        g.press(VK_W);
        // Eight seconds is more than the 6 s that 0.05 m/s² needs to reach 1st gear's 0.30 m/s.
        g.run(8);
        assertEquals(0.30, g.d("currentForwardSpeed"), 1e-9, "1st gear");
        assertTrue(g.d("distanceTraveled") > 1, "moved");
        // 128 is the x the rover is expected to start at, so being more than a metre past it shows
        // motion along the heading.
        assertTrue(g.d("roverX") > 128 + 1, "along the heading");
        assertTrue(g.d("energy") < energy, "driving costs more than the RTG gives");
        assertFalse(((ArrayList<?>) g.get("tracks")).isEmpty(), "wheel tracks");
        assertTrue(g.d("roverPitch") != 0 && g.d("roverRoll") != 0, "tilt from the terrain");
        assertTrue(g.d("targetEngineVol") > 0 && g.d("targetRumbleVol") > 0, "motor and rumble");
        g.press(VK_A);
        g.run(3);
        g.release(VK_A);
        // The expected turn rate is 0.15 rad per second of A, with left being negative: three
        // seconds give −0.45, within 0.05.
        assertEquals(-0.15 * 3, g.d("roverAngle"), 0.05, "A turns left");
        int[] after = g.view();
        // Over 5000 pixels of the render thread's frame must differ by more than the threshold
        // used in changed.
        assertTrue(Game.changed(before, after) > 5000, "the view follows the rover: " + Game.changed(before, after));
        g.tap(VK_SPACE);
        assertEquals(0, g.d("currentForwardSpeed"), "SPACE stops at once");
        double rest = g.d("energy");
        g.run(1);
        // After one second at rest, the battery is expected to gain about 0.79, within 0.03.
        assertEquals(rest + 0.79, g.d("energy"), 0.03, "RTG recharges at rest");
    }

    @Test
    void gearsInertiaAndStopSnap() {
        Game g = new Game().land();
        g.terrain(x -> 0);
        g.press(VK_W);
        g.run(3);
        // Three seconds at 0.05 m/s² give 0.15 m/s. The tolerance covers run's last tick, which
        // ends 3 ms past the three seconds.
        assertEquals(0.15, g.d("currentForwardSpeed"), 0.01, "0.05 m/s² of acceleration");
        g.run(4);
        assertEquals(0.30, g.d("currentForwardSpeed"), 1e-9);
        // W with Shift selects 2nd gear, and going from 0.30 to its 0.55 cap at 0.05 m/s² takes 5
        // s of the 6.
        g.press(VK_W, SHIFT_DOWN_MASK);
        g.run(6);
        assertEquals(0.55, g.d("currentForwardSpeed"), 1e-9, "2nd gear");
        g.release(VK_W);
        g.run(2);
        // Braking is expected at 0.10 m/s², so two seconds take 0.55 down to 0.35.
        assertEquals(0.35, g.d("currentForwardSpeed"), 0.01, "braking twice as fast");
        // At 0.10 m/s², 3.3 s bring 0.35 down to about 0.02, where the speed is expected to snap
        // to exactly zero instead of creeping.
        g.run(3.3);
        assertEquals(0, g.d("currentForwardSpeed"), "snaps to zero below 0.02 m/s");
    }

    /** Drives at 1st gear on flat ground, then tilts the ground ahead by the given angle. */
    private static Game onSlope(double degrees) {
        Game g = new Game().land();
        g.terrain(x -> 0);
        g.press(VK_W);
        g.run(7);
        // The ground height becomes x·tan, so the slope ahead rises at the given angle.
        double tan = Math.tan(Math.toRadians(degrees));
        g.terrain(x -> x * tan);
        return g;
    }

    @Test
    void slipPastAtanOfFriction() {
        // 34° and 32° bracket the slip limit that the test name ties to atan of friction.
        Game steep = onSlope(34);
        double x = steep.d("roverX");
        steep.tick();
        // One tick past the limit must set the slip status and move the rover backwards.
        assertTrue(((String) steep.get("physicsStatus")).contains("ПРОБУКСОВКА"));
        assertTrue(steep.d("effectiveSpeed") < 0 && steep.d("roverX") < x, "slides back");

        Game climbable = onSlope(32);
        climbable.tick();
        // Below the limit there is no status, and the speed stays forward but under 1st gear's
        // 0.30.
        assertEquals("", climbable.get("physicsStatus"));
        assertTrue(climbable.d("effectiveSpeed") > 0 && climbable.d("effectiveSpeed") < 0.30, "climbs slowed");
    }

    @Test
    void tippingStopPastThirtyDegrees() {
        // 31° is climbable without slip, so only the pitch limit can stop the rover. Up to 60
        // ticks, about 2 s, give the pitch time to build.
        Game over = onSlope(31);
        for (int i = 0; i < 60 && over.d("currentForwardSpeed") > 0; i++) over.tick();
        assertEquals(0, over.d("currentForwardSpeed"));
        assertTrue(((String) over.get("physicsStatus")).startsWith("⚠ ОПРОКИДЫВАНИЕ! ТАНГАЖ"));
        assertEquals("АВАРИЯ: ПРЕВЫШЕН ТАНГАЖ", over.get("statusMessage"));

        // 29° is under the pitch limit, so two seconds later the rover is still moving.
        Game under = onSlope(29);
        under.run(2);
        assertTrue(under.d("currentForwardSpeed") > 0, "29° is still driveable");
    }

    @Test
    void wheelStepStopsTheRover() {
        Game g = new Game().land();
        // A 1.5 m step at x 131. The loop ticks until any physics status appears, for at most 1000
        // ticks.
        g.terrain(x -> x < 131 ? 0 : 1.5);
        g.press(VK_W);
        for (int i = 0; i < 1000 && ((String) g.get("physicsStatus")).isEmpty(); i++) g.tick();
        assertEquals("⚠ ПРЕПЯТСТВИЕ — ОБЪЕЗД", g.get("physicsStatus"));
        assertEquals(0, g.d("currentForwardSpeed"));
        // The rover must stop more than a metre short of the step, which the message ties to the
        // front wheels meeting it.
        assertTrue(g.d("roverX") < 131 - 1.0, "front wheels stop at the step: " + g.d("roverX"));
    }

    @Test
    void emptyBatteryStopsEverything() {
        Game g = new Game().land();
        g.press(VK_W);
        g.run(7);
        double x = g.d("roverX");
        // The battery is emptied mid-drive, and one tick must then stop the rover and leave x
        // exactly unchanged.
        g.set("energy", 0.0);
        g.tick();
        assertEquals(0, g.d("currentForwardSpeed"));
        assertEquals(x, g.d("roverX"), "no motion on an empty battery");
    }

    @Test
    void wheelTracksAreFoundThroughTheGridAcrossCellBorders() throws Exception {
        Game g = new Game().land();
        g.terrain(x -> 0);
        g.press(VK_W);
        g.run(10);
        ArrayList<?> tracks = (ArrayList<?>) g.get("tracks");
        assertTrue(tracks.size() > 20);
        for (Object t : tracks) {
            double x = (double) Game.get(t, "x"), y = (double) Game.get(t, "y");
            // Tracks lie on two lines at y = 128 ± 1.15, and max(y, 256 − y) folds both onto
            // 129.15.
            assertEquals(128 + 1.15, Math.max(y, 2 * 128 - y), 1e-6, "under the wheel lines");
            assertTrue((double) g.call("getTrackDarkening", x, y, g.now) > 0.4, "darkens the ground");
        }
        // Along the rover's centre line at y 128 there must be no darkening at all.
        assertEquals(0, (double) g.call("getTrackDarkening", 128.0, 128.0, g.now), "none between the wheels");
        // Tracks are laid 0.05 short of the borders at 141 and 151. Lookups 0.1 further on, across
        // each border, must still find them.
        g.call("addTrack", 140.95, 140.5, g.now);
        g.call("addTrack", 150.5, 150.95, g.now);
        assertTrue((double) g.call("getTrackDarkening", 141.05, 140.5, g.now) > 0, "seen from the next cell in x");
        assertTrue((double) g.call("getTrackDarkening", 150.5, 151.05, g.now) > 0, "seen from the next cell in y");
        // The render thread reads the grid while the EDT lays tracks in new cells.
        for (int round = 0; round < 3; round++) {
            // Each round uses a new game, so the cells are created during the race rather than
            // existing beforehand.
            Game fresh = new Game();
            fresh.call("addTrack", 10.5, 10.5, fresh.now);
            fresh.call("getTrackDarkening", 10.5, 10.5, fresh.now);
            AtomicBoolean lost = new AtomicBoolean();
            Thread render = new Thread(() -> {
                try {
                    // A zero for the track laid before the thread started counts as a loss.
                    while (!lost.get() && !Thread.interrupted())
                        if ((double) fresh.call("getTrackDarkening", 10.5, 10.5, fresh.now) == 0) lost.set(true);
                } catch (RuntimeException e) {
                    // An exception while reading counts as a loss too.
                    lost.set(true);
                }
            });
            render.start();
            // Lays one track per metre over a 512 by 512 area while the reader runs, and stops
            // early once a loss is seen.
            for (int i = 0; i < 512 * 512 && !lost.get(); i++) fresh.call("addTrack", i % 512 + 0.5, i / 512 + 0.5, fresh.now);
            // The reader loops until it is interrupted, so it is interrupted and joined before its
            // flag is read.
            render.interrupt();
            render.join();
            assertFalse(lost.get(), "a laid track vanished from the render thread's view");
        }
    }
}
