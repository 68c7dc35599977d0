/*
 * Holds the values the HUD shows: text, audio status, alpha, progress, durations, skin supplier
 * and background. Each is a volatile field with a Lombok getter and setter, so a read sees the
 * latest write to that field, but no lock covers several fields at once. Strings start empty, the
 * status starts IDLE, alpha starts at 1 and idle at true, and the durations, supplier and
 * background stay null until set.
 */
package indi.etern.musichud.client.ui.hud.presentation;

import indi.etern.musichud.client.audio.StreamAudioPlayer;
import indi.etern.musichud.client.ui.hud.metadata.BackgroundData;
import indi.etern.musichud.client.utils.ui.Transitionable;

import java.time.Duration;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

public final class HudPresentationModel {
    @Getter
    @Setter
    private volatile String title = "";
    @Getter
    @Setter
    private volatile String artistsAndAlbum = "";
    @Getter
    @Setter
    private volatile String playTime = "";
    @Getter
    @Setter
    private volatile StreamAudioPlayer.Status audioStatus = StreamAudioPlayer.Status.IDLE;
    @Getter
    @Setter
    private volatile int statusRevision;
    @Getter
    @Setter
    private volatile Supplier<String> playerSkinSupplier;
    @Getter
    @Setter
    private volatile float hudAlpha = 1;
    @Getter
    @Setter
    private volatile boolean idle = true;
    @Getter
    @Setter
    private volatile float progressRate;
    @Getter
    @Setter
    private volatile Duration playedDuration;
    @Getter
    @Setter
    private volatile Duration musicDuration;
    @Getter
    @Setter
    private volatile Transitionable<BackgroundData> background;

}
