/*
 * Tests the screenshot, map, sound and day–night features through the Game harness. Each test
 * lands a fresh Game and drives it with key taps. It reads internal fields by name through get and
 * d, and samples rendered images with ink and brightness.
 */
import static java.awt.event.InputEvent.SHIFT_DOWN_MASK;
import static java.awt.event.KeyEvent.VK_EQUALS;
import static java.awt.event.KeyEvent.VK_M;
import static java.awt.event.KeyEvent.VK_MINUS;
import static java.awt.event.KeyEvent.VK_P;
import static java.awt.event.KeyEvent.VK_V;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Jobs 10–13: screenshot, map, sound and the day–night cycle. */
class ViewTest {

    @Test
    void screenshotSavesTheViewWithTitleStrip() throws Exception {
        Game g = new Game().land();
        g.tap(VK_P);
        String status = (String) g.get("statusMessage");
        assertTrue(status.matches("СНИМОК СОХРАНЁН: screenshots/sol_\\d+\\.png"), status);
        // The path is cut from the status text at "screenshots/", so it resolves against the
        // working directory and depends on the message keeping that format.
        File file = new File(status.substring(status.indexOf("screenshots/")));
        try {
            BufferedImage shot = ImageIO.read(file);
            assertEquals(Game.W, shot.getWidth());
            assertEquals(Game.H, shot.getHeight());
            assertTrue(Game.ink(shot, 10, 40, new Color(255, 200, 80)) > 20, "title strip");
            assertEquals(0, Game.ink(shot, 0, 599, new Color(255, 160, 80)), "no HUD");
        } finally {
            // Deleting in finally removes the saved shot even when an assertion above fails.
            file.delete();
        }
    }

    @Test
    void mapOpensAndZoomsWithinOneToFour() {
        Game g = new Game().land();
        g.tap(VK_M);
        assertTrue((boolean) g.get("mapOpen"));
        BufferedImage map = g.screen(true);
        // The rover starts in the middle of the world, heading east: the marker sits at (400, 300).
        assertTrue(Game.ink(map.getSubimage(385, 285, 30, 30), 0, 29, new Color(255, 240, 100)) > 20, "heading arrow");
        g.tap(VK_EQUALS);
        assertEquals(1.2, g.d("mapZoom"), 1e-9);
        // Ten more taps must end at exactly 4.0, which checks that zoom is capped there; the ten
        // minus taps below likewise check the floor of 1.0.
        for (int i = 0; i < 10; i++) g.tap(VK_EQUALS);
        assertEquals(4.0, g.d("mapZoom"));
        for (int i = 0; i < 10; i++) g.tap(VK_MINUS);
        assertEquals(1.0, g.d("mapZoom"));
        // Volume still at its starting 0.35 shows the map consumed the +/- taps instead of the
        // sound settings.
        assertEquals(0.35, (double) Game.get(g.sound(), "masterVolume"), "+/- belong to the map while it is open");
        g.tap(VK_M);
        assertFalse((boolean) g.get("mapOpen"));
    }

    @Test
    void soundTogglesAndVolumeStepsWithinZeroToOne() {
        Game g = new Game().land();
        Object s = g.sound();
        g.tap(VK_V);
        assertFalse((boolean) Game.get(s, "enabled"));
        assertEquals("ЗВУК ВЫКЛ", g.get("statusMessage"));
        g.press(VK_M, SHIFT_DOWN_MASK);
        assertTrue((boolean) Game.get(s, "enabled"));
        assertFalse((boolean) g.get("mapOpen"), "Shift+M is sound, not the map");
        // With the map closed, the same key now changes volume: from 0.35 one tap reports 40%, and
        // twenty more must stop at 1.0.
        g.tap(VK_EQUALS);
        assertEquals("ГРОМКОСТЬ: 40%", g.get("statusMessage"));
        for (int i = 0; i < 20; i++) g.tap(VK_EQUALS);
        assertEquals(1.0, (double) Game.get(s, "masterVolume"));
        for (int i = 0; i < 30; i++) g.tap(VK_MINUS);
        assertEquals(0.0, (double) Game.get(s, "masterVolume"));
    }

    @Test
    void sunRisesAndSetsOverTwentyMinutes() {
        Game g = new Game().land();
        long start = (long) g.get("sessionStart");
        // The test controls the clock by setting now before each tick. Five minutes in is noon,
        // fifteen is night, and twenty-five wraps to the next day, fitting a twenty-minute cycle.
        g.now = start + 5 * 60_000;
        g.tick();
        assertTrue((boolean) g.get("isDaytime"));
        assertEquals(1.0, g.d("sunElevation"), 0.01, "noon");
        double day = Game.brightness(g.view(), 0, 30);
        g.now = start + 15 * 60_000;
        g.tick();
        assertFalse((boolean) g.get("isDaytime"));
        double night = Game.brightness(g.view(), 0, 30);
        // The sky sample at (0, 30) must be more than 50 brighter by day than by night.
        assertTrue(day > night + 50, "day sky " + day + " night sky " + night);
        g.now = start + 25 * 60_000;
        g.tick();
        assertTrue((boolean) g.get("isDaytime"), "the next day");
    }
}
