// Stand-in for Modern UI's EditText: an editable TextView; takes focus when touched, and the
// window's typed characters and Backspace (GLFW key 259) edit its text, telling its watchers;
// Enter goes to its editor action listener.
package icyllis.modernui.widget;

import icyllis.modernui.core.Context;
import icyllis.modernui.resources.ResourceId;
import icyllis.modernui.text.SpannableStringBuilder;
import icyllis.modernui.util.AttributeSet;

public class EditText extends TextView {
    public EditText(Context context) {
        this(context, null, null);
    }

    public EditText(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    /**
     * attrs and defStyleAttr are ignored in this stub, so no styled attributes apply, unlike
     * Modern UI, which reads them.
     */
    public EditText(Context context, AttributeSet attrs, ResourceId defStyleAttr) {
        super(context);
        setFocusableInTouchMode(true);
        setClickable(true);
        setText("");
    }

    @Override
    public void setText(CharSequence text) {
        super.setText(new SpannableStringBuilder(text == null ? "" : text));
    }

    @Override
    public SpannableStringBuilder getText() {
        return (SpannableStringBuilder) super.getText();
    }

    @Override
    public boolean onCharTyped(char ch) {
        // Characters are always appended at the end here, unlike Modern UI, which inserts at the
        // cursor.
        int start = getText().length();
        getText().append(String.valueOf(ch));
        requestLayout();
        sendTextChanged(start, 0, 1);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, int modifiers) {
        // Enter (GLFW key 257) goes to the editor action listener (action IME_NULL, 0), which
        // may take it; the mod reads no key event, so none is made.
        if (keyCode == 257) return mOnEditorActionListener != null && mOnEditorActionListener.onEditorAction(this, 0, null);
        SpannableStringBuilder text = getText();
        if (keyCode != 259 || text.length() == 0) return false;
        text.delete(text.length() - 1, text.length());
        requestLayout();
        sendTextChanged(text.length(), 1, 0);
        return true;
    }
}
