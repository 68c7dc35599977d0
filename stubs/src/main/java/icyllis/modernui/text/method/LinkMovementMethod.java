// Stand-in for Modern UI's LinkMovementMethod: a TextView with it clicks the ClickableSpan
// under the pointer (TextView does the hit test).
package icyllis.modernui.text.method;

public class LinkMovementMethod implements MovementMethod {
    private static final LinkMovementMethod INSTANCE = new LinkMovementMethod();

    public static MovementMethod getInstance() {
        return INSTANCE;
    }
}
