package indi.etern.musichud.client.audio.decoder;

/// Abstract audio decoder interface
public interface AudioDecoder extends AutoCloseable {

	/// Read decoded audio data
	/// @param size Maximum bytes to read
	/// @return Decoded LPCM data, null means end of stream
	byte[] readChunk(long size);

	/// Get audio format (OpenAL format constant)
	int getFormat();

	/// Get sample rate
	int getSampleRate();

	/// Get frame size (bytes)
	int getFrameSize();

	/// Whether this decoder is attempting discrete multichannel output.
	default boolean isDiscreteAttempt() {
		// Decoders without multichannel output never attempt discrete output, so fallbackToDownmix
		// does nothing by default.
		return false;
	}

	/// Switches a discrete multichannel attempt to a stereo downmix.
	default void fallbackToDownmix() {
	}

	/// Close decoder and release resources
	@Override
	void close();
}
