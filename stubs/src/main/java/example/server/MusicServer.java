// Stand-in for the game's server running Music HUD's server side (not part of this project) and
// the music provider behind it. It is loaded as a mod so that it registers the server end of the
// mod's request payload, as that side would. It holds the tracks and idle play sources the example
// host or a test gives it (a track's artist and album are the [ar:] and [al:] tags of its lyrics), plays them in turn by the clock (the queue first, then the idle
// sources), answers the mod's requests and pushes each change to the connected players. Audio and
// covers are served by MediaHttpServer. It also stands in for the provider's sign-in: a QR code
// drawn from a random key, confirmed through confirmQrLogin as the provider's phone app would, and
// a random code "sent" to a phone (printed, and readable through sentCode).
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

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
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

import javax.imageio.ImageIO;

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
    private final Map<UUID, List<Playlist>> playlists = new LinkedHashMap<>();
    /** Each player's latest QR key, and the keys the phone app confirmed. */
    private final Map<UUID, String> qrKeys = new LinkedHashMap<>();
    private final Set<String> confirmedQrKeys = new LinkedHashSet<>();
    private final Map<String, String> sentCodes = new LinkedHashMap<>();
    private final Map<String, Long> catalogueIds = new LinkedHashMap<>();
    private final Map<UUID, String> accounts = new LinkedHashMap<>();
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
        String artist = lrcTag(lrc, "ar"), album = lrcTag(lrc, "al");
        // The provider's catalogue knows artists and albums by id; the same name is the same one.
        MusicDetail detail = new MusicDetail(id, baseName(audio),
                artist.isEmpty() ? List.of() : List.of(new Artist(catalogueId("artist " + artist), artist)),
                new Album(album.isEmpty() ? 0L : catalogueId("album " + album), album, media.publish(cover), List.of()),
                mp3DurationMillis(audio), pusherInfo(pusher));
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

    /** Gives the player (by name) another, empty playlist; returns its id. */
    public synchronized long addPlaylist(String player, String name) {
        long id = ids.incrementAndGet();
        playlists.computeIfAbsent(pusherInfo(player).playerUUID(), uuid -> new ArrayList<>())
                .add(new Playlist(id, name, "", List.of()));
        return id;
    }

    /** The track names in the player's playlist of that name (the liked list included), or null. */
    public synchronized List<String> playlistTracks(String player, String name) {
        UUID uuid = pusherInfo(player).playerUUID();
        List<Playlist> all = new ArrayList<>(playlists.getOrDefault(uuid, List.of()));
        if (liked.containsKey(uuid)) all.add(liked.get(uuid));
        return all.stream().filter(p -> p.getName().equals(name)).findFirst()
                .map(p -> p.getTracks().stream().map(MusicDetail::getName).toList()).orElse(null);
    }

    /** What the provider's phone app does when the player scans their QR code; false when none waits. */
    public synchronized boolean confirmQrLogin(String player) {
        String key = qrKeys.get(pusherInfo(player).playerUUID());
        return key != null && confirmedQrKeys.add(key);
    }

    /** The last code sent to the phone, or null. */
    public synchronized String sentCode(String phone) {
        return sentCodes.get(phone);
    }

    /** The music account the player signed in to, or null. */
    public synchronized String accountOf(String player) {
        return accounts.get(pusherInfo(player).playerUUID());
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
        playlists.clear();
        qrKeys.clear();
        confirmedQrKeys.clear();
        sentCodes.clear();
        accounts.clear();
        catalogueIds.clear();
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
                case PLAYLISTS -> playlistsOf(player);
                case ADD_TO_PLAYLIST -> addToPlaylist(player, body(request, Protocol.PlaylistTrack.class));
                case LOGIN_QR_CODE -> qrCode(player);
                case LOGIN_QR_STATUS -> qrStatus(player, body(request, Protocol.Key.class).key());
                case LOGIN_SEND_CODE -> sendCode(body(request, Protocol.Phone.class).phone());
                case LOGIN_CHECK_CODE -> checkCode(player, body(request, Protocol.PhoneCode.class));
            };
        }
        PacketDistributor.sendToPlayer(player, new ResponsePayload(request.id(), Protocol.GSON.toJson(answer)));
        // A connecting player hears the answer first, then the whole state, as the client expects.
        if (request.action() == Protocol.Action.CONNECT) pushState(player);
    }

    private Object connect(Player player) {
        connected.put(player.getUUID(), player);
        return null;
    }

    private synchronized void pushState(Player player) {
        if (!connected.containsKey(player.getUUID())) return;
        send(player, Push.NOW_PLAYING, nowPlaying());
        send(player, Push.NEXT, next);
        send(player, Push.QUEUE, queue);
        send(player, Push.SOURCES, sources.stream().map(s -> s.source).toList());
        send(player, Push.LIKED, likedOf(player));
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

    /** A source's collection, else a catalogue album of the tracks given (null when unknown). */
    private MusicCollection collectionDetail(Protocol.CollectionRef ref) {
        MusicCollection source = sources.stream().filter(s -> s.meta.id() == ref.id() && s.meta.type() == ref.type())
                .map(s -> s.detail).findFirst().orElse(null);
        if (source != null || ref.type() != Album.class) return source;
        List<MusicDetail> albumTracks = tracks.values().stream().map(Track::detail)
                .filter(d -> d.getAlbum().getId() == ref.id()).toList();
        if (albumTracks.isEmpty()) return null;
        Album album = albumTracks.getFirst().getAlbum();
        return new Album(album.getId(), album.getName(), album.getPicUrl(), albumTracks);
    }

    private long catalogueId(String kindAndName) {
        return catalogueIds.computeIfAbsent(kindAndName, key -> ids.incrementAndGet());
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

    private List<Playlist> playlistsOf(Player player) {
        List<Playlist> all = new ArrayList<>();
        all.add(likedOf(player));
        all.addAll(playlists.getOrDefault(player.getUUID(), List.of()));
        return all;
    }

    private ActionResponse addToPlaylist(Player player, Protocol.PlaylistTrack ask) {
        Track track = tracks.get(ask.musicId());
        if (track == null) return new ActionResponse(ActionResult.FAIL, "music_hud.message.noSuchTrack");
        Playlist playlist = playlistsOf(player).stream().filter(p -> p.getId() == ask.playlistId()).findFirst().orElse(null);
        if (playlist == null) return new ActionResponse(ActionResult.FAIL, "music_hud.message.noSuchPlaylist");
        if (playlist.getTracks().stream().anyMatch(d -> d.getId() == ask.musicId())) {
            return new ActionResponse(ActionResult.FAIL, "music_hud.message.alreadyInPlaylist");
        }
        List<MusicDetail> list = new ArrayList<>(playlist.getTracks());
        list.add(track.detail());
        Playlist updated = new Playlist(playlist.getId(), playlist.getName(), playlist.getPicUrl(), List.copyOf(list));
        if (playlist.equals(likedOf(player))) {
            liked.put(player.getUUID(), updated);
            send(player, Push.LIKED, updated);
        } else {
            List<Playlist> own = playlists.get(player.getUUID());
            own.set(own.indexOf(playlist), updated);
        }
        return new ActionResponse(ActionResult.SUCCESS, "music_hud.message.addedToPlaylist");
    }

    /** A new key for the player, drawn as a grid of its hash bits (no real QR encoding). */
    private Protocol.QrCode qrCode(Player player) {
        String key = UUID.randomUUID().toString();
        qrKeys.put(player.getUUID(), key);
        // 21 by 21 is the size of a version-1 QR symbol, but its 441 cells outrun the digest's 256
        // bits. The byte index wraps, so cells from 256 on repeat the first ones, and no finder
        // patterns are drawn.
        int modules = 21, scale = 6;
        BufferedImage image = new BufferedImage(modules * scale, modules * scale, BufferedImage.TYPE_INT_RGB);
        byte[] bits = sha256(key);
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                int bit = y * modules + x;
                boolean dark = (bits[(bit / 8) % bits.length] >> (bit % 8) & 1) == 1;
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        image.setRGB(x * scale + dx, y * scale + dy, dark ? 0x000000 : 0xffffff);
                    }
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Protocol.QrCode(key, "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    private Protocol.QrStatus qrStatus(Player player, String key) {
        if (!key.equals(qrKeys.get(player.getUUID()))) return Protocol.QrStatus.EXPIRED;
        if (!confirmedQrKeys.remove(key)) return Protocol.QrStatus.WAITING;
        qrKeys.remove(player.getUUID());
        accounts.put(player.getUUID(), "QR " + key.substring(0, 8));
        return Protocol.QrStatus.CONFIRMED;
    }

    private ActionResponse sendCode(String phone) {
        if (phone == null || !phone.matches("\\d{5,15}")) {
            return new ActionResponse(ActionResult.FAIL, "music_hud.message.login.badPhone");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        sentCodes.put(phone, code);
        System.out.println("server: sign-in code " + code + " sent to " + phone);
        return new ActionResponse(ActionResult.SUCCESS, "music_hud.message.login.codeSent");
    }

    private ActionResponse checkCode(Player player, Protocol.PhoneCode ask) {
        String sent = sentCodes.get(ask.phone());
        if (sent == null) return new ActionResponse(ActionResult.FAIL, "music_hud.message.login.noCodeSent");
        if (!sent.equals(ask.code())) return new ActionResponse(ActionResult.FAIL, "music_hud.message.login.wrongCode");
        sentCodes.remove(ask.phone());
        accounts.put(player.getUUID(), ask.phone());
        return new ActionResponse(ActionResult.SUCCESS, "music_hud.message.login.success");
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

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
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
