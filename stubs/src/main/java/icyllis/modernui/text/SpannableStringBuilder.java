// Stand-in for Modern UI's SpannableStringBuilder: growable text with spans; appended text
// does not extend existing spans.
package icyllis.modernui.text;

public class SpannableStringBuilder extends SpannedText implements Editable {
    public SpannableStringBuilder() {
        super("");
    }

    public SpannableStringBuilder(CharSequence source) {
        super(source);
    }

    @Override
    public SpannableStringBuilder append(CharSequence s) {
        int start = text.length();
        text.append(s);
        if (s instanceof Spanned sp) {
            for (Object o : sp.getSpans(0, sp.length(), Object.class)) {
                setSpan(o, start + sp.getSpanStart(o), start + sp.getSpanEnd(o), sp.getSpanFlags(o));
            }
        }
        return this;
    }

    public SpannableStringBuilder append(CharSequence s, Object what, int flags) {
        int start = text.length();
        append(s);
        setSpan(what, start, text.length(), flags);
        return this;
    }

    @Override
    public SpannableStringBuilder append(char c) {
        text.append(c);
        return this;
    }

    @Override
    public SpannableStringBuilder append(CharSequence s, int start, int end) {
        return append(s.subSequence(start, end));
    }

    @Override
    public SpannableStringBuilder delete(int start, int end) {
        deleteRange(start, end);
        return this;
    }

    @Override
    public void clear() {
        delete(0, text.length());
    }
}
