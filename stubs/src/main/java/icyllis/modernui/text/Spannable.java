// Stand-in for Modern UI's Spannable: Spanned text whose spans can be changed.
package icyllis.modernui.text;

public interface Spannable extends Spanned {
    void setSpan(Object what, int start, int end, int flags);

    void removeSpan(Object what);
}
