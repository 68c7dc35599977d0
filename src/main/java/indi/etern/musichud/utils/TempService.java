/*
 * Lazily creates one temp directory per run and hands it out as a Session, which reports free
 * space and creates uniquely named files inside it. Both the directory and each file are
 * registered for deletion at JVM exit. If the directory cannot be made, shared returns null from
 * then on.
 */
package indi.etern.musichud.utils;

import indi.etern.musichud.MusicHud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/// Temporary storage for this run, such as audio spool files. Everything lives in one session
/// folder under the system temp directory, which is removed when the game exits.
public final class TempService {
    private static final Logger LOGGER = MusicHud.getLogger(TempService.class);
    private static volatile Session shared;
    /**
     * Set after a failed creation, so later calls return null at once instead of retrying.
     */
    private static volatile boolean failed;

    private TempService() {
    }

    /** The run's session, created on first use; null when no temp folder can be made. */
    public static @Nullable Session shared() {
        if (shared == null && !failed) {
            synchronized (TempService.class) {
                if (shared == null && !failed) {
                    try {
                        shared = new Session(Files.createTempDirectory("music_hud-"));
                    } catch (IOException | SecurityException e) {
                        LOGGER.warn("No temp session available", e);
                        failed = true;
                    }
                }
            }
        }
        return shared;
    }

    public static final class Session {
        private final Path directory;

        private Session(Path directory) {
            this.directory = directory;
            // deleteOnExit removes entries in reverse order of registration, so files allocated
            // later are removed before this directory, which can only be deleted once it is empty.
            directory.toFile().deleteOnExit();
        }

        /** Free bytes where the session lives; 0 when unknown. */
        public long usableSpace() {
            try {
                return Files.getFileStore(directory).getUsableSpace();
            } catch (IOException e) {
                return 0;
            }
        }

        /** Creates a new empty file in the session; its owner deletes it, or the exit does. */
        public Path allocateAudio(String namePrefix, String suffix) throws IOException {
            // createTempFile inserts a random part between "prefix-" and the suffix, so repeated
            // calls with the same arguments get distinct names.
            Path file = Files.createTempFile(directory, namePrefix + "-", suffix);
            file.toFile().deleteOnExit();
            return file;
        }
    }
}
