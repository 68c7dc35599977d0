// Stand-in for Modern UI's Editable: text that can be changed in place.
package icyllis.modernui.text;

public interface Editable extends Spannable, Appendable {
    @Override
    Editable append(CharSequence text);

    @Override
    Editable append(CharSequence text, int start, int end);

    @Override
    Editable append(char c);

    Editable delete(int start, int end);

    void clear();
}
