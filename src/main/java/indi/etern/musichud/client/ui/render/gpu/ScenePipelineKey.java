/*
 * Holds fifteen bare constants grouped by prefix into capture, copy, background, blur, bloom,
 * cover and artwork keys; they carry no data, so only identity and ordinal tell them apart.
 */
package indi.etern.musichud.client.ui.render.gpu;

/** Identifies the render pipelines of the HUD scene. */
public enum ScenePipelineKey {
    SCENE_CAPTURE,
    SCENE_COPY,
    SCENE_BACKGROUND_BAKE,
    SCENE_BLUR_DOWNSAMPLE,
    SCENE_BLUR_GAUSSIAN,
    SCENE_BLUR_UPSAMPLE,
    SCENE_BLUR_COPY,
    SCENE_BLUR_CROP,
    SCENE_BLOOM_COMPOSITE,
    SCENE_COVER_RESOLVE,
    SCENE_COVER_WARP_PROCEDURAL,
    SCENE_COVER_LAYERS,
    SCENE_COVER_OVERLAY,
    SCENE_COVER_BLEND,
    SCENE_ARTWORK_DOWNSAMPLE
}
