package indi.etern.musichud.client.audio;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.ALCapabilities;
import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.openal.SOFTDeviceClock;
import org.lwjgl.openal.SOFTSourceLatency;

/// Queries the current PCM sample offset of an OpenAL source.
///
/// The reading pairs the whole-sample offset with the monotonic time at which
/// that sample is audible, corrected for the fractional part of the fixed-point
/// offset. When OpenAL Soft exposes both its source latency extension and its
/// device clock extension, the device clock is used; otherwise the source
/// latency extension, and finally a plain offset query timed around the call.
public final class SourcePcmClock {
	public enum Mode {
		DEVICE_CLOCK,
		SOURCE_LATENCY,
		QUERY_TIME
	}

	public record Reading(
			long sampleOffset,
			long capturedNanos,
			long queryDurationNanos,
			long outputLatencyNanos,
			Mode mode,
			int extensionError) {
	}

	private SourcePcmClock() {
	}

	/**
	 * Modes are tried in the order DEVICE_CLOCK, SOURCE_LATENCY, QUERY_TIME. A failed optional
	 * extension falls through to the next mode and is never thrown. Only a failing plain offset
	 * query throws.
	 */
	static Reading query(int source, int sampleRate) {
		// Rejected here because reading() divides by the sample rate.
		if (sampleRate <= 0) throw new IllegalArgumentException("sampleRate must be positive");
		var alCapabilities = AL.getCapabilities();
		var alcCapabilities = ALC.getCapabilities();
		int optionalError = 0;

		if (alCapabilities.AL_SOFT_source_latency && alcCapabilities.ALC_SOFT_device_clock) {
			// A thread-local context overrides the process-wide current one for AL calls on this
			// thread, so it is checked first.
			long context = alcCapabilities.ALC_EXT_thread_local_context
					? EXTThreadLocalContext.alcGetThreadContext() : 0L;
			if (context == 0L) context = ALC10.alcGetCurrentContext();
			long device = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
			if (device != 0L) {
				long[] offsetClock = new long[2];
				SOFTSourceLatency.alGetSourcei64vSOFT(source,
						SOFTDeviceClock.AL_SAMPLE_OFFSET_CLOCK_SOFT, offsetClock);
				optionalError = AL10.alGetError();
				// A negative fixed-point offset is treated as unusable, and the next mode is
				// tried.
				if (optionalError == AL10.AL_NO_ERROR && offsetClock[0] >= 0L) {
					long[] clock = new long[2];
					long start = System.nanoTime();
					SOFTDeviceClock.alcGetInteger64vSOFT(device,
							SOFTDeviceClock.ALC_DEVICE_CLOCK_LATENCY_SOFT, clock);
					long end = System.nanoTime();
					optionalError = ALC10.alcGetError(device);
					if (optionalError == ALC10.ALC_NO_ERROR && clock[1] >= 0L) {
						// Difference between the source's clock time and the device clock;
						// readings more than two seconds apart are rejected.
						long deltaNanos = offsetClock[1] - clock[0];
						if (deltaNanos >= -2_000_000_000L && deltaNanos <= 2_000_000_000L) {
							// Timing the device clock call at its midpoint halves the timing
							// uncertainty to half the call duration.
							long midpoint = start + (end - start) / 2L;
							long audibleNanos = midpoint + clock[1] + deltaNanos;
							return reading(offsetClock[0], audibleNanos, end - start,
									clock[1], Mode.DEVICE_CLOCK, 0, sampleRate);
						}
					}
				}
			}
		}

		if (alCapabilities.AL_SOFT_source_latency) {
			long[] offsetLatency = new long[2];
			long start = System.nanoTime();
			SOFTSourceLatency.alGetSourcei64vSOFT(source,
					SOFTSourceLatency.AL_SAMPLE_OFFSET_LATENCY_SOFT, offsetLatency);
			long end = System.nanoTime();
			int error = AL10.alGetError();
			if (error == AL10.AL_NO_ERROR && offsetLatency[0] >= 0L && offsetLatency[1] >= 0L) {
				long midpoint = start + (end - start) / 2L;
				return reading(offsetLatency[0], midpoint + offsetLatency[1], end - start, offsetLatency[1],
						Mode.SOURCE_LATENCY, optionalError, sampleRate);
			}
			// Only the first optional extension error is kept in the reading.
			if (optionalError == AL10.AL_NO_ERROR) optionalError = error;
			// Fall through to the plain offset query.
		}

		long start = System.nanoTime();
		int rendered = AL10.alGetSourcei(source, AL11.AL_SAMPLE_OFFSET);
		long end = System.nanoTime();
		int error = AL10.alGetError();
		if (error != AL10.AL_NO_ERROR) throw new IllegalStateException("OpenAL PCM offset query failed: " + error);
		// The plain query has no latency figure, so -1 marks it unknown. Its offset is already in
		// whole samples, so no fractional correction applies.
		return new Reading(rendered, start + (end - start) / 2L, end - start, -1L,
				Mode.QUERY_TIME, optionalError);
	}

	private static Reading reading(long fixedOffset, long audibleNanos, long queryDuration,
			long outputLatencyNanos, Mode mode, int error, int sampleRate) {
		// The offset is 32.32 fixed point. The high half is the whole sample and the low half is
		// the fraction. For example, a fraction of 0.5 at 48000 Hz subtracts round(0.5 * 1e9 /
		// 48000) = 10417 ns, giving the time of the whole sample.
		double fraction = (fixedOffset & 0xffff_ffffL) / 4_294_967_296.0;
		long correction = Math.round(fraction * 1_000_000_000.0 / sampleRate);
		return new Reading(fixedOffset >>> 32, audibleNanos - correction,
				queryDuration, outputLatencyNanos, mode, error);
	}
}
