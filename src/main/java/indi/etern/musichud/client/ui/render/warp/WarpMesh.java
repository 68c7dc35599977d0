package indi.etern.musichud.client.ui.render.warp;

/** Tessellated forward map from source UV to warped positions. */
public record WarpMesh(
        float[] positions,
        float[] uv,
        short[] indices,
        float[] controlPoints,
        int columns,
        int rows,
        int gridSize
) {
    /**
     * 65 * 65 = 4225 vertices, well under the short index limit.
     */
    public static final int DEFAULT_RESOLUTION = 65;
}
