/*
 * Checks how LrcParser.parse turns LRC text into timed lines.
 */
package indi.etern.musichud.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import indi.etern.musichud.client.dto.LyricLine;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class LrcParserTest {
    @Test
    void aLineWithSeveralTimesComesBackAtEachAndMetadataIsSkipped() {
        // Fractions count by their digits: .5 is 500 ms, .10 is 100 ms and .05 is 50 ms. Results
        // come back sorted by time.
        List<LyricLine> lines = LrcParser.parse("[ti:Song]\n[ar:Someone]\n[00:02.5][00:00.10]Again\r\n"
                + "[00:01.05]Middle [not a tag]\nuntimed words\n");
        assertEquals(List.of(line(100, "Again"), line(1050, "Middle [not a tag]"), line(2500, "Again")), lines);
    }

    @Test
    void offsetMovesEveryLineEarlier() {
        // +500 subtracts 500 ms: 1000 gives 500, and 200 stops at 0 rather than going negative.
        assertEquals(List.of(line(0, "b"), line(500, "a")),
                LrcParser.parse("[offset:+500]\n[00:01.00]a\n[00:00.20]b"));
    }

    private static LyricLine line(long millis, String text) {
        return new LyricLine(Duration.ofMillis(millis), text);
    }
}
