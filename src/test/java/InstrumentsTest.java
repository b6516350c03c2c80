/*
 * Checks the mast, ChemCam, drill and headlights on a landed game. Each key tap must set a status
 * message, and each timed job must finish around the expected tick. Its result line must appear in
 * the surface HUD and vanish when its display time passes. The colour constants are the HUD line
 * colours that Game.ink searches for. Frames from Game.view show the mast and the headlights
 * changing what the camera sees.
 */
import static java.awt.event.KeyEvent.VK_B;
import static java.awt.event.KeyEvent.VK_E;
import static java.awt.event.KeyEvent.VK_L;
import static java.awt.event.KeyEvent.VK_R;
import static java.awt.event.KeyEvent.VK_W;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/** Jobs 7, 8, 9 and 14: mast, ChemCam, drill and headlights. */
class InstrumentsTest {
    private static final Color CHEMCAM_LINE = new Color(100, 200, 255);
    private static final Color DRILL_LINE = new Color(255, 220, 100);

    @Test
    void mastOpensWithServoSoundAndEndClick() {
        Game g = new Game().land();
        g.run(1);
        int[] low = g.view();
        g.tap(VK_R);
        assertEquals("МАЧТА РАСКРЫВАЕТСЯ...", g.get("statusMessage"));
        g.run(0.5);
        // Half a second at 0.3 per second opens the mast to 0.15.
        assertEquals(0.15, g.d("mastOpen"), 0.01, "0.3 per second");
        assertTrue(g.d("targetServoVol") > 0, "servo sound while moving");
        g.run(3);
        assertEquals(1.0, g.d("mastOpen"));
        // The sound thread was stopped by Game, so the click's envelope stays at 0.8 for the test
        // to read.
        assertEquals(0.8, (double) Game.get(g.sound(), "servoStopEnv"), "end click");
        int[] high = g.view();
        assertTrue(Game.changed(low, high) > 2500, "the camera rises with the mast: " + Game.changed(low, high));
        g.tap(VK_R);
        // Cleared so that the folding click can be told apart from the opening one.
        Game.set(g.sound(), "servoStopEnv", 0.0);
        g.run(3.5);
        assertEquals(0.0, g.d("mastOpen"));
        assertEquals(0.8, (double) Game.get(g.sound(), "servoStopEnv"), "end click when folded");
    }

    @Test
    void chemcamAnalysesAndShowsComposition() {
        Game g = new Game().land();
        // The shot's timer starts from the key's wall-clock time, so the game clock is pulled back
        // first. Otherwise the ticks' lead would shift the 2 s window.
        g.sync();
        g.tap(VK_E);
        assertEquals("CHEMCAM: ЛАЗЕР...", g.get("statusMessage"));
        // 1.9 s is short of the 2 s shot, and 2.1 s is past it.
        g.run(1.9);
        assertEquals("", g.get("chemcamLastResult"));
        g.run(0.2);
        assertEquals("CHEMCAM: ВЫСТРЕЛ #1 (НОВЫЙ ТИП)", g.get("statusMessage"));
        assertTrue(((String) g.get("chemcamLastResult")).startsWith("Fe₂O₃"));
        // The result line is looked for in rows 505 to 530.
        assertTrue(Game.ink(g.draw("drawHudSurface"), 505, 530, CHEMCAM_LINE) > 20, "result line drawn");
        g.tap(VK_E);
        g.run(2.1);
        // A second shot at the same place counts as #2, with no new type.
        assertEquals("CHEMCAM: ВЫСТРЕЛ #2", g.get("statusMessage"), "same place, same type");
        // Moving the display end to now hides the line on the next draw.
        g.set("chemcamResultUntil", System.currentTimeMillis());
        assertEquals(0, Game.ink(g.draw("drawHudSurface"), 505, 530, CHEMCAM_LINE), "gone after its time");
    }

    @Test
    void drillDeploysDrillsAndShowsComposition() {
        Game g = new Game().land();
        g.tap(VK_B);
        assertEquals("БУР: РАЗВЁРТЫВАНИЕ...", g.get("statusMessage"));
        // Deploying takes 2 s, and the clock is synced before drilling for the same reason as for
        // ChemCam.
        g.run(2.1);
        g.sync();
        g.tap(VK_B);
        assertEquals("БУР: БУРЕНИЕ...", g.get("statusMessage"));
        // Drilling takes 8 s: no result at 7.9 s, and one by 8.1 s.
        g.run(7.9);
        assertEquals("", g.get("drillLastResult"));
        g.run(0.2);
        assertEquals("БУР: ОБРАЗЕЦ #1 (НОВЫЙ ТИП)", g.get("statusMessage"));
        assertTrue(((String) g.get("drillLastResult")).contains("H₂O"));
        assertTrue(Game.ink(g.draw("drawHudSurface"), 525, 548, DRILL_LINE) > 20, "result line drawn");
        g.set("drillResultUntil", System.currentTimeMillis());
        assertEquals(0, Game.ink(g.draw("drawHudSurface"), 525, 548, DRILL_LINE), "gone after its time");
    }

    @Test
    void chemcamAndDrillRefuse() {
        Game g = new Game().land();
        g.tap(VK_B);
        // A second B while the drill is still deploying must not start drilling.
        g.tap(VK_B);
        assertEquals(0L, g.get("drillAnalysisStart"), "drill not yet deployed");
        g.run(2.1);
        g.tap(VK_E);
        g.tap(VK_E);
        assertEquals("CHEMCAM: АНАЛИЗ УЖЕ ИДЁТ", g.get("statusMessage"));
        g.tap(VK_B);
        g.tap(VK_B);
        assertEquals("БУР: АНАЛИЗ УЖЕ ИДЁТ", g.get("statusMessage"));
        // Both analyses finish before driving, so the later refusals are due to motion alone.
        g.run(8.1);
        g.press(VK_W);
        g.run(3);
        g.tap(VK_E);
        assertEquals("CHEMCAM: ОСТАНОВИТЕСЬ", g.get("statusMessage"));
        g.tap(VK_B);
        assertEquals("БУР: ОСТАНОВИТЕСЬ", g.get("statusMessage"));
        assertEquals(0L, g.get("chemcamAnalysisStart"));
        assertEquals(0L, g.get("drillAnalysisStart"));
    }

    @Test
    void headlightsSwitchWithLAndLightTheGroundAtNight() {
        Game g = new Game().land();
        // Moves the game clock 15 minutes ahead, which must fall at night for the lit/dark
        // comparison.
        g.now += 15 * 60_000;
        g.tap(VK_L);
        assertEquals("ФОНАРИ ВКЛ", g.get("statusMessage"));
        g.run(0.5);
        assertEquals(1.0, g.d("headlightsIntensity"));
        assertFalse((boolean) g.get("isDaytime"));
        // Mean brightness of rows 120 to 179 in the middle columns, lit against unlit.
        double lit = Game.brightness(g.view(), 120, 180);
        g.tap(VK_L);
        assertEquals("ФОНАРИ ВЫКЛ", g.get("statusMessage"));
        g.run(0.5);
        assertEquals(0.0, g.d("headlightsIntensity"));
        double dark = Game.brightness(g.view(), 120, 180);
        assertTrue(lit > dark + 20, "lit " + lit + " dark " + dark);
    }
}
