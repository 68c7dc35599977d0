package indi.etern.musichud.client.ui.render.pipeline;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Source for a uniform block: declares the block's name and size and packs
 * its fields in std140 layout.
 */
public interface SceneUniform {
    String getUBOName();

    int getUBOSize();

    /**
     * Should put the block's fields in std140 order so they fit within getUBOSize bytes.
     */
    void write(Std140Writer writer);

    /**
     * By default the uniform is always reported as dirty.
     */
    default void checkDirty(DirtyMarker dirtyMarker) {
        dirtyMarker.markDirty();
    }

    /**
     * Writes the block into a ByteBuffer through a {@link ByteBufferStd140Writer}.
     */
    default void write(@NotNull ByteBuffer buf) {
        write(ByteBufferStd140Writer.intoBuffer(buf));
    }
}
