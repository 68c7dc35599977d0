/*
 * Hosts a two-page login screen: a segmented tab bar pinned at the top picks a page in a ViewPager
 * below it, and page changes are pushed back to the bar so the two stay in step. The adapter
 * builds each page on demand, wraps it in a scroll view and records it in loginViews by position,
 * which lets reset and errorText forward to whichever page is current. The latest constructed view
 * is published through a static instance field, which is cleared on detach only if it still points
 * at the detaching view. Before the first draw, the pager swings in from a 45 degree Y rotation.
 */
package indi.etern.musichud.client.ui.pages.account;

import icyllis.modernui.animation.MotionEasingUtils;
import icyllis.modernui.animation.ObjectAnimator;
import icyllis.modernui.core.Context;
import icyllis.modernui.mc.ui.ClampingScrollView;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.OneShotPreDrawListener;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.FrameLayout;
import icyllis.modernui.widget.PagerAdapter;
import icyllis.modernui.widget.ViewPager;

import indi.etern.musichud.client.ui.components.SegmentedBar;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;
import indi.etern.musichud.client.utils.ui.PanelStyle;

import java.util.Objects;

import lombok.NonNull;

import net.minecraft.client.resources.language.I18n;

public class LoginView extends FrameLayout implements ILoginView {
    private static LoginView instance;
    private final ViewPager pager;
    /**
     * Its length fixes the page count, and a slot stays null until the adapter instantiates the
     * page for that position.
     */
    private final ILoginView[] loginViews = new ILoginView[2];
    private final SegmentedBar tabBar;

    public LoginView(Context context) {
        super(context);
        // Overwrites any earlier instance, so getInstance returns the newest view even before that
        // view is attached to a window.
        instance = this;

        this.pager = new ViewPager(context);

        pager.setAdapter(new Adapter());
        pager.setFocusableInTouchMode(true);
        pager.setKeyboardNavigationCluster(true);
        // Runs once before the first draw, rotating the pager from 45 degrees (−45 in RTL layouts)
        // to 0 with emphasized easing.
        OneShotPreDrawListener.add(pager, () -> {
            final ObjectAnimator animator = ObjectAnimator.ofFloat(pager, ROTATION_Y,
                    pager.isLayoutRtl() ? -45f : 45f, 0f);
            animator.setInterpolator(MotionEasingUtils.MOTION_EASING_EMPHASIZED);
            animator.start();
        });


        tabBar = new SegmentedBar(context);
        tabBar.addItem(new SegmentedBar.Item("qrCode", null,
                "/assets/music_hud/textures/gui/icons/qr_code.png",
                I18n.get("music_hud.text.login.page.qrCode")));
        tabBar.addItem(new SegmentedBar.Item("deviceCode", null,
                "/assets/music_hud/textures/gui/icons/smartphone.png",
                I18n.get("music_hud.text.login.page.deviceCode")));

        var d2 = dp(2);
        PanelStyle.applyDynamically(tabBar, dp(16),
                new InsetBackgroundFactory.Padding(d2, d2, d2, d2),
                InsetBackgroundFactory.BackdropBlur.UI_LAYER);

        final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        tabBar.setLayoutParams(lp);

        this.addView(tabBar);

        // The bar's index is used directly as the pager position, so item order here must match
        // the adapter's switch: 0 is QRLoginView and 1 is PhoneCodeLoginView.
        tabBar.setOnItemSelectedListener((key, index) ->
                pager.setCurrentItem(index, true));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the bar's highlight matching the page when the user swipes the pager.
                tabBar.setSelectedIndex(position, true);
            }
        });

        final LayoutParams pagerLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pagerLp.gravity = Gravity.TOP;
        // The tab bar is also top-aligned, so this margin leaves room for it, and the pager fills
        // the space below.
        pagerLp.topMargin = dp(64 * 2);
        this.addView(pager, pagerLp);

        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // A newer view may already be the instance when this one detaches.
                if (instance == v) {
                    instance = null;
                }
            }
        });
    }

    @Override
    public void reset() {
        // Forwards only to the page at the current position, and the call is dropped if that page
        // has not been instantiated yet.
        var currentLoginView = loginViews[pager.getCurrentItem()];
        if (Objects.nonNull(currentLoginView)) {
            currentLoginView.reset();
        }
    }

    @Override
    public void errorText(String str) {
        var currentLoginView = loginViews[pager.getCurrentItem()];
        if (Objects.nonNull(currentLoginView)) {
            currentLoginView.errorText(str);
        }
    }

    public static LoginView getInstance() {
        return instance;
    }

    public ViewPager getPager() {
        return pager;
    }

    private class Adapter extends PagerAdapter {

        @Override
        public int getCount() {
            return loginViews.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Context context = container.getContext();
            // The scroll view wrapper is what the pager stores as the page object, so
            // isViewFromObject compares views against it and destroyItem removes it.
            var sv = new ClampingScrollView(context);
            container.addView(sv);
            ILoginView layout = switch (position) {
                case 0 -> new QRLoginView(context);
                case 1 -> new PhoneCodeLoginView(context);
                // getCount returns 2, so positions above 1 are not requested through this adapter.
                default -> new QRLoginView(context);
            };
            loginViews[position] = layout;
            var vgParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            vgParams.gravity = Gravity.CENTER_HORIZONTAL;
            sv.addView((View) layout, vgParams);
            return sv;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position,
                                @NonNull Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
