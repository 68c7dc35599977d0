/*
 * Pairs a sampler name with a texture reference and a sampling mode, rejecting null in any
 * component when the record is built.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;

import java.util.Objects;

/** Named sampler binding with its sampling mode; defaults to linear sampling. */
public record SceneSamplerBinding(String name, SceneTextureRef texture, SceneSampling sampling) {
    public SceneSamplerBinding {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(texture, "texture");
        Objects.requireNonNull(sampling, "sampling");
    }

    /**
     * The delegated call still runs the compact constructor, so name and texture are null-checked
     * here as well.
     */
    public SceneSamplerBinding(String name, SceneTextureRef texture) {
        this(name, texture, SceneSampling.LINEAR);
    }
}
