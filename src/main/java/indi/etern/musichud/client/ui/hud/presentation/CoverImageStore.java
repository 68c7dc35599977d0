/*
 * Loads album cover artwork for the playing track at a resolution derived from the display, and
 * hands it to the background. Each load carries a generation token from CoverRequestGate. A result
 * is published only while its token is the newest and the given predicate still accepts the track;
 * otherwise the artwork is closed. A failed load resets the background and retries every second
 * until the token goes stale or the track stops matching.
 */
package indi.etern.musichud.client.ui.hud.presentation;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.beans.music.Album;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.ui.hud.metadata.BackgroundData;
import indi.etern.musichud.client.utils.image.ImageUtils;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class CoverImageStore {
    private static volatile CoverImageStore instance;
    private static final int THUMBNAIL_BOX = 128;
    /**
     * The source image is sized at 1.5 times the longest displayed edge, then rounded up to a
     * power of two.
     */
    private static final float SOURCE_HEADROOM = 1.5f;
    private static final int BACKGROUND_BOX = 320;

    private final NowPlayingInfo nowPlayingInfo = NowPlayingInfo.getInstance();
    private final CoverRequestGate coverRequests = new CoverRequestGate();
    /**
     * Starts at the minimum box, so loads made before any setSourceSize call use 320 px.
     */
    private volatile int albumArtSourceSize = BACKGROUND_BOX;

    private CoverImageStore() {
    }

    public static CoverImageStore getInstance() {
        if (instance == null) {
            synchronized (CoverImageStore.class) {
                if (instance == null) {
                    instance = new CoverImageStore();
                }
            }
        }
        return instance;
    }

    public long beginRequest() {
        return coverRequests.begin();
    }

    public void invalidate() {
        // Bumping the generation and discarding the token makes every outstanding load stale.
        coverRequests.begin();
    }

    public void preload(Album album) {
        ImageUtils.prefetchBytes(album.getPicUrl());
    }

    public void setSourceSize(int displayLongEdgePx, Predicate<MusicDetail> currentTrack, Consumer<Duration> onLoaded) {
        if (displayLongEdgePx <= 0) return;
        int sourceSize = quantizeSourceSize(displayLongEdgePx);
        long token;
        MusicDetail current;
        // Locks the same monitor that the gate's synchronized methods use, so two resizes cannot
        // interleave their size and token.
        synchronized (coverRequests) {
            // An unchanged bucket returns early, so small resizes do not restart loading.
            if (albumArtSourceSize == sourceSize) return;
            albumArtSourceSize = sourceSize;
            token = coverRequests.begin();
            current = nowPlayingInfo.getCurrentlyPlayingMusicDetail();
            MusicHud.LOGGER.debug("Album source size {} px", sourceSize);
        }
        if (current != null && current != MusicDetail.NONE) {
            loadAndSwitchAlbumImageWithRetry(current, token, sourceSize, currentTrack, onLoaded);
        }
    }

    static int quantizeSourceSize(int displayLongEdgePx) {
        // For example, a 500 px display gives 750, highestOneBit 512, rounded up to 1024. A 100 px
        // display gives 150, bucket 256, then clamped up to 320. Exact powers of two are kept as
        // they are.
        int wanted = Math.max(1, (int) Math.ceil(displayLongEdgePx * SOURCE_HEADROOM));
        int bucket = Integer.highestOneBit(wanted);
        int box = bucket == wanted ? wanted : bucket << 1;
        return Math.clamp(box, BACKGROUND_BOX, 2048);
    }

    public void load(MusicDetail musicDetail, long token, Predicate<MusicDetail> currentTrack,
                     Consumer<Duration> onLoaded) {
        loadAndSwitchAlbumImageWithRetry(musicDetail, token, albumArtSourceSize, currentTrack, onLoaded);
    }

    private void loadAndSwitchAlbumImageWithRetry(MusicDetail musicDetail, long token, int sourceSize,
                                                  Predicate<MusicDetail> currentTrack, Consumer<Duration> onLoaded) {
        // This first check skips starting any load when the request is already stale.
        coverRequests.runIfCurrent(token, () -> currentTrack.test(musicDetail), () -> {
            CompletableFuture<Void> future = loadAlbumImage(musicDetail, token, sourceSize, currentTrack, onLoaded);
            future.exceptionallyAsync((Throwable e) -> {
                // On failure the background is reset only if the request is still current, and
                // that same result decides whether to retry.
                boolean retry = coverRequests.runIfCurrent(token, () -> currentTrack.test(musicDetail),
                        BackgroundState.getInstance()::reset);
                if (!retry) return null;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and stops retrying.
                    Thread.currentThread().interrupt();
                    return null;
                }
                // Retries reuse the same token and size, so a later resize or invalidate ends the
                // chain.
                loadAndSwitchAlbumImageWithRetry(musicDetail, token, sourceSize, currentTrack, onLoaded);
                return null;
            }, MusicHud.EXECUTOR);
        });
    }

    private CompletableFuture<Void> loadAlbumImage(MusicDetail musicDetail, long token, int sourceSize,
                                                   Predicate<MusicDetail> currentTrack, Consumer<Duration> onLoaded) {
        if (sourceSize <= 0) return CompletableFuture.completedFuture(null);
        Album album = musicDetail.getAlbum();
        return CompletableFuture.supplyAsync(() ->
                TrackArtwork.load(album.getPicUrl(), THUMBNAIL_BOX, BACKGROUND_BOX, sourceSize), MusicHud.EXECUTOR).thenAccept(artwork -> {
            if (artwork == null) return;
            boolean accepted = coverRequests.runIfCurrent(token, () -> currentTrack.test(musicDetail), () -> {
                TrackArtworkStore.getInstance().publish(artwork);
                BackgroundState.getInstance().startTransition(new BackgroundData(artwork.images()));
                if (onLoaded != null) {
                    onLoaded.accept(nowPlayingInfo.getMusicDuration());
                }
            });
            // Artwork from a stale request, or for a track that no longer matches, is closed
            // instead of being published.
            if (!accepted) artwork.close();
        });
    }
}
