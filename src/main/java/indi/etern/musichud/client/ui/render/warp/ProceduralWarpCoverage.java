package indi.etern.musichud.client.ui.render.warp;

/**
 * Expands a generated mesh outward when its boundary vertices would not reach past the
 * unit square plus a small margin.
 */
public final class ProceduralWarpCoverage {
    static final float MARGIN = 0.020F;
    /** Width of the UV band near the edges over which the local expansion fades in. */
    static final float EDGE_BAND = 0.12F;
    static final float MAX_COVERAGE_SCALE = 16.0F;

    private ProceduralWarpCoverage() {
    }

    /**
     * Returns the same mesh instance when no expansion is needed. The expansion factor is capped
     * at MAX_COVERAGE_SCALE.
     */
    public static WarpMesh ensureCoverage(WarpMesh mesh) {
        float scale = requiredCoverageScale(mesh);
        if (scale <= 1.0001F) {
            return mesh;
        }
        // Full strength is applied only near the edges; the center fades back to the
        // generated field. Falls back to a uniform scale if the local one folds the mesh.
        float[] local = scaledPositions(mesh, scale, true);
        WarpMesh localMesh = replacePositions(mesh, local);
        if (safe(localMesh)) {
            return localMesh;
        }
        float[] uniform = scaledPositions(mesh, scale, false);
        return replacePositions(mesh, uniform);
    }

    /**
     * Only boundary vertices decide the factor. Vertices sitting exactly on the center give an
     * infinite value and are skipped.
     */
    private static float requiredCoverageScale(WarpMesh mesh) {
        int columns = mesh.columns();
        int rows = mesh.rows();
        float[] positions = mesh.positions();
        float scale = 1.0F;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                if (!isBoundary(x, y, columns, rows)) {
                    continue;
                }
                int index = (y * columns + x) * 2;
                float required = requiredPointScale(positions[index], positions[index + 1]);
                if (Float.isFinite(required)) {
                    scale = Math.max(scale, required);
                }
            }
        }
        return Math.min(scale, MAX_COVERAGE_SCALE);
    }

    /**
     * This is the factor, about the center, that moves the point out to the margin line on its
     * farther-reaching axis. For x = 0.3, dx is -0.2 and sx = 0.52 / 0.2 = 2.6.
     */
    private static float requiredPointScale(float x, float y) {
        float halfSpan = 0.5F + MARGIN;
        float dx = x - 0.5F;
        float dy = y - 0.5F;
        float sx = dx < 0.0F
                ? -halfSpan / dx
                : dx > 0.0F ? halfSpan / dx : Float.POSITIVE_INFINITY;
        float sy = dy < 0.0F
                ? -halfSpan / dy
                : dy > 0.0F ? halfSpan / dy : Float.POSITIVE_INFINITY;
        float required = Math.min(sx, sy);
        if (required <= 1.0F) {
            return 1.0F;
        }
        return required;
    }

    private static float[] scaledPositions(
            WarpMesh mesh,
            float maxScale,
            boolean edgeBlend
    ) {
        float[] source = mesh.positions();
        float[] uv = mesh.uv();
        float[] result = new float[source.length];
        for (int i = 0; i < source.length; i += 2) {
            float weight = edgeBlend ? edgeWeight(uv[i], uv[i + 1]) : 1.0F;
            // Outside the edge band the scale is exactly 1; inside it rises smoothly to maxScale.
            float scale = 1.0F + (maxScale - 1.0F) * weight;
            // Scales about (0.5, 0.5), so the center itself never moves.
            result[i] = 0.5F + (source[i] - 0.5F) * scale;
            result[i + 1] = 0.5F + (source[i + 1] - 0.5F) * scale;
        }
        return result;
    }

    private static float edgeWeight(float u, float v) {
        // Distance to the nearest UV edge. The weight is 1 on the edge and falls smoothly to 0 at
        // EDGE_BAND.
        float distance = Math.min(Math.min(u, 1.0F - u), Math.min(v, 1.0F - v));
        if (distance >= EDGE_BAND) {
            return 0.0F;
        }
        float t = 1.0F - distance / EDGE_BAND;
        return t * t * (3.0F - 2.0F * t);
    }

    private static boolean safe(WarpMesh mesh) {
        WarpMeshMetrics.Metrics metrics = WarpMeshMetrics.measure(mesh);
        // The locally scaled mesh is accepted only with no folded cells and a minimum determinant
        // ratio of about 0.05 or more.
        return metrics.foldedFraction() == 0.0F && metrics.minDetRatio() >= WarpPresetFitter.SAFE_MIN_DET_RATIO - 1.0e-4F;
    }

    private static boolean isBoundary(int x, int y, int columns, int rows) {
        return x == 0 || y == 0 || x == columns - 1 || y == rows - 1;
    }

    private static WarpMesh replacePositions(WarpMesh mesh, float[] positions) {
        return new WarpMesh(
                positions,
                mesh.uv(),
                mesh.indices(),
                mesh.controlPoints(),
                mesh.columns(),
                mesh.rows(),
                mesh.gridSize()
        );
    }
}
