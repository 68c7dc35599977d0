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

    public SpannableStringBuilder delete(int start, int end) {
        deleteRange(start, end);
        return this;
    }
}
