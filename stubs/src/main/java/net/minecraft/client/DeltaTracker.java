// Stand-in for Minecraft's frame timing: ticks elapsed and the partial tick of this frame.
package net.minecraft.client;

public record DeltaTracker(float realtimeDeltaTicks, float partialTick) {
    public float getGameTimeDeltaTicks() {
        return realtimeDeltaTicks;
    }

    public float getRealtimeDeltaTicks() {
        return realtimeDeltaTicks;
    }

    /**
     * ignoreFrozen and pausing change nothing here; the game's partial tick is held while paused.
     */
    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) {
        return partialTick;
    }
}
