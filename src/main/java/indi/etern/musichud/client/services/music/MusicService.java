/*
 * Holds the client's copy of the server's queue, idle play sources and liked playlist, and sends
 * the requests that ask the server to change them. ConnectionManager's pushes call replaceQueue,
 * pushQueueItem, removeQueueItem, replaceSources and setLikedPlaylist, and each of these writes
 * the collection first and then tells its listeners. The send and load methods only go through
 * ConnectionManager.request and leave local state alone; it changes when the server pushes the
 * result. clear empties everything through the same paths, so views see each item leave.
 */
package indi.etern.musichud.client.services.music;

import com.google.gson.reflect.TypeToken;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.beans.api.IdlePlaySource;
import indi.etern.musichud.beans.music.MusicCollection;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Playlist;
import indi.etern.musichud.beans.music.QueueItem;
import indi.etern.musichud.beans.result.ActionResponse;
import indi.etern.musichud.beans.result.ActionResult;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.services.ConnectionManager;
import indi.etern.musichud.interfaces.Unregister;
import indi.etern.musichud.network.Protocol;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.Getter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/// The server's music queue and idle play sources as this client knows them, and the requests
/// that change them. The state is written from the server's pushes on the game thread; listeners
/// run there, after the state changed.
public final class MusicService {
    private static final Logger LOGGER = MusicHud.getLogger(MusicService.class);
    private static final MusicService INSTANCE = new MusicService();
    /**
     * The TypeToken keeps the List element type that erasure would lose when loadPlaylists decodes
     * the answer.
     */
    private static final Type PLAYLISTS = new TypeToken<List<Playlist>>() {}.getType();

    /** Idle play sources: the local player's own, and everyone else's. */
    @Getter
    private final IdlePlaySourceState idlePlaySourceState = new IdlePlaySourceState(new SourceSet(), new SourceSet());
    /** The queued tracks in play order; the server plays them before any idle track. */
    @Getter
    private final Queue<QueueItem> musicQueue = new ConcurrentLinkedQueue<>();
    /** Called with each item appended to the queue. */
    @Getter
    private final List<Consumer<QueueItem>> musicQueuePushListeners = new CopyOnWriteArrayList<>();
    /** Called with the index the item had in the queue, and the item, after it left the queue. */
    @Getter
    private final List<BiConsumer<Integer, QueueItem>> musicQueueRemoveListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile, since getMusicTrackState may read it on a different thread from the push that sets
     * it; null until the server sends the list, and again after clear.
     */
    private volatile Playlist likedPlaylist;

    public record IdlePlaySourceState(SourceSet local, SourceSet external) {
    }

    /** The player's "liked" list as it stands for one track; the list is null until the server sent it. */
    public record MusicTrackState(MusicDetail track, @Nullable Playlist currentUsersLikeList) {
    }

    /** A live set of sources; its listeners run after the set changed. */
    public static final class SourceSet {
        private final Set<IdlePlaySource> sources = ConcurrentHashMap.newKeySet();
        private final List<Consumer<IdlePlaySource>> addListeners = new CopyOnWriteArrayList<>();
        private final List<Consumer<IdlePlaySource>> removeListeners = new CopyOnWriteArrayList<>();

        /** A read-only view that follows later changes, so a caller may keep it. */
        public Set<IdlePlaySource> getSources() {
            return Collections.unmodifiableSet(sources);
        }

        public Unregister onAdd(Consumer<IdlePlaySource> listener) {
            addListeners.add(listener);
            // Removal goes by equality, so a listener added twice needs one handle call per
            // addition.
            return () -> addListeners.remove(listener);
        }

        public Unregister onRemove(Consumer<IdlePlaySource> listener) {
            removeListeners.add(listener);
            return () -> removeListeners.remove(listener);
        }

        /** Makes the set equal to `wanted`, firing for each source that left or came. */
        void replaceAll(Collection<IdlePlaySource> wanted) {
            for (IdlePlaySource source : List.copyOf(sources)) {
                // The result of remove gates the listeners, so a source that is already gone is
                // not reported.
                if (!wanted.contains(source) && sources.remove(source)) {
                    removeListeners.forEach(listener -> listener.accept(source));
                }
            }
            for (IdlePlaySource source : wanted) {
                if (sources.add(source)) addListeners.forEach(listener -> listener.accept(source));
            }
        }
    }

    private MusicService() {
    }

    public static MusicService getInstance() {
        return INSTANCE;
    }

    /** Asks the server for another idle track as the next one; only its pusher may. */
    public CompletableFuture<ActionResponse> rotateNextToPlay() {
        return ConnectionManager.getInstance().request(Protocol.Action.ROTATE_NEXT, null, ActionResponse.class);
    }

    /** The collection with its tracks. `type` is the collection's kind, Album.class or Playlist.class. */
    public CompletableFuture<MusicCollection> loadMusicCollectionDetail(long id, Class<?> type) {
        // type doubles as the answer type Gson decodes into, so anything other than a
        // MusicCollection kind fails the future without sending a request.
        if (!MusicCollection.class.isAssignableFrom(type)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Not a collection kind: " + type));
        }
        return ConnectionManager.getInstance()
                .<MusicCollection>request(Protocol.Action.COLLECTION_DETAIL, new Protocol.CollectionRef(id, type), type)
                .thenApply(collection -> {
                    // A JSON null answer decodes to null and becomes a failed future here, so
                    // callers never get a null collection.
                    if (collection == null) {
                        throw new NoSuchElementException("No " + type.getSimpleName() + " " + id + " on the server");
                    }
                    return collection;
                });
    }

    /** Asks the server to take the item out of the queue; it refuses unless the player queued it. */
    public CompletableFuture<ActionResponse> sendRemoveMusicFromQueue(QueueItem item) {
        return ConnectionManager.getInstance().request(Protocol.Action.REMOVE_FROM_QUEUE,
                new Protocol.Id(item.id()), ActionResponse.class);
    }

    public MusicTrackState getMusicTrackState(MusicDetail detail) {
        return new MusicTrackState(detail, likedPlaylist);
    }

    /** Adds the track to the player's liked list or takes it out; the server then sends the list. */
    public CompletableFuture<ActionResponse> sendLike(MusicDetail detail, boolean liked) {
        return ConnectionManager.getInstance().request(Protocol.Action.LIKE,
                new Protocol.Like(detail.getId(), liked), ActionResponse.class);
    }

    /** The player's playlists, their liked list first. */
    public CompletableFuture<List<Playlist>> loadPlaylists() {
        return ConnectionManager.getInstance().request(Protocol.Action.PLAYLISTS, null, PLAYLISTS);
    }

    /** Asks the server to add the track to one of the player's playlists. */
    public CompletableFuture<ActionResponse> sendAddToPlaylist(Playlist playlist, MusicDetail detail) {
        return ConnectionManager.getInstance().request(Protocol.Action.ADD_TO_PLAYLIST,
                new Protocol.PlaylistTrack(playlist.getId(), detail.getId()), ActionResponse.class);
    }

    /** Votes to skip the current track; the answer says whether the vote counted or skipped it. */
    public CompletableFuture<ActionResponse> sendVoteSkip() {
        return ConnectionManager.getInstance().request(Protocol.Action.VOTE_SKIP, null, ActionResponse.class);
    }

    /** The vote-skip key: votes to skip the current track, if one plays. */
    public void keyBindsVoteSkipCurrent() {
        // NONE means no current track, and then no vote is sent.
        if (MusicDetail.NONE.equals(NowPlayingInfo.getInstance().getCurrentlyPlayingMusicDetail())) return;
        sendVoteSkip().whenComplete((response, error) -> {
            // Failures are only logged; nothing is shown to the player here.
            if (error != null) {
                LOGGER.warn("Vote skip not sent: {}", error.toString());
            } else if (response.actionResult() == ActionResult.FAIL) {
                LOGGER.info("Vote skip refused: {}", response.message());
            }
        });
    }

    /** Takes the server's whole queue, as removals of every item then additions. */
    public void replaceQueue(List<QueueItem> items) {
        List<QueueItem> old = new ArrayList<>(musicQueue);
        // Items are removed from the last one backwards so each reported index is still right: for
        // [a, b, c] the listeners get 2 for c, 1 for b, then 0 for a.
        for (int i = old.size() - 1; i >= 0; i--) removeQueueItem(old.get(i));
        // Every new item is then appended in the server's order and fires a push, including items
        // that were there before.
        items.forEach(this::pushQueueItem);
    }

    public void pushQueueItem(QueueItem item) {
        // The item is already queued when the listeners run, so they see the queue with it.
        musicQueue.add(item);
        musicQueuePushListeners.forEach(listener -> listener.accept(item));
    }

    /** Removes the item with the same id; listeners get the index it had. */
    public void removeQueueItem(QueueItem item) {
        int index = 0;
        for (QueueItem queued : musicQueue) {
            // Matched by id rather than by equality, so an item decoded from a push finds the
            // local one; only the first match leaves, and an unknown id changes and fires nothing.
            if (queued.id() == item.id()) {
                // The reported index counts from the head before removal, for example 1 for b in
                // [a, b, c].
                musicQueue.remove(queued);
                final int removedAt = index;
                musicQueueRemoveListeners.forEach(listener -> listener.accept(removedAt, queued));
                return;
            }
            index++;
        }
    }

    /** Takes the server's whole list of sources, split into the local player's own and the others'. */
    public void replaceSources(List<IdlePlaySource> sources) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Outside a world self is null, and equals never matches null, so every source counts as
        // another player's.
        UUID self = player == null ? null : player.getUUID();
        List<IdlePlaySource> local = new ArrayList<>();
        List<IdlePlaySource> external = new ArrayList<>();
        for (IdlePlaySource source : sources) {
            (source.getPusherInfo().playerUUID().equals(self) ? local : external).add(source);
        }
        // Local goes first; each set fires only for the sources that left it or came into it.
        idlePlaySourceState.local().replaceAll(local);
        idlePlaySourceState.external().replaceAll(external);
    }

    public void setLikedPlaylist(@Nullable Playlist playlist) {
        likedPlaylist = playlist;
    }

    /** Forgets the server's state, as when the link closes; listeners see every item leave. */
    public void clear() {
        // Emptying through replaceQueue and replaceSources, rather than clearing the collections
        // directly, makes every item and source fire its remove listener.
        replaceQueue(List.of());
        replaceSources(List.of());
        likedPlaylist = null;
    }
}
