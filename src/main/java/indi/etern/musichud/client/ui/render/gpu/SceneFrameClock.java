/*
 * Global frame counter that starts at 0. AtomicLong makes ticks from any thread count exactly
 * once.
 */
package indi.etern.musichud.client.ui.render.gpu;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 进程级帧计数器：{@link #tick()} 每调用一次帧号加一。
 */
public final class SceneFrameClock {

    private static final AtomicLong CLOCK = new AtomicLong();

    private SceneFrameClock() {
    }

    public static void tick() {
        CLOCK.incrementAndGet();
    }

    public static long current() {
        return CLOCK.get();
    }
}
