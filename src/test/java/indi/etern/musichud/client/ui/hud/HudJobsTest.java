/*
 * Renders the music HUD in the running game and checks it through the lines each frame records:
 * draw calls with their positions, GUI poses and text. Tests join with a track served by the
 * in-process MusicServer and run frames until the title and artists appear. The positions parsed
 * from those lines are compared with a HudLayouts built separately from ClientConfig. configure
 * changes the shared config and has HudScene redo its layout and style; after each test, restore
 * puts the settings back, clears refused GPU labels and resets the server. The last tests check
 * SceneRenderData fallback and TextRenderer measurement without a frame.
 */
package indi.etern.musichud.client.ui.hud;

import static indi.etern.musichud.TestGame.frameDraws;
import static indi.etern.musichud.TestGame.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.frontend.FrontendGpuDevice;

import example.server.MusicServer;

import indi.etern.musichud.client.ui.hud.metadata.BackgroundData;
import indi.etern.musichud.client.ui.hud.metadata.SceneRenderData;
import indi.etern.musichud.client.ui.hud.presentation.HudLayouts;
import indi.etern.musichud.client.ui.hud.renderer.TextRenderer;
import indi.etern.musichud.client.ui.hud.scene.HudScene;
import indi.etern.musichud.client.ui.render.HorizontalAlign;
import indi.etern.musichud.client.ui.render.RenderRuntime;
import indi.etern.musichud.client.ui.render.SceneStyle;
import indi.etern.musichud.client.ui.render.VerticalAlign;
import indi.etern.musichud.client.utils.ui.Transitionable;
import indi.etern.musichud.interfaces.ClientConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/// The HUD as the game draws it: a world joined, a track playing, frames run; what the frame's GUI
/// recorded is checked against where HudLayouts puts each item for the configured size and place.
class HudJobsTest {
    /**
     * Captures the x and y after " at " in a recorded draw line; signs and decimals are allowed.
     */
    private static final Pattern AT = Pattern.compile(" at (-?[\\d.]+),(-?[\\d.]+)");
    /**
     * Matches a pose whose off-diagonal entries are zero and captures its translation x and y
     * after the "+".
     */
    private static final Pattern POSE = Pattern.compile("\\[pose [-\\d.]+,0,0,[-\\d.]+ \\+(-?[\\d.]+),(-?[\\d.]+)]");
    /**
     * Captures the quoted text of a gradient text element.
     */
    private static final Pattern TEXT = Pattern.compile("element GradientTextRenderState \"([^\"]*)\"");
    private static Minecraft minecraft;
    private static MusicServer server;
    private final ClientConfig config = ClientConfig.getInstance();

    @BeforeAll
    static void boot() {
        minecraft = Minecraft.boot(new File("target/test-game"));
        server = MusicServer.getInstance();
    }

    @AfterEach
    void restore() {
        // A label refused in one test would keep GPU allocations failing in the next.
        FrontendGpuDevice.REFUSED_LABELS.clear();
        // Restores every value these tests change, through configure so the scene lays out again.
        configure(c -> {
            c.setEnableHud(true);
            c.setHudWidth(200f);
            c.setHudHeight(52f);
            c.setHudOffsetX(8f);
            c.setHudHorizontalPosition("LEFT");
        });
        minecraft.leave();
        server.reset();
    }

    @Test
    void hudShowsTheTrackWhereTheLayoutPutsIt() throws Exception {
        playAndJoin();
        // The expected layout depends on the play time's measured width, which is taken from the
        // text the frame drew.
        HudLayouts layout = expectedLayout(playTimeWidth());

        // Element targets cover whole GUI units around their box.
        assertNear(line("blit music_hud:scene/albumimagerenderer"), layout.getImageStyle());
        assertNear(line("blit music_hud:scene/progressrenderer"), layout.getProgressStyle());
        assertAt(text("tone-x4"), layout.getTitleStyle());
        assertAt(text("Example · Examples"), layout.getArtistsStyle());
        // Only the start of the play time is matched because the seconds change while the track
        // plays.
        assertAt(line("\"0:0"), layout.getPlayTimeStyle());
        // The head and the status are drawn under a pose, so their place is the pose translation,
        // not the draw's own x,y; the head blit itself is at 0,0.
        assertPosedAt(line("blit minecraft:textures/entity/player/wide/steve.png at 0,0 8x8 from 8,8"), layout.getHeadStyle());
        assertPosedAt(line("fill "), layout.getStatusStyle());
        // Lyric lines are drawn in the lyrics slot: the one sung now and the next, dimmer.
        List<String> lyricLines = List.of("A tone begins", "It goes on", "Halfway there");
        SceneStyle.AbsolutePosition lyrics = layout.getLyricsStyle().calcAbsolutePosition();
        // Only text lines from the lyric file are taken, so title and artist text are not checked
        // here.
        List<String> drawn = frame().stream().filter(l -> TEXT.matcher(l).find()
                && lyricLines.contains(textOf(l))).toList();
        assertFalse(drawn.isEmpty(), "no lyric line drawn");
        for (String l : drawn) {
            float[] at = at(AT, l);
            // x must match the slot exactly; y may range from 10 units above the slot's top down
            // to its bottom.
            assertEquals(lyrics.x(), at[0], 0.01f);
            assertTrue(at[1] >= lyrics.y() - 10 && at[1] <= lyrics.y() + layout.getLyricsStyle().getHeight(), l);
        }
    }

    @Test
    void turningTheHudOffHidesItAndOnShowsIt() throws Exception {
        playAndJoin();
        configure(c -> c.setEnableHud(false));
        // Frames run for 400 ms before the check, so the change has several frames to take effect.
        runFor(400);
        assertTrue(frame().stream().noneMatch(l -> l.contains("music_hud:scene/")), "HUD still drawn");
        configure(c -> c.setEnableHud(true));
        // This runUntil does not assert, so the check after it reports the failure.
        runUntil(() -> hasText("tone-x4"));
        assertTrue(hasText("tone-x4"));
    }

    @Test
    void changingSizeAndPositionMovesIt() throws Exception {
        playAndJoin();
        configure(c -> {
            c.setHudWidth(260f);
            c.setHudHorizontalPosition("RIGHT");
        });
        minecraft.runFrame();
        // Right-aligned with offset 8, the left edge is GUI width - 8 - 260; for example, a GUI
        // width of 427 gives x 159. The line must also show y 8 and the unchanged height 52.
        int right = minecraft.getWindow().getGuiScaledWidth() - 8;
        assertTrue(line("blit music_hud:scene/backgroundrenderer").contains(" at " + (right - 260) + ",8 260x52"));
        assertAt(text("tone-x4"), expectedLayout(playTimeWidth()).getTitleStyle());
    }

    @Test
    void backgroundRunsItsPassesAndFallsBackToSolidWhenTheyFail() throws Exception {
        playAndJoin();
        // Once the cover has faded in, the fluid is made from it over the captured scene.
        List<String> draws = frameDraws();
        // Up to five seconds of frames, until the cover-layer pass appears; each frameDraws call
        // runs a frame and returns its pass labels.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!draws.contains("music_hud:pipeline/scene_cover_layers_rgba16f") && System.nanoTime() < end) {
            draws = frameDraws();
        }
        assertTrue(draws.contains("music_hud:pipeline/scene_capture"), draws.toString());
        assertTrue(draws.contains("music_hud:pipeline/scene_cover_layers_rgba16f"), draws.toString());
        assertTrue(draws.contains("music_hud:pipeline/scene_cover_overlay"), draws.toString());
        assertTrue(draws.contains("music_hud:pipeline/fluid_background"), draws.toString());

        // Without memory for the backdrop (a new size needs a new one), the solid background is drawn.
        FrontendGpuDevice.REFUSED_LABELS.add("MusicHud backdrop");
        // Height 60 differs from the 52 the backdrop was made for, so the next frame must allocate
        // a new one and is refused.
        configure(c -> c.setHudHeight(60f));
        draws = frameDraws();
        assertTrue(draws.contains("music_hud:pipeline/solid_background"), draws.toString());
        assertFalse(draws.contains("music_hud:pipeline/fluid_background"), draws.toString());
    }

    /**
     * The stats line is logged at the frame's end, after the element passes the frame deferred,
     * so it counts all the passes the frame drew; the uniform writes are timed.
     */
    @Test
    void renderStatsLineCountsTheFramesPasses() throws Exception {
        playAndJoin();
        List<String> lines = new CopyOnWriteArrayList<>();
        // Collects every formatted message logged by the RenderRuntime logger.
        Appender appender = new AbstractAppender("stats", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        Logger logger = (Logger) LogManager.getLogger(RenderRuntime.class);
        // The logger's level is saved and put back in finally, so INFO does not stay on for other
        // tests.
        Level level = logger.getLevel();
        logger.addAppender(appender);
        logger.setLevel(Level.INFO);
        config.setDebugLogRenderStats(true);
        try {
            // A line every 5 s, the first 5 s after logging is switched on.
            int drawn = 0;
            // Ten seconds covers the first line at 5 s; drawn keeps the pass count of the last
            // frame run, the one whose end logged the line.
            long end = System.nanoTime() + 10_000_000_000L;
            while (lines.stream().noneMatch(l -> l.startsWith("[RenderStats]")) && System.nanoTime() < end) {
                drawn = frameDraws().size();
            }
            String line = lines.stream().filter(l -> l.startsWith("[RenderStats]")).findFirst().orElseThrow();
            // group 1 is the pass count; group 2 is the number after the slash in the uniforms
            // field, the count of uniform writes.
            Matcher stats = Pattern.compile("passes=(\\d+) .* uniforms=\\d+us/(\\d+) ").matcher(line);
            assertTrue(stats.find(), line);
            assertTrue(drawn > 0);
            assertEquals(drawn, Integer.parseInt(stats.group(1)), line);
            assertTrue(Integer.parseInt(stats.group(2)) > 0, line);
        } finally {
            config.setDebugLogRenderStats(false);
            logger.removeAppender(appender);
            logger.setLevel(level);
        }
    }

    /** The cover has no transition of its own and shows the HUD's background one. */
    @Test
    void renderDataFallsBackToTheFallbacksTransition() {
        SceneRenderData base = new SceneRenderData(new SceneStyle(0, 0, 10, 10, 0));
        SceneRenderData cover = new SceneRenderData(new SceneStyle(0, 0, 5, 5, 0));
        // With no fallback and no transition of its own, the getter returns null.
        assertNull(cover.getTransitionableBackground());
        Transitionable<BackgroundData> shared = new Transitionable<>(BackgroundData.NONE, 100);
        base.setTransitionableBackground(shared);
        cover.setFallback(base);
        // The same instance the base holds, not a copy.
        assertSame(shared, cover.getTransitionableBackground());
        Transitionable<BackgroundData> own = new Transitionable<>(BackgroundData.NONE, 100);
        cover.setTransitionableBackground(own);
        // Once set, its own transition takes priority over the fallback's.
        assertSame(own, cover.getTransitionableBackground());
    }

    /** Text is measured at the size it is drawn: the font's 9-unit line scaled to the text size. */
    @Test
    void textWidthFollowsTheTextSize() {
        TextRenderer text = new TextRenderer();
        text.setText("0:01 / 0:02");
        // Worked: 66 units at size 9, and at half the size, 4.5, half that, 33, so the width
        // scales linearly with size.
        assertEquals(66f, text.measureDisplayWidth(9f), 1e-4f);
        assertEquals(33f, text.measureDisplayWidth(4.5f), 1e-4f);
    }

    /** A track of four tones in a row (10 s), so it plays through each test. */
    private void playAndJoin() throws Exception {
        byte[] tone = Files.readAllBytes(resource("/tone.mp3"));
        Path audio = Files.createTempDirectory("hud").resolve("tone-x4.mp3");
        // Creates or empties the file before the four copies of the tone are appended.
        Files.write(audio, new byte[0]);
        for (int i = 0; i < 4; i++) {
            Files.write(audio, tone, StandardOpenOption.APPEND);
        }
        server.addTrack(audio, resource("/cover.png"), resource("/tone.lrc"), "Steve");
        minecraft.join("Steve");
        minecraft.runFrame();
        // This runUntil does not assert, so a timeout shows up only as a later lookup failing.
        runUntil(() -> hasText("tone-x4") && hasText("Example · Examples"));
    }

    private void configure(Consumer<ClientConfig> change) {
        change.accept(config);
        // The layout is rebuilt from config before the style is refreshed; tests expect the next
        // frame to show the change.
        HudScene.getInstance().updateLayoutFromConfig();
        HudScene.getInstance().refreshStyle();
    }

    private HudLayouts expectedLayout(float playTimeWidth) {
        // Built from the same config values the scene reads, then arranged with both flags true
        // and the measured play-time width.
        HudLayouts layout = HudLayouts.create(new SceneStyle(config.getHudOffsetX(), config.getHudOffsetY(),
                config.getHudWidth(), config.getHudHeight(), config.getHudCornerRadius(),
                HorizontalAlign.valueOf(config.getHudHorizontalPosition()),
                VerticalAlign.valueOf(config.getHudVerticalPosition())));
        layout.arrange(true, true, playTimeWidth);
        return layout;
    }

    /** The play time is laid out at its measured width, as the scene does. */
    private float playTimeWidth() {
        TextRenderer text = new TextRenderer();
        text.setText(textOf(line("\"0:0")));
        float base = config.getHudHeight();
        // Worked: height 52 gives padding max(5.2, 3) = 5.2, so unit = max((52 - 10.4) / 32, 1) =
        // 1.3, and the text is measured at size 7.15.
        float unit = Math.max((base - 2 * Math.max(base / 10f, 3f)) / 32f, 1f);
        return text.measureDisplayWidth(unit * 5.5f);
    }

    private static void assertNear(String line, SceneStyle style) {
        float[] at = at(AT, line);
        SceneStyle.AbsolutePosition expected = style.calcAbsolutePosition();
        // A tolerance of 1 because element targets snap to whole GUI units.
        assertEquals(expected.x(), at[0], 1f, line);
        assertEquals(expected.y(), at[1], 1f, line);
    }

    private static void assertAt(String line, SceneStyle style) {
        assertAt(at(AT, line), style, line);
    }

    private static void assertPosedAt(String line, SceneStyle style) {
        assertAt(at(POSE, line), style, line);
    }

    private static void assertAt(float[] at, SceneStyle style, String line) {
        SceneStyle.AbsolutePosition expected = style.calcAbsolutePosition();
        // Text and posed items must match within 0.01.
        assertEquals(expected.x(), at[0], 0.01f, line);
        assertEquals(expected.y(), at[1], 0.01f, line);
    }

    private static float[] at(Pattern pattern, String line) {
        Matcher matcher = pattern.matcher(line);
        // Fails with the line itself as the message when the pattern is not found.
        assertTrue(matcher.find(), line);
        return new float[]{Float.parseFloat(matcher.group(1)), Float.parseFloat(matcher.group(2))};
    }

    private static String textOf(String line) {
        Matcher matcher = TEXT.matcher(line);
        assertTrue(matcher.find(), line);
        return matcher.group(1);
    }

    private static List<String> frame() {
        return minecraft.lastFrame().recorded();
    }

    private static String line(String part) {
        // The first recorded line containing part; on failure the message lists the whole frame so
        // it shows what was drawn.
        return frame().stream().filter(l -> l.contains(part)).findFirst()
                .orElseThrow(() -> new AssertionError("nothing drawn with " + part + " in " + frame()));
    }

    private static String text(String text) {
        return line("GradientTextRenderState \"" + text + "\"");
    }

    private static boolean hasText(String text) {
        // Before the first frame, lastFrame is null, which counts as not drawn.
        return minecraft.lastFrame() != null && frame().stream().anyMatch(l -> l.contains("\"" + text + "\""));
    }

    private static void runFor(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        // Used with 400 ms, well under runUntil's five-second limit, so it always runs the full
        // time.
        runUntil(() -> System.nanoTime() > end);
    }

    private static void runUntil(BooleanSupplier done) {
        // Times out without failing; callers check the result themselves.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            minecraft.runFrame();
            // No sleep between frames, only a spin hint.
            Thread.onSpinWait();
        }
    }
}
