/*
 * Carries one Push kind and its JSON body from server to client as a custom packet under
 * music_hud:push.
 */
package indi.etern.musichud.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// Server to client, unasked: a change of the server's music state, as JSON.
public record PushPayload(Protocol.Push kind, String body) implements CustomPacketPayload {
    public static final Type<PushPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("music_hud", "push"));
    /**
     * Encodes the kind's constant name and then the body, and decodes them in the same order; a
     * name with no matching constant makes valueOf throw.
     */
    public static final StreamCodec<FriendlyByteBuf, PushPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeUtf(payload.kind.name()).writeUtf(payload.body),
            buf -> new PushPayload(Protocol.Push.valueOf(buf.readUtf()), buf.readUtf()));

    @Override
    public Type<PushPayload> type() {
        return TYPE;
    }
}
