// Stand-in for Modern UI's LayoutInflater: handed to Fragment.onCreateView; views here are
// built in code, so it only carries the context.
package icyllis.modernui.view;

import icyllis.modernui.core.Context;

public class LayoutInflater {
    private final Context context;

    public LayoutInflater(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
