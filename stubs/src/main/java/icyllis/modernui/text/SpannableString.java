// Stand-in for Modern UI's SpannableString: fixed text with changeable spans.
package icyllis.modernui.text;

public class SpannableString extends SpannedText {
    public SpannableString(CharSequence source) {
        super(source);
    }
}
