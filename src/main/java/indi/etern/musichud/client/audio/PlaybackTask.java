/*
 * Plays one track from a download address on the sound device. start hands two jobs to the shared
 * pool. decode opens the stream, turns MP3 into PCM chunks, drops what the server has already
 * played, and passes the chunks through a small blocking queue closed by the END marker. play owns
 * an OpenAL source and eight buffers: it refills freed buffers from the queue, starts and restarts
 * the source, and keeps the anchor from which getAudiblePosition extrapolates. stop only sets a
 * flag and closes the download; both workers leave on their next check.
 */
package indi.etern.musichud.client.audio;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.audio.decoder.AudioDecoder;
import indi.etern.musichud.client.audio.decoder.MP3StreamDecoder;
import indi.etern.musichud.client.audio.decoder.MultichannelFormats;
import indi.etern.musichud.client.audio.source.SpoolBuffer;
import indi.etern.musichud.interfaces.ClientConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.system.MemoryUtil;

/// Playback of one track: the download (spooled, or streamed directly when no spool can be
/// had) is decoded on one worker and played on another, through OpenAL buffers queued on one
/// source. The player thread also follows the volume, reads the audible position and feeds the
/// spectrum with the audio as it becomes audible.
public final class PlaybackTask {
    private static final Logger LOGGER = MusicHud.getLogger(PlaybackTask.class);
    /** Sample frames asked of the decoder per buffer; a chunk stays under the mixer's 4096. */
    private static final int CHUNK_FRAMES = 2048;
    /**
     * Eight buffers of CHUNK_FRAMES each: at 44100 Hz that is 8 × 2048 frames, about 0.37 s of
     * queued audio.
     */
    private static final int BUFFERS = 8;
    /**
     * The play loop's period, and the wait between put's retries, so a stop is noticed within
     * about 10 ms.
     */
    private static final long LOOP_MILLIS = 10;
    /**
     * The end marker is recognised by identity, never by its contents.
     */
    private static final Chunk END = new Chunk(new byte[0], 0, 0, 0);

    /** Decoded PCM and the track frame it starts at. */
    private record Chunk(byte[] pcm, int format, int rate, long trackFrame) {
        int frames() {
            // Bytes per frame are the channel count times 2 for 16-bit samples: 8192 bytes of
            // stereo make 2048 frames.
            return pcm.length / (MultichannelFormats.channelCount(format) * 2);
        }
    }

    /** The track frame heard at `nanos`, and whether the source was moving on from there. */
    private record Anchor(long trackFrame, int rate, long nanos, boolean advancing) {
    }

    private final StreamAudioPlayer player;
    @Getter
    private final Traceable<MusicDetail> music;
    private final String url;
    /**
     * The byte size the server gave, -1 when unknown; it is passed to the spool.
     */
    private final long size;
    /** Few chunks wait here: the decoder stays just ahead of the source, not of the download. */
    private final BlockingQueue<Chunk> decoded = new ArrayBlockingQueue<>(4);
    /**
     * Set by stop, which play's finally also calls; both workers read it to leave their loops.
     */
    private volatile boolean stopped;
    /**
     * Closes whichever download is open, spool or connection; set in openStream and still null
     * until then.
     */
    private volatile @Nullable AutoCloseable download;
    /**
     * Written only by the player thread.
     */
    private volatile @Nullable Anchor anchor;
    @Getter
    private volatile float sourceGain = Float.NaN;

    /**
     * Does nothing until start is called; one task plays one track once.
     */
    PlaybackTask(StreamAudioPlayer player, Traceable<MusicDetail> music, String url, long size) {
        this.player = player;
        this.music = music;
        this.url = url;
        this.size = size;
    }

    /** The gain playback aims at: 0 when muted, else the volume setting (0..100) as 0..1. */
    public static float getTargetGain() {
        ClientConfig config = ClientConfig.getInstance();
        // A volume of 75 gives 0.75.
        return config.getMuted() ? 0F : config.getSoundVolume() / 100F;
    }

    /** Whether the game opened a sound device; without one nothing can play. */
    static boolean isSoundAvailable() {
        try {
            // Catching LinkageError covers the case where OpenAL's natives were never loaded; a
            // context of 0 means no device is open.
            return AL.getCapabilities() != null && ALC10.alcGetCurrentContext() != 0L;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    void start() {
        // The cached pool gives each job its own thread, so the blocking decoder and the looping
        // player run side by side.
        MusicHud.EXECUTOR.execute(this::decode);
        MusicHud.EXECUTOR.execute(this::play);
    }

    /** Returns at once; both workers notice within a loop step and release what they hold. */
    void stop() {
        // The flag is set before the close, so a read that fails because of the close finds
        // stopped true and logs nothing.
        stopped = true;
        closeDownload();
    }

    /** Null until the source has started. */
    @Nullable Duration getAudiblePosition() {
        Anchor at = anchor;
        if (at == null) return null;
        // Seconds are the anchor frame divided by the rate, plus the time since the anchor while
        // advancing. Frame 441000 at 44100 Hz is 10 s; 250 ms later the position is 10.25 s. A
        // paused or ended source stays fixed.
        long nanos = at.trackFrame() * 1_000_000_000L / at.rate()
                + (at.advancing() ? System.nanoTime() - at.nanos() : 0L);
        return Duration.ofNanos(Math.max(0L, nanos));
    }

    private void decode() {
        // Try-with-resources closes the decoder first and the stream after it.
        try (InputStream in = openStream(); AudioDecoder decoder = new MP3StreamDecoder(new BufferedInputStream(in))) {
            // One MP3 frame first, which tells the format before the chunk size is chosen.
            byte[] pcm = decoder.readChunk(1);
            long decodedFrames = 0;
            // Four conditions must all hold: a first frame exists, its layout is discrete, the
            // decoder is trying discrete output, and the device lacks the multichannel extension.
            if (pcm != null && MultichannelFormats.isDiscreteFormat(decoder.getFormat()) && decoder.isDiscreteAttempt()
                    && !AL10.alIsExtensionPresent("AL_EXT_MCFORMATS")) {
                // The device cannot take the layout, so the decoder mixes down; the frame that
                // told us is counted but not played.
                decodedFrames += pcm.length / (MultichannelFormats.channelCount(decoder.getFormat()) * 2);
                decoder.fallbackToDownmix();
                pcm = decoder.readChunk(1);
            }
            // Read after any fallback, so they describe the PCM that is actually produced.
            int format = decoder.getFormat(), rate = decoder.getSampleRate();
            int frameBytes = MultichannelFormats.channelCount(format) * 2;
            // Where the server is now: frames before it are decoded and dropped.
            long target = NowPlayingInfo.getInstance().getPlayedDuration().toMillis() * rate / 1000L;
            // The loop ends when the decoder returns null at the end of the stream, or on a stop.
            for (; pcm != null && !stopped; pcm = decoder.readChunk((long) CHUNK_FRAMES * frameBytes)) {
                int frames = pcm.length / frameBytes;
                // With target 1_323_000, 1_322_000 frames decoded and a chunk of 2048, skip is
                // 1000; the remaining 1048 frames go out starting at track frame 1_323_000.
                int skip = (int) Math.clamp(target - decodedFrames, 0L, frames);
                // When skip equals frames, the whole chunk lies before the target and is dropped.
                if (skip < frames) {
                    put(new Chunk(Arrays.copyOfRange(pcm, skip * frameBytes, frames * frameBytes), format, rate,
                            decodedFrames + skip));
                }
                // Every decoded frame is counted, dropped ones too, so trackFrame stays in track
                // time.
                decodedFrames += frames;
            }
        } catch (Exception e) {
            // A stop makes the read fail, so only unexpected ends are logged.
            if (!stopped) LOGGER.warn("Audio of {} ended early: {}", music.value().getName(), e.toString());
        } finally {
            // Runs after success and failure alike, so play always receives END unless a stop
            // makes put give up.
            closeDownload();
            put(END);
        }
    }

    private InputStream openStream() throws IOException {
        String name = "track-" + music.value().getId();
        // Null means no spool could be had, and the direct connection below is used. refreshUrl is
        // handed over for addresses that expire.
        SpoolBuffer spool = SpoolBuffer.open(url, size, this::refreshUrl, name);
        if (spool != null) {
            download = spool;
            // Checked after publishing the download: a stop that came earlier found nothing to
            // close, so the close happens here.
            if (stopped) spool.close();
            return spool.openStream();
        }
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", "MusicHUD");
        // Disconnecting is what stop's close does for a direct stream.
        download = connection::disconnect;
        // The same check as for the spool, for a stop that slipped in before download was set.
        if (stopped) connection.disconnect();
        return connection.getInputStream();
    }

    /** Download addresses may expire; the server gives a fresh one while this track is current. */
    private @Nullable String refreshUrl(String staleUrl) {
        NowPlayingInfo now = NowPlayingInfo.getInstance();
        // Compared by identity, so a new push, even of the same track, counts as a change; then,
        // or after a stop, no address is fetched.
        if (stopped || now.getCurrentlyPlayingMusic() != music) return null;
        try {
            // Blocks the calling thread for up to 10 seconds while the server answers.
            return now.refreshAudioUrl().get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.warn("No fresh address for {}: {}", music.value().getName(), e.toString());
            return null;
        }
    }

    private void closeDownload() {
        AutoCloseable current = download;
        if (current == null) return;
        try {
            // Failures on close are ignored; it runs both on stop and at the end of decode.
            current.close();
        } catch (Exception ignored) {
        }
    }

    /** Waits for room, so a stop never leaves the decoder blocked. */
    private void put(Chunk chunk) {
        try {
            // Retries every 10 ms while all 4 slots are full; after a stop the chunk is dropped
            // instead.
            while (!decoded.offer(chunk, LOOP_MILLIS, TimeUnit.MILLISECONDS)) {
                if (stopped) return;
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the pool thread.
            Thread.currentThread().interrupt();
        }
    }

    private void play() {
        // Clears any earlier error, so created reflects only the two generating calls.
        AL10.alGetError();
        int source = AL10.alGenSources();
        int[] buffers = new int[BUFFERS];
        AL10.alGenBuffers(buffers);
        boolean created = AL10.alGetError() == AL10.AL_NO_ERROR;
        ArrayDeque<Integer> free = new ArrayDeque<>();
        for (int buffer : buffers) free.add(buffer);
        ArrayDeque<Chunk> queued = new ArrayDeque<>(), unheard = new ArrayDeque<>();
        // The mixer is told to keep only this source's id.
        PlaybackSpectrumMixer mixer = new PlaybackSpectrumMixer();
        mixer.retain(Set.of((long) source));
        PlaybackSpectrum spectrum = player.spectrum();
        // token is the spectrum session. firstFrame is the track frame of the first queued chunk,
        // -1 until then. unqueuedFrames counts frames in buffers already played and removed.
        // heardFrame is the furthest audible frame.
        long token = 0, firstFrame = -1, unqueuedFrames = 0, heardFrame = 0;
        int rate = 0;
        boolean ended = false, started = false;
        float gain = Float.NaN;
        try {
            // Goes to the RuntimeException handler, which logs; the finally still releases what
            // was made.
            if (!created) throw new IllegalStateException("OpenAL gave no source or buffers");
            while (!stopped) {
                // Processed buffers come back in queue order, so the head of queued is always the
                // chunk in the returned buffer.
                for (int n = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED); n > 0; n--) {
                    free.add(AL10.alSourceUnqueueBuffers(source));
                    // Two processed 2048-frame chunks add 4096.
                    unqueuedFrames += queued.removeFirst().frames();
                }
                int fresh = 0;
                // Chunks are taken only while a buffer is free, and none after END.
                for (Chunk chunk; !ended && !free.isEmpty() && (chunk = decoded.poll()) != null; ) {
                    if (chunk == END) {
                        ended = true;
                    } else if (queue(source, free.peek(), chunk)) {
                        fresh++;
                        free.poll();
                        queued.add(chunk);
                        unheard.add(chunk);
                        if (firstFrame < 0) firstFrame = chunk.trackFrame();
                        rate = chunk.rate();
                    }
                }
                float target = getTargetGain();
                // The initial NaN never equals a number, so the first pass always sets the gain;
                // after that OpenAL is called only on a change.
                if (target != gain) {
                    AL10.alSourcef(source, AL10.AL_GAIN, target);
                    gain = target;
                    // Reads back the gain OpenAL actually holds.
                    sourceGain = AL10.alGetSourcef(source, AL10.AL_GAIN);
                }
                int state = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
                boolean playing = state == AL10.AL_PLAYING;
                if (state == AL10.AL_STOPPED) {
                    // Ran dry. What was queued before this step was heard; the buffers just queued
                    // may have come after the stop. A stopped source counts every buffer as
                    // processed, so it is rewound: then none count until it plays again.
                    for (int n = queued.size() - fresh; n > 0; n--) {
                        // Unqueues the heard buffers, so the frame count keeps matching queued.
                        free.add(AL10.alSourceUnqueueBuffers(source));
                        unqueuedFrames += queued.removeFirst().frames();
                    }
                    AL10.alSourceRewind(source);
                }
                // Covers a source not started yet, one just rewound, and one paused.
                if (!playing) {
                    if (ended && queued.isEmpty()) {
                        // Everything was heard: the position rests at the end of what played.
                        if (started) anchor = new Anchor(firstFrame + unqueuedFrames, rate, System.nanoTime(), false);
                        break;
                    }
                    // Playing starts (again) with half the buffers queued: soon, yet with enough
                    // lead that a slow download stalls once instead of stuttering.
                    if (!queued.isEmpty() && (queued.size() >= BUFFERS / 2 || ended)) {
                        // Starts with 4 of the 8 buffers queued, or with fewer once the decoder
                        // has ended.
                        AL10.alSourcePlay(source);
                        playing = true;
                        // A session is opened only on the first start; restarts reuse its token.
                        if (!started) token = spectrum.beginSession();
                        spectrum.setActive(token, true);
                        started = true;
                        player.setStatus(this, StreamAudioPlayer.Status.PLAYING);
                    } else if (started) {
                        spectrum.setActive(token, false);
                        player.setStatus(this, StreamAudioPlayer.Status.RETRYING);
                    }
                }
                if (started) {
                    // Reads the offset into the current buffer together with the time it was
                    // captured.
                    SourcePcmClock.Reading reading = SourcePcmClock.query(source, rate);
                    // Never backwards: a source that stops between the unqueue and the query
                    // reads 0 while its last buffer is still queued.
                    heardFrame = Math.max(heardFrame, firstFrame + unqueuedFrames + reading.sampleOffset());
                    // advancing follows playing, so a stalled source holds its position.
                    anchor = new Anchor(heardFrame, rate, reading.capturedNanos(), playing);
                    // The spectrum gets each chunk once its start is audible, stamped with when.
                    long session = token;
                    while (!unheard.isEmpty() && unheard.peek().trackFrame() <= heardFrame) {
                        Chunk chunk = unheard.poll();
                        // The capture time is backdated to when the chunk began: 441 frames before
                        // heardFrame at 44100 Hz is 10 ms earlier.
                        long capture = reading.capturedNanos()
                                - (heardFrame - chunk.trackFrame()) * 1_000_000_000L / chunk.rate();
                        // Chunks carry 16-bit little-endian samples, and they are passed to the
                        // mixer at gain 1.
                        mixer.accept(source, new PcmChunk(ByteBuffer.wrap(chunk.pcm()).order(ByteOrder.LITTLE_ENDIAN),
                                        chunk.format(), chunk.rate(), chunk.trackFrame(), 1F, capture),
                                mixed -> spectrum.accept(session, mixed));
                    }
                }
                Thread.sleep(LOOP_MILLIS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            LOGGER.warn("Playback of {} failed", music.value().getName(), e);
        } finally {
            // Stops the source and detaches its buffers before deleting them, since OpenAL will
            // not delete a buffer still queued.
            AL10.alSourceStop(source);
            AL10.alSourcei(source, AL10.AL_BUFFER, 0);
            AL10.alDeleteSources(source);
            AL10.alDeleteBuffers(buffers);
            sourceGain = Float.NaN;
            // Ends the decoder too when play leaves first, after an error or at the end of the
            // track.
            stop();
            player.setStatus(this, StreamAudioPlayer.Status.IDLE);
        }
    }

    /** Fills the buffer and queues it; false when OpenAL refused the data. */
    private static boolean queue(int source, int buffer, Chunk chunk) {
        // Off-heap memory for OpenAL; alBufferData copies the data, so it is freed right after the
        // call.
        ByteBuffer data = MemoryUtil.memAlloc(chunk.pcm().length);
        // An error left by an earlier call must not be taken for this one.
        AL10.alGetError();
        try {
            // flip limits the buffer to the bytes just written.
            AL10.alBufferData(buffer, chunk.format(), data.put(chunk.pcm()).flip(), chunk.rate());
        } finally {
            MemoryUtil.memFree(data);
        }
        // A refused buffer is never queued.
        if (AL10.alGetError() != AL10.AL_NO_ERROR) {
            LOGGER.warn("OpenAL refused audio in format {}", chunk.format());
            return false;
        }
        AL10.alSourceQueueBuffers(source, buffer);
        return true;
    }
}
