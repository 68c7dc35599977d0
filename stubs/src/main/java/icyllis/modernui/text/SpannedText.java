// Shared body of the stand-in spannable strings: text plus spans on fixed ranges.
package icyllis.modernui.text;

import java.util.ArrayList;
import java.util.List;

abstract class SpannedText implements Spannable {
    private record Span(Object what, int start, int end, int flags) {
    }

    final StringBuilder text;
    private final List<Span> spans = new ArrayList<>();

    SpannedText(CharSequence source) {
        text = new StringBuilder(source);
        if (source instanceof Spanned s) {
            for (Object o : s.getSpans(0, s.length(), Object.class)) {
                setSpan(o, s.getSpanStart(o), s.getSpanEnd(o), s.getSpanFlags(o));
            }
        }
    }

    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        if (start < 0 || end > text.length() || start > end) {
            throw new IndexOutOfBoundsException("span " + start + ".." + end + " of length " + text.length());
        }
        removeSpan(what);
        spans.add(new Span(what, start, end, flags));
    }

    @Override
    public void removeSpan(Object what) {
        spans.removeIf(s -> s.what == what);
    }

    @Override
    public <T> List<T> getSpans(int start, int end, Class<? extends T> type) {
        List<T> out = new ArrayList<>();
        for (Span s : spans) {
            // A span that only touches a non-empty range at one end counts here; Android-derived
            // spanned text leaves it out unless the span or the range is empty.
            if (type.isInstance(s.what) && s.start <= end && s.end >= start) out.add(type.cast(s.what));
        }
        return out;
    }

    /** Removes text; spans after it move back, spans over it shrink. */
    void deleteRange(int start, int end) {
        int n = end - start;
        text.delete(start, end);
        // Spans emptied by the deletion stay here; Android-derived builders remove emptied
        // SPAN_EXCLUSIVE_EXCLUSIVE spans.
        spans.replaceAll(s -> new Span(s.what, s.start >= end ? s.start - n : Math.min(s.start, start),
                s.end >= end ? s.end - n : Math.min(s.end, start), s.flags));
    }

    private Span find(Object what) {
        for (Span s : spans) if (s.what == what) return s;
        return null;
    }

    @Override
    public int getSpanStart(Object span) {
        Span s = find(span);
        return s == null ? -1 : s.start;
    }

    @Override
    public int getSpanEnd(Object span) {
        Span s = find(span);
        return s == null ? -1 : s.end;
    }

    @Override
    public int getSpanFlags(Object span) {
        Span s = find(span);
        return s == null ? 0 : s.flags;
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
