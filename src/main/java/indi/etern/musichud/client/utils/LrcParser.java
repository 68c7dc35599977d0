/*
 * Turns LRC text into a time-sorted list of LyricLine records in one pass. Each line is first
 * checked for an offset tag. Otherwise its leading time tags are collected, and one LyricLine is
 * made per tag with the remaining text. The last offset seen is applied to every line afterwards,
 * clamped at zero, and the list is then stably sorted.
 */
package indi.etern.musichud.client.utils;

import indi.etern.musichud.client.dto.LyricLine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Reads LRC text, the lyric format the server sends with each track.
public final class LrcParser {
    /** [mm:ss], [mm:ss.f…] or [mm:ss:f…]; the fraction may have one to three digits. */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    /**
     * Matched against the whole stripped line, so an offset tag sharing a line with other text is
     * ignored. Digits beyond the long range make parseLong throw.
     */
    private static final Pattern OFFSET_TAG = Pattern.compile("^\\[offset:\\s*([+-]?\\d+)\\s*]$", Pattern.CASE_INSENSITIVE);

    private LrcParser() {
    }

    /**
     * One line for each time tag, sorted by time (lines with equal times keep their order). A
     * line may carry several tags when the same words come back. Metadata tags ([ti:], [ar:]…)
     * and untimed lines are skipped; [offset:ms] moves every line earlier by that much, as LRC
     * players do.
     */
    public static List<LyricLine> parse(String lrc) {
        List<LyricLine> lines = new ArrayList<>();
        // Null gives an empty list, and so does text with no time tags.
        if (lrc == null) return lines;
        long offsetMillis = 0;
        // \R splits on any line break: \n, \r\n or \r.
        for (String raw : lrc.split("\\R")) {
            String line = raw.strip();
            Matcher offset = OFFSET_TAG.matcher(line);
            if (offset.matches()) {
                // A later offset tag replaces an earlier one, and the last one applies to all
                // lines, including those before it.
                offsetMillis = Long.parseLong(offset.group(1));
                continue;
            }
            Matcher tag = TIME_TAG.matcher(line);
            List<Long> times = new ArrayList<>();
            int textStart = 0;
            // Tags are only read at the start, so a bracket inside the words stays text.
            while (tag.find(textStart) && tag.start() == textStart) {
                times.add(toMillis(tag));
                textStart = tag.end();
            }
            // A line made only of tags gives lines with empty text; a line with no leading tag
            // adds nothing.
            String text = line.substring(textStart).strip();
            for (long time : times) lines.add(new LyricLine(Duration.ofMillis(time), text));
        }
        long shift = offsetMillis;
        if (shift != 0) {
            // A positive offset moves lines earlier: offset 500 turns 12500 into 12000, and a 200
            // ms line is clamped to 0. A negative offset moves lines later.
            lines.replaceAll(l -> new LyricLine(Duration.ofMillis(Math.max(0, l.startTime().toMillis() - shift)), l.text()));
        }
        // List.sort is stable, which keeps equal times in their input order.
        lines.sort(Comparator.comparing(LyricLine::startTime));
        return lines;
    }

    private static long toMillis(Matcher tag) {
        // Seconds are not capped at 59. [01:05.25] gives 60000 + 5000 + 25 × 10 = 65250.
        long millis = Long.parseLong(tag.group(1)) * 60_000 + Long.parseLong(tag.group(2)) * 1_000;
        String fraction = tag.group(3);
        if (fraction != null) {
            // ".5" is half a second and ".05" a twentieth: the digits are a decimal fraction.
            millis += Long.parseLong(fraction) * (long) Math.pow(10, 3 - fraction.length());
        }
        return millis;
    }
}
