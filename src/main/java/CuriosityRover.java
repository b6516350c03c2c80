/*
 * Simulates a rover landing from orbit and then driving over a generated heightmap, seen through a
 * raycast camera. A Swing timer calls actionPerformed on the event thread about every 33 ms. Each
 * tick advances the landing phases; once on the surface it also steps the sun, mast, lights,
 * tools, driving physics, tilt, energy, sound targets and wheel tracks. A daemon render thread
 * waits for renderRequested, snapshots the pose, raycasts a 240x180 frame, upscales it into
 * bigStagingPixels and sets bigFrameReady for the next tick to copy. SoundEngine mixes audio on
 * its own thread from volatile targets, and wheel tracks are shared under the panel's monitor.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Симулятор марсохода Curiosity: посадка sky crane и езда по процедурному
 * рельефу с рейкаст-рендером вида от первого лица.
 */
public class CuriosityRover extends JPanel implements ActionListener, KeyListener {

    // =========================================================
    // БАЗОВЫЕ РАЗМЕРЫ (800x600) — относительно них масштабируется HUD
    // =========================================================
    private static final int VIEW_W = 800;
    /**
     * With VIEW_W, the base size the HUD scales from: drawHudSurface and drawHudLanding use
     * min(w/800, h/600), so a 1920x1080 panel scales by min(2.4, 1.8) = 1.8.
     */
    private static final int VIEW_H = 600;

    // Разрешение рендера. Ниже экранного для скорости, затем апскейл на весь экран.
    private static final int RENDER_W = 240;   // 3D-рендер в 240x180
    /**
     * The raycast covers 240x180 = 43,200 pixels per frame; scaleToBig then stretches it by
     * nearest neighbour, so on a 1920x1080 panel each source pixel fills a block of 8 by 6 screen
     * pixels.
     */
    private static final int RENDER_H = 180;

    // =========================================================
    // HEIGHTMAP — процедурная карта высот
    // =========================================================
    private static final int TERRAIN_SIZE = 512;
    // Размер ячейки карты высот в мировых единицах
    private static final double TERRAIN_SCALE = 0.5;
    /**
     * Indexed [y][x] in grid cells; one cell is TERRAIN_SCALE = 0.5 world units, so the map spans
     * 256 units per side. Filled once by generateTerrain before any other thread reads it; both
     * getHeight helpers double the stored value.
     */
    private final float[][] heightmap = new float[TERRAIN_SIZE][TERRAIN_SIZE];

    // =========================================================
    // ФИЗИКА РОВЕРА
    // =========================================================
    // Камера "привязана" к ровер: angle + добавление наклона от рельефа
    // Это главное — голова ровера качается вместе с поверхностью
    private volatile double roverAngle = 0;
    /**
     * Volatile because the render thread reads the pose fields once per frame as a snapshot while
     * the timer on the event thread writes them. Pitch and roll are eased toward the wheel-contact
     * plane by updateOrientation.
     */
    private volatile double roverPitch  = 0;   // тангаж — с рельефа
    /**
     * The sign is flipped in updateOrientation, so a higher right side gives negative roll; going
     * past MAX_ROLL stops the rover in updatePhysics.
     */
    private volatile double roverRoll   = 0;   // крен — с рельефа
    /**
     * World coordinates in the same units as TERRAIN_SCALE; the getHeight helpers return 0 outside
     * [0, 255.5), so driving off the map puts the rover on a flat zero plane.
     */
    private volatile double roverX;
    private volatile double roverY;

    /**
     * The speed actually applied this tick after the slope, slip and tip-over rules, unlike
     * currentForwardSpeed, which only follows the keys. The tools, track laying and sound all gate
     * on this value.
     */
    private volatile double effectiveSpeed = 0;

    // =========================================================
    // ГРАВИТАЦИЯ И ФИЗИКА СКОЛЬЖЕНИЯ
    // =========================================================
    private static final double GRAVITY = 1.71; // м/с²

    // Скорости в м/с
    private static final double SPEED_1 = 0.30;   // 1-я передача: ~30 см/с
    /**
     * Shift+W selects this gear. updateSoundTargets also divides speed by it, so at 0.30 m/s the
     * engine tone sits at 22 + 0.545 × 18 ≈ 31.8 Hz.
     */
    private static final double SPEED_2 = 0.55;   // 2-я передача: ~55 см/с
    /**
     * Applied without inertia as 0.15 rad/s times dt, so a 33 ms tick turns about 0.005 rad and a
     * full circle takes about 42 s.
     */
    private static final double TURN_RATE = 0.15; // рад/с

    // Колёсная база — расстояние между передней и задней парой колёс.
    // Используется для расчёта наклона ровера по рельефу под ногами.
    private static final double WHEELBASE = 2.2;
    // Ширина колеи ровера
    private static final double TRACK_WIDTH = 2.3;
    // Максимально допустимый угол наклона
    private static final double MAX_PITCH = Math.toRadians(30);
    /**
     * Both limits are checked against the eased roverPitch and roverRoll. At 85 percent of either,
     * the HUD shows a warning and the alarm tone starts.
     */
    private static final double MAX_ROLL  = Math.toRadians(30);
    // Коэффициент трения для расчёта сползания (mu)
    private static final double FRICTION_COEF = 0.65;

    // =========================================================
    // КАМЕРА НАВИГАЦИИ
    // =========================================================
    // Высота камеры над поверхностью в метрах
    private static final double CAM_HEIGHT = 2.1;   // метры — мачта
    // Угол обзора
    private static final double CAM_HFOV = Math.toRadians(45);
    /**
     * Vertical field used for the row angles in renderScene. The 240:180 buffer is 4:3, while
     * tan(22.5°)/tan(17°) ≈ 1.35, so pixels come out close to square.
     */
    private static final double CAM_VFOV = Math.toRadians(34);
    // Тилт камеры вниз (навигационные камеры наклонены вниз для видимости грунта)
    private static final double CAM_TILT = Math.toRadians(-12);

    // Фокусное расстояние pinhole-камеры в пикселях рендера под заданный FOV
    private static final double FOCAL = RENDER_W / 2.0 / Math.tan(CAM_HFOV / 2.0);

    /**
     * Minimum gap between render requests, so frames are asked for at most about 6.7 times a
     * second although the timer runs near 30 Hz. updateSoundTargets also raises the static noise
     * for this long after each request.
     */
    private static final long IMAGE_DELAY_MS = 150;

    // ============ Камера посадочного модуля ============
    // Широкоугольная, направлена ВНИЗ (nadir) во время посадки
    private static final double LANDER_FOV = Math.toRadians(70);
    /**
     * Focal length in render pixels for the 70° lander view: 120 / tan(35°) ≈ 171.4, against 120 /
     * tan(22.5°) ≈ 289.7 for FOCAL, so the same column spreads its ray wider.
     */
    private static final double LANDER_FOCAL = RENDER_W / 2.0 / Math.tan(LANDER_FOV / 2.0);

    // ============ МАЧТА MSL ============
    private volatile double mastOpen = 0.0;
    /**
     * Toggled by R. mastOpen eases toward 0 or 1 in updateMast, and the render thread raises the
     * camera from 0.4 to 1.0 of CAM_HEIGHT along with it.
     */
    private volatile boolean mastTargetOpen = false;
    /**
     * Fraction of full travel per second, so a full raise or fold takes about 3.3 s.
     */
    private static final double MAST_ANIM_SPEED = 0.3;
    /**
     * The previous tick's mastOpen, kept by updateSoundTargets to estimate mast speed for the
     * servo sound; only that method reads or writes it.
     */
    private double lastMastOpen = 0.0;

    // ============ ФОНАРИ ============
    private volatile boolean headlightsOn = false;
    /**
     * Eased at 3 units per second toward 0 or 1 by updateHeadlights, so switching takes about a
     * third of a second; the render thread snapshots it once per frame.
     */
    private volatile double headlightsIntensity = 0.0;   // 0..1
    /**
     * With 0.00 here, the drain term in updateHeadlights subtracts nothing, whatever the
     * intensity.
     */
    private static final double HEADLIGHT_ENERGY_PER_SEC = 0.00;
    /**
     * One full day-night cycle is 1,200,000 ms, or 20 minutes of session time; updateSun maps the
     * elapsed time modulo this onto a 0..2π sun angle.
     */
    private static final long SOLAR_CYCLE_MS = 1200000;
    /**
     * 0 at session start, so the sun begins on the horizon and rises. It is day while
     * sin(sunAngle) > 0, which is the first 10 minutes of each cycle.
     */
    private volatile double sunAngle = 0;
    /**
     * renderSky picks its day or night branch from this flag together with dayFactor.
     */
    private volatile boolean isDaytime = true;
    /**
     * sin(sunAngle), in -1..1; the HUD prints it times 90 as a rough elevation in degrees.
     */
    private volatile double sunElevation = 1.0;

    // СОСТОЯНИЕ ПОСАДКИ

    private enum LandingPhase {
        ORBIT,        // на орбите, ожидаем команду [ПРОБЕЛ]
        DESCENT,      // спуск: игрок управляет двигателями
        LANDED,       // посадка выполнена, раскрывается аппарель
        RAMP,         // съезд с аппарели
        SURFACE   // ровер на поверхности — полный геймплей
    }
    /**
     * Written by keyPressed, updateLanding and the one-shot reset timer, all on the event thread;
     * volatile so that painting and the render thread see the current phase.
     */
    private volatile LandingPhase landingPhase = LandingPhase.ORBIT;
    /**
     * Initialised to 100 here, but the constructor and resetLanding both set 125 m.
     * drawAltitudeScaleFull pins its marker at 100.
     */
    private volatile double landerAltitude = 100.0;    // м
    /**
     * Positive means falling. Gravity adds 1.71 m/s² and the engines subtract 6 m/s², but never
     * below 0, so the lander can hover but never climb.
     */
    private volatile double landerVerticalSpeed = 0.0; // м/с (вниз положительное)
    /**
     * Percent of a tank. It burns 2.5 per second while the engines fire, so a full tank gives 40 s
     * of thrust.
     */
    private volatile double landerFuel = 100.0;
    /**
     * Grows at 0.7 per second in LANDED, so the switch to SURFACE comes about 1.43 s after
     * touchdown.
     */
    private volatile double rampAngle = 0.0;           // 0..1 — раскрытие аппарели
    private volatile double roverOnRamp = 0.0;         // 0..1 продвижение на аппарель
    /**
     * Latches the LANDED-to-SURFACE transition so it runs once; only resetLanding clears it.
     */
    private volatile boolean rampDeployed = false;
    /**
     * drawHudLanding shows this only while the clock is before landingMessageUntil. The initial
     * text has a zero deadline, so it stays hidden until some phase change sets one.
     */
    private volatile String landingMessage = "MSL НА ОРБИТЕ МАРСА. [ПРОБЕЛ] — НАЧАТЬ СХОД";
    private long landingMessageUntil = 0L;
    // Сброс после аварии уже запланирован
    private volatile boolean crashResetScheduled = false;

    // Предел вертикальной скорости для мягкой посадки (м/с)
    private static final double SAFE_LANDING_SPEED = 1.0;
    // Скорость расхода топлива при работе двигателей (% в секунду)
    private static final double FUEL_PER_SEC = 2.5;

    // Последняя нажатая клавиша для определения "удержания" в state machine посадки
    private volatile int lastKeyPressed = 0;

    // Вспышка экрана при скриншоте
    private volatile long screenshotFlashUntil = 0;

    // Папка для скриншотов
    private static final String SCREENSHOT_DIR = "screenshots";

    // =========================================================
    // СЛЕДЫ КОЛЁС — точки с временем создания; при рендере
    // поверхность под ними затемняется
    // =========================================================
    private static final long TRACK_LIFE_MS = 1200000000;
    /**
     * A track point darkens ground within 0.15 units, strongest at its centre. getTrackDarkening
     * fades it as 1 - d²/r², so at 0.075 units the edge factor is 0.75.
     */
    private static final double TRACK_RADIUS = 0.15;
    /**
     * Half of TRACK_WIDTH, so the two tracks are laid under the left and right wheel lines.
     */
    private static final double TRACK_WIDTH_OFFSET = TRACK_WIDTH / 2; // ± от центра ровера

    /**
     * One wheel-track sample: its position, plus the creation time that drives fading in
     * getTrackDarkening and pruning in addTrackIfNeeded. The same instance sits in both tracks and
     * a trackGrid bucket, so removal has to find it in both.
     */
    private static class Track {
        double x, y;
        long bornMs;
        Track(double x, double y, long t) { this.x = x; this.y = y; bornMs = t; }
    }
    /**
     * Every live track in insertion order; the HUD shows its size, and the prune pass walks it to
     * find expired entries.
     */
    private final ArrayList<Track> tracks = new ArrayList<>();
    private double lastTrackX = 0, lastTrackY = 0;
    private boolean lastTrackValid = false;
    /**
     * A wheel must move at least 0.06 units from its last mark before a new one is laid. Driving
     * straight at 0.30 m/s with 33 ms ticks, each side moves about 0.01 units per tick, so a mark
     * is laid about every six ticks.
     */
    private static final double TRACK_MIN_SPACING = 0.06;

    // Spatial hash for fast track lookup during rendering
    private static final double TRACK_CELL = 1.0;
    /**
     * Keyed by cellKey of floor(x / TRACK_CELL) and floor(y / TRACK_CELL). The add and remove
     * paths must compute the cell the same way. The render thread reads it while the EDT adds and
     * removes, so getTrackDarkening, addTrack and addTrackIfNeeded are synchronized.
     */
    private final HashMap<Long, ArrayList<Track>> trackGrid = new HashMap<>();

    /**
     * Packs two 32-bit cell indices into one long, with cx in the high half and cy in the low
     * half. cy is masked so a negative value cannot sign-extend into the high half, which keeps
     * cells (-1, 2) and (2, -1) distinct.
     */
    private static long cellKey(int cx, int cy) {
        return ((long) cx << 32) | (cy & 0xffffffffL);
    }

    // =========================================================
    // CHEMCAM — лазерный анализ породы (клавиша E)
    // =========================================================
    private volatile long chemcamAnalysisStart = 0;
    /**
     * Delay from starting a shot until updateChemcam calls finishChemcamAnalysis; a
     * chemcamAnalysisStart of 0 means no shot is running.
     */
    private static final long CHEMCAM_ANALYSIS_MS = 2000;
    /**
     * The formatted composition line, which the HUD shows until chemcamResultUntil.
     */
    private volatile String chemcamLastResult = "";
    private long chemcamResultUntil = 0;
    private int chemcamShotCount = 0;
    /**
     * Keys are built from the rounded Fe, Si and Al percentages. A shot counts as new only when
     * its key has not been seen before, so nearby spots that round to the same three integers
     * repeat.
     */
    private final HashSet<String> chemcamUniqueSamples = new HashSet<>();

    // =========================================================
    // БУРОВОЙ ИНСТРУМЕНТ — клавиша B
    // =========================================================
    private volatile boolean drillDeployed = false;
    /**
     * Eases at 0.5 per second toward drillDeployed, so deployment takes 2 s; startDrillAnalysis
     * refuses to run below 0.95.
     */
    private volatile double drillDeployAnim = 0.0;
    private volatile long drillAnalysisStart = 0;
    /**
     * 8 s between startDrillAnalysis and finishDrillAnalysis; a drillAnalysisStart of 0 means the
     * drill is idle.
     */
    private static final long DRILL_ANALYSIS_MS = 8000;
    private volatile String drillLastResult = "";
    private long drillResultUntil = 0;
    private int drillSampleCount = 0;
    /**
     * Same novelty rule as chemcamUniqueSamples, with keys prefixed D.
     */
    private final HashSet<String> drillUniqueSamples = new HashSet<>();

    // =========================================================
    // БУФЕРЫ РЕНДЕРИНГА И ПОТОКОВ
    // =========================================================
    private final BufferedImage renderImage;          // RENDER_W x RENDER_H — raw рендер
    /**
     * The live backing array of renderImage. The render thread writes it in renderScene and then
     * reads it in scaleToBig.
     */
    private final int[] renderPixels;
    /**
     * Panel-sized image painted on surface frames; ensureBuffers recreates it whenever the panel
     * size changes.
     */
    private BufferedImage displayImage;               // размер панели — после масштабирования
    private int[] displayPixels;
    // Staging-буфер: рендер-поток заполняет его в полном разрешении, EDT копирует в displayPixels.
    // Это исключает setRGB/getRGB/setPixels на каждый кадр — только System.arraycopy + drawImage.
    private int[] bigStagingPixels;
    /**
     * Panel size at the last ensureBuffers call. scaleToBig uses these rather than getWidth, so
     * its source and destination sizes match the allocated arrays.
     */
    private int lastPanelW = 0, lastPanelH = 0;

    // bigFrameReady — flag, рендер-поток установил что bigStagingPixels готов
    private volatile boolean bigFrameReady = false;

    /**
     * Handshake flag. The timer sets it only when no request is pending and bigFrameReady is
     * false, and the render thread clears it before drawing.
     */
    private volatile boolean renderRequested = false;
    /**
     * Cleared by shutdown and by the shutdown hook; the render loop checks it once per iteration.
     */
    private volatile boolean running = true;

    // Предрасчитанные тангенсы горизонтального угла для каждой колонки —
    // избавляемся от лишней тригонометрии во внутреннем цикле.
    private final double[] colTan;       // tan(horizontal angle) для каждой колонки
    /**
     * Per-column ray slope for the downward lander camera; colTan holds the same for the mast
     * camera, so the inner loops skip the division by focal length.
     */
    private final double[] colTanL;      // то же для камеры посадочного модуля

    // ============ УПРАВЛЕНИЕ ============
    private volatile boolean moveForward1 = false;   // 1-я: W
    /**
     * Takes priority over moveForward1 and moveBack in updatePhysics when several are held.
     */
    private volatile boolean moveForward2 = false;   // 2-я: Shift+W
    /**
     * Reverse targets -0.18 m/s in updatePhysics.
     */
    private volatile boolean moveBack     = false;
    private volatile boolean turnLeft     = false;
    private volatile boolean turnRight    = false;

    // Реальная скорость (для инерции) — медленно растёт/падает
    private volatile double currentForwardSpeed = 0;

    // ============ РЕСУРСЫ ============
    private volatile double energy = 100.0;
    /**
     * Sums accepted position steps only; moves blocked by the wheel-slope check add nothing.
     */
    private volatile double distanceTraveled = 0;
    /**
     * The bottom-line HUD text, shown while the clock is before statusMessageUntil; set from many
     * places on the event thread.
     */
    private String statusMessage = "СИСТЕМА ГОТОВА.";
    private long statusMessageUntil = 0;

    /**
     * Time of the last render request; the HUD shows now minus this as the frame age.
     */
    private long lastCaptureTime = 0;
    /**
     * Measured in the render thread around renderScene and shown on the HUD.
     */
    private volatile long lastRenderMs = 0; // время последнего реального рендера (мс)
    private volatile long lastScaleMs  = 0; // время последнего масштабирования (мс)
    /**
     * Reset to empty at each updatePhysics call. Non-empty text shows on the HUD, and text
     * containing the slip word also raises the alarm tone.
     */
    private volatile String physicsStatus = "";
    /**
     * Number of paintComponent calls in the last full one-second window.
     */
    private volatile int currentFps = 0;
    private int frameCount = 0;
    private long fpsWindowStart = System.currentTimeMillis();
    private long sessionStart = System.currentTimeMillis();

    // Окно полной карты местности
    private volatile boolean mapOpen = false;
    /**
     * A 512x512 shaded heightmap drawn once at startup by generateMapImage; drawMapOverlay crops
     * it around the rover.
     */
    private BufferedImage mapImage;
    /**
     * Equal to TERRAIN_SIZE, so each map pixel samples exactly one heightmap cell.
     */
    private static final int MAP_SIZE = 512;
    /**
     * Kept between 1 and 4 and stepped by ×1.2 with + and -. At 2.0 the overlay shows a 256-pixel
     * crop of the map.
     */
    private double mapZoom = 1.0;

    // =========================================================
    // ЗВУКОВОЙ ДВИЖОК — многослойный звук
    // =========================================================
    private volatile double targetEngineFreq = 45.0;
    /**
     * updateSoundTargets sets these targets on each surface tick and passes them to SoundEngine,
     * which eases toward them once per audio block.
     */
    private volatile double targetEngineVol = 0;
    private volatile double targetRumbleVol = 0;
    private volatile double targetNoiseVol = 0;
    private volatile double targetAlarmVol = 0;
    private volatile double targetServoVol = 0;
    private volatile double targetWindVol = 0;   // ветер на внешней обшивке
    private double windPhase = 0;
    /**
     * While now is before this time, setParams gets crash = true and the audio thread keeps
     * restarting its noise burst. A tip-over sets 500 ms and an obstacle 200 ms.
     */
    private volatile long crashUntil = 0;

    /**
     * Created first in the constructor and started before the render thread and the timer, so the
     * first tick can already call it.
     */
    private final SoundEngine soundEngine;

    // Таймер физики/логики (~30 Гц)
    private final Timer timer;
    /**
     * Timestamp of the previous tick. actionPerformed caps the gap at 50 ms, so a stall never
     * moves the rover in one large step.
     */
    private long lastPhysicsTime;

    // Случайность для эффектов
    private final Random rng = new Random(1997);

    /**
     * Order matters here. The terrain must exist before the map image is built and before the
     * render thread or timer sample heights, and the sound engine must start before the timer
     * whose first tick calls it.
     */
    public CuriosityRover() {
        soundEngine = new SoundEngine();

        setBackground(Color.BLACK);
        setFocusable(true);
        addKeyListener(this);

        generateTerrain();
        // Reads the finished heightmap, so it has to run after generateTerrain; both use fixed
        // seeds, so the landscape is identical on every run.
        generateMapImage();

        // TYPE_INT_RGB stores one packed 0xRRGGBB int per pixel, the same format castRay returns.
        renderImage = new BufferedImage(RENDER_W, RENDER_H, BufferedImage.TYPE_INT_RGB);
        // Takes the raster's own int array, so writes to renderPixels change renderImage without
        // any setRGB call.
        renderPixels = ((DataBufferInt) renderImage.getRaster().getDataBuffer()).getData();

        // Предрасчитываем направления лучей (для камеры посадки используем другие углы)
        colTan = new double[RENDER_W];
        colTanL  = new double[RENDER_W];
        // Column px maps to slope (px - 120) / focal. Column 0 gives -120 / 289.7 ≈ -0.414 for the
        // mast camera, which is tan(-22.5°), the edge of the 45° field.
        for (int px = 0; px < RENDER_W; px++) {
            colTan[px]  = (px - RENDER_W/2.0) / FOCAL;
            colTanL[px]   = (px - RENDER_W/2.0) / LANDER_FOCAL;
        }

        // Начальная позиция ровера и состояние посадки
        roverX = 128.0;
        // Start at world (128, 128), the centre of the 256-unit map, facing +x.
        roverY = 128.0;
        roverAngle = 0;
        landingPhase = LandingPhase.ORBIT;
        // A 125 m start, which resetLanding also uses. At 1.71 m/s² with no thrust, the lander
        // would hit the ground at about sqrt(2 × 1.71 × 125) ≈ 20.7 m/s.
        landerAltitude = 125.0;
        landerVerticalSpeed = 0.0;
        landerFuel = 100.0;

        // Seeding both times with now keeps the first tick's dt small and holds back the first
        // render request for IMAGE_DELAY_MS.
        lastPhysicsTime = System.currentTimeMillis();
        lastCaptureTime = lastPhysicsTime;

        soundEngine.start();

        // Запускаем локальный рендер-поток — полностью независим от таймера.
        // Пока он рисует кадр, EDT рисует старый — таймер не упирается в рендер.
        startRenderThread();

        // The Swing Timer fires actionPerformed on the event thread, so game state and painting
        // share one thread; only the render and audio threads read across threads.
        timer = new Timer(33, this); // ~30 Гц физика и перерисовка
        timer.start();
    }

    /**
     * Reallocates the display image, its backing array and the staging array whenever the panel
     * size changes. Called from the timer and from painting, both on the event thread. The render
     * thread writes into whichever staging array it reads, and actionPerformed copies only when
     * the two lengths match.
     */
    private void ensureBuffers() {
        int w = getWidth();
        int h = getHeight();
        // A panel that is not yet laid out reports 0x0; returning here leaves the buffers null
        // until the first real size.
        if (w <= 0 || h <= 0) return;
        if (w == lastPanelW && h == lastPanelH && displayImage != null) return;
        lastPanelW = w;
        lastPanelH = h;
        // Полноразмерный буфер — покрываем весь экран
        displayImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        displayPixels = ((DataBufferInt) displayImage.getRaster().getDataBuffer()).getData();
        // Staging-буфер — в него рендер-поток пишет после апскейла
        bigStagingPixels = new int[w * h];
        // Заполняем фоном
        Arrays.fill(displayPixels, 0x101020);
    }

    /**
     * Advances the landing phases by dtMs on each timer tick. DESCENT integrates gravity and
     * thrust into speed and altitude and decides between landing and crash at zero altitude.
     * LANDED lowers the ramp until it hands over to SURFACE. ORBIT and SURFACE fall to the default
     * and do nothing here.
     */
    private void updateLanding(long dtMs, long now) {
        double dt = dtMs / 1000.0;

        switch (landingPhase) {
            case DESCENT -> {
                // Разбитый модуль лежит до сброса: ни двигатели, ни посадка
                if (crashResetScheduled) break;
                // Гравитация Марса (без парашюта — включаем двигатели)
                landerVerticalSpeed += GRAVITY * dt;

                // Двигатели ТОЛЬКО при удержании клавиши пробела.
                // lastKeyPressed обнуляется в keyReleased().
                boolean enginesOn = lastKeyPressed == KeyEvent.VK_SPACE;
                // Thrust needs fuel above 0. With 6 m/s² of thrust against 1.71 of gravity, the
                // net is 4.29 m/s² of braking, so a 10 m/s fall is cancelled in about 2.3 s.
                if (enginesOn && landerFuel > 0) {
                    double thrust = 6.0;   // м/с² — больше гравитации
                    landerVerticalSpeed -= thrust * dt;
                    landerFuel -= FUEL_PER_SEC * dt;
                    // Clamped so fuel stops at 0, after which the thrust test above fails.
                    landerFuel = Math.max(0, landerFuel);
                    // Thrust only brakes: a falling speed is never pushed below 0, so holding
                    // space with fuel left makes the lander hover rather than climb.
                    if (landerVerticalSpeed < 0) landerVerticalSpeed = 0;
                }

                // Спуск вниз
                landerAltitude -= landerVerticalSpeed * dt;

                // Clamped so the touchdown test below sees exactly 0.
                if (landerAltitude < 0) landerAltitude = 0;

                // Приземление или авария
                if (landerAltitude <= 0) {
                    // The speed at contact decides the outcome: 1.0 m/s or less lands, so 0.8
                    // lands while 1.2 crashes.
                    if (landerVerticalSpeed <= SAFE_LANDING_SPEED) {
                        // The phase moves to LANDED, and the touchdown, servo and ramp-creak
                        // sounds start together; the creak runs until the SURFACE switch turns it
                        // off.
                        landingPhase = LandingPhase.LANDED;
                        landingMessage = "ПОСАДКА УСПЕШНА. ОТДЕЛЕНИЕ ОТ ПЛАТФОРМЫ...";
                        landingMessageUntil = now + 3000;
                        soundEngine.triggerTouchdown();
                        soundEngine.triggerDeployServo();
                        soundEngine.setRampCreak(true);
                    } else {
                        // Жесткое приземление — видимое сообщение и авто-сброс
                        landingMessage = "АВАРИЯ! СКОРОСТЬ " +
                                String.format("%.2f", landerVerticalSpeed) + " м/с";
                        // The crash text holds for 5 s, the same delay as the scheduled reset.
                        landingMessageUntil = now + 5000;
                        // After a crash the phase stays DESCENT at altitude 0, but the flag stops
                        // every later tick at the top of this case, so the crash message stands,
                        // no tick turns the wreck into a landing, and only this tick schedules the
                        // reset.
                        if (!crashResetScheduled) {
                            crashResetScheduled = true;
                            // A one-shot Swing timer: no thread of its own, and resetLanding
                            // runs on the EDT, where the rest of the landing state is changed.
                            Timer reset = new Timer(5000, ev -> resetLanding());
                            reset.setRepeats(false);
                            reset.start();
                        }
                    }
                }

                // Экстренное предупреждение
                if (landerAltitude < 500 && landerAltitude > 0 && landerVerticalSpeed > SAFE_LANDING_SPEED) {
                    // Fires only while still above ground and over the safe speed. It holds for
                    // just 300 ms, so it is refreshed every tick and disappears shortly after the
                    // speed drops.
                    landingMessage = "ОПАСНО! ВЫСОТА " + (int)landerAltitude +
                            " м, СКОРОСТЬ " + String.format("%.2f", landerVerticalSpeed);
                    landingMessageUntil = now + 300;
                }
            }
            case LANDED -> {
                // Аппарель спускается
                double rampSpeed = 0.7; // 1/сек
                rampAngle += dt * rampSpeed;
                if (rampAngle >= 1.0 && !rampDeployed) {
                    rampAngle = 1.0;
                    rampDeployed = true;
                    // SURFACE enables the full surface update in actionPerformed and switches
                    // painting to the mast-camera image.
                    landingPhase = LandingPhase.SURFACE;
                    // На поверхности сообщения показывает строка статуса
                    statusMessage = "CURIOSITY НА ПОВЕРХНОСТИ МАРСА!";
                    statusMessageUntil = now + 4000;
                    soundEngine.triggerRelayClick();
                    soundEngine.setRampCreak(false);
                }
            }
            // No tick stays in RAMP: any tick that finds it moves straight to SURFACE.
            case RAMP -> landingPhase = LandingPhase.SURFACE;
            default -> { /* ничего */ }
        }
    }

    /**
     * Restores every landing field to its orbit start, including crashResetScheduled, so the next
     * descent can crash and schedule a reset again. Rover position, heading and tracks are left as
     * they are.
     */
    private void resetLanding() {
        landingPhase = LandingPhase.ORBIT;
        landerAltitude = 125.0;
        landerVerticalSpeed = 0;
        landerFuel = 100;
        rampAngle = 0;
        roverOnRamp = 0;
        rampDeployed = false;
        landingMessage = "MSL НА ОРБИТЕ МАРСА. [ПРОБЕЛ] — НАЧАТЬ СХОД";
        landingMessageUntil = 0;
        crashResetScheduled = false;
    }

    // =========================================================
    // РЕНДЕР 3D ВИДА ВО ВРЕМЯ ПОСАДКИ (вертикальная камера ВНИЗ)
    // =========================================================
    private void renderLanding3D(Graphics2D g2) {
        // Draws the downward lander view straight into g2 on the calling thread. It uses a fresh
        // local buffer on each call, so this path never writes renderPixels, which belongs to the
        // render thread.
        int[] pixels = new int[RENDER_W * RENDER_H];

        // Камера посадочного модуля — над позицией ровера
        double camX = roverX;
        double camY = roverY;
        // The camera sits landerAltitude plus 1 m above the ground under the rover, so at altitude
        // 0 it is 1 m up.
        double camZ = getHeightExact(camX, camY) + landerAltitude + 1.0;

        // Освещение по текущему положению солнца
        double sunDirX = Math.cos(sunAngle) * 0.7;
        // The sun vector is built as in renderScene, with x scaled by 0.7 and a fixed -0.3 in y,
        // so both views light the ground from the same side.
        double sunDirY = -0.3;
        double sunDirZ = Math.sin(sunAngle);
        double sunLen = Math.sqrt(sunDirX*sunDirX + sunDirY*sunDirY + sunDirZ*sunDirZ);
        double sunX = sunDirX / sunLen, sunY = sunDirY / sunLen, sunZ = sunDirZ / sunLen;
        // The floor is 0.15 here, against 0.1 in renderScene, so the descent view stays slightly
        // brighter at night.
        double dayFactor = Math.max(0.15, sunZ + 0.2);

        // Direct ray casting для каждого пикселя
        double tanVHalf = Math.tan(LANDER_FOV / 2.0);

        for (int py = 0; py < RENDER_H; py++) {
            // Row offset spans about -tan(35°) to +tan(35°): the top row gives -0.70 in y, and the
            // bottom row approaches +0.70.
            double vOffset = ((py - RENDER_H/2.0) / RENDER_H) * 2.0 * tanVHalf;
            int rowOffset = py * RENDER_W;

            for (int px = 0; px < RENDER_W; px++) {
                // Камера смотрит строго вниз (0, 0, -1) со смещением по пикселю
                double dirX = colTanL[px];
                double dirY = vOffset;
                double dirZ = -1.0;
                // Normalised so that t in castRayTopDown is a distance along the ray; a centre
                // pixel points straight down at (0, 0, -1).
                double dirLen = Math.sqrt(dirX*dirX + dirY*dirY + dirZ*dirZ);
                dirX /= dirLen;
                dirY /= dirLen;
                dirZ /= dirLen;

                // Cast ray
                int color = castRayTopDown(camX, camY, camZ, dirX, dirY, dirZ,
                        sunX, sunY, sunZ, dayFactor);
                pixels[rowOffset + px] = color;
            }
        }

        // Зерно для плёночного эффекта
        int noiseCount = RENDER_W * RENDER_H / 40;
        for (int i = 0; i < noiseCount; i++) {
            int idx = rng.nextInt(pixels.length);
            int rgb = pixels[idx];
            int r = Math.min(255, ((rgb >> 16) & 0xff) + rng.nextInt(40));
            int g = Math.min(255, ((rgb >> 8) & 0xff) + rng.nextInt(40));
            int b = Math.min(255, (rgb & 0xff) + rng.nextInt(40));
            pixels[idx] = (r << 16) | (g << 8) | b;
        }

        // Апскейл в свой кадр: staging принадлежит рендер-потоку
        if (bigStagingPixels != null && lastPanelW > 0) {
            BufferedImage buf = new BufferedImage(lastPanelW, lastPanelH, BufferedImage.TYPE_INT_RGB);
            int[] bufPixels = ((DataBufferInt) buf.getRaster().getDataBuffer()).getData();
            scaleToBig(pixels, bufPixels);
            g2.drawImage(buf, 0, 0, null);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
    }

    /**
     * Рейкаст сверху вниз для камеры посадочного модуля.
     * Находит пересечение луча с поверхностью и считает её освещение.
     */
    private int castRayTopDown(double ox, double oy, double oz,
                                double dx, double dy, double dz,
                                double sunX, double sunY, double sunZ, double dayFactor) {
        // Samples outside the map count as height 0, matching getHeightSmooth.
        double worldMax = TERRAIN_SIZE * TERRAIN_SCALE;
        double hitT = -1;
        // The march stops at the camera height plus 20; a ray that slants far enough to need more
        // than that returns the background colour.
        double maxDist = oz + 20.0;
        // Ray march with adaptive step
        double t = 0;
        while (t < maxDist) {
            double x = ox + dx * t;
            double y = oy + dy * t;
            double z = oz + dz * t;
            float terrainH;
            if (x < 0 || y < 0 || x >= worldMax || y >= worldMax) terrainH = 0;
            else terrainH = getHeightSmooth(x, y);
            // A hit is any point within 0.05 above the surface or below it.
            double diff = z - terrainH;
            if (diff <= 0.05) {
                hitT = t;
                break;
            }
            // Adaptive step
            double step;
            // The step shrinks with height above the ground, from 100 when more than 2000 above
            // down to 0.05 within 1; at a gap of 30, each step is 1.
            if (diff > 2000) step = 100;
            else if (diff > 500) step = 20;
            else if (diff > 100) step = 5;
            else if (diff > 20) step = 1;
            else if (diff > 5) step = 0.4;
            else if (diff > 1) step = 0.15;
            else step = 0.05;
            t += step;
        }

        if (hitT < 0) return 0x1A0E08; // тёмно-коричневый фон

        // Bisection refine
        double tA = Math.max(0, hitT - 0.1), tB = hitT;
        for (int iter = 0; iter < 2; iter++) {
            double tM = (tA + tB) / 2;
            double xm = ox + dx * tM, ym = oy + dy * tM, zm = oz + dz * tM;
            float hm = getHeightSmooth(xm, ym);
            if (zm - hm > 0.05) tA = tM; else tB = tM;
        }
        hitT = (tA + tB) / 2;
        double hitX = ox + dx * hitT;
        double hitY = oy + dy * hitT;
        double hitZ = oz + dz * hitT;

        // Normal (sample 3x3)
        int gx = (int)(hitX / TERRAIN_SCALE);
        int gy = (int)(hitY / TERRAIN_SCALE);
        if (gx < 2) gx = 2; if (gy < 2) gy = 2;
        if (gx >= TERRAIN_SIZE-2) gx = TERRAIN_SIZE-3;
        if (gy >= TERRAIN_SIZE-2) gy = TERRAIN_SIZE-3;
        double gradX = 0, gradY = 0;
        for (int sy = -1; sy <= 1; sy++)
            for (int sx = -1; sx <= 1; sx++) {
                int cxp = gx + sx, cyp = gy + sy;
                // Each term is left minus right and up minus down, so the sum points downhill;
                // with nz = 1, the normal tilts away from rising ground.
                gradX += (heightmap[cyp][cxp-1] - heightmap[cyp][cxp+1]);
                gradY += (heightmap[cyp-1][cxp] - heightmap[cyp+1][cxp]);
            }
        // Averaged over the 9 samples and scaled by 2.
        double nx = gradX / 9.0 * 2.0;
        double ny = gradY / 9.0 * 2.0;
        double nz = 1.0;
        double nlen = Math.sqrt(nx*nx + ny*ny + nz*nz);
        nx /= nlen; ny /= nlen; nz /= nlen;

        // Diffuse
        double diffuse = Math.max(0, nx * sunX + ny * sunY + nz * sunZ);
        // A 15 percent ambient floor plus an 85 percent Lambert term, so faces turned away from
        // the sun still read at 0.15.
        double light = 0.15 + 0.85 * diffuse;

        // AO
        double aoFactor = 1.0;
        double aoOcc = 0; int aoSamples = 0;
        // Eight directions at radii 1 and 2.5 give 16 samples. Each sample higher than the hit
        // adds rise / radius, capped at 1, and the average maps to a factor 1 - 0.55 × occ,
        // floored at 0.45.
        for (int a = 0; a < 8; a++) {
            double ang = a * Math.PI / 4;
            double cdx = Math.cos(ang), cdy = Math.sin(ang);
            for (double rad = 1.0; rad <= 2.5; rad += 1.5) {
                double sx = hitX + cdx * rad, sy = hitY + cdy * rad;
                float hh = getHeightSmooth(sx, sy);
                double dh = hh - hitZ;
                if (dh > 0) aoOcc += Math.min(1.0, dh / rad);
                aoSamples++;
            }
        }
        if (aoSamples > 0) {
            double occ = aoOcc / aoSamples;
            aoFactor = Math.max(0.45, 1.0 - occ * 0.55);
        }

        // Cells below zero darken further: a height of -1 multiplies by 0.8, with a floor of 0.5.
        float hAtPoint = heightmap[gy][gx];
        if (hAtPoint < 0) aoFactor *= Math.max(0.5, 1.0 + hAtPoint * 0.2);

        // The base soil colour brightens with height: hitZ 2 adds 10 red and 6 green.
        int baseR = 180, baseG = 90, baseB = 50;
        double hVar = hitZ * 0.5;
        baseR += (int)(hVar * 10); baseG += (int)(hVar * 6);

        int r = (int)(baseR * light * aoFactor * dayFactor);
        int g = (int)(baseG * light * aoFactor * dayFactor);
        int b = (int)(baseB * light * aoFactor * dayFactor);

        // Three sine products of world position add a fixed surface pattern of up to about ±11,
        // reduced on steep faces where |nz| is small.
        double n1 = Math.sin(hitX * 7.3) * Math.cos(hitY * 5.1);
        double n2 = Math.sin(hitX * 23.7 + hitY * 3.1) * Math.cos(hitY * 17.3);
        double n3 = Math.sin((hitX + hitY) * 41.1);
        double noise = (n1 * 6 + n2 * 3 + n3 * 2) * (0.7 + 0.3 * Math.abs(nz));
        r = Math.min(255, Math.max(0, r + (int)noise));
        g = Math.min(255, Math.max(0, g + (int)noise));
        b = Math.min(255, Math.max(0, b + (int)noise));

        return (r << 16) | (g << 8) | b;
    }

    // =========================================================
    // РЕНДЕР-ПОТОК — запускается один раз, крутится пока running.
    // Вытесняет рендер в фоновый поток, уменьшая jitter таймера.
    // =========================================================
    private void startRenderThread() {
        // Loops until running is cleared. It renders only when renderRequested is set and
        // otherwise sleeps 4 ms; an interrupt ends the loop.
        Thread t = new Thread(() -> {
            while (running) {
                if (renderRequested) {
                    // Cleared before rendering, so the timer can queue the next request while this
                    // frame is still being drawn.
                    renderRequested = false;
                    // Захватываем состояние в локальные переменные для стабильности.
                    // Читаем волатильные поля ОДИН раз — снапшот состояния.
                    final double camX = roverX, camY = roverY, camA = roverAngle;
                    // With the mast folded, the camera is 0.4 × 2.1 = 0.84 above the ground; fully
                    // open, it is 2.1.
                    final double camZ = getHeightExact(camX, camY)
                            + CAM_HEIGHT * (0.4 + 0.6 * mastOpen);
                    final double camPitch = roverPitch, camRoll = roverRoll;
                    final double hl = headlightsIntensity;
                    long t0 = System.nanoTime();
                    // renderScene still reads sunAngle directly, and castRay reads roverAngle
                    // directly, rather than taking them from this snapshot.
                    renderScene(renderPixels,
                            camX, camY, camZ,
                            camA, camPitch, camRoll, hl);
                    lastRenderMs = (System.nanoTime() - t0) / 1_000_000;
                    // Апскейл в staging — EDT берёт готовый пиксельный массив
                    long t1 = System.nanoTime();
                    // bigStagingPixels is read from the field here; scaleToBig returns without
                    // writing if it is null or smaller than the current panel size.
                    scaleToBig(renderPixels, bigStagingPixels);
                    lastScaleMs = (System.nanoTime() - t1) / 1_000_000;
                    // Set last, after the staging array is full; the timer copies the frame and
                    // clears the flag.
                    bigFrameReady = true;
                } else {
                    try { Thread.sleep(4); } catch (InterruptedException e) { break; }
                }
            }
        }, "RoverRenderThread");
        // Daemon, so it never keeps the JVM alive, and one step below normal priority, so the
        // event thread wins contention.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    // =========================================================
    // МАСШТАБИРОВАНИЕ — апскейл рендера до размера панели
    // =========================================================
    private void scaleToBig(int[] src, int[] dst) {
        // Nearest-neighbour stretch of the 240x180 source into the w x h destination. On a
        // 1920-wide panel, dx 0..7 all read source column 0 and dx 8 reads column 1. Does nothing
        // for an unsized panel or a destination that is too small.
        int w = lastPanelW, h = lastPanelH;
        if (w <= 0 || h <= 0 || dst == null || dst.length < w * h) return;
        // Ближайший сосед: для каждого пикселя dst берём соответствующий пиксель src
        for (int dy = 0; dy < h; dy++) {
            int sy = dy * RENDER_H / h;
            if (sy >= RENDER_H) sy = RENDER_H - 1;
            int srcRow = sy * RENDER_W;
            int dstRow = dy * w;
            for (int dx = 0; dx < w; dx++) {
                int sx = dx * RENDER_W / w;
                if (sx >= RENDER_W) sx = RENDER_W - 1;
                dst[dstRow + dx] = src[srcRow + sx];
            }
        }
    }

    /**
     * Bilinear blend of four corner values: a to b on the top row, c to d on the bottom, fx across
     * and fy down, rounded to nearest; bilin(0, 100, 0, 100, 0.25, 0.5) gives 25.
     */
    private static int bilin(int a, int b, int c, int d, double fx, double fy) {
        double top  = a + (b - a) * fx;
        double bot  = c + (d - c) * fx;
        return (int)(top + (bot - top) * fy + 0.5);
    }

    // Позиции колёс в прошлый момент — для трекинга следов
    private double lastLeftX = 0, lastLeftY = 0;
    /**
     * Last laid position of each wheel line; a new mark goes down only after that wheel has moved
     * TRACK_MIN_SPACING from here.
     */
    private double lastRightX = 0, lastRightY = 0;
    /**
     * False at start, so the first moving tick only seeds these positions.
     */
    private boolean lastTracksValid = false;

    // =========================================================
    // СЛЕДЫ — обновление и очистка
    // =========================================================
    private synchronized void addTrackIfNeeded(long now) {
        // Runs only on the surface and while moving faster than 0.02. Synchronized so that the
        // render thread's getTrackDarkening never sees trackGrid or a bucket halfway through a
        // change.
        if (landingPhase != LandingPhase.SURFACE) return;
        if (Math.abs(effectiveSpeed) < 0.02) return;

        double cosA = Math.cos(roverAngle);
        double sinA = Math.sin(roverAngle);
        // The wheel lines lie perpendicular to the heading: right, the side D turns toward, at
        // (−sin, cos) · 1.15 and left at (sin, −cos) · 1.15.
        double rightX = roverX - sinA * TRACK_WIDTH_OFFSET;
        double rightY = roverY + cosA * TRACK_WIDTH_OFFSET;
        double leftX = roverX + sinA * TRACK_WIDTH_OFFSET;
        double leftY = roverY - cosA * TRACK_WIDTH_OFFSET;

        if (!lastTracksValid) {
            lastRightX = rightX; lastRightY = rightY;
            lastLeftX = leftX; lastLeftY = leftY;
            lastTracksValid = true;
            return;
        }

        // Each wheel line is spaced on its own, so in a turn the outer wheel lays marks more often
        // than the inner one.
        double dRight = Math.hypot(rightX - lastRightX, rightY - lastRightY);
        double dLeft = Math.hypot(leftX - lastLeftX, leftY - lastLeftY);

        if (dRight >= TRACK_MIN_SPACING) {
            addTrack(rightX, rightY, now);
            lastRightX = rightX; lastRightY = rightY;
        }
        if (dLeft >= TRACK_MIN_SPACING) {
            addTrack(leftX, leftY, now);
            lastLeftX = leftX; lastLeftY = leftY;
        }

        // Чтобы не делать каждый кадр, чистим реже
        if ((now % 1000) < 50) {
            // TRACK_LIFE_MS is about 13.9 days, so within a session tracks effectively never
            // expire.
            long cutoff = now - TRACK_LIFE_MS;
            // An expired track is first taken out of its grid bucket, using the same floor-based
            // cell as addTrack. Empty buckets are dropped so the map keeps no dead keys.
            tracks.removeIf(t -> {
                if (t.bornMs < cutoff) {
                    int cx = (int) Math.floor(t.x / TRACK_CELL);
                    int cy = (int) Math.floor(t.y / TRACK_CELL);
                    ArrayList<Track> cell = trackGrid.get(cellKey(cx, cy));
                    if (cell != null) {
                        cell.remove(t);
                        if (cell.isEmpty()) trackGrid.remove(cellKey(cx, cy));
                    }
                    return true;
                }
                return false;
            });
        }
    }

    // =========================================================
    // CHEMCAM — лазерный анализ породы
    // =========================================================
    private void updateChemcam(long dtMs, long now) {
        // Finishes the shot once 2 s have passed since chemcamAnalysisStart; a start time of 0
        // means no shot, so nothing happens.
        if (chemcamAnalysisStart > 0 && now - chemcamAnalysisStart >= CHEMCAM_ANALYSIS_MS) {
            finishChemcamAnalysis(now);
        }
    }

    /**
     * Starts a shot only when none is running and the rover is nearly stopped. keyPressed checks
     * the same two conditions first so it can print the reason for a refusal.
     */
    private void startChemcamAnalysis(long now) {
        if (chemcamAnalysisStart > 0) return; // уже идёт
        if (Math.abs(effectiveSpeed) > 0.05) return; // требуем остановки
        chemcamAnalysisStart = now;
        soundEngine.triggerRelayClick();
        statusMessage = "CHEMCAM: ЛАЗЕР...";
        statusMessageUntil = now + CHEMCAM_ANALYSIS_MS;
    }

    /**
     * Clears the start time first, so updateChemcam stops calling this, then derives a composition
     * from the rover's position and ground height.
     */
    private void finishChemcamAnalysis(long now) {
        chemcamAnalysisStart = 0;
        // Состав зависит от координат и высоты
        float h = getHeightExact(roverX, roverY);
        double n1 = Math.sin(roverX * 0.31) * Math.cos(roverY * 0.27);
        double n2 = Math.sin(roverX * 1.13 + roverY * 0.71);
        // Each oxide is a clamped linear mix of two sine fields of position; with n1 = 0.5 and h =
        // 1, Fe = 16 + 4 + 2 = 22.
        int fe = (int) Math.max(6, Math.min(30, 16 + n1 * 8 + h * 2));
        int si = (int) Math.max(30, Math.min(55, 42 + n2 * 10));
        int al = (int) Math.max(4, Math.min(15, 8 + n1 * 3));
        int mg = (int) Math.max(2, Math.min(10, 5 + n2 * 2));
        int so3 = (int) Math.max(2, Math.min(20, 8 + Math.abs(n2) * 8));
        // other is 100 minus the five values and is printed clamped at 0, because the clamped
        // values can sum to as much as 130.
        int other = 100 - fe - si - al - mg - so3;

        // Only Fe, Si and Al enter the key, so shots that differ only in Mg or SO3 count as the
        // same type.
        String key = String.format("C%d,%d,%d", fe, si, al);
        boolean isNew = chemcamUniqueSamples.add(key);
        chemcamShotCount++;

        chemcamLastResult = String.format("Fe₂O₃ %d%%  SiO₂ %d%%  Al₂O₃ %d%%  MgO %d%%  SO₃ %d%%  пр.%d%%%s",
                fe, si, al, mg, so3, Math.max(0, other), isNew ? "  [НОВЫЙ]" : "");
        chemcamResultUntil = now + 6000;
        statusMessage = "CHEMCAM: ВЫСТРЕЛ #" + chemcamShotCount + (isNew ? " (НОВЫЙ ТИП)" : "");
        statusMessageUntil = now + 3000;
        soundEngine.triggerRelayClick();
    }

    // =========================================================
    // БУРОВОЙ ИНСТРУМЕНТ
    // =========================================================
    private void updateDrill(long dtMs, long now) {
        // Moves the drill arm animation at 0.5 per second toward drillDeployed, then finishes a
        // running analysis once 8 s have passed.
        double target = drillDeployed ? 1.0 : 0.0;
        double step = 0.5 * dtMs / 1000.0;
        if (drillDeployAnim < target) drillDeployAnim = Math.min(target, drillDeployAnim + step);
        else if (drillDeployAnim > target) drillDeployAnim = Math.max(target, drillDeployAnim - step);

        if (drillAnalysisStart > 0 && now - drillAnalysisStart >= DRILL_ANALYSIS_MS) {
            finishDrillAnalysis(now);
        }
    }

    /**
     * Needs the arm at least 95 percent deployed, no analysis already running and a speed of at
     * most 0.05; the servo sound and an 8 s status line start with it.
     */
    private void startDrillAnalysis(long now) {
        if (drillAnalysisStart > 0) return;
        if (drillDeployAnim < 0.95) return; // бур не развёрнут
        if (Math.abs(effectiveSpeed) > 0.05) return;
        drillAnalysisStart = now;
        soundEngine.triggerDeployServo();
        statusMessage = "БУР: БУРЕНИЕ...";
        statusMessageUntil = now + DRILL_ANALYSIS_MS;
    }

    /**
     * Same scheme as finishChemcamAnalysis, with different sine frequencies and offsets plus CaO
     * and H2O terms; the H2O floor of 0 makes it the only value that can read zero.
     */
    private void finishDrillAnalysis(long now) {
        drillAnalysisStart = 0;
        float h = getHeightExact(roverX, roverY);
        double n1 = Math.sin(roverX * 0.37) * Math.cos(roverY * 0.29);
        double n2 = Math.sin(roverX * 1.07 + roverY * 0.83);
        int fe = (int) Math.max(5, Math.min(35, 18 + n1 * 10 + h * 3));
        int si = (int) Math.max(25, Math.min(60, 40 + n2 * 12));
        int al = (int) Math.max(3, Math.min(18, 7 + n1 * 4));
        int mg = (int) Math.max(2, Math.min(12, 6 + n2 * 3));
        int ca = (int) Math.max(2, Math.min(15, 6 + n1 * 3));
        int h2o = (int) Math.max(0, Math.min(10, 2 + Math.abs(n2) * 6));
        // The clamped values can sum to 150, so other is printed clamped at 0.
        int other = 100 - fe - si - al - mg - ca - h2o;

        String key = String.format("D%d,%d,%d", fe, si, al);
        boolean isNew = drillUniqueSamples.add(key);
        drillSampleCount++;

        drillLastResult = String.format("Fe₂O₃ %d%%  SiO₂ %d%%  Al₂O₃ %d%%  MgO %d%%  CaO %d%%  H₂O %d%%  пр.%d%%%s",
                fe, si, al, mg, ca, h2o, Math.max(0, other), isNew ? "  [НОВЫЙ]" : "");
        drillResultUntil = now + 8000;
        statusMessage = "БУР: ОБРАЗЕЦ #" + drillSampleCount + (isNew ? " (НОВЫЙ ТИП)" : "");
        statusMessageUntil = now + 4000;
        soundEngine.triggerRelayClick();
    }

    // =========================================================
    // МАЧТА
    // =========================================================
    private void updateMast(long dtMs) {
        // Moves mastOpen a fixed step toward 0 or 1 without overshoot; at a dt of 33 ms the step
        // is 0.0099.
        double target = mastTargetOpen ? 1.0 : 0.0;
        double step = MAST_ANIM_SPEED * dtMs / 1000.0;
        if (mastOpen < target) mastOpen = Math.min(target, mastOpen + step);
        else if (mastOpen > target) mastOpen = Math.max(target, mastOpen - step);
    }

    // =========================================================
    // РАЗМЕЩЕНИЕ СЛЕДОВ В ГРИД
    // =========================================================
    private synchronized void addTrack(double x, double y, long now) {
        // Stores the same Track object in the list and in its grid bucket. Since TRACK_CELL is 1,
        // the key is floor(x), floor(y); floor keeps -0.5 in cell -1 rather than cell 0.
        Track t = new Track(x, y, now);
        tracks.add(t);
        int cx = (int) Math.floor(x / TRACK_CELL);
        int cy = (int) Math.floor(y / TRACK_CELL);
        long key = cellKey(cx, cy);
        trackGrid.computeIfAbsent(key, k -> new ArrayList<>()).add(t);
    }

    // =========================================================
    // ПРОВЕРКА: НА СЛЕДЕ ЛИ ЭТА ТОЧКА (возвращает затемнение 0..1)
    // Использует spatial hash — ищем только в соседних ячейках
    // =========================================================
    private synchronized double getTrackDarkening(double wx, double wy, long now) {
        // Checks the point's cell and its 8 neighbours. Because TRACK_CELL (1) is larger than
        // TRACK_RADIUS (0.15), any track that can touch the point lies in those 9 buckets.
        int cx = (int) Math.floor(wx / TRACK_CELL);
        int cy = (int) Math.floor(wy / TRACK_CELL);
        double bestDark = 0;
        double trackRadiusSq = TRACK_RADIUS * TRACK_RADIUS;

        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                ArrayList<Track> cell = trackGrid.get(cellKey(cx + dx, cy + dy));
                if (cell == null) continue;
                // Ищем с конца (новые последние)
                for (int i = cell.size() - 1; i >= 0; i--) {
                    Track t = cell.get(i);
                    // Age as a fraction of TRACK_LIFE_MS: anything older than one lifetime is
                    // skipped, and darkness fades linearly with age.
                    double age = (now - t.bornMs) / (double) TRACK_LIFE_MS;
                    if (age > 1) continue;
                    double ageFactor = 1.0 - age;
                    if (ageFactor <= 0) continue;

                    double ddx = wx - t.x;
                    double ddy = wy - t.y;
                    double distSq = ddx * ddx + ddy * ddy;
                    // Darkness is at most 0.5. A point 0.075 from a fresh track gets (1 - 0.25) ×
                    // 1 × 0.5 = 0.375, and overlapping tracks do not add: the darkest one wins.
                    if (distSq < trackRadiusSq) {
                        double edge = 1.0 - distSq / trackRadiusSq;
                        double dark = edge * ageFactor * 0.5;
                        if (dark > bestDark) bestDark = dark;
                    }
                }
            }
        }
        return bestDark;
    }

    // =========================================================
    // ОЧЕНЬ ПРОСТАЯ ФУНКЦИЯ ТЕНИ — лучевой каст к точке света
    // =========================================================
    private double shadowFactor(double wx, double wy, double wz,
                                 double sunX, double sunY, double sunZ) {
        // Прощупываем конус, а не один луч — так тени будут с полутенью.
        // Строим 4 луча, смещённых вдоль перпендикуляра к солнечному
        // направлению. Если часть заблокирована — полутень.
        double JITTER = 0.35;
        // Casts 4 rays toward the sun from points spread up to ±0.35 sideways and returns the
        // blocked fraction: 0, 0.25, 0.5, 0.75 or 1. The spread runs perpendicular to the sun's
        // horizontal direction; when that direction has no length, the x axis is used instead.
        double perpX = -sunY, perpY = sunX;
        double perpLen = Math.hypot(perpX, perpY);
        if (perpLen < 1e-6) { perpX = 1; perpY = 0; perpLen = 1; }
        perpX /= perpLen; perpY /= perpLen;

        // 4 смещения вдоль перпендикуляра
        double[] offsets = { -JITTER, -JITTER/3, JITTER/3, JITTER };
        int shadowed = 0;

        for (double off : offsets) {
            double ox = wx + perpX * off;
            double oy = wy + perpY * off;
            // Each ray tests points from 0.4 out to under 5 units, so only nearby terrain casts
            // shadows; a ray that leaves the map counts as lit.
            double maxT = 5.0, step = 0.8;
            boolean hit = false;
            for (double t = 0.4; t < maxT; t += step) {
                double x = ox + sunX * t;
                double y = oy + sunY * t;
                double z = wz + sunZ * t;
                double worldMax = TERRAIN_SIZE * TERRAIN_SCALE;
                if (x < 0 || y < 0 || x >= worldMax || y >= worldMax) break;
                float h = getHeightSmooth(x, y);
                if (z < h) { hit = true; break; }
                // Adaptive step: ближе — мелкий, дальше — крупный
                if (t < 1.0) step = 0.4;
                else if (t < 2.5) step = 0.7;
                else step = 1.0;
            }
            if (hit) shadowed++;
        }
        return shadowed / 4.0; // 0=нет тени, 1=полная тень, промежуточные=полутень
    }

    // =========================================================
    // РЕНДЕР 3D РЕЙКАСТА — ПСЕВДО-3D ВИД РОВЕРА
    // =========================================================
    private void renderScene(int[] pixels,
                             double camX, double camY, double camZ,
                             double camA, double camPitch, double camRoll,
                             double headlights) {
        // Предрасчитанные тригонометрические значения для повышения производительности
        double cosA = Math.cos(camA);
        // Builds the mast-camera frame into pixels. Each row gets a tilted elevation angle and
        // each column a yaw from colTan; the direction is turned by pitch, then roll, then
        // heading, and castRay shades it. Runs on the render thread with the pose snapshot passed
        // in.
        double sinA = Math.sin(camA);
        double cosP = Math.cos(camPitch);
        double sinP = Math.sin(camPitch);
        double cosR = Math.cos(camRoll);
        double sinR = Math.sin(camRoll);

        // Вектор солнца зависит от времени суток
        double sunDirX = Math.cos(sunAngle) * 0.7;
        double sunDirY = -0.3;
        double sunDirZ = Math.sin(sunAngle); // вертикальная высота солнца
        double sunLen = Math.sqrt(sunDirX*sunDirX + sunDirY*sunDirY + sunDirZ*sunDirZ);
        // Normalised so that dot products with normals are true cosines; at sunAngle 0 the vector
        // is (0.7, -0.3, 0) / 0.76 and dayFactor is 0.15.
        sunDirX /= sunLen; sunDirY /= sunLen; sunDirZ /= sunLen;

        // Освещение зависит от высоты солнца — днём ярче, ночью темно
        double dayFactor = Math.max(0.1, sunDirZ + 0.15);

        // Константы рейкастинга
        double tanVHalf = Math.tan(CAM_VFOV / 2.0);

        // Время кадра — для возраста следов
        long now = System.currentTimeMillis();

        for (int py = 0; py < RENDER_H; py++) {
            // Vertical: угол строки с учётом наклона камеры
            double vAngle = CAM_TILT + Math.atan((RENDER_H/2.0 - py) / RENDER_H * 2 * tanVHalf);

            // Предрассчитанные значения для вертикального смещения
            double dvz = Math.sin(vAngle);
            // dvz is the vertical part and dvh the horizontal part of a unit ray. The centre row
            // looks CAM_TILT = 12° down; the top row adds atan(tan 17°) = 17°, so it aims 5° above
            // level.
            double dvh = Math.cos(vAngle);

            int rowOffset = py * RENDER_W;

            for (int px = 0; px < RENDER_W; px++) {
                // Horizontal
                double hAngle = Math.atan(colTan[px]);
                double dx = dvh * Math.cos(hAngle);
                double dy = dvh * Math.sin(hAngle);
                double dz = dvz;

                // Pitch
                double dx0 = dx * cosP - dz * sinP;
                // Pitch rotates in the forward-up plane, roll in the side-up plane, and heading
                // about the vertical. This order applies the slope tilt in the rover's own frame
                // before the ray is turned into the world.
                double dz0 = dx * sinP + dz * cosP;
                double dy0 = dy;

                // Roll
                double dx1 = dx0;
                double dy1 = dy0 * cosR - dz0 * sinR;
                double dz1 = dy0 * sinR + dz0 * cosR;

                // Overall rotation by camera angle
                double wdx = dx1 * cosA - dy1 * sinA;
                double wdy = dx1 * sinA + dy1 * cosA;
                double wdz = dz1;

                // Ray march through terrain
                int color = castRay(camX, camY, camZ, wdx, wdy, wdz,
                        sunDirX, sunDirY, sunDirZ, dayFactor,
                        headlights,
                        camX, camY, camZ, now);

                pixels[rowOffset + px] = color;
            }
        }

        // POST-EFFECTS: noise/grain
        int noiseCount = RENDER_W * RENDER_H / 60;
        // Grain: 720 random pixels, each brightened by 0..29 per channel and capped at 255.
        for (int i = 0; i < noiseCount; i++) {
            int idx = rng.nextInt(pixels.length);
            int rgb = pixels[idx];
            int r = Math.min(255, ((rgb >> 16) & 0xff) + (rng.nextInt(30)));
            int g = Math.min(255, ((rgb >> 8) & 0xff) + (rng.nextInt(30)));
            int b = Math.min(255, (rgb & 0xff) + (rng.nextInt(30)));
            pixels[idx] = (r << 16) | (g << 8) | b;
        }
    }

    /** Рендер небо — градиент с солнцем. Включая спутники Фобос/Деймос. */
    private int renderSky(double dx, double dy, double dz,
                          double sunX, double sunY, double sunZ,
                          double dayFactor) {
        // Высота луча над горизонтом [0..1]
        double skyT = dz;

        // skyT is the ray's z component: 0 at the horizon and 1 straight up. The day colours are
        // used only while isDaytime holds and dayFactor is above 0.1; otherwise the night branch
        // draws stars.
        if (isDaytime && dayFactor > 0.1) {
            // ДЕНЬ: градиент марсианского неба — оранжевые тона
            int r = 60 + (int)(skyT * 40 * dayFactor);
            int g = 40 + (int)(skyT * 25 * dayFactor);
            int b = 30 + (int)(skyT * 15 * dayFactor);

            // Солнце — яркий диск
            double cosSun = dx * sunX + dy * sunY + dz * sunZ;
            // Within 1.5° of the sun direction, the pixel is solid sun colour; cos 1.5° ≈ 0.99966.
            double sunThreshold = Math.cos(Math.toRadians(1.5));
            if (cosSun > sunThreshold) {
                return 0xFFF5C0; // яркое солнце
            }
            // A halo from cosSun 0.97, about 14° out, brightening linearly toward the disc.
            if (cosSun > 0.97) {
                double halo = (cosSun - 0.97) / 0.03;
                r = Math.min(255, r + (int)(halo * 80));
                g = Math.min(255, g + (int)(halo * 70));
                b = Math.min(255, b + (int)(halo * 40));
            }

            // Фобос — маленький светлый кружок
            double phobosCos = dx * 0.35 + dy * (-0.55) + dz * 0.76;
            // Two fixed moon directions, each compared to the ray by dot product, with radii of
            // 0.4° and 0.3°.
            if (phobosCos > Math.cos(Math.toRadians(0.4))) {
                return 0xC8C0B0;
            }
            // Деймос — ещё мельче
            double deimosCos = dx * (-0.65) + dy * 0.4 + dz * 0.65;
            if (deimosCos > Math.cos(Math.toRadians(0.3))) {
                return 0x908880;
            }
            return (r << 16) | (g << 8) | b;
        } else {
            // НОЧЬ: тёмное небо со звёздами и спутниками
            int r = 6, g = 6, b = 18;
            // Лёгкое излучение горизонта
            r += (int)((1 - skyT) * 8);
            g += (int)((1 - skyT) * 6);
            b += (int)((1 - skyT) * 15);

            // Детерминированные звёзды — хешируем направление взгляда
            double starHash = Math.sin(dx * 4217.13 + dy * 9871.77 + dz * 12345.67) * 43758.5453;
            // The fractional part of a scaled sine of the direction acts as a fixed pseudo-random
            // value per direction, so stars stay in place as the camera turns.
            starHash = starHash - Math.floor(starHash);
            if (starHash > 0.9975) { // ~0.25% направлений дают звезду
                // Brightness is 180 at the threshold and rises toward 255 as the hash nears 1.
                int brightness = 180 + (int)((starHash - 0.9975) / 0.0025 * 75);
                return (brightness << 16) | (brightness << 8) | brightness;
            }

            // Фобос — ночью виден лучше
            double phobosCos = dx * 0.35 + dy * (-0.55) + dz * 0.76;
            if (phobosCos > Math.cos(Math.toRadians(0.4))) return 0xE0D8C0;
            // Деймос
            double deimosCos = dx * (-0.65) + dy * 0.4 + dz * 0.65;
            if (deimosCos > Math.cos(Math.toRadians(0.3))) return 0xA09890;

            return (r << 16) | (g << 8) | b;
        }
    }

    /** Рейкаст — возвращает цвет пикселя */
    private int castRay(double ox, double oy, double oz,
                        double dx, double dy, double dz,
                        double sunX, double sunY, double sunZ, double dayFactor,
                        double headlights,
                        double camX, double camY, double camZ, long now) {
        // Marches the ray up to 60 units, with no refinement step, and shades the first point
        // within 0.05 of the ground using sun, shadows, tracks, headlights and surface noise. A
        // miss returns sky or dark brown.
        double t = 0;
        double maxDist = 60.0;
        double hitT = -1;
        double worldMax = TERRAIN_SIZE * TERRAIN_SCALE;

        while (t < maxDist) {
            double x = ox + dx*t;
            double y = oy + dy*t;
            double z = oz + dz*t;
            float terrainH;
            if (x < 0 || y < 0 || x >= worldMax || y >= worldMax) terrainH = 0;
            else terrainH = getHeightSmooth(x, y);

            // Steps shrink from 1.0 to 0.1 as the ray nears the ground. A ray climbing faster than
            // 0.1 per unit that is already more than 4 above the ground stops early and becomes
            // sky.
            double diff = z - terrainH;
            if (diff <= 0.05) {
                hitT = t; break;
            }
            // Грубый адаптивный шаг (быстро!)
            if (diff > 5) t += 1.0;
            else if (diff > 2) t += 0.5;
            else if (diff > 0.5) t += 0.2;
            else t += 0.1;

            // Bounds — если луч уже уходит выше вершин
            if (dz > 0.1 && diff > 4) break;
        }

        // Если не попал в землю — рисуем небо
        if (hitT < 0) {
            // An upward miss shows sky; a downward or level ray that runs out of distance shows
            // the horizon haze colour.
            if (dz > 0) {
                return renderSky(dx, dy, dz, sunX, sunY, sunZ, dayFactor);
            }
            // Очень далеко — коричневый туман горизонта
            return 0x1A0E08;
        }

        double hitX = ox + dx*hitT;
        double hitY = oy + dy*hitT;
        double hitZ = oz + dz*hitT;

        // Считаем нормаль по 3x3 выборке для сглаживания
        int gx = (int)(hitX / TERRAIN_SCALE);
        int gy = (int)(hitY / TERRAIN_SCALE);
        if (gx < 2) gx = 2; if (gy < 2) gy = 2;
        if (gx >= TERRAIN_SIZE-2) gx = TERRAIN_SIZE-3;
        if (gy >= TERRAIN_SIZE-2) gy = TERRAIN_SIZE-3;

        // Нормаль из 3x3 соседей (для сглаживания)
        double gradX = 0, gradY = 0;
        // Same clamping and 3x3 normal as castRayTopDown, with the divisor counted in samples
        // instead of written as 9.
        int samples = 0;
        for (int sy = -1; sy <= 1; sy++) {
            for (int sx = -1; sx <= 1; sx++) {
                int cxp = gx + sx, cyp = gy + sy;
                gradX += (heightmap[cyp][cxp-1] - heightmap[cyp][cxp+1]);
                gradY += (heightmap[cyp-1][cxp] - heightmap[cyp+1][cxp]);
                samples++;
            }
        }
        double nx = gradX / samples * 2.0;
        double ny = gradY / samples * 2.0;
        double nz = 1.0;
        double nlen = Math.sqrt(nx*nx + ny*ny + nz*nz);
        nx /= nlen; ny /= nlen; nz /= nlen;

        // Освещение: диффузный свет от солнца
        double diffuse = Math.max(0, nx*sunX + ny*sunY + nz*sunZ);
        double light = 0.15 + 0.85 * diffuse; // ambient + diffuse

        // Углубления темнее
        double aoFactor = 1.0;
        float hAtPoint = heightmap[gy][gx];
        // Low ground darkens without occlusion sampling: a height of -1 gives 0.75, with a floor
        // of 0.45.
        if (hAtPoint < 0) aoFactor = Math.max(0.45, 1.0 + hAtPoint * 0.25);

        int baseR = 180, baseG = 90, baseB = 50; // коричневый грунт
        // Вариация по высоте — чуть светлее наверху
        double hVar = hitZ * 0.5;
        baseR += (int)(hVar * 10);
        baseG += (int)(hVar * 6);

        // Применяем освещение (только солнце + ambient) + затемнение впадин
        int r = (int)(baseR * light * aoFactor * dayFactor);
        int g = (int)(baseG * light * aoFactor * dayFactor);
        int b = (int)(baseB * light * aoFactor * dayFactor);

        // Тени: проверяем просвечивает ли луч к солнцу
        if (diffuse > 0.05) {
            // Shadows are traced only for faces lit at more than 0.05, starting 0.05 above the hit
            // so the ray does not catch its own ground. A full shadow cuts red and green by 35
            // percent and blue by 32.
            double shadow = shadowFactor(hitX, hitY, hitZ + 0.05, sunX, sunY, sunZ);
            double shadeMult = 1.0 - shadow * 0.35; // до 35% затенение
            r = (int)(r * shadeMult);
            g = (int)(g * shadeMult);
            b = (int)(b * (shadeMult + 0.03)); // тени чуть синее (рассеянный свет неба)
        }

        // СЛЕД НА ПОВЕРХНОСТИ — если точка под колесом, затемняем
        double trackDark = getTrackDarkening(hitX, hitY, now);
        // getTrackDarkening is called once per ground pixel and is synchronized, so it briefly
        // shares a lock with track laying on the event thread.
        if (trackDark > 0) {
            r = (int)(r * (1.0 - trackDark));
            g = (int)(g * (1.0 - trackDark));
            b = (int)(b * (1.0 - trackDark));
        }

        // ФОНАРИ — источник спереди ровера. Рисуем как конус.
        double headlightContribution = 0;
        // The headlights shine along roverAngle read live, not the snapshot heading used for the
        // camera.
        if (headlights > 0.01) {
            // Вектор от камеры до точки
            double toHitX = hitX - camX;
            double toHitY = hitY - camY;
            double hitDist = Math.sqrt(toHitX*toHitX + toHitY*toHitY);
            // Направление "вперёд" ровера
            double forwardX = Math.cos(roverAngle);
            double forwardY = Math.sin(roverAngle);
            // Угол между "вперёд" ровера и направлением на точку
            double vnx = toHitX / Math.max(0.01, hitDist);
            double vny = toHitY / Math.max(0.01, hitDist);
            double cosAngle = vnx * forwardX + vny * forwardY;
            // Lit only within 60° of the heading, where the cosine is above 0.5; a point 30° off
            // gives cos 0.866 and a cone factor of (0.366 / 0.5)² ≈ 0.54.
            if (cosAngle > 0.5) {
                // Конус с полууглом 60°
                double coneFactor = (cosAngle - 0.5) / 0.5;
                coneFactor = coneFactor * coneFactor;
                // Falls to 0 at 30 units and is squared, so at 15 units the distance factor is
                // 0.25.
                double distFactor = Math.max(0, 1.0 - hitDist / 30.0);
                distFactor = distFactor * distFactor;
                // Faces turned back toward the rover catch up to full strength; a face parallel to
                // the heading still gets 0.3.
                double surfaceDot = Math.max(0, -(nx * forwardX + ny * forwardY));
                headlightContribution = headlights * coneFactor * distFactor * (0.3 + 0.7 * surfaceDot) * 0.8;
            }
        }
        // Added after the multiplicative terms and before the final clamp, so headlights can
        // brighten ground that shadow or night has darkened.
        r += (int)(headlightContribution * 180);
        g += (int)(headlightContribution * 170);
        b += (int)(headlightContribution * 120);

        // Процедурные детали поверхности — шум по мировым координатам
        double n1 = Math.sin(hitX * 7.3) * Math.cos(hitY * 5.1);
        double n2 = Math.sin(hitX * 23.7 + hitY * 3.1) * Math.cos(hitY * 17.3);
        double n3 = Math.sin((hitX + hitY) * 41.1);
        double noise = (n1*6 + n2*3 + n3*2) * (0.7 + 0.3 * Math.abs(nz));

        r = Math.min(255, Math.max(0, r + (int)noise));
        g = Math.min(255, Math.max(0, g + (int)noise));
        b = Math.min(255, Math.max(0, b + (int)noise));

        return (r << 16) | (g << 8) | b;
    }

    // =========================================================
    // ИГРОВОЙ ЦИКЛ
    // =========================================================
    @Override
    public void actionPerformed(ActionEvent e) {
        // One tick on the event thread: game logic, then a render request if one is due, a copy of
        // any finished frame, and a repaint.
        long now = System.currentTimeMillis();
        long dtMs = now - lastPhysicsTime;
        // dt is capped at 50 ms, so after a 400 ms stall the world still advances only 50 ms.
        if (dtMs > 50) dtMs = 50;
        lastPhysicsTime = now;

        // --- ЛОГИКА ПОСАДКИ — работает всегда в любой фазе ---
        updateLanding(dtMs, now);

        // --- ФИЗИКА и обновление состояния — только если на поверхности ---
        if (landingPhase == LandingPhase.SURFACE) {
            // Order matters on the surface: physics moves the rover before updateOrientation reads
            // the new wheel heights, and the sound targets read this tick's speed and tilt.
            updateSun(now);
            updateMast(dtMs);
            updateHeadlights(dtMs);
            updateChemcam(dtMs, now);
            updateDrill(dtMs, now);
            updatePhysics(dtMs, now);
            updateOrientation();
            updateEnergyFromSolar(dtMs);
            updateSoundTargets(now);
            addTrackIfNeeded(now);
            soundEngine.setDescentEngine(0); // на поверхности — двигатели выключены
        } else {
            // На орбите/спуск: всё равно обновляем солнце
            updateSun(now);
            // Двигатели лендера работают только при удержании пробела во время DESCENT
            if (landingPhase == LandingPhase.DESCENT && lastKeyPressed == KeyEvent.VK_SPACE && landerFuel > 0) {
                // The descent engine sound uses the same three conditions as the thrust in
                // updateLanding.
                soundEngine.setDescentEngine(0.8);  // гул двигателей спуска
            } else {
                soundEngine.setDescentEngine(0);
            }
            // Минимальные звуки при спуске
            soundEngine.setParams(30, 0, 0, landingPhase == LandingPhase.DESCENT ? 0.08 : 0.02, 0, 0, false, now);
        }

        // Просим рендер по расписанию. Запрос кладётся флагом — фоновый поток
        // подхватит когда освободится. Таймер не ждёт рендер.
        if (now - lastCaptureTime >= IMAGE_DELAY_MS && !renderRequested && !bigFrameReady) {
            // A new frame is requested only after 150 ms, and only when none is pending or waiting
            // to be copied.
            lastCaptureTime = now;
            renderRequested = true;
        }

        // ДВА РЕНДЕР-РЕЖИМА:
        // 1. bigFrameReady=true — рендер-поток закончил текущий кадр, забираем его
        // 2. bigFrameReady=false — показываем старый displayPixels (без задержки, без моргания)
        ensureBuffers();
        // The length check skips the copy if the staging and display arrays ever differ in size.
        if (bigFrameReady && bigStagingPixels != null && displayPixels != null
                && bigStagingPixels.length == displayPixels.length) {
            bigFrameReady = false;
            System.arraycopy(bigStagingPixels, 0, displayPixels, 0, displayPixels.length);
        }

        // Every tick repaints, so HUD text updates at about 30 Hz even though the 3D image changes
        // only about 6.7 times a second.
        repaint();
    }

    // =========================================================
    // СМЕНА СУТОК — цикл солнца
    // =========================================================
    private void updateSun(long now) {
        // Derives the sun from wall-clock time since start, so it moves during landing too and
        // ignores the dt cap; 5 minutes in gives an angle of π/2, the noon peak.
        long elapsed = now - sessionStart;
        sunAngle = (elapsed % SOLAR_CYCLE_MS) * 2 * Math.PI / SOLAR_CYCLE_MS;

        // Высота солнца: sin даёт день/ночь
        sunElevation = Math.sin(sunAngle);
        isDaytime = sunElevation > 0;
    }

    // =========================================================
    // ПАНЕЛЬ — разворачивается плавно (та же анимация, что у мачты)
    // =========================================================
    private void updatePanel(long dtMs) {
        // Moves the same mastOpen field toward the same target as updateMast. The surface tick runs
        // only updateMast: running both doubled MAST_ANIM_SPEED.
        double target = mastTargetOpen ? 1.0 : 0.0;
        double step = MAST_ANIM_SPEED * dtMs / 1000.0;
        if (mastOpen < target) mastOpen = Math.min(target, mastOpen + step);
        else if (mastOpen > target) mastOpen = Math.max(target, mastOpen - step);
    }

    // =========================================================
    // ФОНАРИ — включение/выключение + расход энергии
    // =========================================================
    private void updateHeadlights(long dtMs) {
        // Eases the headlight intensity by up to 3 units a second toward on or off; at 33 ms a
        // step is 0.099, so full brightness takes about 11 ticks.
        double dt = dtMs / 1000.0;
        double target = headlightsOn ? 1.0 : 0.0;
        // Плавное включение и выключение
        if (headlightsIntensity < target) {
            headlightsIntensity = Math.min(target, headlightsIntensity + dt * 3.0);
        } else if (headlightsIntensity > target) {
            headlightsIntensity = Math.max(target, headlightsIntensity - dt * 3.0);
        }
        // Расход энергии фонарями (коэффициент сейчас нулевой)
        if (headlightsIntensity > 0.01) {
            energy -= HEADLIGHT_ENERGY_PER_SEC * headlightsIntensity * dt;
            if (energy < 0) energy = 0;
        }
    }

    // =========================================================
    // ЗАРЯД ЭНЕРГИИ
    // Простая модель: постоянная генерация минус базовая нагрузка,
    // независимо от времени суток.
    // =========================================================
    private void updateEnergyFromSolar(long dtMs) {
        double dt = dtMs / 1000.0;
        double generation = 0.8 * dt; // %/сек.
        double consumption = 0.01 * dt; // %/сек. базовое энергопотребление
        // Net gain is +0.79 percent per second, or +0.026 per 33 ms tick. Driving on flat ground
        // costs 0.03 per tick, so the balance while moving is slightly negative.
        energy += generation - consumption;
        energy = Math.max(0, Math.min(100, energy));
    }

    /**
     * Maps this tick's motion, tilt, mast movement and the wind clock to SoundEngine targets, then
     * hands them over with setParams and setWindVolume.
     */
    private void updateSoundTargets(long now) {
        double speedNorm = Math.min(1, Math.abs(effectiveSpeed) / SPEED_2);
        targetEngineFreq = 22 + speedNorm * 18;
        double tSec = now / 1000.0;
        // Постоянный ветер — иногда тихо, иногда порывы
        double baseWind = 0.04 + 0.03 * Math.sin(tSec * 0.07);
        // Порывы
        double gust = Math.max(0, Math.sin(tSec * 0.31) * Math.sin(tSec * 0.11)) * 0.10;
        // Base wind swings between 0.01 and 0.07 over about 90 s; gusts add up to 0.10, but only
        // while both sines have the same sign.
        targetWindVol = baseWind + gust;

        boolean moving = Math.abs(effectiveSpeed) > 0.01;
        targetEngineVol = moving ? 0.15 + speedNorm * 0.25 : 0.0;
        // Рокот — при движении, по рельефу
        double slopeBoost = 1.0 + Math.abs(roverPitch) * 3.0;
        // Rumble rises with pitch: 10° of pitch gives a boost of 1 + 0.175 × 3 ≈ 1.52, with the
        // total capped at 0.35.
        targetRumbleVol = moving ? speedNorm * 0.12 * slopeBoost : 0.0;
        if (targetRumbleVol > 0.35) targetRumbleVol = 0.35;

        long sinceCapture = now - lastCaptureTime;
        boolean transmitting = sinceCapture < IMAGE_DELAY_MS;
        targetNoiseVol = transmitting ? 0.06 : 0.02;

        // Сигналы тревоги — когда близко к опрокидыванию
        boolean alarm = Math.abs(roverRoll) > MAX_ROLL * 0.85
                || Math.abs(roverPitch) > MAX_PITCH * 0.85
                || physicsStatus.contains("ПРОБУКСОВКА");
        targetAlarmVol = alarm ? 0.12 : 0.0;

        // МЕХАНИЧЕСКИЙ ЗВУК МАЧТЫ — когда движется
        double mastSpeed = Math.abs(mastOpen - lastMastOpen) * 30.0; // /сек
        // The mast speed above is the change since the last tick times 30, roughly per second at a
        // 33 ms tick; at full speed 0.0099 × 30 ≈ 0.3.
        lastMastOpen = mastOpen;
        double newServoVol = 0.0;
        // Servo whir plays only mid-travel, scaled from 0.6 near the ends up to 1.0 at the
        // midpoint.
        if (mastSpeed > 0.001 && mastOpen > 0.001 && mastOpen < 0.999) {
            newServoVol = Math.min(1.0, mastSpeed * 3.0);
            // Мачта звучит сильнее в средней фазе движения
            double env = Math.sin(mastOpen * Math.PI);
            newServoVol *= 0.6 + 0.4 * env;
        }
        // Щелчок при остановке мачты в крайнем положении
        if ((mastTargetOpen && mastOpen >= 0.999 && mastSpeed > 0) ||
            (!mastTargetOpen && mastOpen <= 0.001 && mastSpeed > 0)) {
            // Fires only on the tick whose step reaches an end; the next tick sees no change and
            // stays silent.
            soundEngine.triggerServoStop();
        }

        targetServoVol = newServoVol;
        // The crash flag is recomputed every tick from crashUntil, so the audio burst keeps
        // restarting for as long as it is true.
        soundEngine.setParams(targetEngineFreq, targetEngineVol, targetRumbleVol,
                targetNoiseVol, targetAlarmVol, targetServoVol, now < crashUntil, now);
        // ветер — отдельный канал
        soundEngine.setWindVolume(targetWindVol);
    }

    // =========================================================
    // СКРИНШОТ — сохранение текущего кадра
    // =========================================================
    private void takeScreenshot() {
        // Renders a fresh panel-size frame without the HUD, stamps a caption box on it, writes a
        // PNG named by seconds since the epoch, and flashes the screen. Any exception becomes a
        // status message instead.
        try {
            File dir = new File(SCREENSHOT_DIR);
            if (!dir.exists()) dir.mkdirs();
            // Рисуем кадр без HUD
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            BufferedImage shot = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D sg = shot.createGraphics();
            // On the surface this draws the last copied displayImage; during landing it runs
            // renderLanding3D to make a new frame.
            renderSceneTo(sg, false);
            sg.dispose();
            // Поверх — подпись с названием миссии
            Graphics2D wg = shot.createGraphics();
            wg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Caption size is 16 scaled like the HUD, with a floor of 14.
            int titleSize = Math.max(14, (int)(16 * Math.min(w / (float)VIEW_W, h / (float)VIEW_H)));
            wg.setFont(new Font("Monospaced", Font.BOLD, titleSize));
            String line1 = "CURIOSITY // MARS SCIENCE LABORATORY 2012";
            FontMetrics fm = wg.getFontMetrics();
            int pad = 10;
            int tw = fm.stringWidth(line1);
            int th = fm.getHeight();
            int bx = 10, by = 10;
            wg.setColor(new Color(0, 0, 0, 140));
            wg.fillRect(bx, by, tw + pad*2, th + pad);
            wg.setColor(new Color(255, 200, 80));
            wg.drawString(line1, bx + pad, by + pad/2 + fm.getAscent());
            wg.dispose();
            String fname = String.format("%s/sol_%d.png", SCREENSHOT_DIR,
                                          System.currentTimeMillis()/1000);
            ImageIO.write(shot, "png", new File(fname));
            statusMessage = "СНИМОК СОХРАНЁН: " + fname;
            statusMessageUntil = System.currentTimeMillis() + 3000;
            screenshotFlashUntil = System.currentTimeMillis() + 150;
            soundEngine.triggerRelayClick();
        } catch (Exception ex) {
            statusMessage = "ОШИБКА СНИМКА: " + ex.getMessage();
            statusMessageUntil = System.currentTimeMillis() + 3000;
        }
    }

    // =========================================================
    // ФИЗИКА — скольжение, наклон, гравитация
    // =========================================================
    private void updatePhysics(long dtMs, long now) {
        // A flat battery stops all motion, including turning, and skips the slope and tip-over
        // checks.
        if (energy <= 0) {
            currentForwardSpeed = 0;
            effectiveSpeed = 0;
            return;
        }

        double dt = dtMs / 1000.0;

        // --- Поворот (безынерционный) ---
        double dAngle = 0;
        // Left decreases the heading and right increases it; holding both cancels out.
        if (turnLeft) dAngle -= TURN_RATE * dt;
        if (turnRight) dAngle += TURN_RATE * dt;
        roverAngle += dAngle;

        // --- Целевая скорость по режиму передачи ---
        double targetSpeed = 0;
        boolean wantsMove = false;
        // Gear priority: second, then first, then reverse at -0.18.
        if (moveForward2) { targetSpeed = SPEED_2; wantsMove = true; }
        else if (moveForward1) { targetSpeed = SPEED_1; wantsMove = true; }
        else if (moveBack) { targetSpeed = -0.18; wantsMove = true; }

        // Интерполяция текущей скорости к целевой — инерция реального ровера;
        // торможение вдвое быстрее разгона
        double accel = 0.05; // м/с²
        // Accelerates at 0.05 m/s² and brakes at 0.10, so reaching 0.30 m/s from rest takes about
        // 6 s and stopping from it about 3 s.
        if (currentForwardSpeed < targetSpeed) {
            currentForwardSpeed = Math.min(targetSpeed, currentForwardSpeed + accel * dt);
        } else if (currentForwardSpeed > targetSpeed) {
            currentForwardSpeed = Math.max(targetSpeed, currentForwardSpeed - accel * 2.0 * dt);
        }
        // Если нет команды и почти стоячий — обнуляем
        if (!wantsMove && Math.abs(currentForwardSpeed) < 0.02) {
            // With no key held and speed below 0.02, the speed snaps to 0, cutting off the last
            // part of the coast.
            currentForwardSpeed = 0;
        }

        // --- РАСЧЁТ НАКЛОНА ПО РЕЛЬЕФУ (важно для сползания!) ---
        // Смотрим в четырёх углах ровера и строим локальную плоскость
        double cosA = Math.cos(roverAngle);
        double sinA = Math.sin(roverAngle);

        // Смещения колёс относительно центра: FR, FL, RR, RL
        double[][] wheelOff = {{WHEELBASE/2, TRACK_WIDTH/2}, {WHEELBASE/2, -TRACK_WIDTH/2},
                                {-WHEELBASE/2, TRACK_WIDTH/2}, {-WHEELBASE/2, -TRACK_WIDTH/2}};

        // Высота рельефа под каждым колесом
        double[] hWheels = new double[4];
        // Each (forward, side) offset is rotated by the heading into world space; at heading 0 the
        // front-right wheel sits at x + 1.1, y + 1.15.
        for (int i = 0; i < 4; i++) {
            double lx = wheelOff[i][0], ly = wheelOff[i][1];
            double wx = roverX + cosA * lx - sinA * ly;
            double wy = roverY + sinA * lx + cosA * ly;
            hWheels[i] = getHeightExact(wx, wy);
        }

        // Локальный наклон (pitch): разница высот спереди-сзади
        double hFront = (hWheels[0] + hWheels[1]) / 2;
        double hRear  = (hWheels[2] + hWheels[3]) / 2;
        // Rise over wheelbase: a front 0.22 above the rear gives a slope of 0.1.
        double slopeForward = (hFront - hRear) / WHEELBASE;

        // Статус обнуляется до расчёта — иначе сообщение прошлого кадра
        // навсегда приклеивается к HUD.
        physicsStatus = "";

        // --- ГРАВИТАЦИЯ ПРИ УКЛОНЕ (сползание назад вниз по склону) ---
        // Если есть наклон, гравитация тянет ровер вниз по скату.
        // Вдоль оси движения проекция = g * sin(slopeAngle)
        double v = currentForwardSpeed;
        // Slope effects apply only while moving faster than 0.01 in either direction.
        if (Math.abs(v) > 0.01) {
            // Проекция гравитации на ось движения
            double slopeAngle = Math.atan(slopeForward);
            // Если едем ВВЕРХ (v>0) и наклон вперёд (slopeForward>0) — гравитация тормозит.
            // Если едем ВНИЗ по тому же склону — гравитация разгоняет.
            double sign = Math.signum(v);
            // Half of g·sin(slope) acts on the speed, against motion uphill and with it downhill;
            // on a 0.1 slope over 33 ms, v loses about 1.71 × 0.0995 × 0.033 × 0.5 ≈ 0.0028. Only
            // the local v changes and currentForwardSpeed is untouched, so the loss does not build
            // up from tick to tick.
            double gravityComponent = -GRAVITY * Math.sin(slopeAngle) * sign;
            v += gravityComponent * dt * 0.5; // частичное влияние (трение колёс)

            // Трение колёс сопротивляется слишком крутому уклону
            double maxClimbable = Math.atan(FRICTION_COEF);
            // atan(0.65) ≈ 33°. Climbing a steeper face replaces v with a small slide back
            // downhill, about -0.026 m/s on a 35° face.
            if (Math.abs(slopeAngle) > maxClimbable && sign * slopeForward > 0) {
                // Пробуксовка: вперёд-то едем но не едем
                v = -GRAVITY * Math.sin(slopeAngle) * dt * 0.8;
                physicsStatus = "⚠ ПРОБУКСОВКА — СКЛОН СЛИШКОМ КРУТ";
            }
        }

        // --- Проверка опрокидывания ---
        if (Math.abs(roverPitch) > MAX_PITCH) {
            // При превышении максимального угла — ровер останавливается
            v = 0;
            // The tip-over checks use last tick's eased pitch and roll; updateOrientation
            // refreshes them after this method returns.
            currentForwardSpeed = 0;
            physicsStatus = "⚠ ОПРОКИДЫВАНИЕ! ТАНГАЖ " + Math.toDegrees(roverPitch) + "°";
            statusMessage = "АВАРИЯ: ПРЕВЫШЕН ТАНГАЖ";
            statusMessageUntil = now + 3000;
            crashUntil = now + 500;
        }
        // Roll is checked after pitch, so when both are exceeded the roll text is what remains in
        // physicsStatus and statusMessage.
        if (Math.abs(roverRoll) > MAX_ROLL) {
            v = 0;
            currentForwardSpeed = 0;
            physicsStatus = "⚠ ОПРОКИДЫВАНИЕ! КРЕН " + Math.toDegrees(roverRoll) + "°";
            statusMessage = "АВАРИЯ: ПРЕВЫШЕН КРЕН";
            statusMessageUntil = now + 3000;
            crashUntil = now + 500;
        }

        effectiveSpeed = v;

        // --- Движение по X, Y ---
        double dx = Math.cos(roverAngle) * v * dt;
        double dy = Math.sin(roverAngle) * v * dt;

        if (dx != 0 || dy != 0) {
            // Candidate position, accepted only if no wheel would change height by more than 1
            // unit per unit moved.
            double nx = roverX + dx;
            double ny = roverY + dy;
            // Проверяем перепад высоты под каждым колесом на новом месте
            double maxWheelSlope = 0;
            for (int i = 0; i < 4; i++) {
                double lx = wheelOff[i][0], ly = wheelOff[i][1];
                double wx = nx + cosA * lx - sinA * ly;
                double wy = ny + sinA * lx + cosA * ly;
                double h1 = getHeightExact(wx, wy);
                // h2 is the wheel's height one step back along the move, so each ratio is that
                // wheel's height change per distance travelled.
                double h2 = getHeightExact(wx - dx, wy - dy);
                // The 0.01 floor avoids dividing by a near-zero step; the 1.0 limit below
                // corresponds to a 45° rise.
                double localSlope = Math.abs(h1 - h2) / Math.max(0.01, Math.hypot(dx, dy));
                if (localSlope > maxWheelSlope) maxWheelSlope = localSlope;
            }
            if (maxWheelSlope > 1.0) {
                // Колесо пытается встать на вертикальную стену — стоп!
                effectiveSpeed = 0;
                currentForwardSpeed = 0;
                physicsStatus = "⚠ ПРЕПЯТСТВИЕ — ОБЪЕЗД";
                if (now > crashUntil) {
                    crashUntil = now + 200;
                }
            } else {
                roverX = nx;
                roverY = ny;
                distanceTraveled += Math.hypot(dx, dy);
                // Driving costs 0.03 percent per 33 ms on flat ground, scaled by 1 + |slope|; a
                // slope of 0.2 costs 0.036.
                energy -= 0.03 * dtMs / 33.0 * (1.0 + Math.abs(slopeForward));
            }
        }

        if (energy < 0) energy = 0;
    }

    /**
     * Обновляет тангаж/крен ровера в зависимости от рельефа под ними.
     * Плавная интерполяция, чтобы не дёргалось.
     */
    private void updateOrientation() {
        double cosA = Math.cos(roverAngle);
        double sinA = Math.sin(roverAngle);
        double[][] wheelOff = {{WHEELBASE/2, TRACK_WIDTH/2}, {WHEELBASE/2, -TRACK_WIDTH/2},
                                {-WHEELBASE/2, TRACK_WIDTH/2}, {-WHEELBASE/2, -TRACK_WIDTH/2}};
        double[] h = new double[4];
        for (int i = 0; i < 4; i++) {
            double lx = wheelOff[i][0], ly = wheelOff[i][1];
            double wx = roverX + cosA * lx - sinA * ly;
            double wy = roverY + sinA * lx + cosA * ly;
            h[i] = getHeightExact(wx, wy);
        }
        double hFront = (h[0] + h[1]) / 2;
        double hRear  = (h[2] + h[3]) / 2;
        // The offsets with +TRACK_WIDTH/2 are indices 0 and 2, the same side that addTrackIfNeeded
        // calls right.
        double hRight = (h[0] + h[2]) / 2;
        double hLeft  = (h[1] + h[3]) / 2;
        // Целевой угол наклона — учитываем базу
        double pitchTarget = Math.atan2(hFront - hRear, WHEELBASE);
        // Negated, so a higher right side gives negative roll; a right side 0.23 above the left
        // gives atan2(0.23, 2.3) ≈ 5.7° and a target of -5.7°.
        double rollTarget  = Math.atan2(hRight - hLeft, TRACK_WIDTH) * -1;
        // Плавная интерполяция — как подвеска реального ровера
        roverPitch += (pitchTarget - roverPitch) * 0.15;
        roverRoll  += (rollTarget - roverRoll) * 0.15;
    }

    /**
     * Рисует 3D-вид сцены прямо на переданный Graphics2D. Используется
     * paintComponent и takeScreenshot — чтобы скриншот тоже содержал 3D вид.
     */
    private void renderSceneTo(Graphics2D g2, boolean drawHud) {
        // Sizes the buffers first, so displayImage matches the current panel.
        ensureBuffers();

        // Phases other than SURFACE render the descent camera on the calling thread at every call
        // instead of going through the render thread.
        if (landingPhase != LandingPhase.SURFACE) {
            renderLanding3D(g2);
            if (drawHud) drawHudLanding(g2);
            return;
        }

        if (displayImage != null) {
            g2.drawImage(displayImage, 0, 0, null);
        }

        if (drawHud) {
            drawHudSurface(g2);
            if (mapOpen) drawMapOverlay(g2);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // super clears the background before the scene is drawn over it.
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;

        renderSceneTo(g2, true);

        // Яркий блик при скриншоте
        if (System.currentTimeMillis() < screenshotFlashUntil) {
            // White at 120/255 opacity over the whole frame for 150 ms after a screenshot.
            g2.setColor(new Color(255, 255, 255, 120));
            g2.fillRect(0, 0, getWidth(), getHeight());
        }

        // Считаем FPS (один раз в секунду)
        frameCount++;
        long nowMs = System.currentTimeMillis();
        // Counts paints, which follow the ~30 Hz repaint requests but can be merged by Swing.
        if (nowMs - fpsWindowStart >= 1000) {
            currentFps = frameCount;
            frameCount = 0;
            fpsWindowStart = nowMs;
        }
    }

    /**
     * Draws the descent panel, large centred altitude and speed readouts, a crosshair and the
     * altitude scale, all scaled from the 800x600 base.
     */
    private void drawHudLanding(Graphics2D g2) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        float scale = Math.min(w / (float)VIEW_W, h / (float)VIEW_H);
        int fontSize = Math.max(10, (int)(13 * scale));
        int titleSize = Math.max(18, (int)(24 * scale));

        // Левая панель
        int px = (int)(15 * scale);
        int py = (int)(15 * scale);
        int pw = (int)(380 * scale);
        int ph = (int)(200 * scale);

        g2.setColor(new Color(0, 0, 0, 200));
        g2.fillRect(px, py, pw, ph);

        g2.setColor(new Color(255, 160, 80));
        g2.setFont(new Font("Monospaced", Font.BOLD, (int)(16 * scale)));
        g2.drawString("MSL // ПОСАДКА (SKY CRANE)", px + (int)(15*scale), py + (int)(25*scale));
        g2.setFont(new Font("Monospaced", Font.PLAIN, fontSize));
        g2.setColor(Color.WHITE);
        g2.drawString(String.format("ВЫСОТА: %d м", (int)landerAltitude),
                px + (int)(15*scale), py + (int)(50*scale));
        g2.drawString(String.format("ВЕРТ. СКОРОСТЬ: %.1f м/с", landerVerticalSpeed),
                px + (int)(15*scale), py + (int)(70*scale));
        g2.drawString(String.format("ТОПЛИВО: %d%%", (int)landerFuel),
                px + (int)(15*scale), py + (int)(90*scale));

        // Панель топлива
        g2.setColor(new Color(30, 30, 30));
        g2.fillRect(px + (int)(15*scale), py + (int)(100*scale), (int)(300*scale), (int)(12*scale));
        // The fuel bar turns red at 30 percent or less.
        g2.setColor(landerFuel > 30 ? new Color(100, 255, 100) : new Color(255, 100, 100));
        g2.fillRect(px + (int)(15*scale), py + (int)(100*scale),
                (int)(300 * scale * landerFuel / 100), (int)(12*scale));

        // Опасность приземления
        if (landingPhase == LandingPhase.DESCENT) {
            // The speed verdict shows only during descent, and nothing is shown at 0.1 m/s or
            // below, for example while hovering.
            if (landerVerticalSpeed > SAFE_LANDING_SPEED) {
                g2.setColor(new Color(255, 80, 80));
                g2.drawString("⚠ СКОРОСТЬ ОПАСНА", px + (int)(15*scale), py + (int)(140*scale));
            } else if (landerVerticalSpeed > 0.1) {
                g2.setColor(new Color(100, 255, 100));
                g2.drawString("✓ СКОРОСТЬ БЕЗОПАСНА", px + (int)(15*scale), py + (int)(140*scale));
            }
        }

        // Сообщение
        if (System.currentTimeMillis() < landingMessageUntil) {
            g2.setColor(new Color(255, 220, 180));
            g2.setFont(new Font("Monospaced", Font.BOLD, fontSize));
            g2.drawString(">> " + landingMessage, px + (int)(15*scale), py + (int)(165*scale));
        }

        // Подсказка
        g2.setColor(new Color(160, 160, 160));
        g2.setFont(new Font("Monospaced", Font.PLAIN, Math.max(10, (int)(11*scale))));
        if (landingPhase == LandingPhase.ORBIT) {
            g2.drawString("[ПРОБЕЛ] — начать торможение", px + (int)(15*scale), py + (int)(185*scale));
        } else if (landingPhase == LandingPhase.DESCENT) {
            g2.drawString("[ПРОБЕЛ] — удерживать двигатели sky crane", px + (int)(15*scale), py + (int)(185*scale));
        }

        // Центральный индикатор: высота и скорость
        int targetX = w / 2;
        int targetY = (int)(80 * scale);
        g2.setColor(new Color(255, 160, 80));
        g2.setFont(new Font("Monospaced", Font.BOLD, titleSize));
        String altText = String.format("%d м", (int)landerAltitude);
        FontMetrics fm = g2.getFontMetrics();
        g2.drawString(altText, targetX - fm.stringWidth(altText)/2, targetY);

        g2.setFont(new Font("Monospaced", Font.BOLD, (int)(18*scale)));
        g2.setColor(landerVerticalSpeed > SAFE_LANDING_SPEED ? new Color(255, 80, 80) : new Color(100, 255, 100));
        String velText = String.format("%.1f м/с", landerVerticalSpeed);
        g2.drawString(velText, targetX - g2.getFontMetrics().stringWidth(velText)/2, (int)(110 * scale));

        // Перекрестие — прицел посадки
        g2.setColor(new Color(255, 160, 80, 150));
        g2.setStroke(new BasicStroke(1.0f));
        int cx = w/2, cy = h/2;
        int crossLen = (int)(15 * scale);
        g2.drawLine(cx - crossLen, cy, cx - (int)(5*scale), cy);
        g2.drawLine(cx + (int)(5*scale), cy, cx + crossLen, cy);
        g2.drawLine(cx, cy - crossLen, cx, cy - (int)(5*scale));
        g2.drawLine(cx, cy + (int)(5*scale), cx, cy + crossLen);

        // Шкала высоты — справа
        drawAltitudeScaleFull(g2, w - (int)(45 * scale), (int)(140 * scale), h - (int)(60 * scale));
    }

    /**
     * The scale runs 0 to 100 m with ticks every 25. Altitudes above 100 pin the marker to the
     * top, so the 125 m start stays there until the lander falls below 100.
     */
    private void drawAltitudeScaleFull(Graphics2D g, int x, int yTop, int yBottom) {
        // An integer scale of at least 1: a HUD scale of 1.8 becomes 1 here, so this gauge grows
        // only in whole steps.
        int scale = (int)Math.min(getWidth()/(float)VIEW_W, getHeight()/(float)VIEW_H);
        if (scale < 1) scale = 1;
        g.setColor(new Color(0, 0, 0, 150));
        g.fillRect(x - 25*scale, yTop, 50*scale, yBottom - yTop);
        g.setColor(new Color(80, 255, 80));
        g.setStroke(new BasicStroke(1.0f));
        g.drawLine(x - 10*scale, yTop, x + 10*scale, yTop);
        g.drawLine(x - 10*scale, yBottom, x + 10*scale, yBottom);
        g.drawLine(x, yTop, x, yBottom);

        g.setFont(new Font("Monospaced", Font.PLAIN, Math.max(9,9*scale)));
        for (int alt = 0; alt <= 100; alt += 25) {
            double ratio = alt / 100.0;
            // Tick 50 on a 400-pixel gauge lands 200 pixels above the bottom.
            int markerY = yBottom - (int)(ratio * (yBottom - yTop));
            g.drawLine(x - 5*scale, markerY, x + 5*scale, markerY);
            g.drawString("" + alt, x + 12*scale, markerY + 3);
        }
        double curRatio = Math.min(1.0, landerAltitude / 100.0);
        int curY = yBottom - (int)(curRatio * (yBottom - yTop));
        g.setColor(new Color(255, 200, 0));
        g.fillPolygon(new int[]{x - 15*scale, x - 5*scale, x - 5*scale},
                      new int[]{curY, curY - 6*scale, curY + 6*scale}, 3);
    }

    /**
     * Draws the telemetry, drive mode, energy bar, warnings, status and analysis results, and the
     * key help line, scaled from the 800x600 base.
     */
    private void drawHudSurface(Graphics2D g2) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // === FULL-SCREEN HUD ===
        // HUD масштабируется под размер окна.
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        float scale = Math.min(w / (float)VIEW_W, h / (float)VIEW_H);
        int fontSize = Math.max(10, (int)(12 * scale));
        int titleSize = Math.max(12, (int)(13 * scale));

        // ============ ЛЕВАЯ ПАНЕЛЬ (телеметрия) ============
        int panelW = (int)(400 * scale);
        int panelH = (int)(280 * scale);
        int px = (int)(15 * scale), py = (int)(15 * scale);

        g2.setColor(new Color(0, 0, 0, 210));
        g2.fillRect(px, py, panelW, panelH);

        int x = (int)(25 * scale);
        int y = (int)(35 * scale);
        int lineH = (int)(18 * scale);

        // Заголовок
        g2.setColor(new Color(255, 160, 80));
        g2.setFont(new Font("Monospaced", Font.BOLD, titleSize));
        g2.drawString("CURIOSITY // ТЕЛЕМЕТРИЯ", x, y);
        y += lineH + (int)(5 * scale);

        g2.setFont(new Font("Monospaced", Font.PLAIN, fontSize));
        g2.drawString(String.format("РИТЭГ: %3.0f%%", energy), x, y); y += lineH;
        g2.drawString(String.format("ПРОЙДЕНО: %.1f м", distanceTraveled), x, y); y += lineH;
        g2.drawString(String.format("КУРС: %3.0f°", Math.toDegrees(roverAngle)), x, y); y += lineH;
        g2.drawString(String.format("FPS: %d  РЕНДЕР: %dмс", currentFps, lastRenderMs), x, y); y += lineH;
        // Frame age is the time since the last render request, not since the last copied frame.
        g2.drawString(String.format("КАДР: %dмс  СЛЕДОВ: %d", System.currentTimeMillis() - lastCaptureTime, tracks.size()), x, y); y += lineH;
        y += (int)(5 * scale);

        g2.setColor(new Color(100, 200, 255));
        g2.drawString(String.format("ТАНГАЖ: %+5.1f°", Math.toDegrees(roverPitch)), x, y); y += lineH;
        g2.drawString(String.format("КРЕН:   %+5.1f°", Math.toDegrees(roverRoll)), x, y); y += lineH;
        g2.drawString(String.format("СКОРОСТЬ: %.2f м/с", effectiveSpeed), x, y); y += lineH;

        y += (int)(5 * scale);
        g2.setColor(mastOpen > 0.95 ? new Color(255, 220, 100) : (mastOpen > 0.05 ? new Color(255, 180, 80) : new Color(150, 150, 150)));
        g2.drawString(String.format("МАЧТА: %s (%d%%)",
                mastTargetOpen ? "РАСКРЫТА" : "СЛОЖЕНА", (int)(mastOpen * 100)), x, y); y += lineH;

        Color sunColor = isDaytime ? new Color(255, 200, 120) : new Color(80, 100, 180);
        g2.setColor(sunColor);
        g2.drawString(String.format("СОЛНЦЕ: %s (%.0f°)",
                isDaytime ? "ДЕНЬ" : "НОЧЬ",
                sunElevation * 90), x, y); y += lineH;

        if (energy < 20) {
            g2.setColor(new Color(255, 80, 80));
            g2.drawString("⚠ НИЗКИЙ ЗАРЯД БАТАРЕЙ", x, y);
        }

        // === ПРАВЫЙ КОНТЕЙНЕР — режим передач + предупреждения ===
        String modeText = "СТОП";
        if (moveForward2) modeText = "ВПЕРЁД 2-Я";
        else if (moveForward1) modeText = "ВПЕРЁД 1-Я";
        else if (moveBack) modeText = "НАЗАД";
        if (turnLeft) modeText += " ←";
        if (turnRight) modeText += " →";

        int rightX = (int)(220 * scale);
        int topY = (int)(55 * scale);

        g2.setColor(moveForward1 || moveForward2 || moveBack || turnLeft || turnRight
                ? new Color(255, 200, 0) : new Color(80, 255, 80));
        g2.setFont(new Font("Monospaced", Font.BOLD, fontSize));
        g2.drawString("РЕЖИМ: " + modeText, rightX, topY);

        g2.setColor(new Color(30, 30, 30));
        g2.fillRect(rightX, topY + (int)(8*scale), (int)(160*scale), (int)(10*scale));
        g2.setColor(energy > 30 ? new Color(80, 255, 80) : new Color(255, 80, 80));
        // Bar width is 160 scaled times energy / 100; the bar turns red at 30 percent or less,
        // while the text warning appears below 20.
        g2.fillRect(rightX, topY + (int)(8*scale),
                (int)(160*scale * energy / 100.0), (int)(10*scale));

        if (Math.abs(roverRoll) > MAX_ROLL * 0.85 || Math.abs(roverPitch) > MAX_PITCH * 0.85) {
            g2.setColor(new Color(255, 100, 100));
            g2.setFont(new Font("Monospaced", Font.BOLD, (int)(14*scale)));
            g2.drawString("⚠ КРИТИЧЕСКИЙ КРЕН!", rightX, topY + (int)(45*scale));
        }

        if (!physicsStatus.isEmpty()) {
            g2.setColor(new Color(255, 220, 100));
            g2.setFont(new Font("Monospaced", Font.BOLD, fontSize));
            g2.drawString(physicsStatus, rightX, topY + (int)(65*scale));
        }

        // === НИЖНИЙ ЛОГ — сообщения об активации ===
        if (System.currentTimeMillis() < statusMessageUntil) {
            g2.setColor(new Color(200, 255, 200));
            g2.setFont(new Font("Monospaced", Font.BOLD, (int)(13*scale)));
            g2.drawString(">> " + statusMessage, (int)(25*scale), h - (int)(40*scale));
        }

        // === РЕЗУЛЬТАТЫ АНАЛИЗОВ — над логом, пока не истекло время ===
        g2.setFont(new Font("Monospaced", Font.PLAIN, fontSize));
        if (System.currentTimeMillis() < chemcamResultUntil) {
            g2.setColor(new Color(100, 200, 255));
            g2.drawString("CHEMCAM: " + chemcamLastResult, (int)(25*scale), h - (int)(76*scale));
        }
        if (System.currentTimeMillis() < drillResultUntil) {
            g2.setColor(new Color(255, 220, 100));
            g2.drawString("БУР: " + drillLastResult, (int)(25*scale), h - (int)(58*scale));
        }

        // === СПРАВКА ПО УПРАВЛЕНИЮ ===
        g2.setColor(new Color(160, 160, 160));
        g2.setFont(new Font("Monospaced", Font.PLAIN, Math.max(10, (int)(11*scale))));
        String hint = "W/S/A/D  R:Мачта  L:Фонари  E:ChemCam  B:Бур  P:Снимок  M:Карта  V:Звук";
        g2.drawString(hint, (int)(15*scale), h - (int)(15*scale));
    }

    // =========================================================
    // КАРТА МЕСТНОСТИ
    // =========================================================
    private void drawMapOverlay(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int size = 500;
        // Overlay coordinates assume an 800x600 area whatever the panel size.
        int ox = (VIEW_W - size) / 2;
        int oy = (VIEW_H - size) / 2;

        // Затемнение
        g2.setColor(new Color(0, 0, 0, 180));
        g2.fillRect(0, 0, VIEW_W, VIEW_H);

        // Рамка
        g2.setColor(new Color(255, 160, 80));
        g2.setStroke(new BasicStroke(2));
        g2.drawRect(ox - 2, oy - 2, size + 4, size + 4);

        // Определяем видимый диапазон карты (zoom центрируется на ровере)
        double worldSize = TERRAIN_SIZE * TERRAIN_SCALE;
        double visibleWorld = worldSize / mapZoom;
        // World to map pixels: 256 world units span 512 map pixels, so rover x 128 is map x 256.
        double roverMapX = roverX / worldSize * MAP_SIZE;
        double roverMapY = roverY / worldSize * MAP_SIZE;
        double halfVisible = MAP_SIZE / (2.0 * mapZoom);
        int srcX = (int)(roverMapX - halfVisible);
        int srcY = (int)(roverMapY - halfVisible);
        // At zoom 2 the crop is 256 pixels. Clamping shifts it so it never runs past the map edge,
        // and the marker then moves off centre.
        int srcSize = (int)(MAP_SIZE / mapZoom);
        if (srcX < 0) srcX = 0;
        if (srcY < 0) srcY = 0;
        if (srcX + srcSize > MAP_SIZE) srcX = MAP_SIZE - srcSize;
        if (srcY + srcSize > MAP_SIZE) srcY = MAP_SIZE - srcSize;

        // Рисуем карту
        g2.drawImage(mapImage, ox, oy, ox + size, oy + size,
                     srcX, srcY, srcX + srcSize, srcY + srcSize, null);

        // Позиция ровера на карте
        double rx = ox + (roverX - srcX * worldSize / MAP_SIZE) / visibleWorld * size;
        double ry = oy + (roverY - srcY * worldSize / MAP_SIZE) / visibleWorld * size;

        // Пульсирующий маркер
        long t = System.currentTimeMillis();
        // Pulse swings between 0.6 and 1.0 over about 1.26 s, so the ring radius moves between 10
        // and 18 pixels.
        double pulse = 0.8 + 0.2 * Math.sin(t * 0.005);
        int pulseR = (int)(18 * pulse);
        g2.setColor(new Color(255, 160, 80, 80));
        g2.fillOval((int)(rx - pulseR), (int)(ry - pulseR), pulseR * 2, pulseR * 2);
        g2.setColor(new Color(255, 160, 80));
        g2.setStroke(new BasicStroke(2));
        g2.drawOval((int)(rx - pulseR), (int)(ry - pulseR), pulseR * 2, pulseR * 2);

        // Стрелка куда смотрит ровер
        g2.setColor(new Color(255, 240, 100));
        double arrowLen = 14;
        double arrowW = 6;
        double cosA = Math.cos(roverAngle), sinA = Math.sin(roverAngle);
        // The tip is 14 ahead along the heading; the two back corners sit 7 behind and 6 to either
        // side.
        int x1 = (int)(rx + cosA * arrowLen);
        int y1 = (int)(ry + sinA * arrowLen);
        int x2 = (int)(rx + cosA * (-arrowLen/2) - sinA * arrowW);
        int y2 = (int)(ry + sinA * (-arrowLen/2) + cosA * arrowW);
        int x3 = (int)(rx + cosA * (-arrowLen/2) + sinA * arrowW);
        int y3 = (int)(ry + sinA * (-arrowLen/2) - cosA * arrowW);
        g2.fillPolygon(new int[]{x1,x2,x3}, new int[]{y1,y2,y3}, 3);
        g2.setColor(new Color(200, 200, 100));
        g2.setStroke(new BasicStroke(1.0f));
        g2.drawPolygon(new int[]{x1,x2,x3}, new int[]{y1,y2,y3}, 3);

        // Инфо на карте
        g2.setColor(new Color(0, 0, 0, 220));
        g2.fillRect(ox, oy + size + 8, size, 40);
        g2.setColor(new Color(255, 160, 80));
        g2.setFont(new Font("Monospaced", Font.BOLD, 14));
        g2.drawString(String.format("CURIOSITY: X=%.1f м  Y=%.1f м", roverX, roverY),
                      ox + 10, oy + size + 28);
        g2.drawString(String.format("КУРС: %.0f°  МАСШТАБ: %.1f×",
                      Math.toDegrees(roverAngle), mapZoom),
                      ox + 10, oy + size + 44);

        // Подсказка
        g2.setColor(new Color(160, 160, 160));
        g2.setFont(new Font("Monospaced", Font.PLAIN, 11));
        g2.drawString("[M] закрыть  [+/-] масштаб", ox + 10, oy - 8);
    }

    // =========================================================
    // ЗВУКОВОЙ ДВИЖОК
    // Синтез в реальном времени: мотор, рокот, помехи, тревога,
    // двигатели спуска, сервоприводы, реле, ветер.
    // =========================================================
    static class SoundEngine implements Runnable {
        /**
         * Mixes every layer into one 16-bit mono stream at 44.1 kHz in 1,024-sample blocks of
         * about 23 ms each. The control methods only write fields, and the audio thread eases
         * toward them once per block.
         */
        private static final int SAMPLE_RATE = 44100;
        private static final int BUFFER_SAMPLES = 1024;

        /**
         * Applied last, before the soft clip; + and - step it by 0.05 within 0..1.
         */
        private volatile double masterVolume = 0.35;
        private static final double ENGINE_GAIN = 0.6;   // громче мотор — основной шум
        private static final double RUMBLE_GAIN = 0.3;
        private static final double NOISE_GAIN = 0.08;   // датчик — почти неслышен
        private static final double ALARM_GAIN = 0.3;
        private static final double CRASH_GAIN = 0.2;
        private static final double SERVO_GAIN = 0.3;


        /**
         * Targets written by setParams from the event thread.
         */
        private volatile double engineFreq = 30.0;
        private volatile double engineVol = 0;
        private volatile double rumbleVol = 0;
        private volatile double noiseVol = 0;
        private volatile double alarmVol = 0;
        private volatile double servoVol = 0;
        private volatile boolean crash = false;
        private volatile boolean enabled = true;
        private volatile boolean running = true;

        /**
         * Audio-thread copies that chase the volatile targets once per block, so a sudden target
         * change becomes a fade.
         */
        private double curEngineFreq = 30.0;
        private double curEngineVol = 0;
        private double curRumbleVol = 0;
        private double curNoiseVol = 0;
        private double curAlarmVol = 0;
        private double curServoVol = 0;

        /**
         * Oscillator phases and filter states persist across blocks, so waveforms stay continuous
         * at block edges.
         */
        private double motorPhase = 0;
        private double motorPhase2 = 0; // вторая гармоника мотора
        private double dronePhase = 0;  // фаза для дрон-модуляции
        private double alarmPhase = 0;
        private double crashEnv = 0;
        private double rumbleLP = 0;
        private double noiseLP = 0;
        private double servoGearPhase = 0;
        private double servoGearLP = 0;

        // МЕХАНИЧЕСКИЙ ЩЕЛЧОК (конец движения мачты)
        // Короткий импульс воздушного шума + высокий отзвон
        private volatile double servoStopEnv = 0;
        private double servoStopPhase = 0;

        // ЩЕЛЧОК РЕЛЕ
        private volatile double relayClickEnv = 0;
        private double relayPhase = 0;

        // ДВИГАТЕЛИ СПУСКА (sky crane)
        private volatile double descentEngineVol = 0; // целевое усиление
        private double curDescentEngineVol = 0; // плавно к target
        private double descentPhase1 = 0;
        private double descentPhase2 = 0;
        private double descentNoiseLP = 0;

        // ВЕТЕР МАРСА на внешней обшивке — фильтрованный шум с медленными порывами
        private volatile double windVol = 0;
        private double curWindVol = 0;
        private double windNoiseLP1 = 0, windNoiseLP2 = 0, windNoiseLP3 = 0;
        private double windLfoPhase = 0;
        private double windLfoPhase2 = 0;

        // TOUCHDOWN SHOCK — удар колёс при посадке
        private volatile double touchdownEnv = 0;

        // RAMP CREAK — скрежет аппарели
        private volatile boolean rampCreakOn = false;
        private double rampCreakPhase = 0;
        private double rampCreakLP = 0;

        // DEPLOY SERVO — ритмичное щёлканье сервопривода
        private volatile double deployServoEnv = 0;
        private double deployServoPhase = 0;

        private final Random rnd = new Random();

        /**
         * Runs the mixer on a daemon thread, so it never holds the process open.
         */
        void start() {
            Thread t = new Thread(this, "SoundEngine");
            t.setDaemon(true);
            t.start();
        }

        /**
         * Stores the layer targets; smoothing happens in run, so a jump here becomes a fade over
         * several blocks.
         */
        void setParams(double freq, double engineV, double rumbleV, double noiseV,
                       double alarmV, double servoV, boolean crashOn, long time) {
            this.engineFreq = freq;
            this.engineVol = engineV;
            this.rumbleVol = rumbleV;
            this.noiseVol = noiseV;
            this.alarmVol = alarmV;
            this.servoVol = servoV;
            this.crash = crashOn;
        }

        void setDescentEngine(double vol) {
            this.descentEngineVol = vol;
        }

        void setWindVolume(double v) {
            // Clamped to 0..1; updateSoundTargets produces at most about 0.17.
            this.windVol = Math.max(0, Math.min(1, v));
        }

        /**
         * One-shot envelopes are set to a level here and decay per sample in run: touchdown by
         * 0.96, servo stop by 0.99 and relay by 0.97.
         */
        void triggerTouchdown() {
            touchdownEnv = 1.0;
        }

        void setRampCreak(boolean on) {
            rampCreakOn = on;
        }

        void triggerDeployServo() {
            deployServoEnv = 1.0;
        }

        void triggerServoStop() {
            servoStopEnv = 0.8;
        }

        void triggerRelayClick() {
            relayClickEnv = 0.5;
        }

        /**
         * While disabled, output is silence and the oscillators stop advancing until sound is
         * turned back on.
         */
        void toggle() { enabled = !enabled; }

        void setMasterVolume(double v) {
            this.masterVolume = Math.max(0, Math.min(1, v));
        }
        void adjustMasterVolume(double d) {
            setMasterVolume(this.masterVolume + d);
        }
        double getMasterVolume() { return masterVolume; }

        @Override
        public void run() {
            // Signed 16-bit little-endian mono, matching the byte packing at the end of each
            // block.
            AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
            SourceDataLine line;
            try {
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
                // Without a supported output line the thread just returns, and the simulation runs
                // silent.
                if (!AudioSystem.isLineSupported(info)) return;
                line = (SourceDataLine) AudioSystem.getLine(info);
                // A line buffer of 8,192 bytes, which is 4,096 samples or about 93 ms. write
                // blocks when the buffer is full, which paces this loop in real time.
                line.open(format, BUFFER_SAMPLES * 8);
                line.start();
            } catch (LineUnavailableException e) {
                return;
            }

            // Two bytes per 16-bit sample.
            byte[] buffer = new byte[BUFFER_SAMPLES * 2];
            short[] samples = new short[BUFFER_SAMPLES];

            while (running) {
                // Сглаживание параметров — IIR с коэфф. 0.01-0.2
                curEngineVol += (engineVol - curEngineVol) * 0.02;
                curEngineFreq += (engineFreq - curEngineFreq) * 0.03;
                curRumbleVol += (rumbleVol - curRumbleVol) * 0.08;
                curNoiseVol += (noiseVol - curNoiseVol) * 0.15;
                curAlarmVol += (alarmVol - curAlarmVol) * 0.20;
                curServoVol += (servoVol - curServoVol) * 0.05;
                curDescentEngineVol += (descentEngineVol - curDescentEngineVol) * 0.05;
                curWindVol += (windVol - curWindVol) * 0.01; // медленно — ветер не дребезжит

                for (int i = 0; i < BUFFER_SAMPLES; i++) {
                    double sample = 0;

                    if (enabled) {
                        // ДРОН-МОДУЛЯЦИЯ ДВИГАТЕЛЕЙ
                        // Медленное "вибрато" частоты и громкости мотора
                        dronePhase += 2 * Math.PI * 0.5 / SAMPLE_RATE;
                        if (dronePhase > 2 * Math.PI) dronePhase -= 2 * Math.PI;
                        double freqDrift = Math.sin(dronePhase) * 1.5; // ±1.5 Гц
                        double volDrift = 0.85 + Math.sin(dronePhase * 2.5) * 0.15;

                        double actualFreq = curEngineFreq + freqDrift;

                        // --- МОТОР (основа звука работы) ---
                        motorPhase += 2 * Math.PI * actualFreq / SAMPLE_RATE;
                        if (motorPhase > 2 * Math.PI) motorPhase -= 2 * Math.PI;
                        double fundamental = Math.sin(motorPhase);
                        // Гармоника 2×
                        motorPhase2 += 2 * Math.PI * actualFreq * 2.0 / SAMPLE_RATE;
                        if (motorPhase2 > 2 * Math.PI) motorPhase2 -= 2 * Math.PI;
                        double harmonic2 = Math.sin(motorPhase2) * 0.35;
                        // Гармоника 3× (дополнительный обертон)
                        double harmonic3 = Math.sin(motorPhase * 3) * 0.15;
                        // Управляющий уровень для дрона
                        double motorSound = (fundamental + harmonic2 + harmonic3) * volDrift;
                        // Механический "хрип" шестерён
                        double mechanicalNoise = (rnd.nextDouble() * 2 - 1);
                        // Модулируем шумом интенсивностью
                        double noiseMod = 0.5 + 0.5 * Math.abs(Math.sin(motorPhase * 0.5));
                        // A one-pole low-pass of white noise gives a softer grind, then it is
                        // scaled by a pulse that follows half the motor phase.
                        rumbleLP += (mechanicalNoise - rumbleLP) * 0.25;
                        double gearGrind = rumbleLP * noiseMod * 0.4;
                        motorSound += gearGrind;

                        sample += motorSound * curEngineVol * ENGINE_GAIN;

                        // --- РОКОТ (подвеска + грунт под движением) ---
                        double s = (rnd.nextDouble() * 2 - 1);
                        // The same white sample feeds both the filtered rumble and, unfiltered,
                        // the static layer below.
                        noiseLP += (s - noiseLP) * 0.12;
                        sample += noiseLP * curRumbleVol * RUMBLE_GAIN;

                        // --- ДАТЧИК / ПОМЕХИ — едва слышный "писк" эфира ---
                        sample += s * curNoiseVol * NOISE_GAIN;

                        // --- СИГНАЛ ТРЕВОГИ — периодический импульс ---
                        alarmPhase += 2 * Math.PI * 1200.0 / SAMPLE_RATE;
                        // Wrapped after 10,000 tone cycles, which are exactly 33 cycles of the
                        // ≈4 Hz gate (× 0.0033), so both sines stay continuous and the tone pulses.
                        if (alarmPhase > 2 * Math.PI * 10000) alarmPhase -= 2 * Math.PI * 10000;
                        // The gate is on while sin(phase × 0.0033) is positive, so the 1,200 Hz
                        // tone sounds for half of each 3.96 Hz cycle.
                        double alarmGate = (Math.sin(alarmPhase * 0.0033) > 0) ? 1 : 0;
                        sample += Math.sin(alarmPhase) * alarmGate * curAlarmVol * ALARM_GAIN;

                        // ДВИГАТЕЛИ СПУСКА sky crane
                        // Низкочастотный гул (55 и 27.5 Гц) + шум струи.
                        if (curDescentEngineVol > 0.001) {
                            descentPhase1 += 2 * Math.PI * 55.0 / SAMPLE_RATE;
                            if (descentPhase1 > 2 * Math.PI) descentPhase1 -= 2 * Math.PI;
                            descentPhase2 += 2 * Math.PI * 27.5 / SAMPLE_RATE;
                            if (descentPhase2 > 2 * Math.PI) descentPhase2 -= 2 * Math.PI;
                            // Основной гул
                            double roar = Math.sin(descentPhase1) * 0.5 + Math.sin(descentPhase2) * 0.4;
                            roar += Math.sin(descentPhase1 * 2.3) * 0.15; // обертон
                            // Шелест реактивной струи
                            double hiss = rnd.nextDouble() * 2 - 1;
                            descentNoiseLP += (hiss - descentNoiseLP) * 0.3;
                            // Модуляция — двигатель "дышит"
                            double mod = 0.7 + 0.3 * Math.sin(descentPhase1 * 0.3);
                            // The breathing mod swings from 0.4 to 1.0 at 16.5 Hz; the mixed roar
                            // is scaled by 0.6 and by the current target, which is 0.8 while the
                            // engines fire.
                            sample += (roar + descentNoiseLP * 0.6) * curDescentEngineVol * 0.6 * mod;
                        }

                        // TOUCHDOWN SHOCK — хлопок удара колёс о грунт
                        if (touchdownEnv > 0.001) {
                            // Decays by 0.96 per sample, so the thump is almost gone after about
                            // 170 samples, under 4 ms.
                            double thump = Math.sin(touchdownEnv * 80) * touchdownEnv;
                            double thumpNoise = (rnd.nextDouble() * 2 - 1) * touchdownEnv * 0.5;
                            sample += (thump + thumpNoise) * 0.8;
                            touchdownEnv *= 0.96; // затухание
                        }

                        // RAMP CREAK — скрежет аппарели
                        if (rampCreakOn) {
                            // Click timing comes from the wall clock, not the sample count. Each
                            // 200 ms period starts with an 800 Hz click that fades out over its
                            // first 33 ms.
                            long tMs = System.currentTimeMillis();
                            double clickPhase = (tMs % 200) / 200.0;
                            double clickEnv = Math.max(0, 1.0 - clickPhase * 6);
                            rampCreakPhase += 2 * Math.PI * 800.0 / SAMPLE_RATE;
                            if (rampCreakPhase > 2 * Math.PI) rampCreakPhase -= 2 * Math.PI;
                            double click = Math.sin(rampCreakPhase) * clickEnv;
                            sample += click * 0.12;
                        }

                        // DEPLOY SERVO — ритмичное щёлканье при развороте
                        if (deployServoEnv > 0.001) {
                            long tMs = System.currentTimeMillis();
                            // Every 333 ms, a 400 Hz click fades out over the first quarter of the
                            // period, about 83 ms.
                            double clickPhase = (tMs % 333) / 333.0;
                            double clickEnv = Math.max(0, 1.0 - clickPhase * 4);
                            deployServoPhase += 2 * Math.PI * 400.0 / SAMPLE_RATE;
                            if (deployServoPhase > 2 * Math.PI) deployServoPhase -= 2 * Math.PI;
                            double click = Math.sin(deployServoPhase) * clickEnv;
                            sample += click * deployServoEnv * 0.3;
                            // 0.02 per 1,024-sample block: about 1.2 s, three or four clicks.
                            deployServoEnv -= 0.02 / BUFFER_SAMPLES;
                        }

                        // МЕХАНИЧЕСКИЙ ЗВУК МАЧТЫ — когда движется
                        // Шум шестерён, модулированный с частотой 30 Гц
                        if (curServoVol > 0.001) {
                            servoGearPhase += 2 * Math.PI * 30.0 / SAMPLE_RATE;
                            if (servoGearPhase > 2 * Math.PI) servoGearPhase -= 2 * Math.PI;
                            double gearModulation = 0.5 + 0.5 * Math.sin(servoGearPhase);
                            double gearNoise = rnd.nextDouble() * 2 - 1;
                            servoGearLP += (gearNoise - servoGearLP) * 0.4;
                            double gearSound = servoGearLP * gearModulation;
                            sample += gearSound * curServoVol * 0.3;
                        }

                        // МЕХАНИЧЕСКИЙ ЩЕЛЧОК ПРИ ОСТАНОВКЕ МАЧТЫ
                        // Короткий импульс воздушного шума + высокий отзвон
                        if (servoStopEnv > 0.001) {
                            servoStopPhase += 2 * Math.PI * 2200.0 / SAMPLE_RATE;
                            if (servoStopPhase > 2 * Math.PI) servoStopPhase -= 2 * Math.PI;
                            // Отзвон с двумя обертонами
                            double stopClick = Math.sin(servoStopPhase)
                                         + Math.sin(servoStopPhase * 1.5) * 0.5;
                            // Короткий воздушный шум-транзиент
                            double stopNoise = (rnd.nextDouble() * 2 - 1) * 0.3;
                            sample += (stopClick * 0.4 + stopNoise) * servoStopEnv * 0.5;
                            // From 0.8, the 0.99 decay falls below 0.001 after about 665 samples,
                            // roughly 15 ms.
                            servoStopEnv *= 0.99;
                        }

                        // ЩЕЛЧОК РЕЛЕ
                        if (relayClickEnv > 0.001) {
                            relayPhase += 2 * Math.PI * 800.0 / SAMPLE_RATE;
                            if (relayPhase > 2 * Math.PI) relayPhase -= 2 * Math.PI;
                            double click = Math.sin(relayPhase) * 0.5
                                         + Math.sin(relayPhase * 2.7) * 0.3
                                         + (rnd.nextDouble() * 2 - 1) * 0.2;
                            sample += click * relayClickEnv * 0.4;
                            // From 0.5, the 0.97 decay falls below 0.001 after about 204 samples,
                            // roughly 4.6 ms.
                            relayClickEnv *= 0.97;
                        }

                        // --- УДАР/КРАШ — единый мягкий импульс ---
                        if (crash && crashEnv < 1.0) crashEnv = 1.0;
                        if (crashEnv > 0.001) {
                            double crashNoise = (rnd.nextDouble() * 2 - 1) * crashEnv;
                            sample += crashNoise * CRASH_GAIN;
                            crashEnv *= 0.9995; // длинный спад
                        }

                        // ВЕТЕР — фильтрованный шум, модулированный медленными LFO
                        if (curWindVol > 0.001) {
                            // LFO для порывов — 0.13 Гц и 0.07 Гц
                            windLfoPhase += 2*Math.PI*0.13/SAMPLE_RATE;
                            if (windLfoPhase > 2*Math.PI) windLfoPhase -= 2*Math.PI;
                            windLfoPhase2 += 2*Math.PI*0.07/SAMPLE_RATE;
                            if (windLfoPhase2 > 2*Math.PI) windLfoPhase2 -= 2*Math.PI;
                            // The gust factor runs from 0.10 to 1.00 as the product of two slow
                            // sines.
                            double gustMod = 0.55 + 0.45*Math.sin(windLfoPhase) * Math.sin(windLfoPhase2);
                            // Шум через 3 фильтра нижних частот с разными срезами
                            double wWhite = rnd.nextDouble()*2 - 1;
                            windNoiseLP1 += (wWhite - windNoiseLP1) * 0.02; // самый медленный
                            windNoiseLP2 += (wWhite - windNoiseLP2) * 0.08; // средний
                            windNoiseLP3 += (wWhite - windNoiseLP3) * 0.25; // быстрый
                            double windSound = windNoiseLP1 * 0.5 + windNoiseLP2 * 0.7 + windNoiseLP3 * 0.9;
                            windSound *= gustMod;
                            sample += windSound * curWindVol * 0.6;
                        }

                        sample *= masterVolume;
                    }

                    // мягкий клип — убираем жёсткое хрипение
                    sample = Math.tanh(sample * 1.2) * 0.85;
                    samples[i] = (short) (sample * 32767);
                }

                for (int i = 0; i < BUFFER_SAMPLES; i++) {
                    // Low byte first, matching the little-endian format opened above.
                    buffer[i*2] = (byte) (samples[i] & 0xff);
                    buffer[i*2+1] = (byte) ((samples[i] >> 8) & 0xff);
                }
                // write blocks until the line has room for the whole block.
                line.write(buffer, 0, buffer.length);
            }
            // Reached only after running is cleared; draining lets the queued audio finish before
            // the line closes.
            line.drain();
            line.close();
        }
    }

    // =========================================================
    // ГЕНЕРАЦИЯ РЕЛЬЕФА
    // =========================================================
    private void generateTerrain() {
        // Многооктавный value noise
        double[][] octaves = {
            // {scale, amplitude}
            {1.0/128, 1.0},    // Большие холмы
            {1.0/64,  0.5},    // Средние неровности
            {1.0/32,  0.25},   // Мелкие детали
            {1.0/16,  0.125},  // Текстура
            {1.0/8,   0.06},   // Микро-рельеф
            {1.0/4,   0.03},   // Рябь
        };

        // Предрассчитываем случайные значения для решётки
        int baseSeed = 12345;
        // Сохраняем сетку случайных значений для каждой октавы
        float[][] noiseGrids = new float[octaves.length][];
        // Builds the heightmap in fixed-seed passes: six octaves of value noise, then craters,
        // rocks, boulders, cracks, flat lava floors, pebbles and dunes, and finally a 5x5 box blur
        // with the border copied in. Each pass adds to or subtracts from the current heights, so
        // later features sit on top of earlier ones.
        int[] gridSizes = new int[octaves.length];

        for (int o = 0; o < octaves.length; o++) {
            // Lattice size per octave: 512 × 1/128 + 2 = 6 for the broadest and 512 × 1/4 + 2 =
            // 130 for the finest, which covers the largest index x0 + 1.
            int gridSize = (int)(TERRAIN_SIZE * octaves[o][0]) + 2;
            gridSizes[o] = gridSize;
            noiseGrids[o] = new float[gridSize * gridSize];
            // Each octave has its own seed, baseSeed + 977 × o, so the layers do not repeat each
            // other.
            Random r = new Random(baseSeed + o * 977);
            for (int i = 0; i < noiseGrids[o].length; i++) {
                noiseGrids[o][i] = r.nextFloat() * 2 - 1; // [-1, 1]
            }
        }

        // Суммируем октавы value noise
        for (int y = 0; y < TERRAIN_SIZE; y++) {
            for (int x = 0; x < TERRAIN_SIZE; x++) {
                float h = 0;
                for (int o = 0; o < octaves.length; o++) {
                    double scale = octaves[o][0];
                    double amp = octaves[o][1];
                    // Рассчитываем позицию в сетке
                    double fx = x * scale;
                    double fy = y * scale;
                    // Amplitudes halve as frequency doubles, so the summed noise stays within
                    // about ±2.
                    h += valueNoise(noiseGrids[o], gridSizes[o], fx, fy) * amp;
                }
                heightmap[y][x] = h;
            }
        }

        // КРАТЕРЫ — естественные впадины на поверхности
        Random craterRng = new Random(777);
        // 80 craters with radius 4..21 cells and depth 0.3..1.0, each a Gaussian bowl plus a
        // raised rim that peaks at the radius.
        for (int c = 0; c < 80; c++) {
            int cx = craterRng.nextInt(TERRAIN_SIZE);
            int cy = craterRng.nextInt(TERRAIN_SIZE);
            int radius = 4 + craterRng.nextInt(18);
            float depth = 0.3f + craterRng.nextFloat() * 0.7f;
            for (int dy = -radius - 2; dy <= radius + 2; dy++) {
                for (int dx = -radius - 2; dx <= radius + 2; dx++) {
                    int px = cx + dx, py = cy + dy;
                    if (px < 0 || py < 0 || px >= TERRAIN_SIZE || py >= TERRAIN_SIZE) continue;
                    double d = Math.sqrt(dx*dx + dy*dy);
                    if (d > radius + 2) continue;
                    // Гауссов профиль для чаши
                    double bowl = -depth * Math.exp(-(d*d) / (radius*radius * 0.5));
                    // Приподнятый вал кратера с наружного края
                    double rim = 0.15 * depth * Math.exp(-Math.pow((d - radius) / 2.0, 2));
                    // At the centre the change is -depth; at d = radius the bowl is about -depth ×
                    // e⁻² ≈ -0.135·depth, and the rim adds 0.15·depth.
                    heightmap[py][px] += (float)(bowl + rim);
                }
            }
        }

        // КАМНИ — случайные камни разброса на поверхности
        Random rockRng = new Random(31337);
        // 400 rocks of radius 1..4 cells, shaped as cosine bumps 0.2..1.0 high.
        for (int r = 0; r < 400; r++) {
            int rx = rockRng.nextInt(TERRAIN_SIZE);
            int ry = rockRng.nextInt(TERRAIN_SIZE);
            int radius = 1 + rockRng.nextInt(4);
            float height = 0.2f + rockRng.nextFloat() * 0.8f;
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int px = rx + dx, py = ry + dy;
                    if (px < 0 || py < 0 || px >= TERRAIN_SIZE || py >= TERRAIN_SIZE) continue;
                    double d = Math.sqrt(dx*dx + dy*dy);
                    if (d > radius) continue;
                    heightmap[py][px] += height * (float)Math.cos(d / radius * Math.PI / 2);
                }
            }
        }

        // БОЛЬШИЕ ВАЛУНЫ — 25 крупных камней неправильной формы
        Random boulderRng = new Random(55555);
        // 25 boulders kept 20 cells from the edges. Each has 4..6 random facet directions that
        // shrink the radius to 60..100 percent in that direction.
        for (int b = 0; b < 25; b++) {
            int bx = 20 + boulderRng.nextInt(TERRAIN_SIZE - 40);
            int by = 20 + boulderRng.nextInt(TERRAIN_SIZE - 40);
            int radius = 3 + boulderRng.nextInt(5);
            float height = 0.8f + boulderRng.nextFloat() * 1.2f;
            // Неправильная форма через несколько радиальных сегментов
            int facets = 4 + boulderRng.nextInt(3);
            double[] angles = new double[facets];
            double[] lengths = new double[facets];
            for (int f = 0; f < facets; f++) {
                angles[f] = boulderRng.nextDouble() * 2 * Math.PI;
                lengths[f] = 0.6 + boulderRng.nextDouble() * 0.4;
            }
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int px = bx + dx, py = by + dy;
                    if (px < 0 || py < 0 || px >= TERRAIN_SIZE || py >= TERRAIN_SIZE) continue;
                    double dist = Math.sqrt(dx*dx + dy*dy);
                    if (dist > radius) continue;
                    // Найдём первый подходящий угловой сегмент
                    double angle = Math.atan2(dy, dx);
                    double facetFactor = 1.0;
                    for (int f = 0; f < facets; f++) {
                        // Angular distance from the facet direction, folded into 0..π. A pixel
                        // takes the first facet within π/facets of it and otherwise keeps the full
                        // radius.
                        double da = Math.abs(((angle - angles[f] + 3*Math.PI) % (2*Math.PI)) - Math.PI);
                        if (da < Math.PI / facets) {
                            facetFactor = lengths[f]; break;
                        }
                    }
                    // Quadratic falloff to zero at the facet-scaled radius, times 1.3, so the
                    // centre rises by 1.3 × height.
                    double t = 1.0 - dist / (radius * facetFactor);
                    if (t > 0) {
                        heightmap[py][px] += height * (float)(t * t * 1.3);
                    }
                }
            }
        }

        // ТРЕЩИНЫ — пересохшая почва, сеть впадин
        Random crackRng = new Random(66666);
        // 15 cracks of 30..109 steps along a gently wobbling line, cut 5 cells wide with a
        // Gaussian profile.
        for (int c = 0; c < 15; c++) {
            int sx = crackRng.nextInt(TERRAIN_SIZE);
            int sy = crackRng.nextInt(TERRAIN_SIZE);
            double angle = crackRng.nextDouble() * 2 * Math.PI;
            int length = 30 + crackRng.nextInt(80);
            double dx = Math.cos(angle), dy = Math.sin(angle);
            float depth = 0.2f + crackRng.nextFloat() * 0.4f;
            for (int step = 0; step < length; step++) {
                // Плавное отклонение для естественного вида
                double wobble = Math.sin(step * 0.15) * 0.15;
                int px = (int)(sx + dx * step - dy * wobble);
                int py = (int)(sy + dy * step + dx * wobble);
                // Steps within 2 cells of the edge are skipped.
                if (px < 2 || py < 2 || px >= TERRAIN_SIZE-2 || py >= TERRAIN_SIZE-2) continue;
                // Более широкая впадина
                for (int w = -2; w <= 2; w++) {
                    int wx = px + (int)(-dy * w);
                    int wy = py + (int)(dx * w);
                    if (wx < 0 || wy < 0 || wx >= TERRAIN_SIZE || wy >= TERRAIN_SIZE) continue;
                    double widthFactor = Math.exp(-(w*w) / 1.5);
                    // The centre line loses 0.4 × depth; cells 2 off lose e^(-4/1.5) ≈ 0.07 of
                    // that.
                    heightmap[wy][wx] -= depth * (float)widthFactor * 0.4f;
                }
            }
        }

        // ЛАВОВЫЕ КОНТУРЫ — 8 плоских участков с застывшей лавой
        Random lavaRng = new Random(77777);
        // 8 lava patches, each with a flat floor out to 70 percent of the radius, a linear ramp up
        // to the radius, and a low rim in the next 2 cells.
        for (int l = 0; l < 8; l++) {
            int lx = 30 + lavaRng.nextInt(TERRAIN_SIZE - 60);
            int ly = 30 + lavaRng.nextInt(TERRAIN_SIZE - 60);
            int radius = 5 + lavaRng.nextInt(10);
            float depth = 0.3f + lavaRng.nextFloat() * 0.3f;
            // Лава — как впадина с плоским полом
            for (int dy = -radius-2; dy <= radius+2; dy++) {
                for (int dx = -radius-2; dx <= radius+2; dx++) {
                    int px = lx + dx, py = ly + dy;
                    if (px < 0 || py < 0 || px >= TERRAIN_SIZE || py >= TERRAIN_SIZE) continue;
                    double d = Math.sqrt(dx*dx + dy*dy);
                    if (d > radius + 2) continue;
                    if (d < radius) {
                        // Плоское дно
                        double floorFactor = 1.0;
                        if (d < radius * 0.7) floorFactor = 1.0;
                        else floorFactor = (radius - d) / (radius * 0.3);
                        // At d = 0.85 × radius, the ramp gives half the depth: (1 - 0.85) / 0.3 =
                        // 0.5.
                        heightmap[py][px] -= depth * (float)floorFactor;
                    } else if (d < radius + 2) {
                        // Невысокие края
                        double rimFactor = (radius + 2 - d) / 2.0;
                        // The rim peaks at 0.15 just outside the radius and falls to 0 at radius +
                        // 2.
                        heightmap[py][px] += 0.15f * (float)rimFactor;
                    }
                }
            }
        }

        // МЕЛКАЯ ГАЛЬКА НА ПОВЕРХНОСТИ — текстурные детали
        Random pebbleRng = new Random(88888);
        // 1,500 pebbles. With radius 1, only the centre and its 4 direct neighbours fall within
        // distance 1, and those neighbours get cos(π/2) ≈ 0, so each pebble raises one cell.
        for (int p = 0; p < 1500; p++) {
            int px0 = pebbleRng.nextInt(TERRAIN_SIZE);
            int py0 = pebbleRng.nextInt(TERRAIN_SIZE);
            int radius = 1;
            float height = 0.05f + pebbleRng.nextFloat() * 0.15f;
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int px = px0 + dx, py = py0 + dy;
                    if (px < 0 || py < 0 || px >= TERRAIN_SIZE || py >= TERRAIN_SIZE) continue;
                    double d = Math.sqrt(dx*dx + dy*dy);
                    if (d > radius) continue;
                    heightmap[py][px] += height * (float)Math.cos(d / radius * Math.PI / 2);
                }
            }
        }

        // ДЮНЫ — пологие холмы на равнине
        Random duneRng = new Random(99999);
        // 6 dunes, each scanning the whole map; cells outside the dune's long and short box are
        // skipped.
        for (int d = 0; d < 6; d++) {
            int cx = duneRng.nextInt(TERRAIN_SIZE);
            int cy = duneRng.nextInt(TERRAIN_SIZE);
            double angle = duneRng.nextDouble() * 2 * Math.PI;
            double dx = Math.cos(angle), dy = Math.sin(angle);
            int width = 30 + duneRng.nextInt(40);
            int length = 60 + duneRng.nextInt(80);
            float amplitude = 0.4f + duneRng.nextFloat() * 0.5f;
            for (int py = 0; py < TERRAIN_SIZE; py++) {
                for (int px = 0; px < TERRAIN_SIZE; px++) {
                    double relX = px - cx, relY = py - cy;
                    double along = relX * dx + relY * dy;  // вдоль дюны
                    double across = -relX * dy + relY * dx; // поперёк
                    if (Math.abs(along) > length || Math.abs(across) > width) continue;
                    // Плавное нарастание и спад вдоль
                    double alongFade = Math.exp(-(along*along) / (length*length * 0.5));
                    // Узкий профиль поперёк
                    double acrossFade = Math.exp(-(across*across) / (width*width*0.3));
                    // Волна, чтобы не было идеальной дюны
                    double wave = Math.sin(across * 0.3 + along * 0.05) * 0.5 + 0.5;
                    // Height is amplitude × a Gaussian along × a Gaussian across × a 0..1 ripple,
                    // so the crest varies along the dune's length.
                    heightmap[py][px] += amplitude * (float)(alongFade * acrossFade * wave);
                }
            }
        }

        // Сглаживание — усреднение по окну 5x5
        float[][] temp = new float[TERRAIN_SIZE][TERRAIN_SIZE];
        // The blur reads heightmap and writes temp, so each average uses unblurred neighbours; a
        // single spike of 1 spreads to 0.04 over 25 cells.
        for (int y = 2; y < TERRAIN_SIZE-2; y++) {
            for (int x = 2; x < TERRAIN_SIZE-2; x++) {
                float sum = 0;
                for (int dy = -2; dy <= 2; dy++)
                    for (int dx = -2; dx <= 2; dx++)
                        sum += heightmap[y+dy][x+dx];
                temp[y][x] = sum / 25.0f;
            }
        }
        // Copies whole rows back, including temp's still-zero two-cell border, which the loops
        // below overwrite.
        for (int y = 0; y < TERRAIN_SIZE; y++) System.arraycopy(temp[y], 0, heightmap[y], 0, TERRAIN_SIZE);

        // Краевые строки и столбцы копируем из ближайших сглаженных
        for (int y = 0; y < TERRAIN_SIZE; y++) {
            heightmap[y][0] = heightmap[y][2];
            heightmap[y][1] = heightmap[y][2];
            heightmap[y][TERRAIN_SIZE-1] = heightmap[y][TERRAIN_SIZE-3];
            heightmap[y][TERRAIN_SIZE-2] = heightmap[y][TERRAIN_SIZE-3];
        }
        for (int x = 0; x < TERRAIN_SIZE; x++) {
            // Rows run after columns, so each corner cell takes the corner of row 2 or 509, which
            // already carries the column copy.
            heightmap[0][x] = heightmap[2][x];
            heightmap[1][x] = heightmap[2][x];
            heightmap[TERRAIN_SIZE-1][x] = heightmap[TERRAIN_SIZE-3][x];
            heightmap[TERRAIN_SIZE-2][x] = heightmap[TERRAIN_SIZE-3][x];
        }
    }

    // =========================================================
    // ИЗОБРАЖЕНИЕ КАРТЫ МЕСТНОСТИ
    // =========================================================
    private void generateMapImage() {
        // Colours each map pixel from its cell, with brightness spread over the full min..max
        // height range, bluer below height 0 and redder above. Grid lines every 50 world units and
        // compass letters go on top.
        mapImage = new BufferedImage(MAP_SIZE, MAP_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = mapImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        float minH = Float.MAX_VALUE, maxH = -Float.MAX_VALUE;
        for (int y = 0; y < TERRAIN_SIZE; y++)
            for (int x = 0; x < TERRAIN_SIZE; x++) {
                float h = heightmap[y][x];
                if (h < minH) minH = h;
                if (h > maxH) maxH = h;
            }
        // The 0.01 floor stops a division by zero on a perfectly flat map.
        float range = Math.max(0.01f, maxH - minH);

        for (int my = 0; my < MAP_SIZE; my++) {
            for (int mx = 0; mx < MAP_SIZE; mx++) {
                int hx = mx * TERRAIN_SIZE / MAP_SIZE;
                int hy = my * TERRAIN_SIZE / MAP_SIZE;
                if (hx >= TERRAIN_SIZE) hx = TERRAIN_SIZE-1;
                if (hy >= TERRAIN_SIZE) hy = TERRAIN_SIZE-1;

                float h = heightmap[hy][hx];
                float norm = (h - minH) / range;
                // Normalised height maps to a grey of 40..190 before tinting.
                int base = (int)(40 + norm * 150);
                // Низины — синий оттенок
                if (h < 0) {
                    // A height of -2 gives a shift of 40: red becomes base - 10, green base - 20
                    // and blue base + 40.
                    int blueShift = (int)(-h * 20);
                    int r = Math.max(0, base - blueShift + 30);
                    int gg = Math.max(0, base - blueShift/2);
                    int b = Math.min(255, base + blueShift);
                    mapImage.setRGB(mx, my, (r << 16) | (gg << 8) | b);
                } else {
                    int r = Math.min(255, base + 80);
                    int gg = Math.max(0, base - 10);
                    int b = Math.max(0, base - 30);
                    mapImage.setRGB(mx, my, (r << 16) | (gg << 8) | b);
                }
            }
        }

        // Сетка координат
        g.setColor(new Color(0, 0, 0, 60));
        g.setStroke(new BasicStroke(1));
        double worldSize = TERRAIN_SIZE * TERRAIN_SCALE;
        // Lines at 0, 50, ..., 250 world units, which is every 100 map pixels.
        for (double w = 0; w <= worldSize; w += 50) {
            int px = (int)(w / worldSize * MAP_SIZE);
            g.drawLine(px, 0, px, MAP_SIZE);
            g.drawLine(0, px, MAP_SIZE, px);
        }

        g.setColor(new Color(255, 255, 255, 180));
        g.setFont(new Font("Monospaced", Font.BOLD, 14));
        // The letters sit at fixed pixel offsets on the 512-pixel map.
        g.drawString("С", MAP_SIZE/2 - 5, 20);
        g.drawString("Ю", MAP_SIZE/2 - 5, MAP_SIZE - 8);
        g.drawString("З", 8, MAP_SIZE/2 + 5);
        g.drawString("В", MAP_SIZE - 18, MAP_SIZE/2 + 5);

        g.dispose();
    }

    /**
     * Value noise со smoothstep-интерполяцией.
     * Каждая ячейка интерполирует между 4 углами предрассчитанной сетки.
     */
    private float valueNoise(float[] grid, int gridSize, double x, double y) {
        // Целые коорды решётки
        int x0 = (int)x, y0 = (int)y;
        int x1 = x0 + 1, y1 = y0 + 1;
        // Безопасные границы
        if (x0 < 0) x0 = 0; if (y0 < 0) y0 = 0;
        // Corners are clamped into the lattice; generateTerrain sizes each lattice 2 beyond its
        // largest coordinate, so for its calls x1 and y1 stay inside.
        if (x1 >= gridSize) x1 = gridSize - 1;
        if (y1 >= gridSize) y1 = gridSize - 1;

        // Дробные части
        double fx = x - Math.floor(x);
        double fy = y - Math.floor(y);
        // smoothstep (Hermite interpolation) — smooth curves
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);

        // Углы сетки (предрассчитанные случайные значения)
        float v00 = grid[y0 * gridSize + x0];
        float v10 = grid[y0 * gridSize + x1];
        float v01 = grid[y1 * gridSize + x0];
        float v11 = grid[y1 * gridSize + x1];

        // Билинейная интерполяция
        float top = (float)(v00 * (1 - fx) + v10 * fx);
        float bot = (float)(v01 * (1 - fx) + v11 * fx);
        return (float)(top * (1 - fy) + bot * fy);
    }

    // Плавное получение высоты — билинейная интерполяция на сетке.
    // Используется в рейкасте и тенях.
    private float getHeightSmooth(double wx, double wy) {
        // Doubles the interpolated height, exactly as getHeightExact does. Returns 0 off the map
        // and in the last row or column, where x0 + 1 would leave the array.
        double gx = wx / TERRAIN_SCALE, gy = wy / TERRAIN_SCALE;
        if (gx < 0 || gy < 0 || gx >= TERRAIN_SIZE-1 || gy >= TERRAIN_SIZE-1) return 0;
        int x0 = (int)gx, y0 = (int)gy;
        double fx = gx - x0, fy = gy - y0;
        float h00 = heightmap[y0][x0];
        float h10 = heightmap[y0][x0+1];
        float h01 = heightmap[y0+1][x0];
        float h11 = heightmap[y0+1][x0+1];
        // At grid (10.5, 20.0) between cells of 0.2 and 0.4, the result is 0.3 × 2 = 0.6.
        return (float)((h00*(1-fx)*(1-fy) + h10*fx*(1-fy) + h01*(1-fx)*fy + h11*fx*fy) * 2.0);
    }

    /**
     * Билинейная выборка высоты; одна ячейка сетки = TERRAIN_SCALE мировых единиц.
     */
    private float getHeightExact(double wx, double wy) {
        // Used for the camera base, the wheel contacts and the analysis results.
        double gx = wx / TERRAIN_SCALE, gy = wy / TERRAIN_SCALE;
        if (gx < 0 || gy < 0 || gx >= TERRAIN_SIZE-1 || gy >= TERRAIN_SIZE-1) return 0;
        int x0 = (int)gx, y0 = (int)gy;
        int x1 = x0 + 1, y1 = y0 + 1;
        double fx = gx - x0, fy = gy - y0;
        return (float)((heightmap[y0][x0] * (1 - fx) * (1 - fy) +
                        heightmap[y0][x1] * fx * (1 - fy) +
                        heightmap[y1][x0] * (1 - fx) * fy +
                        heightmap[y1][x1] * fx * fy) * 2.0);
    }

    // =========================================================
    // УПРАВЛЕНИЕ
    // =========================================================
    @Override public void keyPressed(KeyEvent e) {
        // Each press overwrites this value, so the descent engines run only while the most
        // recently pressed key is space.
        lastKeyPressed = e.getKeyCode();
        long now = System.currentTimeMillis();

        // На орбите — пробел начинает спуск
        if (landingPhase == LandingPhase.ORBIT) {
            // The press that leaves orbit also leaves lastKeyPressed at space, so if space is held
            // the engines fire from the first descent tick.
            if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                landingPhase = LandingPhase.DESCENT;
                landingMessage = "ТОРМОЖЕНИЕ. УДЕРЖИВАЙТЕ [ПРОБЕЛ]";
                landingMessageUntil = now + 3000;
            }
            return;
        }

        if (landingPhase == LandingPhase.DESCENT) {
            // Во время спуска — удержание [ПРОБЕЛ] включает двигатели (обработка в updateLanding).
            return;
        }

        if (landingPhase == LandingPhase.LANDED) {
            // Ждём раскрытия аппарели
            return;
        }

        if (landingPhase == LandingPhase.RAMP) {
            if (e.getKeyCode() == KeyEvent.VK_A) {
                // A discrete 0.3 rad turn, about 17°, per press.
                roverAngle -= 0.3;
                landingMessage = "КУРС: " + (int)Math.toDegrees(roverAngle) + "°";
                landingMessageUntil = now + 1000;
            } else if (e.getKeyCode() == KeyEvent.VK_D) {
                roverAngle += 0.3;
                landingMessage = "КУРС: " + (int)Math.toDegrees(roverAngle) + "°";
                landingMessageUntil = now + 1000;
            }
            return;
        }

        // Стандартное управление на поверхности
        switch (e.getKeyCode()) {
            case KeyEvent.VK_W   -> {
                // Shift at press time picks the gear; releasing W clears both gears.
                if (e.isShiftDown()) moveForward2 = true;
                else moveForward1 = true;
                statusMessage = e.isShiftDown() ? "ВПЕРЁД 2-Я" : "ВПЕРЁД 1-Я";
                statusMessageUntil = now + 500;
            }
            case KeyEvent.VK_S   -> { moveBack = true;     statusMessage = "НАЗАД";  statusMessageUntil = now + 500; }
            case KeyEvent.VK_A   -> { turnLeft = true;     statusMessage = "ВЛЕВО";  statusMessageUntil = now + 500; }
            case KeyEvent.VK_D   -> { turnRight = true;    statusMessage = "ВПРАВО"; statusMessageUntil = now + 500; }
            case KeyEvent.VK_R   -> {
                mastTargetOpen = !mastTargetOpen;
                statusMessage = mastTargetOpen ? "МАЧТА РАСКРЫВАЕТСЯ..." : "МАЧТА СКЛАДЫВАЕТСЯ...";
                statusMessageUntil = now + 2000;
            }
            case KeyEvent.VK_L   -> {
                headlightsOn = !headlightsOn;
                statusMessage = headlightsOn ? "ФОНАРИ ВКЛ" : "ФОНАРИ ВЫКЛ";
                statusMessageUntil = now + 2000;
            }
            case KeyEvent.VK_M   -> {
                // Shift+M toggles sound like V does; plain M toggles the map.
                if (e.isShiftDown()) {
                    soundEngine.toggle();
                    statusMessage = soundEngine.enabled ? "ЗВУК ВКЛ" : "ЗВУК ВЫКЛ";
                    statusMessageUntil = now + 800;
                } else {
                    mapOpen = !mapOpen;
                    // Closing the map sets an empty status for 500 ms, which shows as a bare
                    // prompt.
                    statusMessage = mapOpen ? "КАРТА ОТКРЫТА" : "";
                    statusMessageUntil = now + 500;
                }
            }
            case KeyEvent.VK_EQUALS -> {
                // With the map open, = and - zoom between 1 and 4 in ×1.2 steps; otherwise they
                // change the master volume by 5 points.
                if (mapOpen) mapZoom = Math.min(4.0, mapZoom * 1.2);
                else {
                    soundEngine.adjustMasterVolume(0.05);
                    statusMessage = String.format("ГРОМКОСТЬ: %.0f%%", soundEngine.getMasterVolume()*100);
                    statusMessageUntil = now + 800;
                }
            }
            case KeyEvent.VK_MINUS -> {
                if (mapOpen) mapZoom = Math.max(1.0, mapZoom / 1.2);
                else {
                    soundEngine.adjustMasterVolume(-0.05);
                    statusMessage = String.format("ГРОМКОСТЬ: %.0f%%", soundEngine.getMasterVolume()*100);
                    statusMessageUntil = now + 800;
                }
            }
            case KeyEvent.VK_SPACE -> {
                // Space on the surface is a full stop: every drive flag is cleared and the speed
                // zeroed at once, skipping the braking ramp.
                moveForward1 = moveForward2 = moveBack = false;
                turnLeft = turnRight = false;
                currentForwardSpeed = 0;
                statusMessage = "СТОП";
                statusMessageUntil = now + 500;
            }
            case KeyEvent.VK_P -> {
                takeScreenshot();
            }
            case KeyEvent.VK_E -> {
                // ChemCam — лазерный анализ породы
                if (chemcamAnalysisStart > 0) {
                    statusMessage = "CHEMCAM: АНАЛИЗ УЖЕ ИДЁТ";
                    statusMessageUntil = now + 800;
                } else if (Math.abs(effectiveSpeed) > 0.05) {
                    statusMessage = "CHEMCAM: ОСТАНОВИТЕСЬ";
                    statusMessageUntil = now + 1000;
                } else {
                    startChemcamAnalysis(now);
                }
            }
            case KeyEvent.VK_B -> {
                // Бур — развернуть / запустить бурение
                if (!drillDeployed) {
                    // The first B press only deploys the arm; later presses start an analysis once
                    // updateDrill has brought the arm to 0.95.
                    drillDeployed = true;
                    statusMessage = "БУР: РАЗВЁРТЫВАНИЕ...";
                    statusMessageUntil = now + 2000;
                    soundEngine.triggerDeployServo();
                } else if (drillAnalysisStart > 0) {
                    statusMessage = "БУР: АНАЛИЗ УЖЕ ИДЁТ";
                    statusMessageUntil = now + 800;
                } else if (Math.abs(effectiveSpeed) > 0.05) {
                    statusMessage = "БУР: ОСТАНОВИТЕСЬ";
                    statusMessageUntil = now + 1000;
                } else {
                    startDrillAnalysis(now);
                }
            }
            case KeyEvent.VK_V -> {
                soundEngine.toggle();
                statusMessage = soundEngine.enabled ? "ЗВУК ВКЛ" : "ЗВУК ВЫКЛ";
                statusMessageUntil = now + 800;
            }
        }
    }
    @Override public void keyReleased(KeyEvent e) {
        // Only releasing the key held in lastKeyPressed clears it; this is what turns the descent
        // engines off when space is let go.
        if (e.getKeyCode() == lastKeyPressed) lastKeyPressed = 0;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_W -> { moveForward1 = false; moveForward2 = false; }
            case KeyEvent.VK_S -> moveBack = false;
            case KeyEvent.VK_A -> turnLeft = false;
            case KeyEvent.VK_D -> turnRight = false;
        }
    }
    @Override public void keyTyped(KeyEvent e) {}

    // =========================================================
    // ГЛАВНАЯ ТОЧКА ВХОДА — отдельное окно размером с экран
    // =========================================================
    public static void main(String[] args) {
        // ОПТИМИЗАЦИИ Java2D: hardware acceleration
        System.setProperty("sun.java2d.opengl", "true");
        // Both properties are set before any window is created, since Java2D reads them when its
        // pipeline starts.
        System.setProperty("sun.java2d.noddraw", "false");

        // Window setup and the simulation's construction run on the event thread, where the
        // simulation's timer later fires.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("CURIOSITY // MARS SCIENCE LABORATORY 2012");
            frame.setUndecorated(true);
            frame.setResizable(false);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setBackground(Color.BLACK);

            CuriosityRover sim = new CuriosityRover();
            frame.add(sim);

            // Полноэкранный режим: выбираем режим 32 бит / ≥60 Гц с наибольшей площадью
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            DisplayMode originalMode = gd.getDisplayMode();

            DisplayMode[] modes = gd.getDisplayModes();
            DisplayMode bestMode = originalMode;
            // Picks the largest 32-bit mode at 60 Hz or more, starting from the current mode; a
            // mode of equal area does not replace it.
            for (DisplayMode m : modes) {
                if (m.getBitDepth() == 32 && m.getRefreshRate() >= 60) {
                    long area = (long) m.getWidth() * m.getHeight();
                    long bestArea = (long) bestMode.getWidth() * bestMode.getHeight();
                    if (area > bestArea) bestMode = m;
                }
            }

            boolean fullScreenSet = false;
            if (gd.isFullScreenSupported()) {
                try {
                    // The display mode changes only if a larger mode was found.
                    if (bestMode != originalMode) gd.setDisplayMode(bestMode);
                    gd.setFullScreenWindow(frame);
                    fullScreenSet = true;
                } catch (Exception ex) {
                    // Не удалось — возвращаем исходный режим и выходим из fullscreen
                    try { gd.setDisplayMode(originalMode); } catch (Exception ignored) {}
                    gd.setFullScreenWindow(null);
                    fullScreenSet = false;
                }
            }

            // Fallback: maximize if fullscreen wasn't entered cleanly.
            if (!fullScreenSet) {
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                frame.setVisible(true);
            }

            // ============ ESC LISTENERS — весь путь в одном месте ============
            // Проверяем что sim получил focus, иначе ESC никогда не дойдёт
            sim.requestFocusInWindow();
            // Focus is requested again after pending events, since a request made before the
            // window is showing may not take effect.
            SwingUtilities.invokeLater(sim::requestFocusInWindow);

            // Финальная копия флага для анонимных классов
            final boolean wasFullScreen = fullScreenSet;

            // 1. WindowAdapter — основной путь закрытия окна
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) { shutdown(sim, frame, gd, originalMode, wasFullScreen); }
                @Override
                public void windowClosed(WindowEvent e) { shutdown(sim, frame, gd, originalMode, wasFullScreen); }
            });

            // 2. ShutdownHook — catch-all при любом выходе (SIGTERM, Ctrl+C)
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // On JVM exit, the hook stops the render and audio loops and zeroes the sound
                // targets.
                sim.running = false;
                sim.soundEngine.running = false;
                try { sim.soundEngine.setParams(0,0,0,0,0,0,false,0); } catch (Exception e) {}
            }));

            // 3. Двойной ESC (в пределах 800 мс) — выход
            sim.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        // Two Escape presses less than 800 ms apart exit; lastEscPress is updated
                        // on every press, so each new press is timed against the one before it.
                        if (System.currentTimeMillis() - lastEscPress < 800) {
                            shutdown(sim, frame, gd, originalMode, wasFullScreen);
                        }
                        lastEscPress = System.currentTimeMillis();
                    }
                }
            });
        });
    }

    // Двойной ESC — для аварийного выхода
    private static long lastEscPress = 0;

    // ЕДИНЫЙ EXIT POINT — останавливает потоки, восстанавливает экран, завершает процесс
    private static void shutdown(CuriosityRover sim, JFrame frame,
                                  GraphicsDevice gd, DisplayMode originalMode, boolean wasFullScreen) {
        // 1. Останавливаем все потоки и таймер
        if (sim != null) {
            // Stops the loops and the timer first, then leaves full screen and restores the
            // original mode, disposes the frame, and exits 300 ms later from a separate thread.
            sim.running = false;
            if (sim.soundEngine != null) {
                sim.soundEngine.running = false;
                try {
                    sim.soundEngine.setParams(0,0,0,0,0,0,false,0);
                    // A master volume of zero silences the next block even before the audio loop
                    // notices that running is false.
                    sim.soundEngine.setMasterVolume(0);
                } catch (Exception ignored) {}
            }
            try { sim.timer.stop(); } catch (Exception ignored) {}
        }
        // 2. Выходим из fullscreen и возвращаем исходный режим экрана
        if (gd != null) {
            try {
                if (gd.getFullScreenWindow() != null) gd.setFullScreenWindow(null);
                // Восстанавливаем original mode только если режим поменялся
                if (wasFullScreen && originalMode != null && gd.getDisplayMode() != originalMode) {
                    gd.setDisplayMode(originalMode);
                }
            } catch (Exception ignored) {}
        }
        // 3. Закрываем окно
        if (frame != null) frame.dispose();
        // 4. Даём небольшой таймаут для flush
        new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            System.exit(0);
        }).start();
    }
}
