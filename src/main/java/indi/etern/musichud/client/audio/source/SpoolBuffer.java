/*
 * Spools one downloaded audio resource into a temporary file so playback can read it while the
 * download is still running, and can replay it from the start. open reserves a share of a
 * process-wide byte budget, creates the file and starts a SpoolProducer. The producer feeds bytes
 * in through append and reports the end through markComplete or markFailed. Readers from
 * openStream pull bytes with positional reads and block on one shared condition until data,
 * completion, failure or closing arrives. One lock guards all mutable state; close releases the
 * reservation, stops the producer and deletes the file.
 */
package indi.etern.musichud.client.audio.source;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.utils.TempService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpoolBuffer implements AutoCloseable {
    private static final Logger LOGGER = MusicHud.getLogger(SpoolBuffer.class);

    private static final long MIN_CAPACITY = 16L * 1024 * 1024;
    private static final long MAX_CAPACITY = 256L * 1024 * 1024;
    private static final long DEFAULT_CAPACITY = 64L * 1024 * 1024;
    private static final long MAX_TOTAL_UNKNOWN = 512L * 1024 * 1024;
    private static final long TOTAL_SLACK = 1024L * 1024;
    /**
     * A spool file is only allocated while the temp volume reports at least this much free space.
     */
    private static final long MIN_FREE_SPACE = 256L * 1024 * 1024;
    /**
     * Hard cap on the combined reservations of every spool buffer that is currently open.
     */
    private static final long MAX_GLOBAL_BYTES = 512L * 1024 * 1024;
    /**
     * Sum of the reservations held by the open buffers in this process, changed by reserve's
     * compare-and-set, by the failure path of open and by close.
     */
    private static final AtomicLong reservedBytes = new AtomicLong();

    private final Path file;
    private final FileChannel channel;
    /**
     * Largest lead, in bytes, the producer may have over readPosition before append blocks.
     */
    private final long capacity;
    /**
     * Upper bound on the total bytes accepted, fixed at construction, so later updateExpected
     * calls do not move it.
     */
    private final long maxTotal;
    /**
     * Amount open took from reservedBytes, returned either by open's catch block or by close.
     */
    private final long reservation;
    private final SpoolProducer producer;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();

    private long written;
    /**
     * Position of the latest read by any reader, reset to zero by openStream; append compares it
     * with written for back-pressure, so all readers share this one value.
     */
    private long readPosition;
    private long expected;
    private boolean complete;
    private boolean closed;
    private Throwable failure;

    private SpoolBuffer(Path file, FileChannel channel, long expected, long reservation) {
        this.file = file;
        this.channel = channel;
        this.reservation = reservation;
        this.expected = Math.max(0, expected);
        // Capacity follows the declared size, clamped to 16..256 MiB: 5 MiB gives 16 MiB, 100 MiB
        // gives 100 MiB, 300 MiB gives 256 MiB, and an unknown size uses 64 MiB.
        this.capacity = Math.clamp(this.expected > 0 ? this.expected : DEFAULT_CAPACITY, MIN_CAPACITY, MAX_CAPACITY);
        // A known size allows 1 MiB of slack above it, and an unknown size is capped at 512 MiB.
        this.maxTotal = this.expected > 0 ? this.expected + TOTAL_SLACK : MAX_TOTAL_UNKNOWN;
        this.producer = new SpoolProducer(this);
    }

    /**
     * Opens a spool and starts downloading immediately. Returns null when no spool can be set up
     * (no temp session, too little free space, global budget exhausted or file creation failed), so
     * callers fall back to direct streaming.
     */
    public static @Nullable SpoolBuffer open(String url,
                                             long expectedSize,
                                             @Nullable UrlRefresher refresher,
                                             String namePrefix) {
        TempService.Session session = TempService.shared();
        if (session == null) {
            LOGGER.debug("Audio spool unavailable: no temp session");
            return null;
        }
        long usable = session.usableSpace();
        // A free-space report of zero or less skips this check, so only a positive figure below
        // 256 MiB refuses the spool.
        if (usable > 0 && usable < MIN_FREE_SPACE) {
            LOGGER.warn("Audio spool unavailable: only {} MiB free in temp storage", usable / (1024 * 1024));
            return null;
        }
        // The budget charge is the declared size up to 256 MiB, or 64 MiB when the size is
        // unknown; with the 512 MiB cap, eight unknown-size spools fill the budget and a ninth
        // open returns null.
        long reservation = expectedSize > 0 ? Math.min(expectedSize, MAX_CAPACITY) : DEFAULT_CAPACITY;
        if (!reserve(reservation)) {
            LOGGER.warn("Audio spool unavailable: {} MiB global budget exhausted", MAX_GLOBAL_BYTES / (1024 * 1024));
            return null;
        }
        Path file = null;
        FileChannel channel = null;
        try {
            file = session.allocateAudio(namePrefix, ".part");
            channel = FileChannel.open(file, StandardOpenOption.WRITE, StandardOpenOption.READ);
            SpoolBuffer buffer = new SpoolBuffer(file, channel, expectedSize, reservation);
            buffer.producer.start(url, refresher);
            LOGGER.debug("Audio spool opened: expected={} MiB capacityMiB={} file={}",
                    expectedSize > 0 ? String.format("%.1f", expectedSize / (1024.0 * 1024.0)) : "?",
                    buffer.capacity / (1024 * 1024), file.getFileName());
            return buffer;
        } catch (Exception e) {
            LOGGER.warn("Failed to open audio spool, falling back to direct streaming", e);
            // Return the reservation and remove the partly created file, since no buffer survives
            // to do this in close.
            reservedBytes.addAndGet(-reservation);
            closeQuietly(channel, file);
            return null;
        }
    }

    /**
     * Compare-and-set loop: it re-reads the total and retries when another thread changed it
     * between get and set, so concurrent opens cannot together pass the global cap.
     */
    private static boolean reserve(long bytes) {
        while (true) {
            long current = reservedBytes.get();
            if (current + bytes > MAX_GLOBAL_BYTES) {
                return false;
            }
            if (reservedBytes.compareAndSet(current, current + bytes)) {
                return true;
            }
        }
    }

    /**
     * Lets the producer test a block against maxTotal before calling append, so an oversized
     * stream is caught before anything is written.
     */
    boolean rejects(int length) {
        lock.lock();
        try {
            return written + length > maxTotal;
        } finally {
            lock.unlock();
        }
    }

    private static void closeQuietly(@Nullable FileChannel channel, @Nullable Path file) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
        if (file != null) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns a fresh stream that replays the spool from byte zero, blocking until the producer
     * has downloaded the bytes it needs.
     */
    public InputStream openStream() {
        lock.lock();
        try {
            // Rewinding readPosition lowers the producer's lead, so the signal can release an
            // append waiting on capacity; the new Reader itself starts at position zero.
            readPosition = 0;
            changed.signalAll();
        } finally {
            lock.unlock();
        }
        return new Reader();
    }

    public boolean isUsable() {
        lock.lock();
        try {
            return !closed && failure == null;
        } finally {
            lock.unlock();
        }
    }

    public boolean isComplete() {
        lock.lock();
        try {
            return complete;
        } finally {
            lock.unlock();
        }
    }

    public long expected() {
        lock.lock();
        try {
            return expected;
        } finally {
            lock.unlock();
        }
    }

    public long written() {
        lock.lock();
        try {
            return written;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sizes of zero or less are ignored, keeping an earlier known size; capacity and maxTotal stay
     * as computed at construction.
     */
    void updateExpected(long bytes) {
        if (bytes <= 0) {
            return;
        }
        lock.lock();
        try {
            expected = bytes;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Producer side. Blocks while the reader is at least {@link #capacity} bytes behind.
     */
    void append(byte[] data, int length) throws IOException, InterruptedException {
        // Interruptible acquisition lets the producer's cancellation, which interrupts the
        // download thread, break out while waiting for the lock as well as in await.
        lock.lockInterruptibly();
        try {
            // Back-pressure: with a 16 MiB capacity, a reader at 2 MiB and 18 MiB written, the
            // producer waits until a read advances readPosition or the buffer closes.
            while (!closed && written - readPosition >= capacity) {
                changed.await();
            }
            if (closed) {
                throw new IOException("Audio spool closed");
            }
            if (written + length > maxTotal) {
                throw new IOException("Audio stream exceeded the expected size (" + written + " + " + length + " > " + maxTotal + ")");
            }
            long base = written;
            int done = 0;
            while (done < length) {
                // Positional writes at base + done leave the channel's own position alone, so they
                // do not disturb reads at other offsets; the loop repeats until partial writes
                // have covered the whole block.
                int n = channel.write(ByteBuffer.wrap(data, done, length - done), base + done);
                if (n <= 0) {
                    throw new IOException("Audio spool write stalled at " + (base + done));
                }
                done += n;
            }
            // written grows only after the whole block is in the file, so readers never read past
            // the stored bytes.
            written += done;
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    void markComplete() {
        lock.lock();
        try {
            complete = true;
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    void markFailed(Throwable cause) {
        lock.lock();
        try {
            // Only the first cause is kept, but later failures still wake the waiters.
            if (failure == null) {
                failure = cause;
            }
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        lock.lock();
        try {
            // The closed flag makes close idempotent, so the reservation is returned and the file
            // deleted only once.
            if (closed) {
                return;
            }
            closed = true;
            // Waking all waiters lets a blocked append or read see closed and throw an
            // IOException.
            changed.signalAll();
        } finally {
            lock.unlock();
        }
        reservedBytes.addAndGet(-reservation);
        // Cancelling interrupts the download task; after that the channel is closed and the file
        // removed.
        producer.cancel();
        try {
            channel.close();
        } catch (IOException ignored) {
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            LOGGER.warn("Failed to delete audio spool file {}", file, e);
        }
    }

    @FunctionalInterface
    public interface UrlRefresher {
        /**
         * Resolves a fresh resource URL for the same track after the current one has gone stale.
         *
         * @return a new URL to resume from, or null to keep retrying the current one
         */
        @Nullable
        String refresh(String staleUrl);
    }

    /**
     * Each reader keeps its own position, starting at zero, and shares the spool's lock, condition
     * and readPosition.
     */
    private final class Reader extends InputStream {
        private long position;
        private boolean readerClosed;

        @Override
        public int read() throws IOException {
            // Delegates to the block read; a result of zero or less becomes end of stream.
            byte[] single = new byte[1];
            int read = read(single, 0, 1);
            return read <= 0 ? -1 : single[0] & 0xFF;
        }

        @Override
        public int read(byte @NotNull [] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (readerClosed) {
                throw new IOException("Audio spool reader closed");
            }
            lock.lock();
            try {
                // Waits only while this reader has consumed all written bytes and the spool is
                // still running; closing, completion or failure each end the wait.
                while (!readerClosed && !closed && !complete && failure == null && position >= written) {
                    changed.await();
                }
                if (readerClosed) {
                    throw new IOException("Audio spool reader closed");
                }
                if (closed) {
                    throw new IOException("Audio spool closed");
                }
                // Bytes already written are still returned after a failure; the failure is raised
                // only once this reader has caught up, and a completed spool then yields -1.
                if (position >= written) {
                    if (failure != null) {
                        throw new IOException("Audio stream interrupted at " + position + " bytes", failure);
                    }
                    return -1;
                }
                // The cast cannot overflow because the result never exceeds len.
                int toRead = (int) Math.min(len, written - position);
                int read = channel.read(ByteBuffer.wrap(b, off, toRead), position);
                if (read > 0) {
                    position += read;
                    // Publishing this reader's position lets append measure its lead against it,
                    // and the signal can release a producer blocked on capacity.
                    readPosition = position;
                    changed.signalAll();
                }
                return read;
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports zero bytes transferred, since nothing
                // was copied.
                Thread.currentThread().interrupt();
                InterruptedIOException interrupted = new InterruptedIOException("Audio spool read interrupted");
                interrupted.bytesTransferred = 0;
                throw interrupted;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public int available() {
            lock.lock();
            try {
                // Clamped so that a large unread remainder still fits the int result.
                return Math.clamp(written - position, 0, Integer.MAX_VALUE);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void close() {
            lock.lock();
            try {
                // Only this reader is closed, and the spool keeps downloading; a read on this
                // reader blocked in another thread wakes and throws.
                readerClosed = true;
                changed.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

}
