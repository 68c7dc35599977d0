/*
 * Computes a two-component displacement for a point in the unit square from a warp preset. The
 * displacement has three parts: a smooth global field over centered, rotated coordinates; the
 * finite-difference gradient of seeded fractal value noise; and an optional outward stretch shaped
 * by a second noise layer. sample overwrites out[0] and out[1] and then calls stretch, which adds
 * onto the same array, so stretch depends on sample running first. The noise is deterministic in
 * the seed, phase and coordinates, so equal inputs give equal offsets.
 */
package indi.etern.musichud.client.ui.render.warp;

final class NoiseFlowField {
    private NoiseFlowField() {
    }

    /**
     * out must hold at least two elements; both are overwritten rather than accumulated, so any
     * earlier contents are discarded.
     */
    static void sample(float x, float y, WarpPreset preset, float[] out) {
        float global = preset.value(WarpParameter.GLOBAL);
        float detail = preset.value(WarpParameter.DETAIL);
        float angle = radians(preset.value(WarpParameter.ANGLE));
        float perspective = preset.value(WarpParameter.PERSPECTIVE);
        // Centering makes the rotation and the quadratic terms below pivot about the middle of the
        // square, so the global field is zero at (0.5, 0.5).
        float nx = x - 0.5F;
        float ny = y - 0.5F;
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float u = nx * c + ny * s;
        float v = -nx * s + ny * c;
        // The global field is a linear term plus a perspective-weighted quadratic term in the
        // rotated frame, all scaled by GLOBAL; with GLOBAL at 0 this part vanishes.
        out[0] = global * (0.9F * v + 0.65F * perspective * u * v);
        out[1] = global * (0.7F * u + 0.4F * perspective * (u * u - v * v));
        // SCALE is floored at 0.5 so the half-step h below stays finite and at most 1.
        float scale = Math.max(0.5F, preset.value(WarpParameter.SCALE));
        // With OCTAVES at 3, fbm3 sums three layers with amplitudes 1, 0.5 and 0.25.
        int octaves = Math.clamp(Math.round(preset.value(WarpParameter.OCTAVES)), 1, 5);
        float phase = preset.value(WarpParameter.PHASE);
        int seed = preset.seed();
        float z = phase * 4.0F;
        // In noise space the samples sit half a unit on each side of the point; with SCALE 3.5, h
        // is about 0.143 in UV units.
        float h = 0.5F / scale;
        float right = fbm3((x + h) * scale, y * scale, z, seed, octaves);
        float left = fbm3((x - h) * scale, y * scale, z, seed, octaves);
        float up = fbm3(x * scale, (y + h) * scale, z, seed, octaves);
        float down = fbm3(x * scale, (y - h) * scale, z, seed, octaves);
        // Central differences approximate the noise gradient without dividing by the step, so
        // DETAIL alone sets the magnitude.
        float dx = right - left;
        float dy = up - down;
        // In stream mode the gradient is turned a quarter turn to (dy, -dx), which flows along
        // noise contours; COMPRESS, clamped to [0, 1], mixes the raw gradient back in.
        if (preset.isStream()) {
            float compress = Math.clamp(preset.value(WarpParameter.COMPRESS), 0.0F, 1.0F);
            out[0] += detail * (dy + dx * compress);
            out[1] += detail * (-dx + dy * compress);
        } else {
            out[0] += detail * dx;
            out[1] += detail * dy;
        }
        stretch(x, y, preset, out);
    }

    /**
     * Pushes the point away from the center by an amount that varies regionally. The gain runs
     * from 0.25 to 1.0 times STRETCH, following a noise profile.
     */
    private static void stretch(float x, float y, WarpPreset preset, float[] out) {
        float amount = Math.clamp(preset.value(WarpParameter.STRETCH), 0.0F, 1.0F);
        // A stretch of effectively zero returns early and leaves the flow from sample unchanged.
        if (amount <= 1.0e-5F) {
            return;
        }
        // The stretch noise is coarser than the detail noise but never below frequency 1. For
        // example, SCALE 3.5 gives max(1, 2.1) = 2.1.
        float scale = Math.max(1.0F, Math.max(0.01F, preset.value(WarpParameter.SCALE)) * 0.6F);
        // One fewer octave than the detail noise, kept between 1 and 2; OCTAVES 3 gives 2.
        int octaves = Math.clamp(Math.round(preset.value(WarpParameter.OCTAVES)) - 1, 1, 2);
        float phase = preset.value(WarpParameter.PHASE);
        // The fixed offsets and the seed shift decorrelate this layer from the detail noise that
        // sample draws at the same point.
        float noise = fbm3(
                x * scale + 17.3F,
                y * scale - 9.1F,
                phase * 2.0F + 7.3F,
                preset.seed() + 911,
                octaves
        );
        // Noise below 0.2 gives the minimum gain of 0.25×amount, noise above 0.8 gives the full
        // amount, and values in between blend smoothly.
        float profile = smoothstep(0.20F, 0.80F, noise);
        float gain = amount * (0.25F + 0.75F * profile);
        out[0] += (x - 0.5F) * gain;
        out[1] += (y - 0.5F) * gain;
    }

    /**
     * Each octave rotates the input by a different fixed angle, doubles the frequency by a
     * slightly off-integer factor and halves the amplitude. The sum is divided by the total
     * amplitude, so the result stays in the same [0, 1) range as one layer.
     */
    private static float fbm3(float x, float y, float z, int seed, int octaves) {
        float sum = 0.0F;
        float frequency = 1.0F;
        float amplitude = 1.0F;
        float total = 0.0F;
        for (int i = 0; i < octaves; i++) {
            float angle = 0.370F * i + 0.110F;
            float c = (float) Math.cos(angle);
            float s = (float) Math.sin(angle);
            float rx = x * c - y * s;
            float ry = x * s + y * c;
            sum += valueNoise3(rx * frequency, ry * frequency, z * frequency * 0.73F + i * 3.17F, seed + i * 131)
                    * amplitude;
            total += amplitude;
            frequency *= 2.030F;
            amplitude *= 0.5F;
        }
        return total == 0.0F ? 0.5F : sum / total;
    }

    /**
     * Trilinear interpolation of hashed lattice values. The quintic fade gives zero first and
     * second derivatives at the lattice points, so the gradients taken in sample stay continuous
     * across cells.
     */
    private static float valueNoise3(float x, float y, float z, int seed) {
        int xi = (int) Math.floor(x);
        int yi = (int) Math.floor(y);
        int zi = (int) Math.floor(z);
        float u = fade(x - xi);
        float v = fade(y - yi);
        float w = fade(z - zi);
        float a000 = hash3(xi, yi, zi, seed);
        float a100 = hash3(xi + 1, yi, zi, seed);
        float a010 = hash3(xi, yi + 1, zi, seed);
        float a110 = hash3(xi + 1, yi + 1, zi, seed);
        float a001 = hash3(xi, yi, zi + 1, seed);
        float a101 = hash3(xi + 1, yi, zi + 1, seed);
        float a011 = hash3(xi, yi + 1, zi + 1, seed);
        float a111 = hash3(xi + 1, yi + 1, zi + 1, seed);
        float y0 = lerp(lerp(a000, a100, u), lerp(a010, a110, u), v);
        float y1 = lerp(lerp(a001, a101, u), lerp(a011, a111, u), v);
        return lerp(y0, y1, w);
    }

    /**
     * Mixes the seed and the three lattice coordinates with multiply and xor-shift steps. Masking
     * off the sign bit and dividing by 2^31 maps the result into [0, 1).
     */
    private static float hash3(int x, int y, int z, int seed) {
        int h = seed;
        h = 31 * h + x;
        h = 31 * h + y;
        h = 31 * h + z;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        h *= 695872825;
        h ^= h >>> 15;
        return (h & 0x7fff_ffff) / 2_147_483_648.0F;
    }

    private static float fade(float t) {
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Equal edges would divide by zero, so they are handled as a hard step instead.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        if (edge0 == edge1) {
            return x < edge0 ? 0.0F : 1.0F;
        }
        float t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }
}
