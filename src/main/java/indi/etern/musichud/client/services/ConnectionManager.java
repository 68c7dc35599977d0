/*
 * Keeps the client's link to the server's music service and carries its traffic. connect and
 * disconnect move the shared ConnectionStateMachine. send numbers each request and parks its
 * future in pending until onResponse completes it under the same id, the timeout fails it, or
 * disconnect cancels it. request adds a CONNECTED check and Gson decoding on top of send. onPush
 * decodes each server push by its kind and writes it into NowPlayingInfo or MusicService.
 */
package indi.etern.musichud.client.services;

import com.google.gson.reflect.TypeToken;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.beans.api.IdlePlaySource;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Playlist;
import indi.etern.musichud.beans.music.QueueItem;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.connection.ConnectionStateMachine;
import indi.etern.musichud.connection.ConnectionStateMachine.ConnectStatus;
import indi.etern.musichud.interfaces.ClientConfig;
import indi.etern.musichud.network.Protocol;
import indi.etern.musichud.network.PushPayload;
import indi.etern.musichud.network.RequestPayload;
import indi.etern.musichud.network.ResponsePayload;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/// The link to the server's music service: connects on joining a world, sends requests and
/// matches their answers, and hands the server's pushes to NowPlayingInfo and MusicService.
public final class ConnectionManager {
    private static final Logger LOGGER = MusicHud.getLogger(ConnectionManager.class);
    private static final ConnectionManager INSTANCE = new ConnectionManager();
    /** An answer that never comes (the server went away) must not hold a caller forever. */
    private static final long ANSWER_TIMEOUT_SECONDS = 15;
    /**
     * Erasure hides generic arguments from Gson, so these TypeTokens carry the full types that the
     * pushes decode to.
     */
    private static final Type TRACE = new TypeToken<Traceable<MusicDetail>>() {}.getType();
    private static final Type QUEUE = new TypeToken<List<QueueItem>>() {}.getType();
    private static final Type SOURCES = new TypeToken<List<IdlePlaySource>>() {}.getType();

    /**
     * Ids start at 1 and keep growing; disconnect takes one too, so no later request shares its
     * id.
     */
    private final AtomicLong lastRequestId = new AtomicLong();
    /**
     * Futures still awaiting an answer, keyed by request id; each leaves on answer, timeout or
     * cancellation.
     */
    private final Map<Long, CompletableFuture<String>> pending = new ConcurrentHashMap<>();

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /** Joining a world connects, unless the mod is off or in isolated mode. */
    public void onLoggingIn() {
        updateConnection();
    }

    public void onLoggingOut() {
        disconnect();
    }

    /**
     * The toggle-connection key flips isolated mode and saves it; in a world the link then follows
     * on the game thread, where pushes are handled, so the two never interleave.
     */
    public void keyBindsToggleConnection() {
        ClientConfig config = ClientConfig.getInstance();
        // The flag flips even outside a world; updateConnection then returns without touching the
        // link.
        config.setEnableIsolatedMode(!config.getEnableIsolatedMode());
        config.save();
        Minecraft.getInstance().execute(this::updateConnection);
    }

    /**
     * In a world the link is up exactly when the mod is on and isolated mode is off. Joining, the
     * toggle-connection key and the settings rows of both call this on the game thread.
     */
    public void updateConnection() {
        // Outside a world there is nothing to link to, so the state machine is left as it is.
        if (Minecraft.getInstance().player == null) return;
        ClientConfig config = ClientConfig.getInstance();
        if (config.getEnable() && !config.getEnableIsolatedMode()) connect();
        else disconnect();
    }

    /** Asks the server to connect; it answers, then pushes its whole state. */
    public void connect() {
        // Only a DISCONNECTED link starts connecting, so a repeated call while CONNECTING or
        // CONNECTED sends nothing. send is used directly because request would refuse while the
        // state is still CONNECTING.
        if (!ConnectionStateMachine.transition(ConnectStatus.DISCONNECTED, ConnectStatus.CONNECTING)) return;
        send(Protocol.Action.CONNECT, null).whenComplete((answer, error) -> {
            // Both moves start from CONNECTING only, so if disconnect reset the state meanwhile,
            // neither CONNECTED nor the warning follows.
            if (error == null) {
                ConnectionStateMachine.transition(ConnectStatus.CONNECTING, ConnectStatus.CONNECTED);
            } else if (ConnectionStateMachine.transition(ConnectStatus.CONNECTING, ConnectStatus.DISCONNECTED)) {
                LOGGER.warn("Could not connect to the music service: {}", error.toString());
            }
        });
    }

    /** Closes the link: unanswered requests fail, and what the server had sent is forgotten. */
    public void disconnect() {
        if (ConnectionStateMachine.getConnectStatus() == ConnectStatus.DISCONNECTED) return;
        // Reset comes first, moving the link off CONNECTED, so new requests fail at once.
        ConnectionStateMachine.reset();
        // No answer is awaited: the server stops pushing, and nothing here waits on it.
        ClientPacketDistributor.sendToServer(new RequestPayload(lastRequestId.incrementAndGet(),
                Protocol.Action.DISCONNECT, "null"));
        // The values are copied first because failing a future runs its whenComplete, which
        // removes it from pending; a connect still waiting sees the CancellationException.
        List.copyOf(pending.values()).forEach(future -> future.completeExceptionally(new CancellationException("Disconnected")));
        pending.clear();
        NowPlayingInfo.getInstance().clear();
        MusicService.getInstance().clear();
    }

    /**
     * Sends a request while connected. The answer is decoded as `answerType` and completes the
     * future on the game thread; it fails at once when not connected.
     */
    public <T> CompletableFuture<T> request(Protocol.Action action, @Nullable Object body, Type answerType) {
        if (ConnectionStateMachine.getConnectStatus() != ConnectStatus.CONNECTED) {
            return CompletableFuture.failedFuture(new IllegalStateException("Not connected to the music service"));
        }
        // A body that Gson cannot decode as answerType fails the returned future with Gson's
        // exception.
        return send(action, body).thenApply(json -> Protocol.GSON.fromJson(json, answerType));
    }

    private CompletableFuture<String> send(Protocol.Action action, @Nullable Object body) {
        long id = lastRequestId.incrementAndGet();
        CompletableFuture<String> answer = new CompletableFuture<>();
        // The future is parked before the packet goes out, so an answer that comes back at once
        // still finds it.
        pending.put(id, answer);
        // orTimeout fails this same future with a TimeoutException after the limit; on every
        // outcome whenComplete removes the id, so pending does not grow.
        answer.orTimeout(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS).whenComplete((json, error) -> pending.remove(id));
        ClientPacketDistributor.sendToServer(new RequestPayload(id, action, Protocol.GSON.toJson(body)));
        return answer;
    }

    public void onResponse(ResponsePayload response) {
        // Removing by id means a late or repeated answer, or one for a request that already timed
        // out, finds nothing and is ignored.
        CompletableFuture<String> answer = pending.remove(response.id());
        if (answer != null) answer.complete(response.body());
    }

    public void onPush(PushPayload push) {
        // Pushes still on their way when the link closed belong to it, not to a later one.
        if (ConnectionStateMachine.getConnectStatus() == ConnectStatus.DISCONNECTED) return;
        String body = push.body();
        MusicService musicService = MusicService.getInstance();
        switch (push.kind()) {
            // Each kind fixes its JSON shape: a QUEUE_PUSH body decodes to one QueueItem that is
            // appended, while QUEUE carries a whole list that replaces the queue.
            case NOW_PLAYING -> NowPlayingInfo.getInstance().switchTo(Protocol.GSON.fromJson(body, Protocol.NowPlaying.class));
            case NEXT -> NowPlayingInfo.getInstance().setNextToPlayMusic(Protocol.GSON.fromJson(body, TRACE));
            case QUEUE -> musicService.replaceQueue(Protocol.GSON.fromJson(body, QUEUE));
            case QUEUE_PUSH -> musicService.pushQueueItem(Protocol.GSON.fromJson(body, QueueItem.class));
            case QUEUE_REMOVE -> musicService.removeQueueItem(Protocol.GSON.fromJson(body, QueueItem.class));
            case SOURCES -> musicService.replaceSources(Protocol.GSON.fromJson(body, SOURCES));
            case LIKED -> musicService.setLikedPlaylist(Protocol.GSON.fromJson(body, Playlist.class));
        }
    }
}
