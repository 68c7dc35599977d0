/*
 * Downloads one audio resource over HTTP into a SpoolBuffer on a background executor task. After
 * an interruption it resumes with a Range request that starts at the number of bytes already
 * spooled. runFrom loops over attempts, and fetch checks the response status and ranges before
 * readIntoBuffer appends body blocks until the stream ends or the expected size is reached.
 * Transient failures are retried with exponential back-off and periodic URL refreshes, while a
 * FatalStreamException or too many attempts without progress mark the buffer failed. cancel, which
 * SpoolBuffer.close calls, stops the loop through a flag and by interrupting the thread.
 */
package indi.etern.musichud.client.audio.source;

import indi.etern.musichud.MusicHud;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.Future;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

final class SpoolProducer {
    private static final Logger LOGGER = MusicHud.getLogger(SpoolProducer.class);
    private static final int BLOCK_SIZE = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int STATUS_RANGE_NOT_SATISFIABLE = 416;
    private static final long RETRY_BASE_MS = 1_000;
    private static final long RETRY_MAX_MS = 15_000;
    private static final int MAX_IDLE_ATTEMPTS = 6;
    /**
     * Limit on all attempts per download, including ones that made progress before ending.
     */
    private static final int MAX_ATTEMPTS = 64;
    /**
     * Every second consecutive attempt without progress asks the refresher for a new URL.
     */
    private static final int IDLE_ATTEMPTS_PER_URL_REFRESH = 2;

    private final SpoolBuffer buffer;
    /**
     * Volatile so the download loop sees cancel, refresher and future as set from other threads.
     */
    private volatile boolean cancelled;
    private volatile Future<?> future;
    private volatile SpoolBuffer.UrlRefresher refresher;

    SpoolProducer(SpoolBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * The submitted task renames the executor thread it runs on and keeps that thread for the
     * whole download.
     */
    void start(String url, @Nullable SpoolBuffer.UrlRefresher refresher) {
        this.refresher = refresher;
        future = MusicHud.EXECUTOR.submit(() -> {
            Thread.currentThread().setName("MHWorker-AudioSpool");
            runFrom(url);
        });
    }

    void cancel() {
        // The flag stops the loops at their next check; interrupting the task also breaks blocking
        // waits in append, await and sleep.
        cancelled = true;
        Future<?> running = future;
        if (running != null) {
            running.cancel(true);
        }
    }

    private void runFrom(@Nullable String initialUrl) {
        long startedAt = System.currentTimeMillis();
        String currentUrl = initialUrl;
        int attempts = 0;
        int idleAttempts = 0;
        while (!cancelled && buffer.isUsable() && attempts < MAX_ATTEMPTS) {
            // Each attempt resumes from the spooled length, so a retried request asks only for the
            // missing tail.
            long offset = buffer.written();
            long attemptStartedAt = System.currentTimeMillis();
            attempts++;
            boolean complete;
            try {
                complete = fetch(currentUrl, offset);
            } catch (FatalStreamException e) {
                if (cancelled || !buffer.isUsable()) {
                    return;
                }
                LOGGER.warn("Audio spool gave up at {} bytes: {}", buffer.written(), e.getMessage());
                buffer.markFailed(e);
                return;
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                if (cancelled || !buffer.isUsable()) {
                    return;
                }
                boolean progressed = buffer.written() > offset;
                // Any progress resets the idle counter, so only consecutive attempts without
                // progress count toward the limit of six.
                idleAttempts = progressed ? 0 : idleAttempts + 1;
                LOGGER.warn("Audio spool attempt {} failed after {} ms at offset {} (+{} bytes): {}: {}",
                        attempts, System.currentTimeMillis() - attemptStartedAt, offset,
                        buffer.written() - offset, e.getClass().getSimpleName(), e.getMessage());
                if (idleAttempts >= MAX_IDLE_ATTEMPTS) {
                    LOGGER.warn("Audio spool aborted: {} consecutive attempts made no progress", idleAttempts);
                    buffer.markFailed(e);
                    return;
                }
                // Refreshes on the 2nd and 4th attempts without progress; a null result keeps the
                // current URL.
                if (!progressed && idleAttempts % IDLE_ATTEMPTS_PER_URL_REFRESH == 0) {
                    String refreshed = refreshUrl(currentUrl);
                    if (refreshed != null) {
                        currentUrl = refreshed;
                    }
                }
                if (!sleep(backoffMillis(idleAttempts))) {
                    return;
                }
                continue;
            }
            if (complete) {
                buffer.markComplete();
                LOGGER.debug("Audio spool complete: bytes={} expected={} attempts={} wallMs={}",
                        buffer.written(), buffer.expected(), attempts, System.currentTimeMillis() - startedAt);
                return;
            }
            if (cancelled || !buffer.isUsable()) {
                return;
            }
            // A connection that ended early is treated like a failed attempt, with the same idle
            // counting, URL refresh and back-off.
            boolean progressed = buffer.written() > offset;
            idleAttempts = progressed ? 0 : idleAttempts + 1;
            LOGGER.warn("Audio spool connection ended early after {} ms at {} of {} bytes, reconnecting",
                    System.currentTimeMillis() - attemptStartedAt, buffer.written(), buffer.expected());
            if (idleAttempts >= MAX_IDLE_ATTEMPTS) {
                buffer.markFailed(new IOException("Audio stream stalled at " + buffer.written() + " bytes"));
                return;
            }
            if (!progressed && idleAttempts % IDLE_ATTEMPTS_PER_URL_REFRESH == 0) {
                String refreshed = refreshUrl(currentUrl);
                if (refreshed != null) {
                    currentUrl = refreshed;
                }
            }
            if (!sleep(backoffMillis(idleAttempts))) {
                return;
            }
        }
        // The loop also ends on cancellation or an unusable spool; the buffer is marked failed
        // only when it is still usable and the 64 attempts are used up.
        if (!cancelled && buffer.isUsable()) {
            buffer.markFailed(new IOException("Audio spool exhausted " + attempts + " attempts"));
        }
    }

    /**
     * Returns null when there is no refresher or it throws, so the caller keeps the stale URL; an
     * unchanged URL is passed back as is.
     */
    private @Nullable String refreshUrl(@Nullable String staleUrl) {
        SpoolBuffer.UrlRefresher current = refresher;
        if (current == null) {
            return null;
        }
        try {
            String refreshed = current.refresh(staleUrl);
            if (refreshed != null && !refreshed.equals(staleUrl)) {
                LOGGER.debug("Audio spool switched to a refreshed resource url");
            }
            return refreshed;
        } catch (Exception e) {
            LOGGER.warn("Audio spool failed to refresh resource url: {}", e.toString());
            return null;
        }
    }

    /**
     * Returns false on interruption, which callers take as cancellation.
     */
    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static long backoffMillis(int idleAttempts) {
        // Doubles from 1 s and is capped at 15 s: idle counts 0 and 1 give 1000 ms, 2 gives 2000,
        // 3 gives 4000, 4 gives 8000, and 5 would give 16000 but yields 15000.
        return Math.min(RETRY_BASE_MS << Math.clamp(idleAttempts - 1, 0, 4), RETRY_MAX_MS);
    }

    /**
     * @return true once the download is finished, false if the connection ended before the
     * expected size is reached
     */
    private boolean fetch(@Nullable String urlString, long offset) throws IOException, InterruptedException, URISyntaxException {
        // A missing URL fails as an ordinary IOException, so the attempt counts as idle and a
        // later refresh may supply a URL.
        if (urlString == null) {
            throw new IOException("no resource url");
        }
        URL url = new URI(urlString).toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        // Requests from the spooled offset to the end, and asks for an unencoded body so the
        // received bytes match the file's byte offsets.
        connection.setRequestProperty("Range", "bytes=" + offset + "-");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "MusicHUD");
        try {
            int status = connection.getResponseCode();
            String encoding = connection.getHeaderField("Transfer-Encoding");
            boolean chunked = encoding != null && encoding.toLowerCase().contains("chunked");
            long contentLength = parseLong(connection.getHeaderField("Content-Length"));
            LOGGER.debug("Audio spool request: host={} offset={} status={} chunked={} contentLength={}",
                    url.getHost(), offset, status, chunked, contentLength);
            // A 416 at the resume offset is taken to mean nothing more exists, so the attempt
            // reports completion.
            if (status == STATUS_RANGE_NOT_SATISFIABLE) {
                LOGGER.warn("Audio spool: server reports nothing beyond {} bytes", offset);
                return true;
            }
            // Any other status apart from 200 and 206 is an ordinary, retryable failure.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + status + " from " + url.getHost());
            }
            // A 200 at a nonzero offset would restart the body at byte zero and misalign the
            // spool, so it is fatal.
            if (offset > 0 && status == HttpURLConnection.HTTP_OK) {
                throw new FatalStreamException("server ignored the range request, cannot resume at " + offset);
            }
            // The Content-Length of a full response becomes the expected size.
            if (status == HttpURLConnection.HTTP_OK && contentLength > 0) {
                buffer.updateExpected(contentLength);
            }
            if (status == HttpURLConnection.HTTP_PARTIAL) {
                long[] range = parseContentRange(connection.getHeaderField("Content-Range"));
                if (range != null) {
                    // A start other than the requested offset would misalign the file; a total of
                    // 0, meaning unknown, leaves the expected size unchanged.
                    if (range[0] >= 0 && range[0] != offset) {
                        throw new FatalStreamException("server resumed at " + range[0] + " instead of " + offset);
                    }
                    if (range[1] > 0) {
                        buffer.updateExpected(range[1]);
                    }
                }
            }
            try (InputStream inputStream = connection.getInputStream()) {
                return readIntoBuffer(inputStream);
            }
        } finally {
            // Disconnecting in finally releases the connection on every path, including failed
            // status checks.
            connection.disconnect();
        }
    }

    private boolean readIntoBuffer(InputStream inputStream) throws IOException, InterruptedException {
        byte[] block = new byte[BLOCK_SIZE];
        while (!cancelled && buffer.isUsable()) {
            int read = inputStream.read(block);
            // At end of stream the download is complete when the size is unknown or has been
            // reached; otherwise fetch returns false and runFrom reconnects.
            if (read < 0) {
                long expected = buffer.expected();
                return expected <= 0 || buffer.written() >= expected;
            }
            // Checked before append so that overflow raises the fatal exception instead of
            // append's ordinary IOException, which runFrom would retry.
            if (buffer.rejects(read)) {
                throw new FatalStreamException("stream exceeded the expected size at " + buffer.written() + " bytes");
            }
            buffer.append(block, read);
            long expected = buffer.expected();
            // Stops once the expected size is reached instead of waiting for the server to close
            // the stream.
            if (expected > 0 && buffer.written() >= expected) {
                LOGGER.debug("Audio spool reached the expected size {}, dropping the connection", expected);
                return true;
            }
        }
        // Reached only after cancellation or when the spool became unusable; runFrom then exits on
        // its own checks.
        return false;
    }

    /**
     * A stream the server cannot resume or that produced more bytes than promised. Retrying the
     * same request cannot fix it, so the download gives up immediately.
     */
    private static final class FatalStreamException extends IOException {
        FatalStreamException(String message) {
            super(message);
        }
    }

    /**
     * Missing, blank or non-numeric values read as 0, which callers treat as unknown.
     */
    private static long parseLong(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Parses a {@code bytes start-end/total} header into {@code [start, total]}; total is 0 when
     * unknown.
     */
    private static long @Nullable [] parseContentRange(@Nullable String value) {
        // For "bytes 100-199/1000", the space is at index 5 and the dash at 9, giving start 100;
        // the slash at 13 comes after the dash, so the total is 1000. A total of "*" parses to 0,
        // and a value lacking the space or the dash yields null.
        if (value == null) {
            return null;
        }
        int space = value.indexOf(' ');
        int dash = value.indexOf('-', space + 1);
        if (space < 0 || dash < 0) {
            return null;
        }
        try {
            long start = Long.parseLong(value.substring(space + 1, dash).trim());
            int slash = value.indexOf('/');
            long total = slash > dash ? parseLong(value.substring(slash + 1)) : 0;
            return new long[]{start, total};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
