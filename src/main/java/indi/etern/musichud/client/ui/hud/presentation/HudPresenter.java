/*
 * Keeps the HUD's presentation model in step with playback. When the singleton is made, it
 * registers onTrackChange with NowPlayingInfo. Each track change swaps the lyric list, the
 * pusher's skin supplier and the cover load, and raises lyricsChanged. updateFrame, called once
 * per drawn frame, copies title, times, progress, status and alpha into the model, then hands the
 * lyric pair for the current position to the LyricSink. The track-change side and the frame side
 * share only the volatile lyrics, lyricsChanged and skinSupplier fields.
 */
package indi.etern.musichud.client.ui.hud.presentation;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.beans.music.Artist;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.PusherInfo;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.audio.StreamAudioPlayer;
import indi.etern.musichud.client.dto.LyricLine;
import indi.etern.musichud.client.ui.hud.renderer.ScrollingLyricLineRenderer;
import indi.etern.musichud.client.utils.PlayerInfoUtil;
import indi.etern.musichud.interfaces.ClientConfig;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Getter;

import net.minecraft.client.resources.language.I18n;

/**
 * Joins what the HUD shows: the track NowPlayingInfo holds, the audio's status, and the HUD
 * settings, copied into {@link HudPresentationModel} once a frame. On a track change it starts
 * the track's cover (which reaches the background through CoverImageStore) and takes the track's
 * lyrics and pusher.
 */
public final class HudPresenter {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built
     * presenter.
     */
    private static volatile HudPresenter instance;
    /** How long the HUD takes to fade in or out when it is turned on or off. */
    private static final float FADE_MILLIS = 250f;

    @Getter
    private final HudPresentationModel model = new HudPresentationModel();
    private final NowPlayingInfo nowPlaying = NowPlayingInfo.getInstance();
    /** Written on a track change (game thread), read by frames. */
    private volatile List<LyricLine> lyrics = List.of();
    private volatile Supplier<String> skinSupplier;
    /**
     * Starts true so the first frame with a sink submits or clears even before any track change;
     * updateLyrics resets it.
     */
    private volatile boolean lyricsChanged = true;
    private volatile LyricSink lyricSink;
    /**
     * The pair last handed to the sink; only updateLyrics reads or writes them, and it tells the
     * sink only when the pair differs.
     */
    private ScrollingLyricLineRenderer.Line shownLine1;
    private ScrollingLyricLineRenderer.Line shownLine2;
    /**
     * Negative until the first updateAlpha, which then jumps straight to the target alpha.
     */
    private long lastFrameMillis = -1L;

    /** Where the lyric lines of the audible position go; told only when they change. */
    public interface LyricSink {
        void submit(ScrollingLyricLineRenderer.Line line1, ScrollingLyricLineRenderer.Line line2);

        void clear();
    }

    private HudPresenter() {
        model.setBackground(BackgroundState.getInstance().getTransition());
        // Registered before the current track is read, so a change between the two is not missed;
        // that track may then be handled twice.
        nowPlaying.getTrackChangeListeners().add(this::onTrackChange);
        // A track may already be playing when the HUD is made.
        Traceable<MusicDetail> playing = nowPlaying.getCurrentlyPlayingMusic();
        if (playing != null) {
            onTrackChange(playing);
        }
    }

    public static HudPresenter getInstance() {
        if (instance == null) {
            synchronized (HudPresenter.class) {
                if (instance == null) {
                    instance = new HudPresenter();
                }
            }
        }
        return instance;
    }

    /** A new sink gets the current lines on the next frame. */
    public void setLyricSink(LyricSink lyricSink) {
        this.lyricSink = lyricSink;
        lyricsChanged = true;
    }

    /** The cover's long edge on screen in physical pixels; the cover is loaded to suit it. */
    public void setSourceSize(int longEdgePx) {
        CoverImageStore.getInstance().setSourceSize(longEdgePx, this::isCurrent, null);
    }

    public void updateFrame() {
        MusicDetail detail = nowPlaying.getCurrentlyPlayingMusicDetail();
        // MusicDetail.NONE counts as idle just like null, so the idle title and empty fields show.
        boolean idle = detail == null || detail.equals(MusicDetail.NONE);
        Duration played = nowPlaying.getPlayedDuration();
        Duration total = nowPlaying.getMusicDuration();
        model.setIdle(idle);
        model.setTitle(idle ? I18n.get("music_hud.text.idle") : detail.getName());
        model.setArtistsAndAlbum(idle ? "" : artistsAndAlbum(detail));
        model.setPlayedDuration(played);
        model.setMusicDuration(total);
        // Example: 65 s played of 200 s gives "1:05 / 3:20"; with no total the text stays empty.
        model.setPlayTime(idle || total == null ? "" : formatTime(played) + " / " + formatTime(total));
        model.setProgressRate(nowPlaying.getProgressRate());
        model.setPlayerSkinSupplier(idle ? null : skinSupplier);
        StreamAudioPlayer.Status status = StreamAudioPlayer.getInstance().getStatus();
        // statusRevision rises only when the status differs from the model's last one, so readers
        // can see a change by comparing revisions.
        if (status != model.getAudioStatus()) {
            model.setAudioStatus(status);
            model.setStatusRevision(model.getStatusRevision() + 1);
        }
        updateAlpha();
        // Idle passes position zero, and an unknown total gives the last line an end of zero.
        updateLyrics(idle ? 0L : played.toMillis(), total == null ? 0L : total.toMillis());
    }

    private void onTrackChange(Traceable<MusicDetail> music) {
        MusicDetail detail = music == null ? null : music.value();
        // Copied, so frames read a fixed list even if NowPlayingInfo's list later changes.
        lyrics = detail == null ? List.of() : List.copyOf(nowPlaying.getLyricLines());
        lyricsChanged = true;
        skinSupplier = detail == null ? null : pusherSkin(detail.getPusherInfo());
        CoverImageStore covers = CoverImageStore.getInstance();
        if (detail == null || isBlank(detail.getAlbum().getPicUrl())) {
            // Nothing to load: drop loads still running for the last track and clear its cover.
            covers.invalidate();
            BackgroundState.getInstance().reset();
        } else {
            // isCurrent is handed to the store as its test for the playing track.
            covers.load(detail, covers.beginRequest(), this::isCurrent, null);
        }
        Traceable<MusicDetail> next = nowPlaying.getNextToPlayMusic();
        // Only the next track's album is preloaded, and only when it has a picture URL.
        if (next != null && !isBlank(next.value().getAlbum().getPicUrl())) {
            covers.preload(next.value().getAlbum());
        }
    }

    /** Equal rather than identical: the server may send the same track again as a new object. */
    private boolean isCurrent(MusicDetail detail) {
        return detail != null && detail.equals(nowPlaying.getCurrentlyPlayingMusicDetail());
    }

    /** Eases the HUD's alpha towards the enableHud setting; the first frame takes it at once. */
    private void updateAlpha() {
        long now = MusicHud.getRunningMillis();
        float target = ClientConfig.getInstance().getEnableHud() ? 1f : 0f;
        float alpha = model.getHudAlpha();
        if (lastFrameMillis < 0L) {
            alpha = target;
        } else {
            // Capped, so a HUD not drawn for a while fades in from where it stopped.
            float step = Math.min(now - lastFrameMillis, 100L) / FADE_MILLIS;
            // Moves toward the target without passing it: from 0.96 with a step of 0.064 it stops
            // at 1.
            alpha = target > alpha ? Math.min(target, alpha + step) : Math.max(target, alpha - step);
        }
        lastFrameMillis = now;
        model.setHudAlpha(alpha);
    }

    private void updateLyrics(long playedMillis, long totalMillis) {
        LyricSink sink = lyricSink;
        if (sink == null) {
            return;
        }
        // Cleared before the list is read, so a track change after this point still leaves the
        // flag raised for the next frame.
        boolean changed = lyricsChanged;
        lyricsChanged = false;
        List<LyricLine> lines = lyrics;
        if (lines.isEmpty()) {
            // An empty list clears the sink once per change rather than every frame.
            if (changed) {
                shownLine1 = shownLine2 = null;
                sink.clear();
            }
            return;
        }
        ScrollingLyricLineRenderer.Line[] at = linesAt(lines, playedMillis, totalMillis);
        // A change forces a submit even when the new list yields equal lines at this position.
        if (changed || !Objects.equals(at[0], shownLine1) || !Objects.equals(at[1], shownLine2)) {
            shownLine1 = at[0];
            shownLine2 = at[1];
            sink.submit(at[0], at[1]);
        }
    }

    /**
     * The line sung at the position and the one after it; before the first line the first is
     * null and the second is the first line. A line lasts until the next starts, the last one
     * until the track ends.
     */
    static ScrollingLyricLineRenderer.Line[] linesAt(List<LyricLine> lines, long playedMillis, long totalMillis) {
        int index = -1;
        // A linear scan for the last line started at or before the position, which needs the lines
        // sorted by start time. Example: with starts at 0, 5000 and 9000 ms and a position of 6000
        // ms, index ends at 1, giving the 5000 ms line for 4000 ms and then the 9000 ms line.
        while (index + 1 < lines.size() && lines.get(index + 1).startTime().toMillis() <= playedMillis) {
            index++;
        }
        return new ScrollingLyricLineRenderer.Line[]{
                index >= 0 ? line(lines, index, totalMillis) : null,
                index + 1 < lines.size() ? line(lines, index + 1, totalMillis) : null
        };
    }

    private static ScrollingLyricLineRenderer.Line line(List<LyricLine> lines, int index, long totalMillis) {
        long start = lines.get(index).startTime().toMillis();
        long end = index + 1 < lines.size() ? lines.get(index + 1).startTime().toMillis() : totalMillis;
        // Clamped at zero, so a total shorter than the last start, or an unknown total of zero,
        // never gives a negative duration.
        return new ScrollingLyricLineRenderer.Line(lines.get(index).text(), start, Math.max(0L, end - start));
    }

    /** Read on every call, since the pusher may join or leave the server while the track plays. */
    private static Supplier<String> pusherSkin(PusherInfo pusher) {
        UUID uuid = pusher == null ? null : pusher.playerUUID();
        // The empty pusher's UUID counts as no pusher, so no head is shown.
        if (uuid == null || uuid.equals(PusherInfo.EMPTY.playerUUID())) {
            return null;
        }
        return () -> PlayerInfoUtil.getPlayerSkin(PlayerInfoUtil.getPlayerInfoByUUID(uuid));
    }

    private static String artistsAndAlbum(MusicDetail detail) {
        // Example: artists A and B on album C give "A / B · C"; with no album it is "A / B", and
        // with no artists just "C".
        String artists = detail.getArtists().stream().map(Artist::getName).collect(Collectors.joining(" / "));
        String album = detail.getAlbum().getName();
        if (isBlank(album)) {
            return artists;
        }
        return artists.isEmpty() ? album : artists + " · " + album;
    }

    /** m:ss, with the minutes running past 59 rather than adding hours. */
    static String formatTime(Duration duration) {
        // Negative durations show as 0:00. Example: 3725 s gives "62:05".
        long seconds = Math.max(0L, duration.toSeconds());
        return seconds / 60 + ":" + String.format("%02d", seconds % 60);
    }

    private static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
