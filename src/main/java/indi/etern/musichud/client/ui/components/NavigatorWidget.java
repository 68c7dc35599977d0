/*
 * Ties a SegmentedBar, which fills this widget, to a RouterContainer. Each page made by
 * createNavigationPage is registered with the router and added to the bar as an item. A user's
 * choice on the bar navigates the router to that page's key as a new root. Just before the first
 * draw, a one-shot hook selects the remembered default page. NavigationMeta handles let code
 * select a page, which also updates the remembered index.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.OneShotPreDrawListener;
import icyllis.modernui.view.View;
import icyllis.modernui.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.Nullable;

public class NavigatorWidget extends FrameLayout {
    private final RouterContainer routerContainer;
    private final SegmentedBar bar;
    private final List<NavigationMeta> metas = new ArrayList<>();
    private int defaultSelectedIndex = 0;

    public NavigatorWidget(Context context, RouterContainer routerContainer) {
        super(context);
        this.routerContainer = routerContainer;
        setMinimumWidth(dp(40));

        bar = new SegmentedBar(context);
        addView(bar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The bar reports only user choices, so selections made in code below call navigateToRoot
        // themselves.
        bar.setOnItemSelectedListener((key, index) -> routerContainer.navigateToRoot(key, null));
        OneShotPreDrawListener.add(this, () -> {
            if (metas.isEmpty()) return;
            // Clamps a remembered index that is past the last page, e.g. index 3 with two pages
            // picks index 1.
            NavigationMeta meta = metas.get(Math.min(defaultSelectedIndex, metas.size() - 1));
            bar.setSelectedIndex(meta.index, false);
            routerContainer.navigateToRoot(meta.key, null);
        });
    }

    public int getOrientation() {
        return bar.getOrientation();
    }

    public void setOrientation(int orientation) {
        bar.setOrientation(orientation);
    }

    @RequiredArgsConstructor
    public class NavigationMeta {
        @Getter
        private final String key;
        @Getter
        private final Function<Context, View> factory;
        @Getter
        private final int index;

        /**
         * Updates the bar without animation and remembers this page as the default. Because the
         * bar does not report selections made in code, the navigation is done here.
         */
        public void select() {
            bar.setSelectedIndex(index, false);
            defaultSelectedIndex = index;
            routerContainer.navigateToRoot(key);
        }
    }

    public NavigationMeta createNavigationPage(
            String key,
            @Nullable String iconResource,
            String description,
            Function<Context, View> factory) {
        // The key is registered with the router before its bar item exists, so any choice the bar
        // reports is already routable.
        routerContainer.registerPage(key, factory);

        // The bar returns its item count before the add, so this index matches the position in
        // metas as long as every bar item is added here.
        int index = bar.addItem(new SegmentedBar.Item(key, null, iconResource, description));
        NavigationMeta navigationMeta = new NavigationMeta(key, factory, index);
        metas.add(navigationMeta);
        return navigationMeta;
    }
}
