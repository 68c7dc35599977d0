/*
 * Converts between channel counts with bit depths and the OpenAL multichannel format constants
 * from the AL_EXT_MCFORMATS extension, and tells whether a format carries more than two channels.
 */
package indi.etern.musichud.client.audio.decoder;

import static org.lwjgl.openal.AL10.AL_FORMAT_MONO16;
import static org.lwjgl.openal.AL10.AL_FORMAT_MONO8;
import static org.lwjgl.openal.AL10.AL_FORMAT_STEREO16;
import static org.lwjgl.openal.AL10.AL_FORMAT_STEREO8;
import static org.lwjgl.openal.EXTMCFormats.AL_FORMAT_51CHN16;
import static org.lwjgl.openal.EXTMCFormats.AL_FORMAT_51CHN8;
import static org.lwjgl.openal.EXTMCFormats.AL_FORMAT_61CHN16;
import static org.lwjgl.openal.EXTMCFormats.AL_FORMAT_61CHN8;
import static org.lwjgl.openal.EXTMCFormats.AL_FORMAT_71CHN16;
import static org.lwjgl.openal.EXTMCFormats.AL_FORMAT_71CHN8;
import static org.lwjgl.openal.EXTMCFormats.AL_FORMAT_QUAD16;
import static org.lwjgl.openal.EXTMCFormats.AL_FORMAT_QUAD8;

/// Maps between OpenAL AL_EXT_MCFORMATS multichannel formats and channel counts.
public final class MultichannelFormats {
	private MultichannelFormats() {
	}

	public static int discreteFormat(int channelCount, int bitDepth) {
		// Channel counts 6, 7 and 8 select the 5.1, 6.1 and 7.1 layouts. Any other count,
		// including mono and stereo, or any depth other than 8 or 16, yields -1, so callers must
		// check for -1.
		return switch (channelCount) {
			case 4 -> switch (bitDepth) { case 8 -> AL_FORMAT_QUAD8; case 16 -> AL_FORMAT_QUAD16; default -> -1; };
			case 6 -> switch (bitDepth) { case 8 -> AL_FORMAT_51CHN8; case 16 -> AL_FORMAT_51CHN16; default -> -1; };
			case 7 -> switch (bitDepth) { case 8 -> AL_FORMAT_61CHN8; case 16 -> AL_FORMAT_61CHN16; default -> -1; };
			case 8 -> switch (bitDepth) { case 8 -> AL_FORMAT_71CHN8; case 16 -> AL_FORMAT_71CHN16; default -> -1; };
			default -> -1;
		};
	}

	public static int channelCount(int format) {
		return switch (format) {
			case AL_FORMAT_MONO8, AL_FORMAT_MONO16 -> 1;
			case AL_FORMAT_STEREO8, AL_FORMAT_STEREO16 -> 2;
			case AL_FORMAT_QUAD8, AL_FORMAT_QUAD16 -> 4;
			case AL_FORMAT_51CHN8, AL_FORMAT_51CHN16 -> 6;
			case AL_FORMAT_61CHN8, AL_FORMAT_61CHN16 -> 7;
			case AL_FORMAT_71CHN8, AL_FORMAT_71CHN16 -> 8;
			// An unknown format constant counts as stereo, so it is never reported as discrete.
			default -> 2;
		};
	}

	public static boolean isDiscreteFormat(int format) {
		// For example, AL_FORMAT_51CHN16 maps to 6 channels and gives true, while
		// AL_FORMAT_STEREO8 maps to 2 and gives false.
		return channelCount(format) > 2;
	}
}
