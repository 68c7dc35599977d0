// The example host's music commands: joining and leaving a world, feeding the server stand-in,
// and doing and showing what the mod's music screens do (what NowPlayingInfo and MusicService hold).
package example;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import example.server.MusicServer;

import indi.etern.musichud.beans.api.IdlePlaySource;
import indi.etern.musichud.beans.music.Album;
import indi.etern.musichud.beans.music.MusicCollection;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Playlist;
import indi.etern.musichud.beans.music.QueueItem;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.audio.SpectrumSnapshot;
import indi.etern.musichud.client.audio.StreamAudioPlayer;
import indi.etern.musichud.client.dto.LyricLine;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.connection.ConnectionStateMachine;
import indi.etern.musichud.connection.ConnectionStateMachine.ConnectStatus;
import indi.etern.musichud.interfaces.ClientConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;

final class MusicCommands {
    private MusicCommands() {
    }

    /** Runs the command if it is one of these; false when it is not. */
    static boolean run(Minecraft minecraft, String command, String rest) {
        // A blank rest gives an empty array rather than one empty word, so args.length counts real
        // words; for example "  Alex  " gives ["Alex"].
        String[] args = rest.isBlank() ? new String[0] : rest.strip().split("\\s+");
        MusicService music = MusicService.getInstance();
        NowPlayingInfo now = NowPlayingInfo.getInstance();
        switch (command) {
            case "join" -> {
                minecraft.join(args.length > 0 ? args[0] : "Steve");
                // Any state but CONNECTING ends the wait, whether the join succeeded or not; two
                // more frames then run before the name and state are printed.
                runUntil(minecraft, () -> ConnectionStateMachine.getConnectStatus() != ConnectStatus.CONNECTING);
                runFrames(minecraft, 2);
                System.out.println("joined as " + minecraft.player.getScoreboardName() + "; " + connection());
            }
            case "leave" -> {
                minecraft.leave();
                System.out.println("left the world; " + connection());
            }
            case "server" -> server(minecraft, args);
            case "status" -> status();
            case "config" -> config(minecraft);
            // The settings set directly, as the keys and the volume panel set them: changed, then
            // saved; the player follows on its own.
            case "mute", "unmute" -> {
                ClientConfig config = ClientConfig.getInstance();
                // mute sets muted to true and unmute to false; the 20 frames, each followed by a 5
                // ms sleep, give the player at least 100 ms to follow before its status is
                // printed.
                config.setMuted(command.equals("mute"));
                config.save();
                runFrames(minecraft, 20);
                System.out.println(player());
            }
            case "volume" -> {
                ClientConfig config = ClientConfig.getInstance();
                // Math.clamp keeps the volume in 0..100: 150 becomes 100 and -5 becomes 0.
                config.forceSetSoundVolume(Math.clamp(Integer.parseInt(args[0]), 0, 100));
                config.save();
                runFrames(minecraft, 20);
                System.out.println(player());
            }
            case "vote" -> {
                // The Traceable before the vote is kept so a change can be seen; Objects.equals
                // handles null on either side, so a change from or to nothing also ends the wait,
                // and if nothing changes within two seconds the same track is printed.
                Traceable<MusicDetail> before = now.getCurrentlyPlayingMusic();
                music.keyBindsVoteSkipCurrent();
                runUntil(minecraft, () -> !Objects.equals(before, now.getCurrentlyPlayingMusic()));
                System.out.println("now playing: " + describe(now.getCurrentlyPlayingMusic()));
            }
            case "remove" -> {
                // The copy fixes which item an index means while frames run; indexes are
                // zero-based, as queue() numbers them.
                List<QueueItem> queue = List.copyOf(music.getMusicQueue());
                int index = Integer.parseInt(args[0]);
                if (index >= queue.size()) {
                    System.out.println("no queue item " + index);
                } else {
                    // await gives the future's value, the cause it failed with, or "no answer"
                    // after two seconds.
                    System.out.println("answer: " + await(minecraft, music.sendRemoveMusicFromQueue(queue.get(index))));
                    System.out.println("queue: " + queue(music));
                }
            }
            case "rotate" -> {
                System.out.println("answer: " + await(minecraft, music.rotateNextToPlay()));
                System.out.println("next to play: " + describe(now.getNextToPlayMusic()));
            }
            case "detail" -> {
                // Any word other than album means a playlist, so "detail playlist 42" and "detail
                // foo 42" both load a Playlist.
                Class<?> kind = args[0].equals("album") ? Album.class : Playlist.class;
                Object result = await(minecraft, music.loadMusicCollectionDetail(Long.parseLong(args[1]), kind));
                if (result instanceof MusicCollection collection) {
                    System.out.println(args[0] + " " + collection.getId() + " \"" + collection.getName() + "\": "
                            + collection.getTracks().stream().map(MusicDetail::getName).collect(Collectors.joining(", ")));
                } else {
                    System.out.println("failed: " + result);
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * server track AUDIO COVER LYRICS PUSHER | server source album|playlist NAME PUSHER COVER AUDIO... |
     * server playlist PLAYER NAME | server scan PLAYER (the phone app confirms the QR code) |
     * server code PHONE (the code last sent there) | server cut BYTES | server served
     */
    private static void server(Minecraft minecraft, String[] args) {
        MusicServer server = MusicServer.getInstance();
        // Subcommands are matched by their first word and a least word count; a known word with
        // too few words falls through to the usage line, as "server track a.ogg cover.png" does.
        if (args.length >= 5 && args[0].equals("track")) {
            long id = server.addTrack(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]), args[4]);
            System.out.println("server: track " + id + " added");
        } else if (args.length >= 6 && args[0].equals("source")) {
            Class<?> kind = args[1].equals("album") ? Album.class : Playlist.class;
            // Every word from the sixth on is an audio path, so a source gets at least one track.
            List<Path> audios = Arrays.stream(args, 5, args.length).map(Path::of).toList();
            IdlePlaySource source = server.addSource(kind, args[2], args[3], Path.of(args[4]), audios);
            System.out.println("server: " + args[1] + " " + source.getId() + " added as an idle play source");
        } else if (args.length >= 3 && args[0].equals("playlist")) {
            // The name is the words after the player joined by single spaces, so "server playlist
            // Alex My   Songs" names it "My Songs".
            String name = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            System.out.println("server: playlist " + server.addPlaylist(args[1], name) + " \"" + name + "\" of " + args[1]);
        } else if (args.length == 2 && args[0].equals("scan")) {
            System.out.println(server.confirmQrLogin(args[1]) ? "server: " + args[1] + "'s QR code confirmed"
                    : "server: no QR code of " + args[1] + " waits");
        } else if (args.length == 2 && args[0].equals("code")) {
            String code = server.sentCode(args[1]);
            System.out.println(code == null ? "server: no code sent to " + args[1] : "server: code sent to " + args[1] + ": " + code);
        } else if (args.length >= 2 && args[0].equals("cut")) {
            server.media().cutNextDownloadAfter(Long.parseLong(args[1]));
            System.out.println("server: the next download stops after " + args[1] + " bytes");
            return;
        } else if (args.length >= 1 && args[0].equals("served")) {
            server.media().served().forEach(line -> System.out.println("  served " + line));
            return;
        } else {
            System.out.println("usage: server track AUDIO COVER LYRICS PUSHER | server source album|playlist NAME PUSHER COVER AUDIO..."
                    + " | server playlist PLAYER NAME | server scan PLAYER | server code PHONE | server cut BYTES | server served");
            return;
        }
        // Runs two frames after the track, source, playlist, scan and code branches, so the client
        // runs before the next command reads its state.
        runFrames(minecraft, 2);
    }

    /** The settings as saved in the config file, those that differ from the defaults. */
    private static void config(Minecraft minecraft) {
        // Reads the saved file, not ClientConfig's values in memory, so a value set but not yet
        // saved does not show.
        Path file = minecraft.gameDirectory.toPath().resolve("config/music_hud-client.json");
        if (!Files.isRegularFile(file)) {
            System.out.println("no config saved yet");
            return;
        }
        JsonObject saved;
        try {
            saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            System.out.println("unreadable config: " + e);
            return;
        }
        // The defaults come from serialising a fresh ClientConfig with a plain Gson, so saved
        // entries are compared against the same JSON shapes.
        JsonObject defaults = new Gson().toJsonTree(new ClientConfig()).getAsJsonObject();
        // Keeps entries whose value differs from the default, and also keys the defaults lack,
        // since get gives null and equals(null) is false; a saved 40 against a default of 100
        // prints key=40.
        String changed = saved.entrySet().stream()
                .filter(e -> !e.getValue().equals(defaults.get(e.getKey())))
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(", "));
        System.out.println(file.getFileName() + " (differs from the defaults): " + (changed.isEmpty() ? "nothing" : changed));
    }

    private static void status() {
        NowPlayingInfo now = NowPlayingInfo.getInstance();
        MusicService music = MusicService.getInstance();
        System.out.println("  " + connection());
        Traceable<MusicDetail> current = now.getCurrentlyPlayingMusic();
        if (current == null) {
            System.out.println("  now playing: nothing");
        } else {
            Duration played = now.getPlayedDuration();
            // Picks the last line, in list order, whose start is at or before the played time:
            // with lines at 0:00, 0:10 and 0:20 and 0:15 played it gives the 0:10 line; before the
            // first start it prints -.
            LyricLine lyric = now.getLyricLines().stream().filter(line -> line.startTime().compareTo(played) <= 0)
                    .reduce((first, second) -> second).orElse(null);
            System.out.printf("  now playing: %s, %s / %s, lyric: %s%n", describe(current), time(played),
                    time(now.getMusicDuration()), lyric == null ? "-" : "\"" + lyric.text() + "\"");
        }
        System.out.println("  " + player());
        System.out.println("  next to play: " + describe(now.getNextToPlayMusic()));
        System.out.println("  queue: " + queue(music));
        System.out.println("  idle play sources: mine " + sources(music.getIdlePlaySourceState().local().getSources())
                + ", others' " + sources(music.getIdlePlaySourceState().external().getSources()));
    }

    /** The player's status, its source's gain and the spectrum's three bands. */
    private static String player() {
        StreamAudioPlayer player = StreamAudioPlayer.getInstance();
        SpectrumSnapshot spectrum = player.getSpectrum();
        // A NaN gain stands for no source and prints as a dash instead of a number.
        float gain = player.getSourceGain();
        return String.format("player %s, source gain %s, spectrum %.2f/%.2f/%.2f", player.getStatus(),
                Float.isNaN(gain) ? "- (no source)" : String.format("%.2f", gain),
                spectrum.low(), spectrum.mid(), spectrum.high());
    }

    private static String connection() {
        return "connection " + ConnectionStateMachine.getConnectStatus();
    }

    private static String describe(Traceable<MusicDetail> trace) {
        if (trace == null) return "nothing";
        MusicDetail detail = trace.value();
        // A null source means the track came from the queue; otherwise the source's type in lower
        // case and its name follow, as in from album "Blue".
        String from = trace.source() == null ? "queued"
                : "from " + trace.source().type().getSimpleName().toLowerCase() + " \"" + trace.source().name() + "\"";
        return "\"" + detail.getName() + "\" (" + from + " by " + detail.getPusherInfo().playerName() + ")";
    }

    private static String queue(MusicService music) {
        List<QueueItem> queue = List.copyOf(music.getMusicQueue());
        if (queue.isEmpty()) return "empty";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < queue.size(); i++) {
            // Numbers from 0, matching the index remove takes: 0. "A" (...), 1. "B" (...).
            text.append(i == 0 ? "" : ", ").append(i).append(". ").append(describe(queue.get(i).musicDetail()));
        }
        return text.toString();
    }

    private static String sources(Set<IdlePlaySource> sources) {
        // Each source shows its type and id, plus its collection's name when it has one: [album 7
        // "Blue", playlist 9].
        return sources.stream().map(s -> s.getType().getSimpleName().toLowerCase() + " " + s.getId()
                + (s.getMusicCollection() == null ? "" : " \"" + s.getMusicCollection().getName() + "\""))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    private static String time(Duration duration) {
        // Whole minutes, then seconds with one decimal, zero-padded to four characters: 83.2 s
        // gives 1:23.2, 5.2 s gives 0:05.2, and null gives ?.
        return duration == null ? "?" : String.format("%d:%04.1f", duration.toMinutes(), duration.toMillisPart() / 1000.0 + duration.toSecondsPart());
    }

    /** The future's value, or what it failed with, waiting at most two seconds of frames. */
    private static Object await(Minecraft minecraft, CompletableFuture<?> future) {
        runUntil(minecraft, future::isDone);
        // A future still pending after two seconds is not joined, so the command never blocks.
        if (!future.isDone()) return "no answer";
        try {
            return future.join();
        } catch (RuntimeException e) {
            // join wraps a failure in CompletionException, whose cause is printed; a
            // CancellationException has no cause, so it prints itself.
            return e.getCause() != null ? e.getCause().toString() : e.toString();
        }
    }

    private static void runUntil(Minecraft minecraft, BooleanSupplier done) {
        // The condition is checked before each frame, so one already true runs no frames;
        // otherwise frames run until it holds or two seconds pass.
        long end = System.nanoTime() + 2_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) runFrames(minecraft, 1);
    }

    private static void runFrames(Minecraft minecraft, int n) {
        for (int i = 0; i < n; i++) {
            // Each frame is followed by a 5 ms sleep, so n frames take at least 5n ms; after an
            // interrupt the flag is set again, and the remaining sleeps throw at once, so those
            // frames run without pause.
            minecraft.runFrame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
