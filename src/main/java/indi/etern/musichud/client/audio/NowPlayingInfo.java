package indi.etern.musichud.client.audio;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.dto.LyricLine;
import indi.etern.musichud.client.services.ConnectionManager;
import indi.etern.musichud.client.utils.LrcParser;
import indi.etern.musichud.network.Protocol;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.Getter;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/// What the server says is playing now and next. Written from the server's pushes on the game
/// thread; read from any thread.
public final class NowPlayingInfo {
    private static final Logger LOGGER = MusicHud.getLogger(NowPlayingInfo.class);
    private static final NowPlayingInfo INSTANCE = new NowPlayingInfo();

    /** Everything about the current track, swapped as one so readers never mix two tracks. */
    private record Playing(Traceable<MusicDetail> music, long startNanos, List<LyricLine> lyrics, String audioUrl,
                           long audioSize) {
    }

    private final AtomicReference<Playing> playing = new AtomicReference<>();
    /**
     * Run on the game thread after every track change, with the new track, or null when nothing
     * plays any more (the server ran out of tracks, or the link closed).
     */
    @Getter
    private final List<Consumer<Traceable<MusicDetail>>> trackChangeListeners = new CopyOnWriteArrayList<>();
    /** The idle track the server will play after this one when the queue is empty; may be null. */
    @Getter
    private volatile Traceable<MusicDetail> nextToPlayMusic;

    private NowPlayingInfo() {
    }

    public static NowPlayingInfo getInstance() {
        return INSTANCE;
    }

    /** Null when nothing plays. */
    public @Nullable Traceable<MusicDetail> getCurrentlyPlayingMusic() {
        Playing now = playing.get();
        return now == null ? null : now.music();
    }

    /** [MusicDetail#NONE] when nothing plays. */
    public MusicDetail getCurrentlyPlayingMusicDetail() {
        Playing now = playing.get();
        return now == null ? MusicDetail.NONE : now.music().value();
    }

    /** Null when nothing plays. */
    public @Nullable Duration getMusicDuration() {
        Playing now = playing.get();
        return now == null ? null : Duration.ofMillis(now.music().value().getDurationMillis());
    }

    /**
     * What the listener has heard of the track once its audio plays, else the server's position
     * and the clock since; within 0 and the track's length.
     */
    public Duration getPlayedDuration() {
        Playing now = playing.get();
        if (now == null) return Duration.ZERO;
        Duration audible = StreamAudioPlayer.getInstance().getAudiblePosition(now.music());
        long playedMillis = audible != null ? audible.toMillis() : (System.nanoTime() - now.startNanos()) / 1_000_000L;
        return Duration.ofMillis(Math.clamp(playedMillis, 0L, now.music().value().getDurationMillis()));
    }

    /** Played part of the track, 0..1; 0 when nothing plays or the length is unknown. */
    public float getProgressRate() {
        Playing now = playing.get();
        long total = now == null ? 0L : now.music().value().getDurationMillis();
        return total <= 0 ? 0F : (float) getPlayedDuration().toMillis() / total;
    }

    /** The current track's timed lyrics in order; a fresh copy, empty when there are none. */
    public Queue<LyricLine> getLyricLines() {
        Playing now = playing.get();
        return now == null ? new ArrayDeque<>() : new ArrayDeque<>(now.lyrics());
    }

    /** Where the current track's audio downloads from; null when nothing plays. */
    public @Nullable String getAudioUrl() {
        Playing now = playing.get();
        return now == null ? null : now.audioUrl();
    }

    /** The audio's size in bytes, -1 when the server does not know it or nothing plays. */
    public long getAudioSize() {
        Playing now = playing.get();
        return now == null ? -1L : now.audioSize();
    }

    /**
     * Asks the server for a new download address of the current track (addresses may expire) and
     * keeps it if that track still plays. Completes with the address.
     */
    public CompletableFuture<String> refreshAudioUrl() {
        Playing asked = playing.get();
        if (asked == null) return CompletableFuture.failedFuture(new IllegalStateException("Nothing plays"));
        long musicId = asked.music().value().getId();
        return ConnectionManager.getInstance()
                .<Protocol.AudioUrl>request(Protocol.Action.AUDIO_URL, new Protocol.Id(musicId), Protocol.AudioUrl.class)
                .thenApply(answer -> {
                    if (answer == null) throw new IllegalStateException("The server no longer has track " + musicId);
                    playing.compareAndSet(asked, new Playing(asked.music(), asked.startNanos(), asked.lyrics(),
                            answer.url(), answer.size()));
                    return answer.url();
                });
    }

    /** Takes the server's now-playing push. */
    public void switchTo(Protocol.NowPlaying nowPlaying) {
        Traceable<MusicDetail> music = nowPlaying.music();
        if (music == null) {
            clear();
            return;
        }
        long startNanos = System.nanoTime() - nowPlaying.positionMillis() * 1_000_000L;
        playing.set(new Playing(music, startNanos, List.copyOf(LrcParser.parse(nowPlaying.lrc())),
                nowPlaying.url(), nowPlaying.size()));
        LOGGER.info("Now playing {} from {} ms", music.value().getName(), nowPlaying.positionMillis());
        trackChangeListeners.forEach(listener -> listener.accept(music));
    }

    public void setNextToPlayMusic(@Nullable Traceable<MusicDetail> next) {
        nextToPlayMusic = next;
    }

    /** Forgets both tracks, as when the link to the server closes. */
    public void clear() {
        nextToPlayMusic = null;
        if (playing.getAndSet(null) != null) {
            trackChangeListeners.forEach(listener -> listener.accept(null));
        }
    }
}
