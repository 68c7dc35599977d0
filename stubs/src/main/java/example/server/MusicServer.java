// Stand-in for the game's server running Music HUD's server side (not part of this project) and
// the music provider behind it. It is loaded as a mod so that it registers the server end of the
// mod's request payload, as that side would. It holds the tracks and idle play sources the example
// host or a test gives it (a track's artist and album are the [ar:] and [al:] tags of its lyrics), plays them in turn by the clock (the queue first, then the idle
// sources), answers the mod's requests and pushes each change to the connected players. Audio and
// covers are served by MediaHttpServer.
package example.server;

import indi.etern.musichud.beans.api.IdlePlaySource;
import indi.etern.musichud.beans.music.Album;
import indi.etern.musichud.beans.music.Artist;
import indi.etern.musichud.beans.music.MusicCollection;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Playlist;
import indi.etern.musichud.beans.music.PusherInfo;
import indi.etern.musichud.beans.music.QueueItem;
import indi.etern.musichud.beans.music.SourceMeta;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.beans.result.ActionResponse;
import indi.etern.musichud.beans.result.ActionResult;
import indi.etern.musichud.network.Protocol;
import indi.etern.musichud.network.Protocol.Push;
import indi.etern.musichud.network.PushPayload;
import indi.etern.musichud.network.RequestPayload;
import indi.etern.musichud.network.ResponsePayload;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@Mod("music_hud_server")
public class MusicServer {
    private static volatile MusicServer instance;

    private record Track(MusicDetail detail, Path audio, String audioUrl, String lrc) {
    }

    private record Playing(Traceable<MusicDetail> music, long startMillis) {
    }

    private static final class Source {
        final IdlePlaySource source;
        final SourceMeta meta;
        final MusicCollection detail;
        int cursor = -1;

        Source(IdlePlaySource source, SourceMeta meta, MusicCollection detail) {
            this.source = source;
            this.meta = meta;
            this.detail = detail;
        }
    }

    private final MediaHttpServer media = new MediaHttpServer();
    private final AtomicLong ids = new AtomicLong();
    private final Random random = new Random();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Music server clock");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Long, Track> tracks = new LinkedHashMap<>();
    private final List<Source> sources = new ArrayList<>();
    private final List<QueueItem> queue = new ArrayList<>();
    private final Map<UUID, Player> connected = new LinkedHashMap<>();
    private final Set<UUID> skipVotes = new LinkedHashSet<>();
    private final Map<UUID, Playlist> liked = new LinkedHashMap<>();
    private Playing current;
    private Traceable<MusicDetail> next;
    private int sourceTurn;
    private ScheduledFuture<?> endOfTrack;

    public MusicServer(IEventBus modBus) {
        instance = this;
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> event.registrar("1")
                .playToServer(RequestPayload.TYPE, RequestPayload.STREAM_CODEC, this::handle));
    }

    public static MusicServer getInstance() {
        return instance;
    }

    public MediaHttpServer media() {
        return media;
    }

    /** Plays the track now if nothing plays, else queues it; returns its id. */
    public synchronized long addTrack(Path audio, Path cover, Path lyrics, String pusher) {
        String lrc = read(lyrics);
        long id = ids.incrementAndGet();
        String artist = lrcTag(lrc, "ar");
        MusicDetail detail = new MusicDetail(id, baseName(audio), artist.isEmpty() ? List.of() : List.of(new Artist(0L, artist)),
                new Album(0L, lrcTag(lrc, "al"), media.publish(cover), List.of()), mp3DurationMillis(audio), pusherInfo(pusher));
        tracks.put(id, new Track(detail, audio, media.publish(audio), lrc));
        if (current == null) {
            play(Traceable.of(detail));
        } else {
            QueueItem item = new QueueItem(ids.incrementAndGet(), Traceable.of(detail));
            queue.add(item);
            broadcast(Push.QUEUE_PUSH, item);
        }
        return id;
    }

    /** Offers a collection of the given kind (Album.class or Playlist.class) to play from when idle. */
    public synchronized IdlePlaySource addSource(Class<?> kind, String name, String pusher, Path cover,
                                                 List<Path> audios) {
        long collectionId = ids.incrementAndGet();
        String coverUrl = media.publish(cover);
        PusherInfo pusherInfo = pusherInfo(pusher);
        // Tracks of an album name it; tracks of a playlist keep an album of their own (unnamed).
        Album album = kind == Album.class ? new Album(collectionId, name, coverUrl, List.of())
                : new Album(0L, "", coverUrl, List.of());
        List<MusicDetail> details = new ArrayList<>();
        for (Path audio : audios) {
            MusicDetail detail = new MusicDetail(ids.incrementAndGet(), baseName(audio), List.of(), album,
                    mp3DurationMillis(audio), pusherInfo);
            tracks.put(detail.getId(), new Track(detail, audio, media.publish(audio), ""));
            details.add(detail);
        }
        MusicCollection summary = collection(kind, collectionId, name, coverUrl, List.of());
        IdlePlaySource source = new IdlePlaySource(collectionId, kind, pusherInfo, summary);
        sources.add(new Source(source, new SourceMeta(kind, collectionId, name, SourceMeta.PlayMode.SEQUENTIAL),
                collection(kind, collectionId, name, coverUrl, List.copyOf(details))));
        broadcast(Push.SOURCES, sources.stream().map(s -> s.source).toList());
        if (next == null) pickNext();
        if (current == null) advance();
        return source;
    }

    /** Forgets every track, source and player. */
    public synchronized void reset() {
        if (endOfTrack != null) endOfTrack.cancel(false);
        tracks.clear();
        sources.clear();
        queue.clear();
        connected.clear();
        skipVotes.clear();
        liked.clear();
        current = null;
        next = null;
        sourceTurn = 0;
    }

    private void handle(RequestPayload request, IPayloadContext context) {
        Player player = context.player();
        Object answer;
        synchronized (this) {
            answer = switch (request.action()) {
                case CONNECT -> connect(player);
                case DISCONNECT -> {
                    connected.remove(player.getUUID());
                    skipVotes.remove(player.getUUID());
                    yield null;
                }
                case VOTE_SKIP -> voteSkip(player);
                case REMOVE_FROM_QUEUE -> removeFromQueue(player, body(request, Protocol.Id.class).id());
                case ROTATE_NEXT -> rotateNext(player);
                case COLLECTION_DETAIL -> collectionDetail(body(request, Protocol.CollectionRef.class));
                case LIKE -> like(player, body(request, Protocol.Like.class));
                case AUDIO_URL -> {
                    Track track = tracks.get(body(request, Protocol.Id.class).id());
                    yield track == null ? null : new Protocol.AudioUrl(track.audioUrl(), size(track.audio()));
                }
            };
        }
        PacketDistributor.sendToPlayer(player, new ResponsePayload(request.id(), Protocol.GSON.toJson(answer)));
    }

    private Object connect(Player player) {
        connected.put(player.getUUID(), player);
        send(player, Push.NOW_PLAYING, nowPlaying());
        send(player, Push.NEXT, next);
        send(player, Push.QUEUE, queue);
        send(player, Push.SOURCES, sources.stream().map(s -> s.source).toList());
        send(player, Push.LIKED, likedOf(player));
        return null;
    }

    /** Skips once more than half of the connected players voted. */
    private ActionResponse voteSkip(Player player) {
        if (current == null) return new ActionResponse(ActionResult.FAIL, "music_hud.message.nothingPlaying");
        skipVotes.add(player.getUUID());
        if (skipVotes.size() * 2 <= connected.size()) return new ActionResponse(ActionResult.SUCCESS, "music_hud.message.voted");
        advance();
        return new ActionResponse(ActionResult.SUCCESS, "music_hud.message.skipped");
    }

    private ActionResponse removeFromQueue(Player player, long itemId) {
        QueueItem item = queue.stream().filter(q -> q.id() == itemId).findFirst().orElse(null);
        if (item == null) return new ActionResponse(ActionResult.FAIL, "music_hud.message.notInQueue");
        if (!item.musicDetail().value().getPusherInfo().playerUUID().equals(player.getUUID())) {
            return new ActionResponse(ActionResult.FAIL, "music_hud.message.notYourTrack");
        }
        queue.remove(item);
        broadcast(Push.QUEUE_REMOVE, item);
        return new ActionResponse(ActionResult.SUCCESS, "music_hud.message.removed");
    }

    /** Moves the next idle track's source on by one pick; only that source's pusher may. */
    private ActionResponse rotateNext(Player player) {
        if (next == null) return new ActionResponse(ActionResult.FAIL, "music_hud.message.noNextToPlay");
        if (!next.value().getPusherInfo().playerUUID().equals(player.getUUID())) {
            return new ActionResponse(ActionResult.FAIL, "music_hud.message.notYourSource");
        }
        Source source = sources.stream().filter(s -> s.meta.equals(next.source())).findFirst().orElseThrow();
        next = pickFrom(source);
        broadcast(Push.NEXT, next);
        return new ActionResponse(ActionResult.SUCCESS, "music_hud.message.rotated");
    }

    private MusicCollection collectionDetail(Protocol.CollectionRef ref) {
        return sources.stream().filter(s -> s.meta.id() == ref.id() && s.meta.type() == ref.type())
                .map(s -> s.detail).findFirst().orElse(null);
    }

    private ActionResponse like(Player player, Protocol.Like like) {
        Track track = tracks.get(like.musicId());
        if (track == null) return new ActionResponse(ActionResult.FAIL, "music_hud.message.noSuchTrack");
        Playlist old = likedOf(player);
        List<MusicDetail> likedTracks = new ArrayList<>(old.getTracks());
        likedTracks.removeIf(d -> d.getId() == like.musicId());
        if (like.liked()) likedTracks.add(track.detail());
        Playlist updated = new Playlist(old.getId(), old.getName(), old.getPicUrl(), List.copyOf(likedTracks));
        liked.put(player.getUUID(), updated);
        send(player, Push.LIKED, updated);
        return new ActionResponse(ActionResult.SUCCESS, like.liked() ? "music_hud.message.liked" : "music_hud.message.unliked");
    }

    private Playlist likedOf(Player player) {
        return liked.computeIfAbsent(player.getUUID(), uuid -> new Playlist(ids.incrementAndGet(),
                player.getScoreboardName() + "'s liked tracks", "", List.of()));
    }

    /** The queue's head, else the next idle track, else silence. */
    private void advance() {
        skipVotes.clear();
        if (!queue.isEmpty()) {
            QueueItem item = queue.removeFirst();
            broadcast(Push.QUEUE_REMOVE, item);
            play(item.musicDetail());
        } else if (next != null) {
            Traceable<MusicDetail> idle = next;
            pickNext();
            play(idle);
        } else {
            current = null;
            broadcast(Push.NOW_PLAYING, nowPlaying());
        }
    }

    private void play(Traceable<MusicDetail> music) {
        Playing playing = new Playing(music, System.currentTimeMillis());
        current = playing;
        if (endOfTrack != null) endOfTrack.cancel(false);
        endOfTrack = clock.schedule(() -> {
            synchronized (this) {
                if (current == playing) advance();
            }
        }, music.value().getDurationMillis(), TimeUnit.MILLISECONDS);
        broadcast(Push.NOW_PLAYING, nowPlaying());
    }

    /** Takes the sources in turn, so every pusher's collection gets played. */
    private void pickNext() {
        if (sources.isEmpty()) {
            next = null;
        } else {
            next = pickFrom(sources.get(sourceTurn++ % sources.size()));
        }
        broadcast(Push.NEXT, next);
    }

    private Traceable<MusicDetail> pickFrom(Source source) {
        List<MusicDetail> list = source.detail.getTracks();
        source.cursor = switch (source.meta.playMode()) {
            case SEQUENTIAL -> (source.cursor + 1) % list.size();
            // The stand-in has no suggestions of its own, so "intelligent" picks at random too.
            case RANDOM, INTELLIGENT -> random.nextInt(list.size());
        };
        return new Traceable<>(list.get(source.cursor), source.meta);
    }

    private Protocol.NowPlaying nowPlaying() {
        if (current == null) return new Protocol.NowPlaying(null, 0L, "", -1L, "");
        Track track = tracks.get(current.music().value().getId());
        return new Protocol.NowPlaying(current.music(), System.currentTimeMillis() - current.startMillis(),
                track.audioUrl(), size(track.audio()), track.lrc());
    }

    private void broadcast(Push kind, Object body) {
        connected.values().forEach(player -> send(player, kind, body));
    }

    private static void send(Player player, Push kind, Object body) {
        PacketDistributor.sendToPlayer(player, new PushPayload(kind, Protocol.GSON.toJson(body)));
    }

    private static <T> T body(RequestPayload request, Class<T> type) {
        return Protocol.GSON.fromJson(request.body(), type);
    }

    private static MusicCollection collection(Class<?> kind, long id, String name, String picUrl, List<MusicDetail> tracks) {
        return kind == Album.class ? new Album(id, name, picUrl, tracks) : new Playlist(id, name, picUrl, tracks);
    }

    /** The id an offline-mode server gives a player of that name. */
    private static PusherInfo pusherInfo(String name) {
        return new PusherInfo(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private static long mp3DurationMillis(Path audio) {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(audio))) {
            Bitstream bitstream = new Bitstream(in);
            double millis = 0;
            for (Header header; (header = bitstream.readFrame()) != null; bitstream.closeFrame()) {
                millis += header.ms_per_frame();
            }
            if (millis == 0) throw new IllegalArgumentException("No MP3 frames in " + audio);
            return Math.round(millis);
        } catch (IOException | BitstreamException e) {
            throw new IllegalArgumentException("Not an MP3 file: " + audio, e);
        }
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value of an LRC tag line such as [ar:Name]; empty when there is none. */
    private static String lrcTag(String lrc, String tag) {
        Matcher matcher = Pattern.compile("^\\[" + tag + ":(.*)]\\s*$", Pattern.MULTILINE).matcher(lrc);
        return matcher.find() ? matcher.group(1).strip() : "";
    }

    private static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            return -1L;
        }
    }

    private static String baseName(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
