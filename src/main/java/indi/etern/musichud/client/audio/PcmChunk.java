package indi.etern.musichud.client.audio;

import java.nio.ByteBuffer;

/**
 * A decoded audio buffer in the little-endian interleaved PCM/IEEE-float layout used by OpenAL.
 * {@link #format()} follows the OpenAL {@code AL_FORMAT_*} enumeration (8- and 16-bit PCM with one to
 * eight channels, {@code 0x10010}/{@code 0x10011} float32).
 * {@code gain} multiplies every sample and lets one fade step ride along with the audio it shapes.
 * A non-negative {@code firstSampleFrame} declares the continuous stream cursor of the first frame
 * and allows the spectrum analyser to add only the new part of overlapping windows. A negative
 * value treats every chunk on its own.
 */
public record PcmChunk(ByteBuffer data, int format, int sampleRate, long firstSampleFrame, float gain,
		long captureNanos) {
	/**
	 * A captureNanos of 0 marks a chunk with no capture time, and the mixer drops such chunks.
	 */
	public PcmChunk(ByteBuffer data, int format, int sampleRate, long firstSampleFrame, float gain) {
		this(data, format, sampleRate, firstSampleFrame, gain, 0L);
	}

	public PcmChunk(ByteBuffer data, int format, int sampleRate, long firstSampleFrame) {
		this(data, format, sampleRate, firstSampleFrame, 1f, 0L);
	}

	/**
	 * A firstSampleFrame of -1 makes the analyser treat this chunk on its own, and a gain of 1
	 * leaves the samples unchanged.
	 */
	public PcmChunk(ByteBuffer data, int format, int sampleRate) {
		this(data, format, sampleRate, -1L, 1f, 0L);
	}
}
