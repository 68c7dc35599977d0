// Stand-in for Modern UI's TextView: text measured with a fixed advance (half the text size per
// char, 8 px at the default 16) and a line height of 1.25 x size, wrapped by char count.
// Nothing is drawn; with a movement method a click reaches the ClickableSpan under the pointer.
package icyllis.modernui.widget;

import java.util.ArrayList;
import java.util.List;

import icyllis.modernui.core.Context;
import icyllis.modernui.text.Editable;
import icyllis.modernui.text.Spanned;
import icyllis.modernui.text.TextWatcher;
import icyllis.modernui.text.method.MovementMethod;
import icyllis.modernui.text.style.ClickableSpan;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.KeyEvent;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.MotionEvent;
import icyllis.modernui.view.View;

public class TextView extends View {
    private CharSequence mText = "";
    private int mTextColor = 0xffffffff, mHighlightColor, mTextStyle;
    private float mTextSize = 16;
    private int mGravity = Gravity.TOP | Gravity.START;
    private boolean mSingleLine;
    private int mMinWidth, mMaxWidth = Integer.MAX_VALUE, mMaxHeight = Integer.MAX_VALUE;
    private MovementMethod mMovement;
    private ClickableSpan mPressedSpan;
    /** Start offsets of the lines of the last layout. */
    private final List<Integer> mLineStarts = new ArrayList<>();
    private final List<TextWatcher> mWatchers = new ArrayList<>();
    OnEditorActionListener mOnEditorActionListener;

    public TextView(Context context) {
        super(context);
    }

    public void setText(CharSequence text) {
        CharSequence old = mText;
        mText = text == null ? "" : text;
        requestLayout();
        sendTextChanged(0, old.length(), mText.length());
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mWatchers.add(watcher);
    }

    /** Hears Enter in an editable text (see EditText). */
    public void setOnEditorActionListener(OnEditorActionListener l) {
        mOnEditorActionListener = l;
    }

    /** Tells the watchers that the range at start changed length; only editable text is watched. */
    protected void sendTextChanged(int start, int before, int count) {
        // Watchers never get beforeTextChanged here, and a text that is not Editable notifies no
        // one; Modern UI's TextView sends all three watcher calls on every setText.
        if (!(mText instanceof Editable editable)) return;
        for (TextWatcher watcher : List.copyOf(mWatchers)) {
            watcher.onTextChanged(mText, start, before, count);
            watcher.afterTextChanged(editable);
        }
    }

    public CharSequence getText() {
        return mText;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setHighlightColor(int color) {
        mHighlightColor = color;
    }

    public void setTextSize(float size) {
        mTextSize = size;
        requestLayout();
    }

    public float getTextSize() {
        return dp(mTextSize);
    }

    public void setTextStyle(int style) {
        mTextStyle = style;
    }

    public void setGravity(int gravity) {
        // Only stored: measuring and getOffsetForPosition always lay the lines from the top-left,
        // whatever the gravity.
        mGravity = gravity;
    }

    public int getGravity() {
        return mGravity;
    }

    public void setSingleLine() {
        setSingleLine(true);
    }

    public void setSingleLine(boolean singleLine) {
        mSingleLine = singleLine;
        requestLayout();
    }

    public void setMinWidth(int minWidth) {
        mMinWidth = minWidth;
        requestLayout();
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
        requestLayout();
    }

    public void setWidth(int width) {
        mMinWidth = mMaxWidth = width;
        requestLayout();
    }

    public void setHeight(int height) {
        setMinimumHeight(height);
        mMaxHeight = height;
    }

    public void setMovementMethod(MovementMethod movement) {
        mMovement = movement;
        if (movement != null) {
            setClickable(true);
            setFocusable(true);
        }
    }

    private float advance() {
        return Math.max(1f, getTextSize() / 2f);
    }

    public int getLineHeight() {
        return Math.round(getTextSize() * 1.25f);
    }

    /** Breaks the text into lines of at most {@code width} pixels; fills mLineStarts. */
    private List<String> breakLines(int width) {
        mLineStarts.clear();
        List<String> lines = new ArrayList<>();
        String text = mText.toString();
        // Lines are cut mid-word at a fixed char count; Modern UI's layout measures glyphs and
        // breaks between words.
        int perLine = mSingleLine ? Integer.MAX_VALUE : Math.max(1, (int) (width / advance()));
        int start = 0;
        for (String para : text.split("\n", -1)) {
            if (mSingleLine && !lines.isEmpty()) {
                lines.set(0, lines.getFirst() + " " + para);
                continue;
            }
            int i = 0;
            do {
                int end = Math.min(para.length(), i + perLine);
                mLineStarts.add(start + i);
                lines.add(para.substring(i, end));
                i = end;
            } while (i < para.length());
            start += para.length() + 1;
        }
        return lines;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padW = mPaddingLeft + mPaddingRight, padH = mPaddingTop + mPaddingBottom;
        int avail = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - padW;
        avail = Math.min(avail, mMaxWidth - padW);
        List<String> lines = breakLines(avail);
        int longest = 0;
        for (String line : lines) longest = Math.max(longest, line.length());
        int w = (int) Math.ceil(longest * advance()) + padW;
        w = Math.min(Math.max(w, Math.max(mMinWidth, getSuggestedMinimumWidth())), mMaxWidth);
        int h = lines.size() * getLineHeight() + padH;
        h = Math.min(Math.max(h, getSuggestedMinimumHeight()), mMaxHeight);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    /** Character offset nearest to a point in this view, or -1 when there is no text. */
    public int getOffsetForPosition(float x, float y) {
        if (mText.length() == 0) return -1;
        breakLines(Math.max(1, getWidth() - mPaddingLeft - mPaddingRight));
        int line = Math.clamp((int) ((y - mPaddingTop) / getLineHeight()), 0, mLineStarts.size() - 1);
        int start = mLineStarts.get(line);
        int end = line + 1 < mLineStarts.size() ? mLineStarts.get(line + 1) : mText.length();
        int col = Math.round((x - mPaddingLeft) / advance());
        return Math.clamp(start + col, start, Math.max(start, end));
    }

    private ClickableSpan spanAt(MotionEvent event) {
        if (!(mText instanceof Spanned spanned)) return null;
        int offset = getOffsetForPosition(event.getX(), event.getY());
        if (offset < 0) return null;
        List<ClickableSpan> spans = spanned.getSpans(offset, offset, ClickableSpan.class);
        return spans.isEmpty() ? null : spans.getFirst();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any movement method turns on span clicks here, and the method itself is never called; in
        // Modern UI the movement method handles the touch, and only a link movement method clicks
        // spans.
        if (mMovement != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> mPressedSpan = spanAt(event);
                case MotionEvent.ACTION_UP -> {
                    ClickableSpan span = mPressedSpan;
                    mPressedSpan = null;
                    if (span != null && span == spanAt(event)) {
                        span.onClick(this);
                        return true;
                    }
                }
                case MotionEvent.ACTION_CANCEL -> mPressedSpan = null;
                default -> {
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @FunctionalInterface
    public interface OnEditorActionListener {
        boolean onEditorAction(TextView v, int actionId, KeyEvent event);
    }
}
