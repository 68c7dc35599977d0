// Stand-in for Modern UI's Spanned: text with markup objects attached to ranges.
package icyllis.modernui.text;

import java.util.List;

public interface Spanned extends CharSequence {
    int SPAN_INCLUSIVE_EXCLUSIVE = 17, SPAN_INCLUSIVE_INCLUSIVE = 18, SPAN_EXCLUSIVE_EXCLUSIVE = 33,
            SPAN_EXCLUSIVE_INCLUSIVE = 34;

    /** Spans of the type that overlap [start, end] (touching counts, as for a point). */
    <T> List<T> getSpans(int start, int end, Class<? extends T> type);

    int getSpanStart(Object span);

    int getSpanEnd(Object span);

    int getSpanFlags(Object span);
}
