/*
 * Checks HudPresenter's pure helpers: linesAt picks the current and the next lyric line for a
 * played position, and formatTime renders a played duration.
 */
package indi.etern.musichud.client.ui.hud.presentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import indi.etern.musichud.client.dto.LyricLine;
import indi.etern.musichud.client.ui.hud.renderer.ScrollingLyricLineRenderer.Line;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/// The lyric lines the HUD gets for a played position, and the play time's format.
class HudPresenterTest {
    private static final List<LyricLine> LYRICS = List.of(
            new LyricLine(Duration.ofMillis(500), "A tone begins"),
            new LyricLine(Duration.ofMillis(1000), "It goes on"),
            new LyricLine(Duration.ofMillis(1500), "Halfway there"));

    @Test
    void theLineSungAndTheNextForAPosition() {
        // A Line holds its text, its start and its length in ms; the length is the gap to the next
        // line's start, here 1000 - 500 = 500.
        Line first = new Line("A tone begins", 500, 500);
        Line second = new Line("It goes on", 1000, 500);
        // The last line lasts until the track ends.
        Line last = new Line("Halfway there", 1500, 1000);
        // Before the first line there is no current one; at 1499 the second line still runs, and
        // at 2400 the last line has no successor.
        assertArrayEquals(new Line[]{null, first}, HudPresenter.linesAt(LYRICS, 0, 2500));
        assertArrayEquals(new Line[]{first, second}, HudPresenter.linesAt(LYRICS, 500, 2500));
        assertArrayEquals(new Line[]{second, last}, HudPresenter.linesAt(LYRICS, 1499, 2500));
        assertArrayEquals(new Line[]{last, null}, HudPresenter.linesAt(LYRICS, 2400, 2500));
    }

    @Test
    void playTimeIsMinutesAndSeconds() {
        // Seconds are cut, not rounded (7999 ms gives 0:07), and minutes do not roll over into
        // hours (3665 s gives 61:05).
        assertEquals("0:07", HudPresenter.formatTime(Duration.ofMillis(7999)));
        assertEquals("61:05", HudPresenter.formatTime(Duration.ofSeconds(3665)));
    }
}
