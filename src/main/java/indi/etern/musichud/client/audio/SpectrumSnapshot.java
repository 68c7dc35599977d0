package indi.etern.musichud.client.audio;

/// A three-band spectrum snapshot with low, mid and high levels.
public record SpectrumSnapshot(
		long generation,
		long sequence,
		long timestampNanos,
		float low,
		float mid,
		float high,
		int sampleRate,
		int frames) {
	/**
	 * All levels are zero. The timestamp, sample rate and frame count are also zero, so callers
	 * cannot divide by them.
	 */
	static SpectrumSnapshot silence(long generation, long sequence) {
		return new SpectrumSnapshot(generation, sequence, 0L, 0f, 0f, 0f, 0, 0);
	}
}
