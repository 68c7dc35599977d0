/*
 * Turns PCM chunks into three smoothed band levels (low, mid, high) for display. accept checks the
 * session token and format, mixes each frame down to mono with the chunk gain, and fills
 * 2048-frame windows. Each full window is handed to the executor, where drain runs an FFT outside
 * the lock and pushes band energies into a four-entry history. snapshot advances a fixed-step
 * smoother over that history at the caller's pace. Generation (changed by session start and stop)
 * and epoch (changed by every input reset) tag each window, so a result from before a reset is
 * dropped.
 */
package indi.etern.musichud.client.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;

/**
 * Turns played PCM into smoothed three-band spectrum snapshots.
 *
 * Input is validated, decoded to mono and coalesced into 2048-frame analysis windows, which are
 * analysed on the supplied executor. Results from a stale generation or epoch are dropped, and
 * violations silence the current generation rather than leaving a stale display.
 */
public final class PlaybackSpectrum {
	/**
	 * Must be a power of two for the radix-2 fft, and it fixes the analysis resolution to rate /
	 * 2048 Hz per bin.
	 */
	public static final int WINDOW_FRAMES = 2048;
	private final Executor executor;
	private final LongSupplier clock;
	/**
	 * generation is the session token, epoch counts input resets, and sequence counts published
	 * analyses.
	 */
	private long generation, epoch, sequence;
	/**
	 * scheduled is true while a drain task is queued or running, so at most one drain runs at a
	 * time.
	 */
	private boolean active, paused, scheduled;
	/**
	 * Holds only the newest full window; a later window replaces one that has not been analysed
	 * yet.
	 */
	private Frame pending;
	private float[] partial = new float[WINDOW_FRAMES];
	private int partialFrames;
	private int inputRate, inputFormat;
	/**
	 * Stream cursors in frames, used only for chunks with a non-negative firstSampleFrame; -1
	 * means no cursor yet.
	 */
	private long previousWindowStart = -1L, consumedThrough = -1L;
	/**
	 * Last four band-energy triples, oldest at index 0 and newest at index 3.
	 */
	private final float[][] history = new float[4][3];
	private final float[] peaks = new float[3], smoothed = new float[3];
	private long tickNanos;
	private double tickAccumulator;
	/**
	 * One smoothing step lasts about 8.3 ms, so the decay rates below do not depend on how often
	 * snapshot is called.
	 */
	private static final double NATIVE_TICK_SECONDS = 0.008333333767950535;
	private SpectrumSnapshot published = SpectrumSnapshot.silence(0, 0);

	public PlaybackSpectrum(Executor executor) {
		this(executor, System::nanoTime);
	}

	public PlaybackSpectrum(Executor executor, LongSupplier clock) {
		this.executor = Objects.requireNonNull(executor);
		this.clock = Objects.requireNonNull(clock);
	}

	/** Tokens never repeat, so an old analysis worker cannot land on a later timeline. */
	public synchronized long beginSession() {
		// The counter only increases, so each returned token differs from every earlier one.
		generation++;
		active = true;
		invalidate();
		return generation;
	}

	public synchronized void stop() {
		generation++;
		active = false;
		invalidate();
	}

	public synchronized void setActive(long token, boolean playing) {
		// Ignores stale tokens and calls that do not change the state, so a repeated call does not
		// wipe the history.
		if (token != generation || active == playing)
			return;
		active = playing;
		invalidate();
	}

	private void resetInput() {
		epoch++;
		pending = null;
		partialFrames = 0;
		consumedThrough = -1L;
		previousWindowStart = -1L;
	}

	private void invalidate() {
		resetInput();
		for (float[] a : history) Arrays.fill(a, 0f);
		Arrays.fill(peaks, 0f);
		Arrays.fill(smoothed, 0f);
		tickNanos = clock.getAsLong();
		tickAccumulator = 0;
		published = SpectrumSnapshot.silence(generation, sequence);
	}

	public void accept(long token, PcmChunk chunk) {
		boolean launch = false;
		synchronized (this) {
			// Chunks from an old session, or arriving while inactive or paused, are dropped before
			// any state changes.
			if (token != generation || !active || paused || chunk == null || chunk.data() == null)
				return;
			Layout layout = Layout.of(chunk.format());
			if (layout == null || chunk.sampleRate() < 1 || chunk.sampleRate() > 768_000)
				return;
			// && binds tighter than ||: a change of rate or format, or a cursor that moves back
			// before the last window start (a seek), resets all state.
			if (inputRate != 0 && (inputRate != chunk.sampleRate() || inputFormat != chunk.format())
					|| chunk.firstSampleFrame() >= 0
					&& previousWindowStart >= 0 && chunk.firstSampleFrame() < previousWindowStart)
				invalidate();
			inputRate = chunk.sampleRate();
			inputFormat = chunk.format();
			ByteBuffer pcm = chunk.data().duplicate().order(ByteOrder.LITTLE_ENDIAN);
			// Anything beyond one window per chunk is ignored, as is a trailing partial frame.
			int frames = Math.min(WINDOW_FRAMES, pcm.remaining() / layout.frameBytes()), start = 0;
			if (chunk.firstSampleFrame() >= 0) {
				// A gap in the cursor discards the partial window, so audio that is not contiguous
				// is never joined into one window.
				if (consumedThrough >= 0 && chunk.firstSampleFrame() > consumedThrough)
					partialFrames = 0;
				// Skips frames that were already consumed. Example: consumedThrough 3000, chunk at
				// 2500 with 1024 frames gives start 500, and consumedThrough becomes 3524.
				start = (int) Math.min(frames, Math.max(0, consumedThrough - chunk.firstSampleFrame()));
				previousWindowStart = chunk.firstSampleFrame();
				consumedThrough = Math.max(consumedThrough, chunk.firstSampleFrame() + frames);
			}
			for (int i = start; i < frames; i++) {
				partial[partialFrames++] = sampleMono(pcm, layout, i, chunk.gain());
				if (partialFrames == WINDOW_FRAMES) {
					// The filled array goes to the worker and a fresh one replaces it, so the two
					// never share a buffer.
					pending = new Frame(token, epoch, clock.getAsLong(), partial, inputRate);
					partial = new float[WINDOW_FRAMES];
					partialFrames = 0;
				}
			}
			if (pending != null && !scheduled) {
				scheduled = true;
				launch = true;
			}
		}
		// execute is called outside the lock. If the executor rejects the task, scheduled is
		// cleared and the display is reset to silence, so it does not freeze on old values.
		if (launch) try { executor.execute(this::drain); } catch (RuntimeException rejected) {
			synchronized (this) {
				scheduled = false;
				invalidate();
			}
		}
	}

	/**
	 * Pauses or resumes input collection. A change drops any partially collected window; repeating
	 * the current value does nothing.
	 */
	public synchronized void setPaused(boolean muted) {
		if (paused != muted) {
			paused = muted;
			// Bumping the epoch also discards any analysis that is running now, not only the
			// partial window.
			resetInput();
		}
	}

	public synchronized SpectrumSnapshot snapshot(boolean muted) {
		// The pause state follows the caller's muted flag on every call.
		setPaused(muted);
		long now = clock.getAsLong();
		if (!active) return SpectrumSnapshot.silence(generation, sequence);
		// Elapsed time is clamped to 0–0.5 s, so a clock that goes backwards adds nothing.
		tickAccumulator += Math.clamp((now - tickNanos) / 1_000_000_000.0, 0, .5);
		tickNanos = now;
		// Runs at most eight steps per call. Example: 50 ms since the last call gives six steps,
		// and the remaining ~0.3 ms carries over.
		for (int ticks = 0; tickAccumulator >= NATIVE_TICK_SECONDS && ticks++ < 8; ) {
			tickAccumulator -= NATIVE_TICK_SECONDS;
			for (int band = 0; band < 3; band++) {
				// The weights sum to 1 and favour the newest entry.
				float weighted = history[0][band] * .1f + history[1][band] * .2f + history[2][band] * .3f + history[3][band] * .4f;
				// Peaks decay per step by 1/50 (low), 1/100 (mid) and 1/1000 (high), then rise at
				// once to a new value.
				peaks[band] -= peaks[band] / (band == 0 ? 50 : band == 1 ? 100 : 1000);
				peaks[band] = Math.max(peaks[band], weighted);
				// Moves halfway toward the peak on each step.
				smoothed[band] += (peaks[band] - smoothed[band]) * .5f;
			}
		}
		// A pathological stall must not run a catch-up loop or preserve unbounded elapsed time.
		if (tickAccumulator >= NATIVE_TICK_SECONDS) tickAccumulator = 0;
		if (published.frames() == 0) return SpectrumSnapshot.silence(generation, sequence);
		// The timestamp comes from the last published analysis; the band values come from the
		// smoother, passed through the shape curve.
		return new SpectrumSnapshot(generation, sequence, published.timestampNanos(), shape(smoothed[0]),
				shape(smoothed[1]), shape(smoothed[2]), inputRate, WINDOW_FRAMES);
	}

	static float[] decodeMono(PcmChunk chunk) {
		return decodeMono(chunk, WINDOW_FRAMES);
	}

	static float[] decodeMono(PcmChunk chunk, int maxFrames) {
		if (chunk == null || chunk.data() == null || chunk.sampleRate() < 1 || chunk.sampleRate() > 768_000)
			return null;
		Layout layout = Layout.of(chunk.format());
		if (layout == null)
			return null;
		ByteBuffer pcm = chunk.data().duplicate().order(ByteOrder.LITTLE_ENDIAN);
		// The frame count is clamped to 0–16384 and to the whole frames available in the buffer.
		int frames = Math.min(Math.clamp(maxFrames, 0, 16_384), pcm.remaining() / layout.frameBytes());
		float[] mono = new float[frames];
		for (int i = 0; i < frames; i++) mono[i] = sampleMono(pcm, layout, i, chunk.gain());
		return mono;
	}

	private static float sampleMono(ByteBuffer pcm, Layout layout, int frame, float gain) {
		float mono = 0;
		for (int channel = 0; channel < layout.channels; channel++) {
			// Uses absolute reads from the current position, so the shared buffer position is
			// never moved. Samples are interleaved by channel.
			int offset = pcm.position() + (frame * layout.channels + channel) * layout.bytes;
			float sample = switch (layout.bytes) {
				// Unsigned 8-bit centred on 128, e.g. 0xFF becomes 127/128 ≈ 0.992.
				case 1 -> ((pcm.get(offset) & 0xFF) - 128) / 128f;
				case 2 -> pcm.getShort(offset) / 32768f;
				default -> pcm.getFloat(offset);
			};
			// Non-finite samples would poison the smoothed spectrum and cannot be clamped, so they
			// count as silence.
			mono += Float.isFinite(sample) ? Math.clamp(sample, -1f, 1f) : 0f;
		}
		// Averages the channels. A negative gain becomes 0, and a non-finite gain mutes the frame.
		return mono / layout.channels * (Float.isFinite(gain) ? Math.max(0f, gain) : 0f);
	}

	private static float shape(float value) {
		float x = Math.clamp(value, 0, 1);
		// Smootherstep 6x⁵−15x⁴+10x³ keeps 0, 0.5 and 1 fixed while flattening both ends.
		return x * x * x * (x * (x * 6 - 15) + 10);
	}

	private void drain() {
		while (true) {
			Frame frame;
			synchronized (this) {
				frame = pending;
				pending = null;
				if (frame == null) {
					// scheduled is cleared under the same lock that accept checks, so a window
					// posted after this point starts a new drain.
					scheduled = false;
					return;
				}
			}
			// The FFT runs outside the lock; a result from a stale generation or epoch is discarded.
			float[] energy = analyze(frame);
			synchronized (this) {
				if (frame.token != generation || frame.epoch != epoch || !active) continue;
				// Shifts the history one slot toward the oldest end before adding the new result.
				for (int i = 0; i < history.length - 1; i++)
					System.arraycopy(history[i + 1], 0, history[i], 0, 3);
				System.arraycopy(energy, 0, history[3], 0, 3);
				published = new SpectrumSnapshot(generation, ++sequence, frame.nanos, energy[0], energy[1],
						energy[2], frame.rate, WINDOW_FRAMES);
			}
		}
	}

	private static float[] analyze(Frame frame) {
		double[] real = new double[WINDOW_FRAMES], imaginary = new double[WINDOW_FRAMES];
		for (int i = 0; i < real.length; i++) real[i] = frame.mono[i];
		fft(real, imaginary);
		// The input is real, so only the first half of the bins is used.
		double[] power = new double[WINDOW_FRAMES / 2];
		double total = 0;
		for (int bin = 0; bin < power.length; bin++) {
			power[bin] = real[bin] * real[bin] + imaginary[bin] * imaginary[bin];
			// Adds the Nyquist bin's power into bin 0, so it still counts toward the total.
			if (bin == 0) power[bin] += real[WINDOW_FRAMES / 2] * real[WINDOW_FRAMES / 2]
					+ imaginary[WINDOW_FRAMES / 2] * imaginary[WINDOW_FRAMES / 2];
			total += power[bin];
		}
		float[] result = new float[3];
		// Silence or a non-finite total gives all zero bands.
		if (total <= 0 || !Double.isFinite(total)) return result;
		// Total energy in decibels, scaled so that 120 dB maps to 1.
		double intensity = 20 * Math.log10(total) / 120;
		// Bands are 20–300 Hz, 300–3500 Hz, and 3500 Hz up to the lower of Nyquist and 23 kHz. At
		// 48 kHz the edges are bins 1, 12, 149 and 981.
		int[] edges = {bin(20, frame.rate), bin(300, frame.rate), bin(3500, frame.rate),
				bin(Math.min(frame.rate / 2.0, 23_000), frame.rate)};
		for (int band = 0; band < result.length; band++) {
			double sum = 0;
			for (int i = edges[band]; i < edges[band + 1]; i++) sum += power[i];
			// Each band is its share of total power scaled by the overall intensity, then clamped
			// to 0–1.
			result[band] = (float) Math.clamp(sum / total * intensity, 0, 1);
		}
		return result;
	}

	private static int bin(double frequency, int rate) {
		// The result is clamped to 1–1023, so the DC bin and the top bin are never used as band
		// edges.
		return Math.clamp((int) (frequency / (rate / (double) WINDOW_FRAMES)), 1, WINDOW_FRAMES / 2 - 1);
	}

	private static void fft(double[] real, double[] imaginary) {
		int n = real.length;
		// Bit reversal orders the time samples
		// for an in-place radix-2 transform.
		for (int i = 1, j = 0; i < n; i++) {
			// Advances j as a bit-reversed counter by clearing high set bits and setting the next
			// bit down.
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			// Only the real part is permuted, because analyze always passes an all-zero imaginary
			// input.
			if (i < j) {
				double value = real[i];
				real[i] = real[j];
				real[j] = value;
			}
		}
		// Each stage doubles the butterfly span. The twiddle factor (cr, ci) is stepped by
		// multiplying by (wr, wi), not by calling trig functions.
		for (int length = 2; length <= n; length <<= 1) {
			double angle = -2 * Math.PI / length, wr = Math.cos(angle), wi = Math.sin(angle);
			for (int start = 0; start < n; start += length) {
				double cr = 1, ci = 0;
				for (int j = 0; j < length / 2; j++) {
					int a = start + j, b = a + length / 2;
					double tr = cr * real[b] - ci * imaginary[b];
					double ti = cr * imaginary[b] + ci * real[b];
					real[b] = real[a] - tr;
					imaginary[b] = imaginary[a] - ti;
					real[a] += tr;
					imaginary[a] += ti;
					double next = cr * wr - ci * wi;
					ci = cr * wi + ci * wr;
					cr = next;
				}
			}
		}
	}

	/**
	 * token and epoch are captured when the window is made, so drain can tell whether it went
	 * stale.
	 */
	private record Frame(long token, long epoch, long nanos, float[] mono, int rate) {
	}

	private record Layout(int channels, int bytes) {
		int frameBytes() {
			return channels * bytes;
		}

		/**
		 * Maps OpenAL format codes to channel count and sample width; an unknown code returns
		 * null, and callers reject the chunk.
		 */
		static Layout of(int format) {
			return switch (format) {
				case 0x1100 -> new Layout(1, 1);
				case 0x1101 -> new Layout(1, 2);
				case 0x1102 -> new Layout(2, 1);
				case 0x1103 -> new Layout(2, 2);
				case 0x1204 -> new Layout(4, 1);
				case 0x1205 -> new Layout(4, 2);
				case 0x120A -> new Layout(6, 1);
				case 0x120B -> new Layout(6, 2);
				case 0x120D -> new Layout(7, 1);
				case 0x120E -> new Layout(7, 2);
				case 0x1210 -> new Layout(8, 1);
				case 0x1211 -> new Layout(8, 2);
				case 0x10010 -> new Layout(1, 4);
				case 0x10011 -> new Layout(2, 4);
				default -> null;
			};
		}
	}
}
