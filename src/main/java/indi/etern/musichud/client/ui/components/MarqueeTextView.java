/*
 * Shows one line of text that, when wider than the view, scrolls left in an endless loop. Two
 * identical TextView copies are laid out one cycleLength apart, and a Choreographer frame loop
 * drives the view's scroll, so when the offset reaches cycleLength the trailing copy stands
 * exactly where the leading one began. Each period holds still for a pause, then eases across over
 * a duration derived from the cycle length. While scrolling, draw() renders the children into a
 * SceneOffscreen snapshot, and onDrawForeground(), called inside that pass, erases soft edge bands
 * before the snapshot is blitted back. Clickable spans are swapped for wrappers that dim on hover
 * or press through a second frame callback, and hovering one freezes the scroll clock.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.arc3d.core.Rect2f;
import icyllis.arc3d.core.SamplingOptions;
import icyllis.arc3d.sketch.Image;
import icyllis.modernui.core.Choreographer;
import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.BlendMode;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.LinearGradient;
import icyllis.modernui.graphics.Matrix;
import icyllis.modernui.graphics.Paint;
import icyllis.modernui.graphics.Shader;
import icyllis.modernui.graphics.pipeline.ArcCanvas;
import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.text.SpannableStringBuilder;
import icyllis.modernui.text.Spanned;
import icyllis.modernui.text.TextPaint;
import icyllis.modernui.text.method.MovementMethod;
import icyllis.modernui.text.style.ClickableSpan;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.MotionEvent;
import icyllis.modernui.view.PointerIcon;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.gpu.SceneOffscreen;
import indi.etern.musichud.client.ui.render.text.TextEdgeFade;
import indi.etern.musichud.client.utils.ui.Easing;
import indi.etern.musichud.interfaces.ClientConfig;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Duplicate the text after itself, then slide both copies left as one strip.
public class MarqueeTextView extends ViewGroup {
    private static final Logger LOGGER = MusicHud.getLogger(MarqueeTextView.class);
    /**
     * Time each period holds at offset zero before scrolling; updateOffset adds it to the scroll
     * duration to form the full period.
     */
    private static final int PAUSE_MILLIS = 1500;
    private static final int MIN_SCROLL_MILLIS = 3000;
    private static final int MAX_SCROLL_MILLIS = 15000;
    /**
     * Speed used to derive the scroll duration from cycleLength before clamping to the bounds
     * above, e.g. a 580 px cycle gives 580000 / 45, about 12889 ms.
     */
    private static final float SCROLL_PIXELS_PER_SECOND = 45.0f;
    /**
     * Blank gap between the end of the leading copy and the start of the trailing one, as a share
     * of the viewport width, used only when the text overflows.
     */
    private static final float GAP_VIEWPORT_RATIO = 0.4f;

    /**
     * The edge fade band is the smaller of this share of the height and FADE_WIDTH_RATIO of the
     * width.
     */
    private static final float FADE_HEIGHT_RATIO = 0.9f;
    private static final float FADE_WIDTH_RATIO = 0.4f;
    /**
     * Alpha multipliers a span eases to over DIM_MILLIS; pressed takes priority over hovered.
     */
    private static final float HOVER_ALPHA = 0.5f;
    private static final float PRESSED_ALPHA = 0.3f;
    private static final long DIM_MILLIS = 100L;
    /**
     * Applied only around the children's drawing in dispatchDraw.
     */
    private static final Matrix SUBPIXEL_MATRIX = new Matrix(
        1.0f,
        0.0f,
        0.00000001f,
        0.0f,
        1.0f,
        0.0f,
        0.0f,
        0.0f,
        1.0f
    );

    /**
     * Two copies of the same text; trailing is laid out one cycleLength to the right of leading.
     */
    private final TextView leading;
    private final TextView trailing;
    /**
     * Offscreen target the scrolling content is rendered into so the fade can erase its pixels;
     * closed on detach or after a drawing failure.
     */
    private final SceneOffscreen fadeTarget =
        new SceneOffscreen("musichud-marquee-fade");
    /**
     * Shared by both edge fades; its shader, blend mode and alpha are restored after each use.
     */
    private final Paint fadePaint = new Paint();
    private final Choreographer.FrameCallback frameCallback = this::onFrame;
    private final Choreographer.FrameCallback dimFrameCallback = this::onDimFrame;

    /**
     * Latest snapshot from fadeTarget; the previous image is unref'd when it is replaced.
     */
    private Image fadeSnapshot;

    private LinearGradient leftGradient;
    private LinearGradient rightGradient;

    /**
     * Band and width the cached gradients were built for; -1 forces a build on first use.
     */
    private int gradientBand = -1;
    private int gradientWidth = -1;

    // True only while super.draw() is rendering the children into the offscreen. It lets
    // onDrawForeground(), which is invoked from inside that same pass, know it must paint the fade.
    private boolean isolatedPass;

    /**
     * Set by a drawing failure and never cleared here, so draw() stays on the plain path
     * afterwards.
     */
    private boolean isolationFailed;
    /**
     * Full single-line width of the text, measured unconstrained, so it can exceed the view's
     * width.
     */
    private int contentWidth;
    /**
     * Distance from the leading copy to the trailing one, and the offset at which a scroll period
     * ends; starts at 1 so it is non-zero before the first layout.
     */
    private int cycleLength = 1;
    /**
     * cycleLength seen by the previous active frame; -1 makes the next active frame restart the
     * phase.
     */
    private int lastCycleLength = -1;
    /**
     * Fractional scroll distance in pixels; the view's integer scroll is its rounded value.
     */
    private float offset;
    /**
     * True only while the text overflows a non-empty view, which is when the isolated draw and the
     * fades apply.
     */
    private boolean marqueeActive;
    /**
     * onFrame checks this, so a callback that still fires after stopLoop does nothing.
     */
    private boolean running;
    /**
     * Clock time the current period counts from; hover pauses push it forward by their length.
     */
    private long phaseStart;
    /**
     * Clock time a hover pause began, or -1 when not paused; clock() returns it while paused,
     * freezing the offset.
     */
    private long pausedAt = -1L;

    private InteractiveClickableSpan hoveredSpan;
    private InteractiveClickableSpan pressedSpan;
    /**
     * Spans whose dim animation is still running, compared by identity.
     */
    private final Set<InteractiveClickableSpan> dimmingSpans =
        Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Keeps at most one dim callback posted at a time.
     */
    private boolean dimFramePosted;

    public MarqueeTextView(Context context) {
        super(context);
        // Clears the will-not-draw flag so the framework calls this group's own draw(), which the
        // edge fade depends on.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        leading = new CopyView(context);
        trailing = new CopyView(context);

        for (TextView copy : new TextView[]{leading, trailing}) {
            copy.setSingleLine();
            copy.setHorizontalScrollBarEnabled(false);
            copy.setVerticalScrollBarEnabled(false);
            // A zero highlight color leaves any selection highlight invisible.
            copy.setHighlightColor(0);
            addView(copy, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        phaseStart = MuiModApi.getElapsedTime();
    }

    public void setText(CharSequence text) {
        // Hover and press state belongs to spans of the old text, so it is reset before those
        // spans are replaced.
        clearInteraction();
        CharSequence prepared = wrapClickableSpans(text);
        leading.setText(prepared);
        trailing.setText(prepared);
        // New text always starts again from offset zero, beginning with the pause.
        resetPhase();
    }

    /**
     * Returns the text unchanged when it is not Spanned or holds no ClickableSpan; otherwise a
     * copy in which each ClickableSpan is replaced, at the same range and flags, by a wrapper that
     * forwards clicks and styling.
     */
    private static CharSequence wrapClickableSpans(CharSequence text) {
        if (!(text instanceof Spanned spanned)) {
            return text;
        }
        List<ClickableSpan> spans =
            spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        if (spans.isEmpty()) {
            return text;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Set<ClickableSpan> wrapped =
            Collections.newSetFromMap(new IdentityHashMap<>());
        for (ClickableSpan span : spans) {
            // A span object reported more than once is wrapped only once.
            if (!wrapped.add(span)) {
                continue;
            }
            // Range and flags are read from the original spanned, since removeSpan drops them from
            // the builder.
            builder.removeSpan(span);
            builder.setSpan(
                new InteractiveClickableSpan(span),
                spanned.getSpanStart(span),
                spanned.getSpanEnd(span),
                spanned.getSpanFlags(span)
            );
        }
        return builder;
    }

    /**
     * Each styling setter forwards to both copies, keeping them identical so the hand-over from
     * trailing to leading at the end of a period shows no jump.
     */
    public void setTextColor(int color) {
        leading.setTextColor(color);
        trailing.setTextColor(color);
    }

    public void setTextSize(float size) {
        leading.setTextSize(size);
        trailing.setTextSize(size);
    }

    public void setTextStyle(int style) {
        leading.setTextStyle(style);
        trailing.setTextStyle(style);
    }

    public void setGravity(int gravity) {
        leading.setGravity(gravity);
        trailing.setGravity(gravity);
    }

    public void setMovementMethod(MovementMethod movement) {
        leading.setMovementMethod(movement);
        trailing.setMovementMethod(movement);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // UNSPECIFIED lets each copy report its full single-line width instead of being held to
        // the parent's limit.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int width = 0;
        int height = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(unspecified, unspecified);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }

        // Kept apart from the measured width, which resolveSize may cap at the available space.
        contentWidth = width;
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        int viewport = right - left;
        // When overflowing, the gap is 40% of the viewport but at least 1, e.g. viewport 200 and
        // content 500 give 500 + 80 = 580; otherwise the trailing copy starts one pixel past the
        // right edge and stays out of view.
        cycleLength =
            contentWidth > viewport
                ? contentWidth + Math.max(
                1,
                Math.round(viewport * GAP_VIEWPORT_RATIO)
            )
                : contentWidth + viewport + 1;

        // Both copies take the full view height, but their width is contentWidth, not the view
        // width.
        leading.layout(0, 0, contentWidth, height);
        trailing.layout(cycleLength, 0, cycleLength + contentWidth, height);
    }

    @Override
    protected void dispatchDraw(@NotNull Canvas canvas) {
        // Only the children's drawing gets SUBPIXEL_MATRIX; save and restore keep it off the
        // foreground and fade.
        canvas.save();
        canvas.concat(SUBPIXEL_MATRIX);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    // While scrolling, render into an offscreen snapshot so the edge fade can erase the content
    // there, then blit the snapshot back; fall back to a plain draw if that is not possible.
    @Override
    public void draw(@NotNull Canvas canvas) {
        // The offscreen path needs an ArcCanvas to reach its underlying canvas, so anything else
        // draws plainly.
        if (!marqueeActive || isolationFailed || !(canvas instanceof ArcCanvas arc)) {
            super.draw(canvas);
            return;
        }
        canvas.save();
        // Offsets the canvas by the current scroll so the snapshot, blitted at 0..width, covers
        // the view's visible area rather than the scrolled content position.
        canvas.translate(getScrollX(), 0);
        boolean drawn = drawIsolated(arc);
        canvas.restore();
        // Falling back keeps the frame from being left blank when isolation is not possible.
        if (!drawn) {
            super.draw(canvas);
        }
    }

    /**
     * Returns true only when a snapshot was rendered and drawn; false makes draw() draw plainly
     * this frame.
     */
    private boolean drawIsolated(@NotNull ArcCanvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        // Proceeds when the target could be sized for the view or is already usable.
        if (!(fadeTarget.ensure(width, height) || fadeTarget.isReady())) {
            return false;
        }
        try {
            // Cleared in the finally block so a throwing render cannot leave later plain draws
            // painting the fade.
            isolatedPass = true;
            final Image snapshot;
            try {
                snapshot = fadeTarget.renderSnapshot(
                    -offset,
                    0,
                    target -> super.draw(target)
                );
            } finally {
                isolatedPass = false;
            }
            replaceSnapshot(snapshot);
            // A null snapshot leaves nothing to blit, so draw() falls back.
            if (fadeSnapshot == null) {
                return false;
            }
            var nativeCanvas = canvas.getCanvas();
            nativeCanvas.save();
            // Source and destination are the same view-sized rect, so the snapshot is copied 1:1
            // without scaling.
            nativeCanvas.drawImageRect(
                fadeSnapshot,
                new Rect2f(0, 0, width, height),
                new Rect2f(0, 0, width, height),
                SamplingOptions.LINEAR,
                null,
                0
            );
            nativeCanvas.restore();
            return true;
        } catch (Throwable failure) {
            isolationFailed = true;
            releaseIsolation();
            LOGGER.error("Disabling marquee edge fade after an error", failure);
            return false;
        }
    }

    @Override
    public void onDrawForeground(@NotNull Canvas canvas) {
        super.onDrawForeground(canvas);
        // Outside the offscreen pass the DST_OUT rects would erase the real target, so the fade is
        // painted only during isolation.
        if (!isolatedPass) {
            return;
        }
        if (!marqueeActive) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        // For example height 20 and width 200 give min(18, 80) = 18 px bands.
        int band =
            Math.min(Math.round(height * FADE_HEIGHT_RATIO), Math.round(width * FADE_WIDTH_RATIO));
        if (band <= 0) {
            return;
        }

        float leftStrength = leftFadeStrength(band);
        float rightStrength = rightFadeStrength(band, width);
        // Both edges clear means no gradient work is needed.
        if (leftStrength <= 0.0f && rightStrength <= 0.0f) {
            return;
        }
        ensureGradients(band, width);

        canvas.save();
        // The content is shifted by offset in the snapshot, so shifting back makes the 0..width
        // rects land on the visible edges.
        canvas.translate(offset, 0);

        fadePaint.setBlendMode(BlendMode.DST_OUT);

        if (leftStrength > 0.0f) {
            fadePaint.setShader(leftGradient);
            // Strength scales the whole gradient, easing the fade in and out instead of toggling
            // it.
            fadePaint.setAlpha(Math.round(255 * Math.clamp(leftStrength, 0.0f, 1.0f)));
            canvas.drawRect(0, 0, band, height, fadePaint);
        }

        if (rightStrength > 0.0f) {
            fadePaint.setShader(rightGradient);
            fadePaint.setAlpha(Math.round(255 * Math.clamp(rightStrength, 0.0f, 1.0f)));
            canvas.drawRect(width - band, 0, width, height, fadePaint);
        }

        fadePaint.setShader(null);
        fadePaint.setBlendMode(null);
        fadePaint.setAlpha(255);
        canvas.restore();
    }

    /**
     * Zero at offset 0, since nothing is hidden to the left yet, and once the leading copy has
     * fully scrolled out; otherwise offset / band goes through smoothstep, e.g. band 18 and offset
     * 9 give smoothstep(0.5).
     */
    private float leftFadeStrength(int band) {
        if (offset <= 0.0f || offset >= contentWidth) {
            return 0.0f;
        }
        return TextEdgeFade.smoothstep(offset / band);
    }

    /**
     * Fades the right edge while the leading copy still runs past it, weakening as its end nears,
     * e.g. width 200, content 500, offset 290 leaves 10 px hidden and smoothstep(10 / 18); no fade
     * while the edge is in the gap, and the fade returns once the trailing copy reaches the edge.
     */
    private float rightFadeStrength(int band, int width) {
        float rightEdge = offset + width;
        if (rightEdge < contentWidth) {
            return TextEdgeFade.smoothstep((contentWidth - rightEdge) / band);
        }
        if (rightEdge >= cycleLength) {
            return TextEdgeFade.smoothstep((cycleLength + contentWidth - rightEdge) / band);
        }
        return 0.0f;
    }

    /**
     * Gradients are rebuilt only when band or width changes.
     */
    private void ensureGradients(int band, int width) {
        if (
            band == gradientBand &&
                width == gradientWidth &&
                leftGradient != null &&
                rightGradient != null
        ) {
            return;
        }
        gradientBand = band;
        gradientWidth = width;
        // DST_OUT erases the destination by the source alpha.
        leftGradient = new LinearGradient(
            0.0f,
            0.0f,
            band,
            0.0f,
            0xff000000,
            0x00000000,
            Shader.TileMode.CLAMP,
            null
        );
        // Mirrors the left gradient: clear at width - band, opaque at the right edge.
        rightGradient = new LinearGradient(
            width - band,
            0.0f,
            width,
            0.0f,
            0x00000000,
            0xff000000,
            Shader.TileMode.CLAMP,
            null
        );
    }

    // Hovering or pressing a clickable span dims just that span. The span belongs to whichever
    // text copy is under the pointer, so the hit test runs against each child's rect.
    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Hovering any clickable span freezes the scroll so it stays under the pointer; moving
            // off spans resumes it.
            case MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE -> {
                ClickableSpan span = findClickableSpan(event);
                setHoverPause(span != null);
                setHoveredSpan(span instanceof InteractiveClickableSpan hover ? hover : null);
            }
            case MotionEvent.ACTION_HOVER_EXIT -> {
                setHoverPause(false);
                setHoveredSpan(null);
            }
            default -> {
            }
        }
        // Always passed on so the children still receive hover events.
        return super.dispatchHoverEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                ClickableSpan span = findClickableSpan(event);
                // A press on a wrapped span dims it until UP or CANCEL; the event still reaches
                // the children, which handle the click.
                setPressedSpan(span instanceof InteractiveClickableSpan pressed ? pressed : null);
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setPressedSpan(null);
            default -> {
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Nullable
    private ClickableSpan findClickableSpan(MotionEvent event) {
        // Event x is view-local, but the copies sit in scrolled content space, so the scroll is
        // added back.
        float x = event.getX() + getScrollX();
        float y = event.getY();
        for (TextView copy : new TextView[]{leading, trailing}) {
            float localX = x - copy.getLeft();
            float localY = y - copy.getTop();
            if (
                localX < 0 ||
                    localX >= copy.getWidth() ||
                    localY < 0 ||
                    localY >= copy.getHeight()
            ) {
                continue;
            }
            CharSequence text = copy.getText();
            if (!(text instanceof Spanned spanned)) {
                continue;
            }
            // Character index under the pointer in this copy, not the scroll offset field.
            int offset = copy.getOffsetForPosition(localX, localY);
            if (offset < 0) {
                continue;
            }
            List<ClickableSpan> spans = spanned.getSpans(offset, offset, ClickableSpan.class);
            if (!spans.isEmpty()) {
                // When spans overlap at that index only the first is reported.
                return spans.getFirst();
            }
        }
        return null;
    }

    /**
     * Moves hover from the previous span to the new one, starting a dim animation on each one
     * whose state changed; the same span again is a no-op.
     */
    private void setHoveredSpan(@Nullable InteractiveClickableSpan span) {
        if (hoveredSpan == span) {
            return;
        }
        InteractiveClickableSpan previous = hoveredSpan;
        hoveredSpan = span;
        if (previous != null) {
            previous.hovered = false;
            animateDim(previous);
        }
        if (span != null) {
            span.hovered = true;
            animateDim(span);
        }
    }

    private void setPressedSpan(@Nullable InteractiveClickableSpan span) {
        if (pressedSpan == span) {
            return;
        }
        InteractiveClickableSpan previous = pressedSpan;
        pressedSpan = span;
        if (previous != null) {
            previous.pressed = false;
            animateDim(previous);
        }
        if (span != null) {
            span.pressed = true;
            animateDim(span);
        }
    }

    private void animateDim(InteractiveClickableSpan span) {
        // startTransition returns true while a fade is in progress, and only then is a frame
        // callback needed.
        if (span.startTransition(MuiModApi.getElapsedTime())) {
            dimmingSpans.add(span);
            if (!dimFramePosted) {
                dimFramePosted = true;
                Choreographer.getInstance().postFrameCallback(dimFrameCallback);
            }
        }
        // Invalidates in every case so a change with no animation still redraws.
        invalidate();
    }

    private void onDimFrame(Choreographer choreographer, long frameTimeNanos) {
        // Cleared first so a repost below is recorded again.
        dimFramePosted = false;
        if (dimmingSpans.isEmpty()) {
            return;
        }
        long now = MuiModApi.getElapsedTime();
        // tick returns false when a span's fade has finished, which drops it from the set.
        dimmingSpans.removeIf(span -> !span.tick(now));
        invalidate();
        if (!dimmingSpans.isEmpty()) {
            dimFramePosted = true;
            choreographer.postFrameCallback(dimFrameCallback);
        }
    }

    /**
     * Returns every span to full alpha at once, without animating, and cancels a pending dim
     * frame.
     */
    private void clearInteraction() {
        if (hoveredSpan != null) {
            hoveredSpan.reset();
            hoveredSpan = null;
        }
        if (pressedSpan != null) {
            pressedSpan.reset();
            pressedSpan = null;
        }

        for (InteractiveClickableSpan span : dimmingSpans) {
            span.reset();
        }
        dimmingSpans.clear();

        if (dimFramePosted) {
            dimFramePosted = false;
            Choreographer.getInstance().removeFrameCallback(dimFrameCallback);
        }
        invalidate();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Becoming visible restarts from offset zero with the pause; hiding also drops hover and
        // press state.
        if (isVisible) {
            resetPhase();
            updateLoopState();
        } else {
            clearInteraction();
            stopLoop();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Unlike aggregated visibility, the phase is not reset, so on return the offset follows
        // from the existing phaseStart.
        if (visibility == VISIBLE) {
            updateLoopState();
        } else {
            stopLoop();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int prevWidth, int prevHeight) {
        super.onSizeChanged(width, height, prevWidth, prevHeight);
        // A new size changes cycleLength, so the scroll restarts from zero.
        resetPhase();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateLoopState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearInteraction();
        stopLoop();
        // Frees the snapshot and closes the offscreen; nothing draws while detached.
        releaseIsolation();
    }

    /**
     * Reposts itself each frame while running; if the view got detached or hidden without a stop
     * call, it stops and resets to zero.
     */
    private void onFrame(Choreographer choreographer, long frameTimeNanos) {
        if (!running) {
            return;
        }
        if (!isAttachedToWindow() || !isShown()) {
            running = false;
            resetMarquee();
            return;
        }

        updateOffset();
        choreographer.postFrameCallback(frameCallback);
    }

    private void updateOffset() {
        int viewport = getWidth();
        // Text that fits, or an empty view, shows unscrolled with no fade.
        if (viewport <= 0 || getHeight() <= 0 || contentWidth <= viewport) {
            marqueeActive = false;
            applyOffset(0.0f);
            return;
        }
        marqueeActive = true;

        // A changed cycle length restarts the period so the offset doesn't jump mid-scroll.
        if (cycleLength != lastCycleLength) {
            lastCycleLength = cycleLength;
            phaseStart = clock();
        }

        int duration =
            Math.clamp(
                Math.round(cycleLength * 1000.0f / SCROLL_PIXELS_PER_SECOND),
                MIN_SCROLL_MILLIS,
                MAX_SCROLL_MILLIS
            );
        // floorMod keeps the phase within 0 up to the full period even if phaseStart is ahead of
        // the clock.
        long phase = Math.floorMod(clock() - phaseStart, PAUSE_MILLIS + duration);
        // E.g. duration 12889: phase 1000 is still in the pause; phase 7944 gives eased progress
        // of 0.5 and offset 290 for a 580 px cycle.
        float progress =
            phase < PAUSE_MILLIS
                ? 0.0f
                : Easing.EASE_IN_OUT_SINE.getInterpolation((float) (phase - PAUSE_MILLIS) / duration);
        // At progress 1 the trailing copy stands where the leading one began, so the jump back to
        // zero in the next period is invisible.
        applyOffset(progress * cycleLength);
    }

    /**
     * Invalidates only when the offset changes; the integer scroll follows the rounded value.
     */
    private void applyOffset(float value) {
        if (value != offset) {
            offset = value;
            invalidate();
        }
        int scroll = Math.round(value);
        if (getScrollX() != scroll) {
            scrollTo(scroll, 0);
        }
    }

    private void resetPhase() {
        phaseStart = MuiModApi.getElapsedTime();
        lastCycleLength = -1;
        resetMarquee();
    }

    /**
     * Also ends any hover pause without shifting phaseStart.
     */
    private void resetMarquee() {
        pausedAt = -1L;
        marqueeActive = false;
        applyOffset(0.0f);
    }

    /**
     * The loop runs only while attached, shown, and enabled in the client config; otherwise it
     * stops, leaving the text at offset zero.
     */
    private void updateLoopState() {
        if (
            isAttachedToWindow() &&
                isShown() &&
                ClientConfig.getInstance().getEnableMarqueeText()
        ) {
            startLoop();
        } else {
            stopLoop();
        }
    }

    private void startLoop() {
        if (running) {
            return;
        }
        running = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    /**
     * Stopping always returns the text to offset zero.
     */
    private void stopLoop() {
        if (!running) {
            return;
        }
        running = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        resetMarquee();
    }

    /**
     * Resuming moves phaseStart forward by the paused time, e.g. phaseStart 1000, paused at 5000,
     * resumed at 7000 gives 3000, so the elapsed phase stays 4000.
     */
    private void setHoverPause(boolean pause) {
        long now = MuiModApi.getElapsedTime();
        if (pause) {
            if (pausedAt < 0L) {
                pausedAt = now;
            }
        } else if (pausedAt >= 0L) {
            phaseStart += now - pausedAt;
            pausedAt = -1L;
        }
    }

    /**
     * Frozen at pausedAt during a hover pause, so updateOffset produces the same offset.
     */
    private long clock() {
        return pausedAt >= 0L ? pausedAt : MuiModApi.getElapsedTime();
    }

    private void replaceSnapshot(Image image) {
        // Replacing an image with itself must not unref the one being kept.
        if (fadeSnapshot == image) {
            return;
        }
        if (fadeSnapshot != null) {
            fadeSnapshot.unref();
        }
        fadeSnapshot = image;
    }

    private void releaseIsolation() {
        replaceSnapshot(null);
        fadeTarget.close();
    }

    private static final class CopyView extends TextView {
        CopyView(Context context) {
            super(context);
        }

        /**
         * The copies supply no pointer icon of their own, whatever their text or spans.
         */
        @Override
        public PointerIcon onResolvePointerIcon(@NotNull MotionEvent event) {
            return null;
        }
    }

    // Wraps a clickable span so that hovering or pressing it dims the span by scaling the
    // paint's alpha, animated over DIM_MILLIS.
    private static final class InteractiveClickableSpan extends ClickableSpan {
        private final ClickableSpan delegate;
        private boolean hovered;
        private boolean pressed;
        /**
         * Current multiplier, plus the endpoints and start time of the fade in progress.
         */
        private float alpha = 1.0f;
        private float alphaFrom = 1.0f;
        private float alphaTo = 1.0f;
        private long alphaStart;
        private boolean animating;

        InteractiveClickableSpan(ClickableSpan delegate) {
            this.delegate = delegate;
        }

        private float targetAlpha() {
            return pressed ? PRESSED_ALPHA : hovered ? HOVER_ALPHA : 1.0f;
        }

        /**
         * Same target again keeps any running fade; a new target starts from the current alpha,
         * e.g. hover halfway at 0.75 then press fades 0.75 to 0.3; returns whether a fade is now
         * running.
         */
        private boolean startTransition(long now) {
            float target = targetAlpha();
            if (target == alphaTo) {
                return animating;
            }
            alphaFrom = alpha;
            alphaTo = target;
            alphaStart = now;
            animating = alphaFrom != alphaTo;
            if (!animating) {
                alpha = alphaTo;
            }
            return animating;
        }

        /**
         * Eases from alphaFrom to alphaTo over DIM_MILLIS, e.g. 50 ms in gives progress 0.5;
         * returns false once finished.
         */
        private boolean tick(long now) {
            if (!animating) {
                return false;
            }
            float progress = (now - alphaStart) / (float) DIM_MILLIS;
            if (progress >= 1.0f) {
                alpha = alphaTo;
                animating = false;
                return false;
            }
            alpha =
                alphaFrom + (alphaTo - alphaFrom) *
                    Easing.EASE_IN_OUT_SINE.getInterpolation(progress);
            return true;
        }

        private void reset() {
            hovered = false;
            pressed = false;
            alpha = 1.0f;
            alphaFrom = 1.0f;
            alphaTo = 1.0f;
            animating = false;
        }

        @Override
        public void onClick(@NotNull View widget) {
            delegate.onClick(widget);
        }

        @Override
        public void updateDrawState(@NotNull TextPaint ds) {
            // The dim multiplies whatever alpha the wrapped span's styling set.
            delegate.updateDrawState(ds);
            if (alpha < 1.0f) {
                ds.setAlphaF(ds.getAlphaF() * alpha);
            }
        }
    }
}
