/*
 * Builds one mono 48 kHz stream from up to two sources. Each chunk's capture time places its audio
 * on a shared nanosecond timeline. Each source keeps its four newest decoded windows. accept adds
 * a window, then emits up to four 2048-frame blocks starting at nextNanos. A block is emitted only
 * when every source has audio past its end. Each output frame linearly interpolates every source
 * at that time, sums them and clamps the sum. Timing statistics are updated for each emitted
 * block.
 */
package indi.etern.musichud.client.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Resamples the current and pending PCM sources onto one shared 48 kHz clock and mixes them into
 * mono float blocks. A block is only emitted once every active source covers it, and the signed sum
 * is hard-limited once.
 */
final class PlaybackSpectrumMixer {
	static final int RATE = 48_000;
	static final int CAPTURE_FRAMES = 4_096;
	private static final int FRAMES = 2_048;
	/**
	 * About 20833.33 ns per output frame.
	 */
	private static final double STEP_NANOS = 1_000_000_000.0 / RATE;
	private final LongSupplier clock;
	private final Map<Long, Source> sources = new LinkedHashMap<>();
	/**
	 * NaN means no timeline yet; the next accepted chunk's capture time starts it.
	 */
	private double nextNanos = Double.NaN;
	private long mixedBlocks, missingSamples, contentStartNanos, contentEndNanos, assemblyNanos;
	private long minimumEndLeadNanos = Long.MAX_VALUE, maximumEndLeadNanos = Long.MIN_VALUE;

	PlaybackSpectrumMixer() {
		this(System::nanoTime);
	}

	PlaybackSpectrumMixer(LongSupplier clock) {
		this.clock = Objects.requireNonNull(clock);
	}

	/** Keeps only the given sources; at most two (current and pending) are allowed. */
	void retain(Set<Long> active) {
		if (active.size() > 2)
			throw new IllegalArgumentException("At most current and pending sources");
		// Drops sources that are no longer listed and adds empty entries for new ids.
		sources.keySet().retainAll(active);
		for (long source : active) sources.computeIfAbsent(source, ignored -> new Source());
		if (sources.isEmpty())
			nextNanos = Double.NaN;
	}

	void clear() {
		sources.clear();
		nextNanos = Double.NaN;
	}

	void accept(long source, PcmChunk chunk, Consumer<PcmChunk> output) {
		Source state = sources.get(source);
		// Chunks with no capture time (0) cannot be placed on the timeline, so they are skipped.
		if (state == null || chunk == null || chunk.captureNanos() == 0L)
			return;
		float[] mono = PlaybackSpectrum.decodeMono(chunk, CAPTURE_FRAMES);
		if (mono == null || mono.length == 0)
			return;
		// A chunk that starts before the source's newest window is out of order and is dropped.
		if (!state.windows.isEmpty() && chunk.captureNanos() < state.windows.getLast().start)
			return;
		state.windows.addLast(new Window(chunk.captureNanos(), chunk.sampleRate(), mono));
		while (state.windows.size() > 4) state.windows.removeFirst();
		if (Double.isNaN(state.firstNanos))
			state.firstNanos = chunk.captureNanos();
		if (Double.isNaN(nextNanos))
			nextNanos = chunk.captureNanos();
		// earliest is the latest of the sources' oldest window starts. A timeline more than 250 ms
		// behind it jumps forward, skipping audio that can no longer be rebuilt.
		double earliest = sources.values().stream().filter(s -> !s.windows.isEmpty())
				.mapToDouble(s -> s.windows.getFirst().start).max().orElse(nextNanos);
		if (nextNanos < earliest - 250_000_000.0) nextNanos = earliest;
		for (int block = 0; block < 4; block++) {
			// Time of the block's last frame, about 42.65 ms after its first.
			double end = nextNanos + (FRAMES - 1) * STEP_NANOS;
			// A block waits until every source has a newer window starting at or after the block's
			// end.
			double realtimeHorizon = sources.values().stream().filter(s -> !s.windows.isEmpty())
					.mapToDouble(s -> s.windows.getLast().start).min().orElse(Double.NEGATIVE_INFINITY);
			if (end > realtimeHorizon)
				return;
			// An empty source, or one whose newest window ends before the block does, also holds
			// the block back.
			if (sources.values().stream().anyMatch(s -> s.windows.isEmpty() || s.windows.getLast().end() < end))
				return;
			ByteBuffer mixed = ByteBuffer.allocate(FRAMES * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
			for (int frame = 0; frame < FRAMES; frame++) {
				double time = nextNanos + frame * STEP_NANOS;
				float value = 0;
				for (Source entry : sources.values()) {
					// NaN means no window covers this time; it is counted and adds nothing to the
					// sum.
					float sample = entry.sample(time);
					if (Float.isNaN(sample))
						missingSamples++;
					else
						value += sample;
				}
				mixed.putFloat(Math.clamp(value, -1f, 1f));
			}
			contentStartNanos = Math.round(nextNanos);
			contentEndNanos = Math.round(end);
			assemblyNanos = clock.getAsLong();
			long endLead = contentEndNanos - assemblyNanos;
			minimumEndLeadNanos = Math.min(minimumEndLeadNanos, endLead);
			maximumEndLeadNanos = Math.max(maximumEndLeadNanos, endLead);
			// The block goes out as mono float32 stamped with its start time, with no stream
			// cursor.
			output.accept(new PcmChunk(mixed.flip(), 0x10010, RATE, -1L, 1f, (long) nextNanos));
			mixedBlocks++;
			// Moves forward exactly one block, so consecutive blocks join without gaps.
			nextNanos += FRAMES * STEP_NANOS;
		}
	}

	long contentStartNanos() {
		return contentStartNanos;
	}

	long contentEndNanos() {
		return contentEndNanos;
	}

	long assemblyNanos() {
		return assemblyNanos;
	}

	/// The content end relative to the clock when assembly completed. Positive values lie in the
	/// future, negative values mean the block was assembled after its content had ended. There is
	/// no clamp.
	long minimumEndLeadNanos() {
		return mixedBlocks == 0 ? 0 : minimumEndLeadNanos;
	}

	long maximumEndLeadNanos() {
		return mixedBlocks == 0 ? 0 : maximumEndLeadNanos;
	}

	long mixedBlocks() {
		return mixedBlocks;
	}

	long missingSamples() {
		return missingSamples;
	}

	private static final class Source {
		final ArrayDeque<Window> windows = new ArrayDeque<>();
		double firstNanos = Double.NaN;

		float sample(double nanos) {
			// Before a source's first audio it adds silence, not a missing sample.
			if (nanos < firstNanos)
				return 0f;
			// Searches newest first, so where windows overlap the newest one wins.
			for (Iterator<Window> iterator = windows.descendingIterator(); iterator.hasNext(); ) {
				Window window = iterator.next();
				double position = (nanos - window.start) * window.rate / 1_000_000_000.0;
				if (position < 0.0 || position >= window.samples.length)
					continue;
				// Linear interpolation; e.g. position 10.25 gives s[10] + 0.25·(s[11]−s[10]). On
				// the last sample both indices point to that sample.
				int first = (int) position, second = Math.min(first + 1, window.samples.length - 1);
				return (float) (window.samples[first] + (window.samples[second] - window.samples[first])
						* (position - first));
			}
			return Float.NaN;
		}
	}

	/** A decoded mono window starting at its capture time; the samples are not copied. */
	private record Window(long start, int rate, float[] samples) {
		double end() {
			// Time of the last sample; 4096 samples at 48 kHz end about 85.31 ms after start.
			return start + (samples.length - 1) * 1_000_000_000.0 / rate;
		}
	}
}
