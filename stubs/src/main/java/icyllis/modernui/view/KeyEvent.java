// Stand-in for Modern UI's KeyEvent: named by the editor action listener's signature; the mod reads
// no key event, so none is made.
package icyllis.modernui.view;

public final class KeyEvent {
    private KeyEvent() {
    }
}
