/*
 * Unit checks on MusicService callbacks, with no server involved: replaceSources and replaceQueue
 * set state directly, and the tests record what the listeners see. Before and after each test the
 * game is booted and leaves the world, then the singleton is cleared, so state from other tests
 * does not leak in.
 */
package indi.etern.musichud.client.services.music;

import static org.junit.jupiter.api.Assertions.assertEquals;

import indi.etern.musichud.beans.api.IdlePlaySource;
import indi.etern.musichud.beans.music.Album;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.PusherInfo;
import indi.etern.musichud.beans.music.QueueItem;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.interfaces.Unregister;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MusicServiceTest {
    private final MusicService music = MusicService.getInstance();

    @BeforeEach
    @AfterEach
    void outOfTheWorld() {
        Minecraft.boot(new File("target/test-game")).leave();
        music.clear();
    }

    @Test
    void onRemoveRunsAfterTheSourceLeftTheSet() {
        MusicService.SourceSet external = music.getIdlePlaySourceState().external();
        List<Boolean> stillInSet = new ArrayList<>();
        // The callback records whether the source is still in the set at the moment it runs.
        Unregister unregister = external.onRemove(source -> stillInSet.add(external.getSources().contains(source)));
        try {
            // Adding id 7 and then replacing with an empty list removes it exactly once.
            music.replaceSources(List.of(new IdlePlaySource(7L, Album.class, PusherInfo.EMPTY, null)));
            music.replaceSources(List.of());
        } finally {
            unregister.unregister();
        }
        // One call, made after removal: the source was already gone from the set.
        assertEquals(List.of(false), stillInSet);
    }

    @Test
    void queueRemoveListenersGetTheIndexTheItemHad() {
        List<QueueItem> items = List.of(item(1), item(2), item(3));
        music.replaceQueue(items);
        List<Integer> removedAt = new ArrayList<>();
        BiConsumer<Integer, QueueItem> listener = (index, item) -> removedAt.add(index);
        music.getMusicQueueRemoveListeners().add(listener);
        try {
            // item(2) is at index 1; once it goes, item(3) moves to index 1; item(9) was never
            // queued and triggers no callback, giving [1, 1].
            music.removeQueueItem(item(2));
            music.removeQueueItem(item(3));
            music.removeQueueItem(item(9));
        } finally {
            music.getMusicQueueRemoveListeners().remove(listener);
        }
        assertEquals(List.of(1, 1), removedAt);
        assertEquals(List.of(item(1)), List.copyOf(music.getMusicQueue()));
    }

    /**
     * Items differ only by id and all share MusicDetail.NONE; the assertions rely on a new item
     * with the same id matching the queued one.
     */
    private static QueueItem item(long id) {
        return new QueueItem(id, Traceable.of(MusicDetail.NONE));
    }
}
