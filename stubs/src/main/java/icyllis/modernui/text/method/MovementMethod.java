// Stand-in for Modern UI's MovementMethod: how a TextView reacts to pointer input on its text.
package icyllis.modernui.text.method;

public interface MovementMethod {
}
