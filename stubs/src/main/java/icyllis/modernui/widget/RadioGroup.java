// Stand-in for Modern UI's RadioGroup: a LinearLayout of RadioButtons of which one is checked.
package icyllis.modernui.widget;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.View;

public class RadioGroup extends LinearLayout {
    private int mCheckedId = NO_ID;
    private OnCheckedChangeListener mListener;

    public RadioGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    public int getCheckedId() {
        return mCheckedId;
    }

    public void check(int id) {
        if (id == mCheckedId) return;
        if (findViewById(mCheckedId) instanceof RadioButton old) old.setCheckedState(false);
        if (findViewById(id) instanceof RadioButton now) now.setCheckedState(true);
        mCheckedId = id;
        if (mListener != null) mListener.onCheckedChanged(this, id);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RadioButton button) {
            button.mGroup = this;
            if (button.isChecked()) check(button.getId());
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child instanceof RadioButton button) button.mGroup = null;
    }

    @FunctionalInterface
    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGroup group, int checkedId);
    }
}
