package indi.etern.musichud.client.audio;

import indi.etern.musichud.interfaces.ClientConfig;

/// Playback of one track.
public final class PlaybackTask {
    private PlaybackTask() {
    }

    /** The gain playback aims at: 0 when muted, else the volume setting (0..100) as 0..1. */
    public static float getTargetGain() {
        ClientConfig config = ClientConfig.getInstance();
        return config.getMuted() ? 0F : config.getSoundVolume() / 100F;
    }
}
