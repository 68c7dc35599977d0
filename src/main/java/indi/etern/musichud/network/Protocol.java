/*
 * Defines the wire vocabulary shared by client and server: Action names what a RequestPayload asks
 * for, Push names what a PushPayload carries, and the records are the JSON bodies. GSON serializes
 * them, writing any Class value as a short kind name from KINDS. It also rebuilds an
 * IdlePlaySource from its kind, so that the source's collection gets the concrete type. kindName
 * and kindOf translate between classes and names and reject anything outside KINDS.
 */
package indi.etern.musichud.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import indi.etern.musichud.beans.api.IdlePlaySource;
import indi.etern.musichud.beans.music.Album;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Playlist;
import indi.etern.musichud.beans.music.PusherInfo;
import indi.etern.musichud.beans.music.Traceable;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/// What the mod's payloads carry between client and server: the actions a client asks for, the
/// changes the server pushes, and their JSON bodies. Both sides read and write them with [#GSON].
public final class Protocol {
    /** Collection kinds travel as these names, not as class names. */
    private static final Map<String, Class<?>> KINDS = Map.of("album", Album.class, "playlist", Playlist.class);

    /**
     * The hierarchy adapter for Class writes every Class field, such as CollectionRef.type, as
     * "album" or "playlist" rather than as a class name; nullSafe writes and reads JSON null for a
     * null Class.
     */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Class.class, new TypeAdapter<Class<?>>() {
                @Override
                public void write(JsonWriter out, Class<?> kind) throws IOException {
                    // Throws JsonParseException for a class not in KINDS, which aborts the whole
                    // toJson call.
                    out.value(kindName(kind));
                }

                @Override
                public Class<?> read(JsonReader in) throws IOException {
                    return kindOf(in.nextString());
                }
            }.nullSafe())
            // The collection field is declared as the interface; its class is the source's kind.
            .registerTypeAdapter(IdlePlaySource.class, (JsonDeserializer<IdlePlaySource>) (json, type, context) -> {
                // kind is resolved from "type" before the collection is read, because
                // context.deserialize needs the concrete class; for {"type":"playlist", ...} the
                // collection becomes a Playlist.
                JsonObject object = json.getAsJsonObject();
                Class<?> kind = kindOf(object.get("type").getAsString());
                // An unknown type name throws JsonParseException from kindOf, so the whole source
                // fails to parse.
                return new IdlePlaySource(object.get("id").getAsLong(), kind,
                        context.deserialize(object.get("pusherInfo"), PusherInfo.class),
                        context.deserialize(object.get("musicCollection"), kind));
            })
            .create();

    private Protocol() {
    }

    /**
     * Sent by name() in RequestPayload and read back with valueOf, so renaming or removing a
     * constant breaks the link between a client and a server built from different code.
     */
    public enum Action {
        /** No body or answer. The server then pushes its whole state, and changes until DISCONNECT. */
        CONNECT,
        DISCONNECT,
        /** Answer: ActionResponse. */
        VOTE_SKIP,
        /** Body: [Id] of the queue item. Answer: ActionResponse; only the pusher may remove it. */
        REMOVE_FROM_QUEUE,
        /** Answer: ActionResponse; only the pusher of the next idle track may change it. */
        ROTATE_NEXT,
        /** Body: [CollectionRef]. Answer: the collection with its tracks, or null. */
        COLLECTION_DETAIL,
        /** Body: [Like]. Answer: ActionResponse, then a LIKED push. */
        LIKE,
        /** Body: [Id] of the track. Answer: [AudioUrl], or null for a track the server no longer has. */
        AUDIO_URL,
        /** Answer: the player's playlists, a list of Playlist, their liked list first. */
        PLAYLISTS,
        /** Body: [PlaylistTrack]. Answer: ActionResponse; a change to the liked list also pushes LIKED. */
        ADD_TO_PLAYLIST,
        /** Signs in to the music account. Answer: a new [QrCode] for the player to scan. */
        LOGIN_QR_CODE,
        /** Body: [Key] of the QR code. Answer: [QrStatus]; CONFIRMED means signed in. */
        LOGIN_QR_STATUS,
        /** Body: [Phone]. Answer: ActionResponse; the account's phone gets a code. */
        LOGIN_SEND_CODE,
        /** Body: [PhoneCode]. Answer: ActionResponse; SUCCESS means signed in. */
        LOGIN_CHECK_CODE
    }

    /** Where a scanned QR code stands; a code the server no longer holds is EXPIRED. */
    public enum QrStatus {
        WAITING,
        CONFIRMED,
        EXPIRED
    }

    /**
     * Sent by name() in PushPayload and read back with valueOf, so both sides must share these
     * constant names.
     */
    public enum Push {
        /** [NowPlaying] */
        NOW_PLAYING,
        /** Traceable of MusicDetail, or null: the idle track after the current one. */
        NEXT,
        /** The whole queue, a list of QueueItem. */
        QUEUE,
        /** One QueueItem appended. */
        QUEUE_PUSH,
        /** One QueueItem taken out: removed, or started playing. */
        QUEUE_REMOVE,
        /** Every idle play source, a list of IdlePlaySource. */
        SOURCES,
        /** The player's liked tracks, a Playlist. */
        LIKED
    }

    /**
     * The track now playing (null when none), how far it was at sending, where to download its
     * audio (size -1 when unknown) and its lyrics as LRC text (may be empty).
     */
    public record NowPlaying(@Nullable Traceable<MusicDetail> music, long positionMillis, String url, long size,
                             String lrc) {
    }

    public record Id(long id) {
    }

    /**
     * type goes through the Class adapter, so it must be Album.class or Playlist.class; any other
     * class fails on write.
     */
    public record CollectionRef(long id, Class<?> type) {
    }

    public record Like(long musicId, boolean liked) {
    }

    public record AudioUrl(String url, long size) {
    }

    public record PlaylistTrack(long playlistId, long musicId) {
    }

    /** The code's key, and its picture as a data URL of a PNG. */
    public record QrCode(String key, String image) {
    }

    public record Key(String key) {
    }

    public record Phone(String phone) {
    }

    public record PhoneCode(String phone, String code) {
    }

    /**
     * Searches KINDS by class identity, so a subclass of Album does not match.
     */
    public static String kindName(Class<?> kind) {
        return KINDS.entrySet().stream().filter(e -> e.getValue() == kind).map(Map.Entry::getKey).findFirst()
                .orElseThrow(() -> new JsonParseException("Not a collection kind: " + kind));
    }

    /**
     * The lookup is case-sensitive: "Album" is rejected, while "album" gives Album.class.
     */
    public static Class<?> kindOf(String name) {
        Class<?> kind = KINDS.get(name);
        if (kind == null) throw new JsonParseException("Unknown collection kind: " + name);
        return kind;
    }
}
