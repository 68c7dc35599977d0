package indi.etern.musichud.client.dto;

import java.time.Duration;

/// One timed lyric line: shown from its start time until the next line's.
public record LyricLine(Duration startTime, String text) {
}
