/*
 * Keeps a vertical column of LineView rows built from the bound lyrics and drives them from a
 * Choreographer frame callback that reposts itself while following and attached. Each frame
 * onFrame works out the current line from the playback position, scrolls with a staggered settle
 * when it changes, and sets every line's alpha and blur radius. Layout takes part through
 * jumpPending: rebuilding, restyling or reshowing sets it, and the next onLayout snaps straight to
 * the target once line positions are known. The padding set in onMeasure lets targetScroll place
 * any line, even the first or last, at the follow ratio.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.modernui.animation.ObjectAnimator;
import icyllis.modernui.core.Choreographer;
import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.MotionEvent;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.ScrollView;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.dto.LyricLine;
import indi.etern.musichud.client.ui.lyric.LineBlurRenderer;
import indi.etern.musichud.client.utils.ui.SpringInterpolator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

import org.jetbrains.annotations.Nullable;

/**
 * The lyrics of the playing track, one line under the other. Each frame it finds the line of the
 * audible position ({@link NowPlayingInfo#getPlayedDuration()}), shows it at full strength with
 * the others dimmed and blurred by their distance, and scrolls it to the follow ratio of the
 * height. The lines follow a scroll one after another (a short delay each), which reads as a
 * wave. Scrolling by hand stops the following for a while, so the player can read ahead.
 *
 * <p>Lines with the same time are one line and its translations (the second and later are drawn
 * smaller, as sub lines). Lyrics whose lines all share one time are plain, untimed text: shown
 * at the plain size, all at full strength, never followed.
 */
public class StaggeredLyricScrollView extends ScrollView {
    /**
     * How long a scroll by hand holds off following, in milliseconds.
     */
    private static final long MANUAL_SCROLL_HOLD_MS = 3000;
    private static final float DIMMED_ALPHA = 0.35f;
    private static final float BLUR_PER_LINE_DP = 1.5f;
    /**
     * Blur grows by BLUR_PER_LINE_DP per line of distance up to this cap: 1.5dp, 3dp, 4.5dp, 6dp,
     * then 6dp for every line further away.
     */
    private static final int MAX_BLURRED_DISTANCE = 4;
    private static final long STAGGER_DELAY_MS = 40;
    /** Lines further from the current one than this start together, so the wave stays short. */
    private static final int MAX_STAGGER_STEPS = 6;
    private static final long FADE_IN_MS = 200;
    private static final SpringInterpolator SETTLE = new SpringInterpolator(0.5f, 1f);

    private final LinearLayout content;
    private final List<LineView> lines = new ArrayList<>();
    /**
     * framePosted is cleared before onFrame so that postFrame can queue the next frame; the loop
     * ends once following is false or the view is detached, because postFrame then queues nothing.
     */
    private final Choreographer.FrameCallback frameCallback = (choreographer, frameTimeNanos) -> {
        framePosted = false;
        onFrame();
        postFrame();
    };
    private @Nullable MusicDetail boundMusic;
    private List<LyricLine> boundLyrics = List.of();
    /** Until the first switchLyrics or clearLyrics, the view shows what plays now. */
    private boolean bound;
    private boolean timed;
    private boolean following = true;
    private boolean framePosted;
    /** Jump to the current line at the next layout, once the lines have their places. */
    private boolean jumpPending;
    private long manualScrollUntil;
    /**
     * -1 means no current line: untimed lyrics, other music playing, or a position before the
     * first line.
     */
    private int currentIndex = -1;
    /** Changes with every style change, so each line's blur renders its content again. */
    private long styleStamp;
    private float lyricFollowRatio = 0.5f;
    private int manualScrollFadeOffset;
    private float mainLyricSize = 24;
    private float subLyricSize = 16;
    private float plainLyricSize = 18;
    private @Nullable ObjectAnimator fadeIn;

    public StaggeredLyricScrollView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Whether the lines are lyrics worth a view: at least two lines with words. A lone line is
     * the provider's notice on an instrumental track, not something to follow.
     */
    public static boolean hasDisplayableLyrics(@Nullable Collection<LyricLine> lines) {
        // limit(2) stops at the second line with words; e.g. one text line among blank ones counts
        // 1 and gives false.
        return lines != null && lines.stream().filter(line -> !line.text().isBlank()).limit(2).count() == 2;
    }

    /** Shows the lyrics of the track; the same lyrics again keep the lines and their place. */
    public void switchLyrics(@Nullable MusicDetail music, @Nullable Queue<LyricLine> lyrics) {
        bound = true;
        // Copying into a list lets equals compare with the bound lyrics by content and order; a
        // null queue counts as no lyrics.
        List<LyricLine> list = lyrics == null ? List.of() : List.copyOf(lyrics);
        // Unchanged music and lyrics return before rebuildLines, keeping the scroll, the current
        // line and running animations.
        if (Objects.equals(music, boundMusic) && list.equals(boundLyrics)) return;
        boundMusic = music;
        boundLyrics = list;
        rebuildLines();
    }

    public void clearLyrics() {
        bound = true;
        boundMusic = null;
        boundLyrics = List.of();
        rebuildLines();
    }

    /** Stops following and hides the lines, before the view is hidden or moved by an animation. */
    public void suspendLyricFollowingAndHide() {
        following = false;
        if (fadeIn != null) fadeIn.cancel();
        // Dropping to zero at once gives reinitialize's fade-in its starting value.
        content.setAlpha(0f);
        if (framePosted) {
            // Removes the queued frame so no scroll or blur work runs while hidden; postFrame
            // stays idle until following is set again.
            Choreographer.getInstance().removeFrameCallback(frameCallback);
            framePosted = false;
        }
    }

    /** Shown again: puts the current line in place at once, fades the lines in and follows again. */
    public void reinitialize() {
        following = true;
        manualScrollUntil = 0;
        // The index is set before the jump so the next onLayout's targetScroll lands on the
        // current line, and onFrame sees no change to animate.
        currentIndex = findCurrentIndex();
        jumpPending = true;
        requestLayout();
        if (fadeIn != null) fadeIn.cancel();
        // Starts from the present alpha, so a fade cut off midway continues instead of restarting
        // from zero.
        fadeIn = ObjectAnimator.ofFloat(content, ALPHA, content.getAlpha(), 1f);
        fadeIn.setDuration(FADE_IN_MS);
        fadeIn.start();
        postFrame();
    }

    /** Applies the sizes to every line again, as after a style change. */
    public void refreshLinesStyle() {
        styleStamp++;
        lines.forEach(LineView::applyStyle);
        // New sizes change the line heights, so the current line is put back in place at the next
        // layout.
        jumpPending = true;
        requestLayout();
    }

    public void setMainLyricSize(float size) {
        mainLyricSize = size;
        refreshLinesStyle();
    }

    public void setSubLyricSize(float size) {
        subLyricSize = size;
        refreshLinesStyle();
    }

    public void setPlainLyricSize(float size) {
        plainLyricSize = size;
        refreshLinesStyle();
    }

    /** Where the current line's centre sits, as a part of the height from the top (0..1). */
    public void setLyricFollowRatio(float ratio) {
        // Out-of-range ratios are clamped, e.g. 1.5 becomes 1; requestLayout lets onMeasure set
        // the padding for the new ratio.
        lyricFollowRatio = Math.clamp(ratio, 0f, 1f);
        requestLayout();
    }

    /** How far from the top and bottom edges the lines fade out, in pixels; 0 for no fade. */
    public void setManualScrollFadeOffset(int px) {
        // A negative offset turns the fade off like 0.
        manualScrollFadeOffset = Math.max(0, px);
    }

    private void rebuildLines() {
        lines.forEach(line -> {
            // Cancels every settle animation, which would otherwise keep moving a line that is
            // about to be removed.
            if (line.settle != null) line.settle.cancel();
        });
        lines.clear();
        content.removeAllViews();
        currentIndex = -1;
        List<LyricLine> list = hasDisplayableLyrics(boundLyrics) ? boundLyrics : List.of();
        // Timed means at least two distinct start times; e.g. three lines all at 0:00 are plain
        // text, and each becomes a line of its own.
        timed = list.stream().map(LyricLine::startTime).distinct().limit(2).count() == 2;
        List<LyricLine> group = new ArrayList<>();
        for (LyricLine line : list) {
            // Untimed lyrics are one line each; timed lines of the same time are one line.
            if (!group.isEmpty() && (!timed || !group.getFirst().startTime().equals(line.startTime()))) {
                addLine(group);
                group = new ArrayList<>();
            }
            group.add(line);
        }
        if (!group.isEmpty()) addLine(group);
        // The index is found only after the new lines exist; scrollTo drops the old scroll until
        // the pending jump in onLayout, and onFrame sets alpha and blur for the new lines at once.
        currentIndex = findCurrentIndex();
        jumpPending = true;
        scrollTo(0, 0);
        onFrame();
    }

    private void addLine(List<LyricLine> group) {
        LineView line = new LineView(getContext(), group);
        lines.add(line);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // 12dp gap below every line, the last one included, inside the content's bottom padding.
        params.setMargins(0, 0, 0, dp(12));
        content.addView(line, params);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!bound) {
            // A page built while a track plays shows its lyrics without waiting for the next
            // track change; still unbound, so attaching again picks up what plays then.
            NowPlayingInfo now = NowPlayingInfo.getInstance();
            switchLyrics(now.getCurrentlyPlayingMusicDetail(), now.getLyricLines());
            bound = false;
        }
        // Restarts the frame loop if following; onDetachedFromWindow stopped it.
        postFrame();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops any queued frame so the callback never runs on a detached view, and clears the
        // flag so postFrame can queue again after reattaching.
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        framePosted = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The padding lets the first and the last line reach the follow ratio too.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // E.g. height 400 and ratio 0.5 give 200 of padding above and 200 below, so even the first
        // line's centre can reach 200 pixels from the top.
        int top = Math.round(height * lyricFollowRatio);
        int bottom = height - top;
        // Padding is set only when it differs, so a measure pass with an unchanged height leaves
        // the content alone.
        if (content.getPaddingTop() != top || content.getPaddingBottom() != bottom) {
            content.setPadding(0, top, 0, bottom);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Waits for a nonzero height, since targetScroll needs the view's height and the lines'
        // positions.
        if (jumpPending && getHeight() > 0) {
            jumpPending = false;
            // Stops settle animations and clears their offsets, so the lines sit where layout put
            // them when the jump lands.
            lines.forEach(line -> {
                if (line.settle != null) line.settle.cancel();
                line.setTranslationY(0f);
            });
            scrollTo(0, targetScroll());
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        int before = getScrollY();
        boolean handled = super.onGenericMotionEvent(event);
        // Only a wheel scroll that actually moved the view counts as reading by hand; one at the
        // end of the range leaves following alone.
        if (event.getAction() == MotionEvent.ACTION_SCROLL && getScrollY() != before) {
            manualScrollUntil = System.currentTimeMillis() + MANUAL_SCROLL_HOLD_MS;
            // Runs now so the blur is dropped at once rather than at the next frame.
            onFrame();
        }
        return handled;
    }

    private void postFrame() {
        if (!framePosted && following && isAttachedToWindow()) {
            framePosted = true;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    private void onFrame() {
        boolean manual = System.currentTimeMillis() < manualScrollUntil;
        if (following && timed && !lines.isEmpty()) {
            int index = findCurrentIndex();
            // handBack is true on the first frame after the hold ends; it scrolls back to the
            // current line even if the index is unchanged, and resetting manualScrollUntil makes
            // that happen once.
            boolean handBack = !manual && manualScrollUntil != 0;
            if (handBack) manualScrollUntil = 0;
            if ((index != currentIndex || handBack) && !manual) {
                currentIndex = index;
                scrollStaggered(targetScroll());
            }
            // During a hand scroll the index is still tracked, so strength and blur follow the
            // music while the scroll stays where the player left it.
            currentIndex = index;
        }
        float blurStep = dp(BLUR_PER_LINE_DP);
        for (int i = 0; i < lines.size(); i++) {
            LineView line = lines.get(i);
            int distance = Math.abs(i - currentIndex);
            boolean strong = !timed || distance == 0;
            line.setAlpha((strong ? 1f : DIMMED_ALPHA) * edgeFade(line));
            // Reading ahead by hand wants sharp lines.
            float radius = strong || manual ? 0f : blurStep * Math.min(distance, MAX_BLURRED_DISTANCE);
            // A line is invalidated only when its radius changes, so steady frames leave it alone.
            if (line.blurRadius != radius) {
                line.blurRadius = radius;
                line.invalidate();
            }
        }
    }

    /** The line of the audible position: the last whose time has come; -1 before the first. */
    private int findCurrentIndex() {
        if (!timed || boundMusic == null
                || !boundMusic.equals(NowPlayingInfo.getInstance().getCurrentlyPlayingMusicDetail())) {
            return -1;
        }
        long played = NowPlayingInfo.getInstance().getPlayedDuration().toMillis();
        int index = -1;
        // The loop stops at the first line whose start is after the position; e.g. starts of 0,
        // 5000 and 9000 ms at 6000 ms played give index 1.
        for (int i = 0; i < lines.size() && lines.get(i).startMillis <= played; i++) index = i;
        return index;
    }

    /** The scroll that puts the current line's centre at the follow ratio (the top before the first line). */
    private int targetScroll() {
        if (currentIndex < 0 || currentIndex >= lines.size()) return 0;
        LineView line = lines.get(currentIndex);
        // The line's top is within the content, so content.getTop() adds the content's own offset;
        // e.g. top 500, height 40, view height 400 and ratio 0.5 give 500 + 20 - 200 = 320 with
        // the content at 0.
        return line.getTop() + line.getHeight() / 2 - Math.round(getHeight() * lyricFollowRatio)
                + content.getTop();
    }

    /**
     * Scrolls at once, then moves every line back from where it was seen, each a little after
     * the one above the current line; lines out of sight just jump.
     */
    private void scrollStaggered(int target) {
        int before = getScrollY();
        scrollTo(getScrollX(), target);
        // Uses the scroll that actually resulted from scrollTo rather than the target.
        int moved = getScrollY() - before;
        if (moved == 0) return;
        for (int i = 0; i < lines.size(); i++) {
            LineView line = lines.get(i);
            if (line.settle != null) line.settle.cancel();
            // Adding the move to the current offset keeps each line drawn where it was seen before
            // the jump, even a line still mid-settle; the animation then brings it to 0.
            float from = line.getTranslationY() + moved;
            float seenAt = line.getTop() + from - getScrollY();
            // Lines more than a view height above or two view heights below the viewport are
            // placed at once, not animated.
            if (seenAt + line.getHeight() < -getHeight() || seenAt > 2f * getHeight()) {
                line.setTranslationY(0f);
                continue;
            }
            int steps = Math.clamp(i - currentIndex + 1, 0, MAX_STAGGER_STEPS);
            line.settle = ObjectAnimator.ofFloat(line, TRANSLATION_Y, from, 0f);
            line.settle.setInterpolator(SETTLE);
            // The spring's duration, scaled by 1000 to milliseconds, sets the animation's length.
            line.settle.setDuration(Math.round(SETTLE.getDuration() * 1000f));
            line.settle.setStartDelay(steps * STAGGER_DELAY_MS);
            // Set now so the line keeps its old place during its start delay instead of showing at
            // 0.
            line.setTranslationY(from);
            line.settle.start();
        }
    }

    private float edgeFade(LineView line) {
        if (manualScrollFadeOffset <= 0 || getHeight() <= 0) return 1f;
        // The line's centre in this view's coordinates, counting the settle offset and the scroll.
        float centre = content.getTop() + line.getTop() + line.getTranslationY() - getScrollY() + line.getHeight() / 2f;
        // Strength rises linearly from 0 at an edge to 1 at the fade offset from it; e.g. offset
        // 100 and a centre 30 pixels from the top give 0.3.
        return Math.clamp(Math.min(centre, getHeight() - centre) / manualScrollFadeOffset, 0f, 1f);
    }

    /** One lyric line with its translations, drawn through its own blur. */
    private final class LineView extends LinearLayout {
        /**
         * Start of the group's first line; in timed lyrics every line of a group shares it.
         */
        final long startMillis;
        final TextView main;
        final List<TextView> subs = new ArrayList<>();
        final LineBlurRenderer blur = new LineBlurRenderer();
        float blurRadius;
        @Nullable ObjectAnimator settle;

        LineView(Context context, List<LyricLine> group) {
            super(context);
            setOrientation(VERTICAL);
            // addLine is only called with a nonempty group, so getFirst always has a line.
            startMillis = group.getFirst().startTime().toMillis();
            main = new TextView(context);
            main.setText(group.getFirst().text());
            main.setTextStyle(1);
            main.setTextColor(0xFFFFFFFF);
            addView(main, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Every line after the first in the group becomes a sub line drawn at the sub size.
            for (LyricLine translation : group.subList(1, group.size())) {
                TextView sub = new TextView(context);
                sub.setText(translation.text());
                sub.setTextColor(0xB0FFFFFF);
                subs.add(sub);
                addView(sub, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            applyStyle();
        }

        void applyStyle() {
            // Reads the outer view's timed flag, which rebuildLines sets before any line is built,
            // so untimed lyrics get the plain size.
            main.setTextSize(timed ? mainLyricSize : plainLyricSize);
            subs.forEach(sub -> sub.setTextSize(subLyricSize));
            invalidate();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Register and release are paired with attach and detach, so the blur is held only
            // while the line is in the window.
            blur.register();
        }

        @Override
        protected void onDetachedFromWindow() {
            blur.release();
            super.onDetachedFromWindow();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // The stamp covers the texts' look; a new size renders anew through the target size.
            blur.draw(canvas, getWidth(), getHeight(), blurRadius, styleStamp, super::dispatchDraw);
        }
    }
}
