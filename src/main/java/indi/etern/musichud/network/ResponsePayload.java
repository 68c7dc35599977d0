/*
 * A server reply packet under music_hud:response, holding only the id of the request it answers
 * and the JSON answer text.
 */
package indi.etern.musichud.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// Server to client: the JSON answer to the request with this id.
public record ResponsePayload(long id, String body) implements CustomPacketPayload {
    public static final Type<ResponsePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("music_hud", "response"));
    /**
     * The reader must take the long id before the string, mirroring the writer.
     */
    public static final StreamCodec<FriendlyByteBuf, ResponsePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeLong(payload.id).writeUtf(payload.body),
            buf -> new ResponsePayload(buf.readLong(), buf.readUtf()));

    @Override
    public Type<ResponsePayload> type() {
        return TYPE;
    }
}
