// Stand-in for Modern UI's PagerAdapter: supplies a ViewPager's pages.
package icyllis.modernui.widget;

import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;

public abstract class PagerAdapter {
    private ViewPager mObserver;

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Calls the one registered pager's populate directly, where the public class notifies
     * registered data set observers.
     */
    public void notifyDataSetChanged() {
        if (mObserver != null) mObserver.populate();
    }

    void setObserver(ViewPager pager) {
        mObserver = pager;
    }
}
