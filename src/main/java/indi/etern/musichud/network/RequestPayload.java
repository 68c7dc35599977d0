/*
 * A client request packet under music_hud:request; the id lets the client pair each
 * ResponsePayload with the request it answers.
 */
package indi.etern.musichud.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// Client to server: an action with a JSON body; the server answers with a [ResponsePayload] of
/// the same id.
public record RequestPayload(long id, Protocol.Action action, String body) implements CustomPacketPayload {
    public static final Type<RequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("music_hud", "request"));
    /**
     * Writes the id, the action name and the body, and reads them back in that order; both sides
     * must keep the order, since the buffer has no field markers.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeLong(payload.id).writeUtf(payload.action.name()).writeUtf(payload.body),
            buf -> new RequestPayload(buf.readLong(), Protocol.Action.valueOf(buf.readUtf()), buf.readUtf()));

    @Override
    public Type<RequestPayload> type() {
        return TYPE;
    }
}
