// Stand-in for Modern UI's ViewPager: all pages side by side, each the pager's size; the
// current one is scrolled into view at once (no swipe or smooth scroll).
package icyllis.modernui.widget;

import java.util.ArrayList;
import java.util.List;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;

public class ViewPager extends ViewGroup {
    private PagerAdapter mAdapter;
    private final List<Object> mItems = new ArrayList<>();
    private int mCurItem;
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();

    public ViewPager(Context context) {
        super(context);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            // The adapter gets no startUpdate, finishUpdate or setPrimaryItem calls here, unlike
            // in Modern UI's ViewPager.
            for (int i = 0; i < mItems.size(); i++) mAdapter.destroyItem(this, i, mItems.get(i));
            mItems.clear();
            mAdapter.setObserver(null);
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (adapter != null) {
            adapter.setObserver(this);
            populate();
        }
    }

    void populate() {
        // Every page stays instantiated, and pages are only added or dropped at the end; Modern
        // UI's ViewPager keeps pages within its offscreen limit and repositions them through
        // getItemPosition.
        for (int i = mItems.size() - 1; i >= mAdapter.getCount(); i--) mAdapter.destroyItem(this, i, mItems.remove(i));
        for (int i = mItems.size(); i < mAdapter.getCount(); i++) mItems.add(mAdapter.instantiateItem(this, i));
        mCurItem = Math.clamp(mCurItem, 0, Math.max(0, mItems.size() - 1));
        requestLayout();
    }

    private int positionOf(View child) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mAdapter.isViewFromObject(child, mItems.get(i))) return i;
        }
        return -1;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mItems.isEmpty()) return;
        item = Math.clamp(item, 0, mItems.size() - 1);
        if (item == mCurItem) return;
        // smoothScroll is ignored and only onPageSelected is sent; onPageScrolled and
        // onPageScrollStateChanged never fire here.
        mCurItem = item;
        scrollTo(item * getWidth(), 0);
        for (OnPageChangeListener l : List.copyOf(mListeners)) l.onPageSelected(item);
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - mPaddingLeft - mPaddingRight, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - mPaddingTop - mPaddingBottom, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) getChildAt(i).measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int pos = positionOf(child);
            if (child.getVisibility() == GONE || pos < 0) continue;
            int l = pos * width + mPaddingLeft;
            child.layout(l, mPaddingTop, l + child.getMeasuredWidth(), mPaddingTop + child.getMeasuredHeight());
        }
        scrollTo(mCurItem * width, 0);
    }

    public interface OnPageChangeListener {
        default void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        default void onPageSelected(int position) {
        }

        default void onPageScrollStateChanged(int state) {
        }
    }
}
