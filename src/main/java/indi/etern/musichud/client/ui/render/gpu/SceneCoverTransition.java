/*
 * Tracks which cover the scene shows and animates each change over half a second. Each update call
 * compares the requested source with the active one and lets transitionTo choose what happens
 * next. A replaced cover is blended across the two SceneCover slots through SceneCoverBlend. A
 * cover that appears or disappears is faded in or out by opacity. A change that is already older
 * than the transition is switched at once. All state belongs to one SceneGpuContext and is reset
 * when update is called with a different one.
 */
package indi.etern.musichud.client.ui.render.gpu;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * 场景封面的双槽过渡管理：换曲时在两个槽之间混合，出现与消失时做不透明度淡入淡出。
 */
public final class SceneCoverTransition {

    /** 封面过渡时长。 */
    private static final float TRANSITION_SECONDS = 0.5F;

    /** 混合进度超过此值时，再次换曲会先冻结当前混合结果作为新的来路。 */
    private static final float FROZEN_MIN_PROGRESS = 0.05F;

    /**
     * Two preparation slots indexed by activeSlot. The incoming cover normally goes into slot 1 -
     * activeSlot, so the outgoing texture stays valid as the blend source.
     */
    private final SceneCover[] covers = {new SceneCover(), new SceneCover()};
    private final SceneCoverBlend blend = new SceneCoverBlend();
    /** 槽与混合套件的所属上下文；上下文变化时重置全部状态。 */
    private SceneGpuContext owner;

    /**
     * Index, 0 or 1, of the slot holding activeTexture.
     */
    private int activeSlot;
    /**
     * Source last accepted by update. It is compared with each new source to detect a change, and
     * it stays set even when its texture failed to prepare.
     */
    private SceneCoverSource activeSource;
    /**
     * Blend origin. It is null while no blend runs, and also when the origin is a frozen blend
     * result rather than a prepared cover.
     */
    private SceneCoverSource previousSource;
    /**
     * Cover being faded out after the source became null. activeTexture is null meanwhile.
     */
    private SceneCoverSource fadingSource;
    private SceneGpuTexture activeTexture;
    private SceneGpuTexture previousTexture;
    private SceneGpuTexture fadingTexture;
    /**
     * At most one of blending and fading is true; every branch of transitionTo that sets one
     * clears the other.
     */
    private boolean blending;
    private boolean fading;
    /**
     * Start of the current blend or fade, in the same seconds as timeSeconds. progress() measures
     * from here.
     */
    private float transitionStartSeconds;
    /**
     * Time of the previous update. transitionTo uses it to tell a change made since that update
     * from one already covered.
     */
    private float lastUpdateSeconds;
    /**
     * Opacity endpoints of a fade. They are 1 to 0 for a fade-out and 0 to 1 for a fade-in.
     */
    private float fadeFrom;
    private float fadeTo;
    /** 封面目标长边（像素）；变化时各槽按新尺寸重新准备。 */
    private int targetLongEdge;

    /** 结束全部过渡并释放所有封面纹理。 */
    public void release() {
        // Both slots and the blend kit are released before the state is cleared, so no texture
        // reference outlives its slot.
        this.covers[0].release();
        this.covers[1].release();
        this.blend.release();
        this.resetState();
        this.owner = null;
    }

    /** 是否正在使用某封面身份——当前源、混合来源与淡出来源之一。 */
    public boolean holds(@Nullable Object identity) {
        // A null identity never matches. Otherwise any of the three sources with an equal identity
        // counts.
        return identity != null
                && (hasIdentity(this.activeSource, identity)
                || hasIdentity(this.previousSource, identity)
                || hasIdentity(this.fadingSource, identity));
    }

    private static boolean hasIdentity(@Nullable SceneCoverSource source, Object identity) {
        return source != null && Objects.equals(source.identity(), identity);
    }

    /**
     * 一帧的呈现结果。
     */
    public record Frame(
            /* 本帧该显示的封面；null=无图 */
            @Nullable SceneGpuTexture cover,
            /* 本帧封面的不透明度系数 */
            float opacityScale,
            /* 本帧仍在混合或淡入淡出 */
            boolean animated) {
    }

    /**
     * 按封面来源驱动一轮过渡，并逐帧推进动画。
     */
    public Frame update(
            SceneGpuContext gpu, @Nullable SceneCoverSource source, long changedAtMillis,
            int targetLongEdge, float timeSeconds) {
        // Without a context, nothing is drawn and no state changes.
        if (gpu == null) {
            return new Frame(null, 0.0F, false);
        }
        // A new context invalidates every texture, so everything is cleared. resetState also
        // zeroes targetLongEdge.
        if (this.owner != gpu) {
            resetState();
            this.owner = gpu;
        }
        // A size change re-prepares the existing textures before any source change is handled.
        if (this.targetLongEdge != targetLongEdge) {
            this.targetLongEdge = targetLongEdge;
            reResolve(gpu);
        }
        if (!Objects.equals(source, this.activeSource)) {
            /* 淡入淡出期间换源：原地替换当前槽的贴图，不重开过渡 */
            if (this.fading && source != null && this.activeTexture != null) {
                retargetActive(gpu, source);
            } else {
                // changedAtMillis is divided by 1000 and compared with timeSeconds, so both must
                // be measured from the same origin.
                transitionTo(gpu, source, changedAtMillis, timeSeconds);
            }
        }
        this.lastUpdateSeconds = timeSeconds;
        float opacityScale = 1.0F;
        // Read before this frame may finish the transition, so the frame that completes a blend or
        // fade still reports animated.
        boolean animated = this.blending || this.fading;
        SceneGpuTexture current = this.activeTexture;
        if (this.blending) {
            // Example: with a start of 10.0 and a time of 10.2, progress is 0.4 and smooth gives
            // 0.352 as the blend weight.
            float progress = progress(timeSeconds);
            SceneGpuTexture frame = this.blend.apply(
                    gpu,
                    this.previousTexture,
                    this.activeTexture,
                    smooth(progress));
            // If the blend cannot produce a frame, the arriving cover is shown unblended.
            if (frame != null) {
                current = frame;
            }
            if (progress >= 1.0F) {
                this.blending = false;
                this.previousTexture = null;
                this.previousSource = null;
            }
        } else if (this.fading) {
            float progress = progress(timeSeconds);
            // Example: a fade-out at progress 0.5 gives 1 + (0 - 1) * 0.5 = 0.5 opacity.
            opacityScale = this.fadeFrom + (this.fadeTo - this.fadeFrom) * smooth(progress);
            // A fade-out draws the departing cover, while a fade-in draws the active one.
            current = this.fadingTexture != null ? this.fadingTexture : this.activeTexture;
            if (progress >= 1.0F) {
                this.fading = false;
                this.fadingTexture = null;
                this.fadingSource = null;
                opacityScale = this.fadeTo;
                // After a fade-out there is nothing left to show, so the frame carries a null
                // cover.
                current = this.fadeTo <= 0.0F ? null : this.activeTexture;
            }
        }
        return new Frame(current, opacityScale, animated);
    }

    /** 在当前槽中准备新来源并直接替换贴图；准备失败时保持原状。 */
    private void retargetActive(SceneGpuContext gpu, SceneCoverSource source) {
        // This reuses the active slot, so the fading-in texture is replaced in place and not kept
        // as a blend origin.
        SceneGpuTexture texture = this.covers[this.activeSlot].prepare(gpu, source, this.targetLongEdge);
        if (texture == null) {
            return;
        }
        this.activeTexture = texture;
        this.activeSource = source;
    }

    /** 来源变更：清空时淡出，首次出现时淡入，已有封面时在两槽间混合。 */
    private void transitionTo(
            SceneGpuContext gpu, @Nullable SceneCoverSource source, long changedAtMillis, float timeSeconds) {
        if (source == null) {
            // Clearing when nothing is shown needs no animation.
            if (this.activeTexture != null) {
                float changedAt = changedAtMillis / 1000.0F;
                // The fade is timed from when the change happened, not from now. A clear at 10.0
                // seen at 10.3 has progress 0.6, so opacity starts near 0.35 instead of 1.
                float progress = progress(changedAt, timeSeconds);
                // The clear is already at least 0.5 s old, so the cover is dropped with no fade.
                if (progress >= 1.0F) {
                    this.activeTexture = null;
                    this.activeSource = null;
                    this.fadingTexture = null;
                    this.fadingSource = null;
                    this.previousTexture = null;
                    this.previousSource = null;
                    this.blending = false;
                    this.fading = false;
                    this.transitionStartSeconds = changedAt;
                } else {
                    this.fadingTexture = this.activeTexture;
                    this.fadingSource = this.activeSource;
                    this.activeTexture = null;
                    this.activeSource = null;
                    this.previousTexture = null;
                    this.previousSource = null;
                    this.blending = false;
                    this.fading = true;
                    this.fadeFrom = 1.0F;
                    this.fadeTo = 0.0F;
                    this.transitionStartSeconds = changedAt;
                }
            }
            return;
        }

        // The new cover goes into the spare slot so the current texture stays intact as the blend
        // source. Early in a blend the spare slot holds the kept blend source, so the arriving
        // cover's slot takes the new one instead.
        int slot = this.blending && progress(timeSeconds) <= FROZEN_MIN_PROGRESS
                ? this.activeSlot : 1 - this.activeSlot;
        // The slot's prepare is given targetLongEdge so the texture matches the current size.
        SceneGpuTexture prepared = this.covers[slot].prepare(gpu, source, this.targetLongEdge);
        if (prepared == null) {
            // Recording the source even on failure stops later updates with the same source from
            // calling transitionTo again. The old cover stays on screen.
            this.activeSource = source;
            return;
        }
        if (this.activeTexture != null) {
            float changedAt = changedAtMillis / 1000.0F;
            // Example: last update at 5.0, change at 5.1, now 6.0. Progress is clamped to 1, so
            // the cover is swapped without a blend.
            if (changedAt >= this.lastUpdateSeconds && progress(changedAt, timeSeconds) >= 1.0F) {
                /* 变化发生在上次更新之后且过渡早已应结束：直接切换，不做混合 */
                this.previousTexture = null;
                this.previousSource = null;
                this.blending = false;
                this.fading = false;
                this.fadingTexture = null;
                this.fadingSource = null;
                this.activeSlot = slot;
                this.activeTexture = prepared;
                this.activeSource = source;
                this.transitionStartSeconds = changedAt;
                return;
            }
            SceneGpuTexture previous = this.activeTexture;
            SceneCoverSource previousSource = this.activeSource;
            /*
             * 混合进行中再次换曲：进度已超过 FROZEN_MIN_PROGRESS 时冻结当前混合结果作为来路；
             * 否则沿用原来的来路
             */
            if (this.blending) {
                float progress = progress(timeSeconds);
                SceneGpuTexture frozen = progress > FROZEN_MIN_PROGRESS
                        ? this.blend.freeze(gpu)
                        : null;
                if (frozen != null) {
                    previous = frozen;
                    previousSource = null;
                } else if (progress <= FROZEN_MIN_PROGRESS) {
                    previous = this.previousTexture;
                    previousSource = this.previousSource;
                }
            }
            this.previousTexture = previous;
            this.previousSource = previousSource;
            this.blending = true;
            this.fading = false;
            this.fadingTexture = null;
            this.fadingSource = null;
            this.activeSlot = slot;
            this.activeTexture = prepared;
            this.activeSource = source;
            // Unlike fades, a blend always starts now rather than at changedAt.
            this.transitionStartSeconds = timeSeconds;
            return;
        }
        /* 无图→有图：过渡未结束时从透明淡入，否则直接完全显示 */
        float changedAt = changedAtMillis / 1000.0F;
        // A cover that appeared under 0.5 s ago fades in from the matching partial opacity. An
        // older one is shown fully at once.
        float progress = progress(changedAt, timeSeconds);
        this.previousTexture = null;
        this.previousSource = null;
        this.blending = false;
        if (progress < 1.0F) {
            this.fading = true;
            this.fadingTexture = null;
            this.fadingSource = null;
            this.fadeFrom = 0.0F;
            this.fadeTo = 1.0F;
        } else {
            this.fading = false;
            this.fadeFrom = 1.0F;
            this.fadeTo = 1.0F;
        }
        this.activeSlot = slot;
        this.activeTexture = prepared;
        this.activeSource = source;
        this.transitionStartSeconds = changedAt;
    }

    /**
     * 目标尺寸变化：当前、混合来路与淡出来源各自按新尺寸重新准备，失败时沿用旧贴图。
     */
    private void reResolve(SceneGpuContext gpu) {
        if (this.activeSource != null) {
            // Each texture is re-prepared in the slot it came from; previousSource uses the other
            // slot. A frozen origin has no source and keeps its old size.
            SceneGpuTexture fresh = this.covers[this.activeSlot].prepare(gpu, this.activeSource, this.targetLongEdge);
            if (fresh != null) {
                this.activeTexture = fresh;
            }
        }
        if (this.previousSource != null) {
            SceneGpuTexture fresh = this.covers[1 - this.activeSlot].prepare(
                    gpu, this.previousSource, this.targetLongEdge);
            if (fresh != null) {
                this.previousTexture = fresh;
            }
        }
        if (this.fadingSource != null) {
            SceneGpuTexture fresh = this.covers[this.activeSlot].prepare(gpu, this.fadingSource, this.targetLongEdge);
            if (fresh != null) {
                this.fadingTexture = fresh;
            }
        }
    }

    private float progress(float timeSeconds) {
        return progress(this.transitionStartSeconds, timeSeconds);
    }

    private static float progress(float startSeconds, float timeSeconds) {
        // The elapsed time is divided by 0.5 s and clamped to 0..1. Times before the start give 0.
        return Math.clamp((timeSeconds - startSeconds) / TRANSITION_SECONDS, 0.0F, 1.0F);
    }

    private static float smooth(float value) {
        // Smoothstep: 0 maps to 0, 0.5 to 0.5, 1 to 1, and 0.25 to 0.15625, with zero slope at
        // both ends.
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Only references and flags are cleared here. Slot textures are released by release().
     */
    private void resetState() {
        this.activeSlot = 0;
        this.activeSource = null;
        this.previousSource = null;
        this.fadingSource = null;
        this.activeTexture = null;
        this.previousTexture = null;
        this.fadingTexture = null;
        this.blending = false;
        this.fading = false;
        this.transitionStartSeconds = 0.0F;
        this.lastUpdateSeconds = 0.0F;
        this.fadeFrom = 0.0F;
        this.fadeTo = 0.0F;
        this.targetLongEdge = 0;
    }
}
