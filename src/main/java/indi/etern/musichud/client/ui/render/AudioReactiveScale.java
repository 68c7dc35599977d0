/*
 * Turns the low and mid band energy of a spectrum snapshot into a scale factor of at least one.
 */
package indi.etern.musichud.client.ui.render;

import indi.etern.musichud.client.audio.SpectrumSnapshot;

/**
 * Translates the weighted low/mid spectrum energy into a bounded
 * {@code [1, 1 + amount]} scale factor.
 */
public final class AudioReactiveScale {
    private AudioReactiveScale() {
    }

    public static float compute(SpectrumSnapshot spectrum, double amount,
                                double lowWeight, double midWeight) {
        // A null spectrum or near-zero amount yields the neutral scale 1.
        if (spectrum == null || amount <= 0.0001) {
            return 1.0f;
        }
        float energy = (float) (spectrum.low() * lowWeight + spectrum.mid() * midWeight);
        energy = Math.clamp(energy, 0.0f, 1.0f);
        // Example: low 0.6 and mid 0.3 with weights 2/3 and 0.33 give about 0.5, so amount 0.5
        // returns about 1.25.
        return 1.0f + energy * (float) amount;
    }
}
