/*
 * Holds one renderer's layout style and background transition, with an optional fallback chain so
 * several renderers can share one background transition.
 */
package indi.etern.musichud.client.ui.hud.metadata;

import indi.etern.musichud.client.ui.render.SceneStyle;
import indi.etern.musichud.client.utils.ui.Transitionable;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.Nullable;

/**
 * What one HUD renderer draws from: its box and the background transition it shows. A renderer
 * that only follows the HUD's shared background (the cover) gets no transition of its own and
 * reads its fallback's.
 */
public final class SceneRenderData {
    @Getter
    @Setter
    private volatile SceneStyle hudStyle;
    @Setter
    private volatile Transitionable<BackgroundData> transitionableBackground;
    @Setter
    @Nullable
    private volatile SceneRenderData fallback;

    public SceneRenderData(SceneStyle hudStyle) {
        this.hudStyle = hudStyle;
    }

    /** Its own transition, else the fallback's (so a change of the shared one reaches both). */
    public Transitionable<BackgroundData> getTransitionableBackground() {
        // Both volatile fields are read once into locals, so a concurrent setter cannot change
        // them between the null check and the use; with no own transition and no fallback the
        // result is null.
        Transitionable<BackgroundData> own = transitionableBackground;
        SceneRenderData parent = fallback;
        return own != null || parent == null ? own : parent.getTransitionableBackground();
    }
}
