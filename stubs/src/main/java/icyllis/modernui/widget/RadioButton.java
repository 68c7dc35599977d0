// Stand-in for Modern UI's RadioButton: a checkable text button; clicking checks it, and its
// RadioGroup unchecks the others.
package icyllis.modernui.widget;

import icyllis.modernui.core.Context;
import icyllis.modernui.resources.ResourceId;
import icyllis.modernui.util.AttributeSet;

/**
 * Extends TextView directly, with no checked-change listener of its own, whereas Modern UI's
 * RadioButton is a CompoundButton.
 */
public class RadioButton extends TextView {
    private boolean mChecked;
    RadioGroup mGroup;

    public RadioButton(Context context) {
        this(context, null, null, null);
    }

    public RadioButton(Context context, AttributeSet attrs, ResourceId defStyleAttr, ResourceId defStyleRes) {
        super(context);
        setClickable(true);
        setFocusable(true);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (mChecked == checked) return;
        mChecked = checked;
        if (checked && mGroup != null) mGroup.check(getId());
    }

    void setCheckedState(boolean checked) {
        mChecked = checked;
    }

    public void toggle() {
        if (!mChecked) setChecked(true);
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }
}
