/*
 * Turns track changes from NowPlayingInfo into playback. onTrackChange stops the previous
 * PlaybackTask and the spectrum, then either settles on IDLE or starts a new task in BUFFERING.
 * The task reports its later statuses through setStatus and feeds the shared PlaybackSpectrum,
 * which getSpectrum reads. One lock orders track changes against status reports, and the task
 * field tells the current task from a stopped one.
 */
package indi.etern.musichud.client.audio;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.interfaces.ICommonEventService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.Getter;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/// Plays what the server says is playing: each track NowPlayingInfo receives gets a
/// [PlaybackTask], from the position the server gives, and the track before it is stopped.
/// Exposes the playback's status and the spectrum of what is audible.
public final class StreamAudioPlayer {
    private static final Logger LOGGER = MusicHud.getLogger(StreamAudioPlayer.class);
    /**
     * Built when the class loads, so the constructor hooks into NowPlayingInfo exactly once.
     */
    private static final StreamAudioPlayer INSTANCE = new StreamAudioPlayer();

    public enum Status {
        /** Nothing plays: no track, the track ended, or there is no sound device. */
        IDLE,
        /** A track arrived and its first audio is being downloaded and decoded. */
        BUFFERING,
        PLAYING,
        /** Playback ran dry after it had started (the download dropped and is resuming). */
        RETRYING
    }

    /**
     * Told of every status change, on the thread that made it (the game thread on a track change,
     * else the playback's worker); listeners that touch views post to their UI thread.
     */
    @Getter
    private final List<Consumer<Status>> statusChangeListener = new CopyOnWriteArrayList<>();
    /**
     * One analyser for the player's whole life; each track change stops it rather than replacing
     * it.
     */
    private final PlaybackSpectrum spectrum = new PlaybackSpectrum(MusicHud.EXECUTOR);
    @Getter
    private volatile Status status = Status.IDLE;
    /** The latest track's playback; kept after it ends so its final position stays readable. */
    private PlaybackTask task;

    private StreamAudioPlayer() {
        NowPlayingInfo.getInstance().getTrackChangeListeners().add(this::onTrackChange);
        // The game closes its sound device after this, so no source may outlive it.
        ICommonEventService.getInstance().registerCommonLifecycleStopping(() -> onTrackChange(null));
    }

    public static StreamAudioPlayer getInstance() {
        return INSTANCE;
    }

    /**
     * Silence while nothing plays; while muted no audio is taken in, so the bands hold still
     * (PlaybackSpectrum keeps its history over a pause).
     */
    public SpectrumSnapshot getSpectrum() {
        // Muted means a target gain of exactly zero; any other gain, however small, still takes
        // audio in.
        return spectrum.snapshot(PlaybackTask.getTargetGain() == 0F);
    }

    /** The gain the playing source was last set to, read back from OpenAL; NaN without one. */
    public float getSourceGain() {
        // Read once into a local, so a track change on another thread cannot clear the field
        // between the check and the call.
        PlaybackTask current = task;
        return current == null ? Float.NaN : current.getSourceGain();
    }

    /** Where in the track the listener is, or null when that track's audio has not started. */
    @Nullable Duration getAudiblePosition(Traceable<MusicDetail> music) {
        PlaybackTask current = task;
        // Compared by identity, so a different Traceable instance for the same track gets null.
        return current == null || current.getMusic() != music ? null : current.getAudiblePosition();
    }

    /**
     * Synchronized with setStatus, so a stopped task's report cannot slip in between clearing the
     * field and assigning the new task.
     */
    private synchronized void onTrackChange(@Nullable Traceable<MusicDetail> music) {
        if (task != null) {
            task.stop();
            task = null;
        }
        spectrum.stop();
        NowPlayingInfo now = NowPlayingInfo.getInstance();
        String url = now.getAudioUrl();
        // The URL comes from NowPlayingInfo rather than from the track, so a track whose URL is
        // not there yet also ends in IDLE.
        if (music == null || url == null) {
            // With task null here, setStatus(null, ...) passes its check, so the listeners still
            // learn of IDLE.
            setStatus(null, Status.IDLE);
            return;
        }
        if (!PlaybackTask.isSoundAvailable()) {
            LOGGER.warn("No OpenAL context, so {} is not played", music.value().getName());
            setStatus(null, Status.IDLE);
            return;
        }
        task = new PlaybackTask(this, music, url, now.getAudioSize());
        // The new task is now the current one, so this report is accepted, and BUFFERING is
        // announced before start sets the task going.
        setStatus(task, Status.BUFFERING);
        task.start();
    }

    /** A stopped task's late reports are dropped, so the listeners see the current track only. */
    synchronized void setStatus(@Nullable PlaybackTask from, Status next) {
        // For example, while the status is PLAYING, a second PLAYING report from the same task
        // returns here without calling any listener.
        if (from != task || status == next) return;
        if (next == Status.IDLE) spectrum.stop();
        status = next;
        // Listeners run while the lock is held, one after another in registration order.
        statusChangeListener.forEach(listener -> listener.accept(next));
    }

    PlaybackSpectrum spectrum() {
        return spectrum;
    }
}
