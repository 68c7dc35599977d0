package indi.etern.musichud.client.ui.hud.renderer;

/**
 * The per-frame background decision produced by {@link BackgroundFrameResolver}.
 *
 * <p>The plan is pure data: it says which pass shape the target uses this frame (fluid only,
 * sampling only, or both composited), the blur radii for each path, and the sampling overlay
 * strength.
 *
 * @param path the pass shape for this frame; see {@link Path}
 * @param sceneBlurRadius configured radius of the screen/background blur pass
 * @param fluidBlurRadius resolved radius of the fluid artwork blur
 * @param masterOpacity master background opacity passed to the resolver
 * @param samplingBlackOverlay configured black overlay strength for the sampling backdrop
 * @see BackgroundFrameResolver
 */
public record BackgroundFramePlan(
        Path path,
        int sceneBlurRadius,
        int fluidBlurRadius,
        float masterOpacity,
        float samplingBlackOverlay
) {

    /**
     * Which fluid/sampling passes the target submits this frame.
     */
    public enum Path {
        /** Cover fully opaque: only the fluid artwork pass. */
        FLUID_ONLY,
        /** Opacity zero or no cover: only the scene backdrop. */
        SAMPLING_ONLY,
        /** Intermediate opacity: scene backdrop composited under the fluid pass. */
        MIXED
    }

    /**
     * Whether the fluid artwork pass should be submitted this frame.
     *
     * @return {@code true} unless the path is {@link Path#SAMPLING_ONLY}
     */
    public boolean fluidWanted() {
        // Both SAMPLING_ONLY and FLUID_ONLY exclude exactly one pass, so MIXED submits both.
        return path != Path.SAMPLING_ONLY;
    }

    /**
     * Whether the scene blur / sampling backdrop pass should be submitted this frame.
     *
     * @return {@code true} unless the path is {@link Path#FLUID_ONLY}
     */
    public boolean samplingWanted() {
        // Together with fluidWanted(), at least one pass is always wanted for any path.
        return path != Path.FLUID_ONLY;
    }
}
