// Stand-in for Modern UI's View: a rectangle of the view tree with measure, layout and draw
// traversal, attach/detach, visibility, transforms and input dispatch. It rasterises nothing.
package icyllis.modernui.view;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import icyllis.modernui.core.Context;
import icyllis.modernui.core.Core;
import icyllis.modernui.graphics.Canvas;
import icyllis.modernui.graphics.Rect;
import icyllis.modernui.graphics.drawable.Drawable;
import icyllis.modernui.util.FloatProperty;

public class View implements Drawable.Callback {
    public static final int VISIBLE = 0, INVISIBLE = 4, GONE = 8;
    public static final int NO_ID = -1;
    public static final int TEXT_ALIGNMENT_INHERIT = 0, TEXT_ALIGNMENT_GRAVITY = 1,
            TEXT_ALIGNMENT_TEXT_START = 2, TEXT_ALIGNMENT_TEXT_END = 3, TEXT_ALIGNMENT_CENTER = 4,
            TEXT_ALIGNMENT_VIEW_START = 5, TEXT_ALIGNMENT_VIEW_END = 6;
    public static final int MEASURED_SIZE_MASK = 0x00ffffff, MEASURED_STATE_TOO_SMALL = 0x01000000;

    public static final FloatProperty<View> TRANSLATION_X = prop("translationX", View::setTranslationX, View::getTranslationX);
    public static final FloatProperty<View> TRANSLATION_Y = prop("translationY", View::setTranslationY, View::getTranslationY);
    public static final FloatProperty<View> ALPHA = prop("alpha", View::setAlpha, View::getAlpha);
    public static final FloatProperty<View> SCALE_X = prop("scaleX", View::setScaleX, View::getScaleX);
    public static final FloatProperty<View> SCALE_Y = prop("scaleY", View::setScaleY, View::getScaleY);
    public static final FloatProperty<View> ROTATION_Y = prop("rotationY", View::setRotationY, View::getRotationY);

    /** One density for the whole window: GUI scale 2 gives 1 pixel per dp. */
    static final float DENSITY = 1.0f;
    /** The one focused view of the window (there is one Modern UI window at a time). */
    static View sFocused;

    private final Context mContext;
    ViewParent mParent;
    int mLeft, mTop, mRight, mBottom;
    private int mMeasuredWidth, mMeasuredHeight;
    protected int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
    int mScrollX, mScrollY;
    private int mMinWidth, mMinHeight;
    private int mVisibility = VISIBLE;
    private float mAlpha = 1, mTranslationX, mTranslationY, mScaleX = 1, mScaleY = 1, mRotationY;
    private float mPivotX = Float.NaN, mPivotY = Float.NaN;
    private boolean mLayoutRequested = true, mAttached, mWillNotDraw;
    private boolean mClickable, mFocusable, mFocusableInTouchMode, mPressed, mHovered, mEnabled = true;
    private int mId = NO_ID;
    private Object mTag;
    private CharSequence mContentDescription;
    private ViewGroup.LayoutParams mLayoutParams;
    private Drawable mBackground, mForeground;
    private OnClickListener mOnClickListener;
    private OnHoverListener mOnHoverListener;
    private OnFocusChangeListener mOnFocusChangeListener;
    private final List<OnAttachStateChangeListener> mAttachListeners = new ArrayList<>();

    public View(Context context) {
        mContext = context;
    }

    private static FloatProperty<View> prop(String name, BiConsumer<View, Float> set, Function<View, Float> get) {
        return new FloatProperty<>(name) {
            @Override
            public void setValue(View v, float value) {
                set.accept(v, value);
            }

            @Override
            public Float get(View v) {
                return get.apply(v);
            }
        };
    }

    public Context getContext() {
        return mContext;
    }

    public final int dp(float value) {
        // The density is fixed at 1 in this stub, whereas Modern UI reads it from the display
        // metrics.
        return Math.round(value * DENSITY);
    }

    // ---- measure and layout ----

    public final void measure(int widthMeasureSpec, int heightMeasureSpec) {
        // This stub always calls onMeasure, with no cache and no check. Modern UI may skip a
        // measure whose specs and layout state are unchanged, and it throws IllegalStateException
        // when onMeasure sets no measured size.
        onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    protected final void setMeasuredDimension(int measuredWidth, int measuredHeight) {
        mMeasuredWidth = measuredWidth;
        mMeasuredHeight = measuredHeight;
    }

    public final int getMeasuredWidth() {
        return mMeasuredWidth & MEASURED_SIZE_MASK;
    }

    public final int getMeasuredHeight() {
        return mMeasuredHeight & MEASURED_SIZE_MASK;
    }

    public static int getDefaultSize(int size, int measureSpec) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED ? size : MeasureSpec.getSize(measureSpec);
    }

    public static int resolveSize(int size, int measureSpec) {
        return resolveSizeAndState(size, measureSpec, 0) & MEASURED_SIZE_MASK;
    }

    public static int resolveSizeAndState(int size, int measureSpec, int childMeasuredState) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.AT_MOST -> size > specSize ? specSize | MEASURED_STATE_TOO_SMALL : size;
            case MeasureSpec.EXACTLY -> specSize;
            default -> size;
        };
        return result | (childMeasuredState & ~MEASURED_SIZE_MASK);
    }

    protected int getSuggestedMinimumWidth() {
        return Math.max(mMinWidth, mBackground == null ? 0 : mBackground.getMinimumWidth());
    }

    protected int getSuggestedMinimumHeight() {
        return Math.max(mMinHeight, mBackground == null ? 0 : mBackground.getMinimumHeight());
    }

    public void setMinimumWidth(int minWidth) {
        mMinWidth = minWidth;
        requestLayout();
    }

    public void setMinimumHeight(int minHeight) {
        mMinHeight = minHeight;
        requestLayout();
    }

    public void layout(int l, int t, int r, int b) {
        int oldW = mRight - mLeft, oldH = mBottom - mTop;
        boolean changed = l != mLeft || t != mTop || r != mRight || b != mBottom;
        mLeft = l;
        mTop = t;
        mRight = r;
        mBottom = b;
        if (oldW != r - l || oldH != b - t) onSizeChanged(r - l, b - t, oldW, oldH);
        onLayout(changed, l, t, r, b);
        mLayoutRequested = false;
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    public void requestLayout() {
        mLayoutRequested = true;
        if (mParent != null && !mParent.isLayoutRequested()) mParent.requestLayout();
    }

    public boolean isLayoutRequested() {
        return mLayoutRequested;
    }

    /**
     * Empty in this stub, unlike Modern UI, where it marks the view dirty so that its window draws
     * it again.
     */
    public void invalidate() {
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        invalidate();
    }

    public final int getLeft() {
        return mLeft;
    }

    public final int getTop() {
        return mTop;
    }

    public final int getRight() {
        return mRight;
    }

    public final int getBottom() {
        return mBottom;
    }

    public final int getWidth() {
        return mRight - mLeft;
    }

    public final int getHeight() {
        return mBottom - mTop;
    }

    public float getX() {
        return mLeft + mTranslationX;
    }

    public float getY() {
        return mTop + mTranslationY;
    }

    // ---- padding and scroll ----

    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
        requestLayout();
    }

    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public int getPaddingTop() {
        return mPaddingTop;
    }

    public int getPaddingRight() {
        return mPaddingRight;
    }

    public int getPaddingBottom() {
        return mPaddingBottom;
    }

    public final int getScrollX() {
        return mScrollX;
    }

    public final int getScrollY() {
        return mScrollY;
    }

    public void scrollTo(int x, int y) {
        if (x == mScrollX && y == mScrollY) return;
        int oldX = mScrollX, oldY = mScrollY;
        mScrollX = x;
        mScrollY = y;
        onScrollChanged(x, y, oldX, oldY);
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    }

    /**
     * No scroll bars exist in this stub, so these setters keep nothing; Modern UI stores the
     * setting and draws the bars.
     */
    public void setHorizontalScrollBarEnabled(boolean enabled) {
    }

    public void setVerticalScrollBarEnabled(boolean enabled) {
    }

    public void setScrollBarStyle(int style) {
    }

    // ---- visibility and transforms ----

    public int getVisibility() {
        return mVisibility;
    }

    public void setVisibility(int visibility) {
        if (visibility == mVisibility) return;
        boolean wasGone = mVisibility == GONE;
        boolean wasShown = isShown();
        mVisibility = visibility;
        if (wasGone || visibility == GONE) requestLayout();
        dispatchVisibilityChanged(this, visibility);
        if (mAttached && wasShown != isShown()) onVisibilityAggregated(isShown());
    }

    void dispatchVisibilityChanged(View changedView, int visibility) {
        onVisibilityChanged(changedView, visibility);
    }

    protected void onVisibilityChanged(View changedView, int visibility) {
    }

    public void onVisibilityAggregated(boolean isVisible) {
        if (mBackground != null) mBackground.setVisible(isVisible, false);
        if (mForeground != null) mForeground.setVisible(isVisible, false);
    }

    protected void onWindowVisibilityChanged(int visibility) {
    }

    /** Attached, and visible itself and every ancestor up to the window root. */
    public boolean isShown() {
        if (!mAttached) return false;
        for (View v = this; ; v = (View) v.mParent) {
            if (v.mVisibility != VISIBLE) return false;
            if (!(v.mParent instanceof View)) return true;
        }
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getTranslationX() {
        return mTranslationX;
    }

    public void setTranslationX(float x) {
        mTranslationX = x;
    }

    public float getTranslationY() {
        return mTranslationY;
    }

    public void setTranslationY(float y) {
        mTranslationY = y;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public void setScaleX(float x) {
        mScaleX = x;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public void setScaleY(float y) {
        mScaleY = y;
    }

    public float getRotationY() {
        return mRotationY;
    }

    public void setRotationY(float r) {
        mRotationY = r;
    }

    public float getPivotX() {
        return Float.isNaN(mPivotX) ? getWidth() / 2f : mPivotX;
    }

    public void setPivotX(float x) {
        mPivotX = x;
    }

    public float getPivotY() {
        return Float.isNaN(mPivotY) ? getHeight() / 2f : mPivotY;
    }

    public void setPivotY(float y) {
        mPivotY = y;
    }

    /** Nothing is drawn, so there is nothing to clip. */
    public void setClipBounds(Rect clipBounds) {
    }

    // ---- drawables, params, ids ----

    public void setBackground(Drawable background) {
        if (mBackground != null) mBackground.setCallback(null);
        mBackground = background;
        if (background != null) {
            background.setCallback(this);
            Rect padding = new Rect();
            if (background.getPadding(padding)) setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
        requestLayout();
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public void setForeground(Drawable foreground) {
        if (mForeground != null) mForeground.setCallback(null);
        mForeground = foreground;
        if (foreground != null) foreground.setCallback(this);
    }

    public ViewGroup.LayoutParams getLayoutParams() {
        return mLayoutParams;
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) {
        mLayoutParams = params;
        requestLayout();
    }

    public final ViewParent getParent() {
        return mParent;
    }

    public View getRootView() {
        View v = this;
        while (v.mParent instanceof View p) v = p;
        return v;
    }

    /** Window position of the top-left corner, counting ancestors' scroll and translation. */
    public void getLocationOnScreen(int[] location) {
        float x = getX(), y = getY();
        for (ViewParent p = mParent; p instanceof View v; p = v.mParent) {
            x += v.getX() - v.mScrollX;
            y += v.getY() - v.mScrollY;
        }
        location[0] = Math.round(x);
        location[1] = Math.round(y);
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return id != NO_ID ? (T) findViewTraversal(id) : null;
    }

    View findViewTraversal(int id) {
        return id == mId ? this : null;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public void setContentDescription(CharSequence description) {
        mContentDescription = description;
    }

    public CharSequence getContentDescription() {
        return mContentDescription;
    }

    /**
     * Ignored in this stub; Modern UI stores the alignment and resolves it for text layout.
     */
    public void setTextAlignment(int textAlignment) {
    }

    public boolean isLayoutRtl() {
        // Always false in this stub; Modern UI follows the view's resolved layout direction.
        return false;
    }

    public void setKeyboardNavigationCluster(boolean cluster) {
    }

    public void setWillNotDraw(boolean willNotDraw) {
        mWillNotDraw = willNotDraw;
    }

    // ---- state ----

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    public void setFocusable(boolean focusable) {
        mFocusable = focusable;
    }

    /** Such a view (an EditText) takes the focus when touched. */
    public void setFocusableInTouchMode(boolean focusable) {
        mFocusableInTouchMode = focusable;
        if (focusable) mFocusable = true;
    }

    /** The view that had the focus hears that it lost it, then this one that it has it. */
    public boolean requestFocus() {
        if (!mFocusable || !isShown()) return false;
        View old = sFocused;
        sFocused = this;
        if (old != this) {
            if (old != null && old.mOnFocusChangeListener != null) old.mOnFocusChangeListener.onFocusChange(old, false);
            if (mOnFocusChangeListener != null) mOnFocusChangeListener.onFocusChange(this, true);
        }
        return true;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        mOnFocusChangeListener = l;
    }

    public boolean isFocused() {
        return sFocused == this;
    }

    public View findFocus() {
        return isFocused() ? this : null;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setPressed(boolean pressed) {
        // This stub only stores the flag; Modern UI also refreshes the drawable state, so a
        // background can show the press.
        mPressed = pressed;
    }

    public boolean isPressed() {
        return mPressed;
    }

    public void setHovered(boolean hovered) {
        mHovered = hovered;
    }

    // ---- listeners and input ----

    public void setOnClickListener(OnClickListener l) {
        if (l != null) mClickable = true;
        mOnClickListener = l;
    }

    public boolean performClick() {
        if (mOnClickListener == null) return false;
        mOnClickListener.onClick(this);
        return true;
    }

    public void setOnHoverListener(OnHoverListener l) {
        mOnHoverListener = l;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return onTouchEvent(event);
    }

    /** A clickable view takes the press and clicks when it is released over it. */
    public boolean onTouchEvent(MotionEvent event) {
        if (!mClickable) return false;
        if (!mEnabled) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                setPressed(true);
                if (mFocusableInTouchMode) requestFocus();
            }
            case MotionEvent.ACTION_UP -> {
                if (mPressed) {
                    setPressed(false);
                    performClick();
                }
            }
            case MotionEvent.ACTION_CANCEL -> setPressed(false);
            default -> {
            }
        }
        return true;
    }

    protected boolean dispatchHoverEvent(MotionEvent event) {
        if (mEnabled && mOnHoverListener != null && mOnHoverListener.onHover(this, event)) return true;
        return onHoverEvent(event);
    }

    public boolean onHoverEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER -> setHovered(true);
            case MotionEvent.ACTION_HOVER_EXIT -> setHovered(false);
            default -> {
            }
        }
        return mClickable;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return onGenericMotionEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return false;
    }

    public PointerIcon onResolvePointerIcon(MotionEvent event) {
        return null;
    }

    /** Key press from the window when this view has focus; the key is a GLFW key code. */
    public boolean onKeyDown(int keyCode, int modifiers) {
        // Takes a key code and modifier bits in this stub, whereas Modern UI's onKeyDown takes a
        // KeyEvent.
        return false;
    }

    /** A typed character from the window when this view has focus. */
    public boolean onCharTyped(char ch) {
        return false;
    }

    // ---- attach ----

    public boolean isAttachedToWindow() {
        return mAttached;
    }

    /** Called by the window (UIManager) or by the parent when this view joins an attached tree. */
    public void dispatchAttachedToWindow() {
        if (mAttached) return;
        mAttached = true;
        onAttachedToWindow();
        for (OnAttachStateChangeListener l : List.copyOf(mAttachListeners)) l.onViewAttachedToWindow(this);
        if (mVisibility != GONE) onWindowVisibilityChanged(mVisibility);
        if (isShown()) onVisibilityAggregated(true);
    }

    public void dispatchDetachedFromWindow() {
        if (!mAttached) return;
        if (isShown()) onVisibilityAggregated(false);
        if (mVisibility != GONE) onWindowVisibilityChanged(GONE);
        onDetachedFromWindow();
        for (OnAttachStateChangeListener l : List.copyOf(mAttachListeners)) l.onViewDetachedFromWindow(this);
        mAttached = false;
        mPressed = false;
        mHovered = false;
        if (sFocused == this) sFocused = null;
    }

    protected void onAttachedToWindow() {
    }

    protected void onDetachedFromWindow() {
    }

    public void addOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
        mAttachListeners.add(listener);
    }

    public void removeOnAttachStateChangeListener(OnAttachStateChangeListener listener) {
        mAttachListeners.remove(listener);
    }

    // ---- UI thread queue ----

    public boolean post(Runnable action) {
        Core.postOnUiThread(action, 0);
        return true;
    }

    public boolean postDelayed(Runnable action, long delayMillis) {
        Core.postOnUiThread(action, delayMillis);
        return true;
    }

    public boolean removeCallbacks(Runnable action) {
        Core.removeUiCallbacks(action);
        return true;
    }

    // ---- drawing ----

    public void draw(Canvas canvas) {
        if (mBackground != null) {
            mBackground.setBounds(0, 0, getWidth(), getHeight());
            mBackground.draw(canvas);
        }
        if (!mWillNotDraw) onDraw(canvas);
        dispatchDraw(canvas);
        onDrawForeground(canvas);
    }

    protected void onDraw(Canvas canvas) {
    }

    protected void dispatchDraw(Canvas canvas) {
    }

    public void onDrawForeground(Canvas canvas) {
        if (mForeground != null) {
            mForeground.setBounds(0, 0, getWidth(), getHeight());
            mForeground.draw(canvas);
        }
    }

    // ---- listener types ----

    @FunctionalInterface
    public interface OnClickListener {
        void onClick(View v);
    }

    @FunctionalInterface
    public interface OnHoverListener {
        boolean onHover(View v, MotionEvent event);
    }

    @FunctionalInterface
    public interface OnFocusChangeListener {
        void onFocusChange(View v, boolean hasFocus);
    }

    public interface OnAttachStateChangeListener {
        void onViewAttachedToWindow(View v);

        void onViewDetachedFromWindow(View v);
    }
}
