/*
 * Scores how much a tessellated mesh deforms its cells. For each cell it takes the signed area
 * spanned by the two edges leaving the top-left vertex, tracks the smallest and largest, and
 * counts cells with non-positive area as folded. It also finds the largest distance of any vertex
 * from its UV. Ratios are relative to identityDet, and the mesh must be at least 2 by 2.
 */
package indi.etern.musichud.client.ui.render.warp;

/**
 * Health metrics for tessellated source-to-screen cells.
 * Determinants are compared with {@link #identityDet(int)}, the determinant of an
 * undeformed cell, so the ordinary flat mesh has a ratio of exactly 1.
 */
public final class WarpMeshMetrics {
    public record Metrics(
            float minDet,
            float minDetRatio,
            float foldedFraction,
            float maxCompression,
            float maxDetRatio,
            float maxOffset
    ) {
    }

    private WarpMeshMetrics() {
    }

    /**
     * Computes cell Jacobian health; {@code maxOffset} is the peak Euclidean distance
     * between any vertex's warped position and its unwarped UV.
     */
    public static Metrics measure(WarpMesh mesh) {
        int columns = mesh.columns();
        int rows = mesh.rows();
        if (columns < 2 || rows < 2) {
            throw new IllegalArgumentException("Warp mesh is too small");
        }
        float[] positions = mesh.positions();
        float baseDet = identityDet(columns);
        float minimum = Float.POSITIVE_INFINITY;
        float maximum = Float.NEGATIVE_INFINITY;
        int folded = 0;
        float maximumOffset = 0.0F;
        for (int y = 0; y < rows - 1; y++) {
            for (int x = 0; x < columns - 1; x++) {
                float det = cellDet(mesh, x, y);
                minimum = Math.min(minimum, det);
                maximum = Math.max(maximum, det);
                // Zero counts as folded along with negative values, so a collapsed cell also marks
                // the mesh as folded.
                if (det <= 0.0F) {
                    folded++;
                }
            }
        }
        float[] uv = mesh.uv();
        for (int i = 0; i < positions.length; i += 2) {
            maximumOffset = Math.max(
                    maximumOffset,
                    (float) Math.hypot(positions[i] - uv[i], positions[i + 1] - uv[i + 1])
            );
        }
        int cells = (columns - 1) * (rows - 1);
        float ratio = minimum / baseDet;
        float maxRatio = maximum / baseDet;
        // Compression is the inverse of the smallest ratio; for example, a ratio of 0.25 gives 4.
        // Ratios at or below 1e-6 report infinity instead of dividing by a near-zero value.
        float compression = ratio <= 1.0e-6F
                ? Float.POSITIVE_INFINITY
                : 1.0F / ratio;
        return new Metrics(
                minimum,
                ratio,
                folded / (float) cells,
                compression,
                maxRatio,
                maximumOffset
        );
    }

    /**
     * This is the cross product of the edge to the right neighbor and the edge to the lower
     * neighbor. A positive value means the cell keeps its orientation.
     */
    public static float cellDet(WarpMesh mesh, int x, int y) {
        int columns = mesh.columns();
        float[] positions = mesh.positions();
        int top = (y * columns + x) * 2;
        int right = top + 2;
        int bottom = top + columns * 2;
        float ex = positions[right] - positions[top];
        float ey = positions[right + 1] - positions[top + 1];
        float fx = positions[bottom] - positions[top];
        float fy = positions[bottom + 1] - positions[top + 1];
        return ex * fy - ey * fx;
    }

    public static float identityDet(int columns) {
        if (columns < 2) {
            throw new IllegalArgumentException("Invalid warp mesh columns");
        }
        // For 65 columns, the step is 1/64 and the determinant is 1/4096.
        float step = 1.0F / (columns - 1);
        return step * step;
    }
}
