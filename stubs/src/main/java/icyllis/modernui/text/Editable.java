// Stand-in for Modern UI's Editable: text whose content can change in place (an EditText's).
package icyllis.modernui.text;

/**
 * Only a CharSequence here, while Modern UI's Editable is also Spannable and Appendable, with
 * editing methods.
 */
public interface Editable extends CharSequence {
}
