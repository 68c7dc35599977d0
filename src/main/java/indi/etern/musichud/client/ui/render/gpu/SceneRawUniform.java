/*
 * Adapts a caller-supplied lambda into a SceneUniform whose bytes go straight into a ByteBuffer
 * instead of through Std140Writer. Name, size and writer are fixed at construction and exposed
 * unchanged. The Std140Writer overload always throws, so callers must use the ByteBuffer overload
 * for these blocks.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** Fixed-size uniform block written directly into a ByteBuffer. */
public final class SceneRawUniform implements SceneUniform {
    private final String name;
    private final int size;
    private final Consumer<ByteBuffer> writer;

    public SceneRawUniform(String name, int size, Consumer<ByteBuffer> writer) {
        // The size is checked before the null checks, so a non-positive size is reported even when
        // name or writer is also null.
        if (size <= 0) throw new IllegalArgumentException("UBO size must be positive");
        this.name = Objects.requireNonNull(name, "name");
        this.size = size;
        this.writer = Objects.requireNonNull(writer, "writer");
    }

    @Override
    public String getUBOName() {
        return name;
    }

    @Override
    public int getUBOSize() {
        return size;
    }

    @Override
    public void write(Std140Writer writer) {
        throw new UnsupportedOperationException("Raw uniform writes through ByteBuffer");
    }

    @Override
    public void write(@NotNull ByteBuffer byteBuffer) {
        // The buffer is handed to the lambda as is; staying within getUBOSize() bytes is left to
        // the lambda, as this method does not bound it.
        writer.accept(byteBuffer);
    }
}
