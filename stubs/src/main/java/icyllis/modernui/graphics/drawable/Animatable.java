// Stand-in for Modern UI's Animatable: a drawable that runs its own animation.
package icyllis.modernui.graphics.drawable;

public interface Animatable {
    void start();

    void stop();

    boolean isRunning();
}
