// Stand-in for Modern UI's Fragment: a piece of UI with a lifecycle, whose view UIManager
// creates when its screen opens and destroys when it closes.
package icyllis.modernui.fragment;

import icyllis.modernui.core.Context;
import icyllis.modernui.util.DataSet;
import icyllis.modernui.view.LayoutInflater;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;

public class Fragment {
    private Context mContext;
    private View mView;

    public void onCreate(DataSet savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, DataSet savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, DataSet savedInstanceState) {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public Context getContext() {
        return mContext;
    }

    public final Context requireContext() {
        if (mContext == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return mContext;
    }

    public View getView() {
        return mView;
    }

    /** Called by the host: attach, create, and create the view (null when it has none). */
    public final View performCreate(Context context, ViewGroup container) {
        mContext = context;
        onCreate(null);
        mView = onCreateView(new LayoutInflater(context), container, null);
        if (mView != null) onViewCreated(mView, null);
        return mView;
    }

    /** Called by the host after the view left the window: destroy the view, then the fragment. */
    public final void performDestroy() {
        if (mView != null) onDestroyView();
        mView = null;
        onDestroy();
        mContext = null;
    }
}
