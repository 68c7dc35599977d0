package indi.etern.musichud.client.ui.render.pipeline;

import org.jetbrains.annotations.Nullable;

/**
 * Scene texture binding configuration: an optional primary and an optional
 * secondary texture.
 *
 * <p>Factory methods expose the 0-, 1-, and 2-binding shapes.</p>
 */
public record SceneTextureSetup(@Nullable SceneTextureRef primary,
                                @Nullable SceneTextureRef secondary) {
    /**
     * Shared instance with neither texture bound.
     */
    public static final SceneTextureSetup NONE = new SceneTextureSetup(null, null);

    public static SceneTextureSetup single(SceneTextureRef primary) {
        return new SceneTextureSetup(primary, null);
    }

    /**
     * Nulls are not checked, so doubleTexture(a, null) equals single(a), and two nulls equal NONE.
     */
    public static SceneTextureSetup doubleTexture(SceneTextureRef primary,
                                                  SceneTextureRef secondary) {
        return new SceneTextureSetup(primary, secondary);
    }
}
