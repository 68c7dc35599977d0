// Stand-in for NeoForge's network: the registered payload types, and an in-memory connection
// between this client and the server stand-in. Each payload goes through its codec (encoded to
// bytes, decoded again); the server's handlers run on one server thread, the client's on the game
// thread at the next frame, and only while the player it was sent to is still in the world.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Registration(StreamCodec<? super FriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {
    }

    private static final Map<Identifier, Registration> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<Identifier, Registration> TO_CLIENT = new ConcurrentHashMap<>();
    private static final ExecutorService SERVER_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Server thread");
        thread.setDaemon(true);
        return thread;
    });

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec,
                         IPayloadHandler<?> handler, boolean toServer) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type.id(), new Registration(codec, handler));
    }

    /** From the client's player to the server; dropped while the client is in no world. */
    public static void sendToServer(CustomPacketPayload payload) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        Registration registration = lookup(TO_SERVER, payload);
        Object decoded = roundTrip(registration, payload);
        SERVER_THREAD.execute(() -> handle(registration, decoded, player));
    }

    public static void sendToPlayer(Player player, CustomPacketPayload payload) {
        Registration registration = lookup(TO_CLIENT, payload);
        Object decoded = roundTrip(registration, payload);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            LocalPlayer local = minecraft.player;
            // A payload sent to any other player is dropped silently, unlike NeoForge, which
            // delivers it over that player's own connection.
            if (local != null && local.getUUID().equals(player.getUUID())) handle(registration, decoded, local);
        });
    }

    private static Registration lookup(Map<Identifier, Registration> registrations, CustomPacketPayload payload) {
        Registration registration = registrations.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        return registration;
    }

    @SuppressWarnings("unchecked")
    private static Object roundTrip(Registration registration, CustomPacketPayload payload) {
        FriendlyByteBuf out = new FriendlyByteBuf();
        ((StreamCodec<FriendlyByteBuf, Object>) registration.codec()).encode(out, payload);
        return registration.codec().decode(new FriendlyByteBuf(out.array()));
    }

    @SuppressWarnings("unchecked")
    private static void handle(Registration registration, Object payload, Player player) {
        ((IPayloadHandler<Object>) registration.handler()).handle(payload, () -> player);
    }
}
