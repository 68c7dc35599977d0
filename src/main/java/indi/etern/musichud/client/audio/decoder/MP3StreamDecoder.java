/*
 * Decodes an MP3 stream frame by frame with JLayer into little-endian 16-bit PCM chunks for
 * OpenAL. The first frame header read fixes the format, sample rate and frame size for the rest of
 * the stream. Until a chunk has been read, the getters return stereo 16-bit at 44100 Hz and a
 * frame size of zero.
 */
package indi.etern.musichud.client.audio.decoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamErrors;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.Obuffer;
import javazoom.jl.decoder.SampleBuffer;
import org.lwjgl.openal.AL10;

/// MP3 streaming decoder (using JLayer)
public class MP3StreamDecoder implements AudioDecoder {
	private final Bitstream bitstream;
	private final Decoder decoder;
	private int format;
	private int sampleRate;
	private int frameSize;
	private boolean initialized = false;

	public MP3StreamDecoder(BufferedInputStream inputStream) {
		this.bitstream = new Bitstream(inputStream);
		this.decoder = new Decoder();
	}

	@Override
	public byte[] readChunk(long size) {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			// Only whole frames are decoded, so a chunk can exceed size by part of a frame, and a
			// size of zero returns null at once.
			while (output.size() < size) {
				Header header = bitstream.readFrame();
				// A null header means no frame is left, and whatever was collected in this call is
				// returned.
				if (header == null) break;

				// Only the first frame sets the format, and later frames with another mode or rate
				// leave it unchanged.
				if (!initialized) {
					sampleRate = header.frequency();
					int channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
					format = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
					frameSize = (sampleRate * channels * 16) / 8;
					initialized = true;
				}

				Obuffer obuffer = decoder.decodeFrame(header, bitstream);

				if (obuffer instanceof SampleBuffer sampleBuffer) {
					short[] shortData = sampleBuffer.getBuffer();
					int len = sampleBuffer.getBufferLength();

					// Write 16-bit samples little-endian
					for (int i = 0; i < len; i++) {
						short s = shortData[i];
						output.write(s & 0xFF);
						output.write((s >> 8) & 0xFF);
					}
				}

				// Each frame has to be closed before the next readFrame can move past it.
				bitstream.closeFrame();
			}

			// Empty output is reported as null, which callers read as end of stream.
			return output.size() > 0 ? output.toByteArray() : null;
		} catch (BitstreamException e) {
			// End of stream raised as an exception also yields null, and bytes decoded earlier in
			// this call are not returned.
			if (e.getErrorCode() == BitstreamErrors.STREAM_EOF) {
				return null;
			}
			// Other bitstream and decoder errors escape unchecked.
			throw sneakyThrow(e);
		} catch (DecoderException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public int getFormat() {
		return format != 0 ? format : AL10.AL_FORMAT_STEREO16;
	}

	@Override
	public int getSampleRate() {
		return sampleRate != 0 ? sampleRate : 44100;
	}

	@Override
	public int getFrameSize() {
		return frameSize;
	}

	@Override
	public void close() {
		try {
			bitstream.close();
		} catch (Exception ignored) {
		}
	}

	/// Rethrows a checked exception without wrapping or declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
