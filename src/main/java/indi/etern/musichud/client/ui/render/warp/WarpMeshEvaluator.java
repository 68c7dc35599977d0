/*
 * Turns a square grid of control-point offsets into a renderable triangle mesh. Each vertex's
 * position is its UV plus an offset blended from the 4×4 surrounding control points with cubic
 * weights, then scaled about the center by zoom. The shorter evaluate overloads fill in the
 * default resolution and zoom 1. The five-argument one validates its inputs, fills positions, uv
 * and zoomed control points, and then builds the triangle indices.
 */
package indi.etern.musichud.client.ui.render.warp;

import java.util.Objects;

/** Tensor-product evaluator for a uniform cubic B-spline/Catmull-Rom control lattice. */
public final class WarpMeshEvaluator {
    private WarpMeshEvaluator() {
    }

    /**
     * Uses WarpMesh.DEFAULT_RESOLUTION, which is 65 vertices per side.
     */
    public static WarpMesh evaluate(
            float[] offsets,
            int gridSize,
            WarpMeshInterpolation interpolation
    ) {
        return evaluate(offsets, gridSize, interpolation, WarpMesh.DEFAULT_RESOLUTION);
    }

    public static WarpMesh evaluate(
            float[] offsets,
            int gridSize,
            WarpMeshInterpolation interpolation,
            int resolution
    ) {
        return evaluate(offsets, gridSize, interpolation, resolution, 1.0F);
    }

    public static WarpMesh evaluate(
            float[] offsets,
            int gridSize,
            WarpMeshInterpolation interpolation,
            int resolution,
            float zoom
    ) {
        Objects.requireNonNull(offsets, "offsets");
        Objects.requireNonNull(interpolation, "interpolation");
        // A grid outside WarpPresetGenerator's allowed range is rejected before any allocation.
        if (gridSize < WarpPresetGenerator.MIN_GRID || gridSize > WarpPresetGenerator.MAX_GRID) {
            throw new IllegalArgumentException("Invalid warp control grid size");
        }
        if (offsets.length != gridSize * gridSize * 2) {
            throw new IllegalArgumentException("Warp offsets do not match the control grid");
        }
        // Indices are stored as short, so the vertex count may not exceed Short.MAX_VALUE; the
        // largest valid resolution is 181, since 181² = 32761.
        if (resolution < 2 || (long) resolution * resolution > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid warp mesh resolution");
        }
        if (!Float.isFinite(zoom) || zoom <= 0.0F) {
            throw new IllegalArgumentException("Invalid warp mesh zoom");
        }

        int vertexCount = resolution * resolution;
        float[] positions = new float[vertexCount * 2];
        float[] uv = new float[vertexCount * 2];
        float[] controlPoints = new float[gridSize * gridSize * 2];
        // Control points are zoomed around the center the same way as the evaluated surface.
        for (int i = 0; i < controlPoints.length / 2; i++) {
            int column = i % gridSize;
            int row = i / gridSize;
            float baseX = column / (float) (gridSize - 1);
            float baseY = row / (float) (gridSize - 1);
            controlPoints[i * 2] = 0.5F + (baseX + offsets[i * 2] - 0.5F) * zoom;
            controlPoints[i * 2 + 1] =
                    0.5F + (baseY + offsets[i * 2 + 1] - 0.5F) * zoom;
        }
        float[] wx = new float[4];
        float[] wy = new float[4];
        for (int y = 0; y < resolution; y++) {
            float v = y / (float) (resolution - 1);
            // At v = 1, gy equals gridSize - 1 and t is 0, so the lookup reaches past the last
            // row; the clamps below handle this.
            float gy = v * (gridSize - 1);
            int iy = (int) Math.floor(gy);
            weights(interpolation, gy - iy, wy);
            for (int x = 0; x < resolution; x++) {
                float u = x / (float) (resolution - 1);
                float gx = u * (gridSize - 1);
                int ix = (int) Math.floor(gx);
                weights(interpolation, gx - ix, wx);
                float dx = 0.0F;
                float dy = 0.0F;
                for (int j = 0; j < 4; j++) {
                    // Clamping repeats the edge control points, so neighbors outside the grid
                    // borrow the nearest valid offset.
                    int sy = Math.clamp(iy + j - 1, 0, gridSize - 1);
                    for (int i = 0; i < 4; i++) {
                        int sx = Math.clamp(ix + i - 1, 0, gridSize - 1);
                        int source = (sy * gridSize + sx) * 2;
                        float weight = wx[i] * wy[j];
                        dx += offsets[source] * weight;
                        dy += offsets[source + 1] * weight;
                    }
                }
                int target = (y * resolution + x) * 2;
                uv[target] = u;
                uv[target + 1] = v;
                // With zoom 2, a vertex at u = 0.75 with no offset lands at 0.5 + 0.25 × 2 = 1.0.
                positions[target] = 0.5F + (u + dx - 0.5F) * zoom;
                positions[target + 1] = 0.5F + (v + dy - 0.5F) * zoom;
            }
        }

        // Each grid cell becomes two triangles that share the diagonal from top+1 to bottom.
        short[] indices = new short[(resolution - 1) * (resolution - 1) * 6];
        int cursor = 0;
        for (int y = 0; y < resolution - 1; y++) {
            for (int x = 0; x < resolution - 1; x++) {
                int top = y * resolution + x;
                int bottom = top + resolution;
                // Both triangles use the same top, right, bottom winding order.
                indices[cursor++] = (short) top;
                indices[cursor++] = (short) (top + 1);
                indices[cursor++] = (short) bottom;
                indices[cursor++] = (short) (top + 1);
                indices[cursor++] = (short) (bottom + 1);
                indices[cursor++] = (short) bottom;
            }
        }
        return new WarpMesh(
                positions,
                uv,
                indices,
                controlPoints,
                resolution,
                resolution,
                gridSize
        );
    }

    /**
     * For any t, both weight sets sum to 1. At t = 0, Catmull-Rom gives (0, 1, 0, 0), so the curve
     * passes through the control offsets. The B-spline gives (1/6, 4/6, 1/6, 0) and smooths them
     * instead.
     */
    private static void weights(WarpMeshInterpolation interpolation, float t, float[] out) {
        if (interpolation == WarpMeshInterpolation.CATMULL_ROM) {
            float t2 = t * t;
            float t3 = t2 * t;
            out[0] = -0.5F * t3 + t2 - 0.5F * t;
            out[1] = 1.5F * t3 - 2.5F * t2 + 1.0F;
            out[2] = -1.5F * t3 + 2.0F * t2 + 0.5F * t;
            out[3] = 0.5F * t3 - 0.5F * t2;
            return;
        }
        float inverse = 1.0F - t;
        float t2 = t * t;
        float t3 = t2 * t;
        out[0] = inverse * inverse * inverse / 6.0F;
        out[1] = (3.0F * t3 - 6.0F * t2 + 4.0F) / 6.0F;
        out[2] = (-3.0F * t3 + 3.0F * t2 + 3.0F * t + 1.0F) / 6.0F;
        out[3] = t3 / 6.0F;
    }
}
