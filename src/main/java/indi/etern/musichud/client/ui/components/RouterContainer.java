/*
 * Keeps a stack of page views inside a frame: the bottom one is a root built from a registered
 * factory, the rest are views pushed over it. Only the top page is visible; navigateToRoot
 * rebuilds the stack from one root, pushNavigate hides the top and adds the new page, and back
 * removes the top and shows the one below. Every method updates backCallback together with the
 * stack, so Back is handled here only while pages are pushed over the root.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.modernui.activity.OnBackPressedCallback;
import icyllis.modernui.core.Context;
import icyllis.modernui.view.View;
import icyllis.modernui.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.Getter;

import org.jetbrains.annotations.Nullable;

/**
 * The page area of the main screen. Root pages are registered by key and built by their factory
 * when navigated to; detail pages (an artist, an album) are pushed on top of the current page
 * and popped by Back. Pages below the top stay in the tree, hidden, so they keep their state.
 */
public class RouterContainer extends FrameLayout {
    /**
     * Page factories by key; registering a key again replaces its factory without touching pages
     * already built.
     */
    private final Map<String, Function<Context, View>> factories = new HashMap<>();
    /**
     * The head of the deque is the visible page and the tail the root; push, pop and peek all work
     * at the head.
     */
    private final Deque<View> stack = new ArrayDeque<>();
    @Nullable
    private String rootKey;
    /**
     * Back pops a pushed page. The host adds this to its back dispatcher; it is enabled only
     * while there is a page to pop, so otherwise Back falls through (and closes the screen).
     */
    @Getter
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            back();
        }
    };

    public RouterContainer(Context context) {
        super(context);
    }

    public void registerPage(String key, Function<Context, View> factory) {
        factories.put(key, factory);
    }

    public void navigateToRoot(String key) {
        navigateToRoot(key, null);
    }

    /**
     * Shows the root page of the key, dropping every page on the stack. Already on that root with
     * nothing pushed, the page is kept rather than rebuilt, since the navigator asks for the
     * selected page again when it first draws.
     *
     * @param onShown called with the root page once it is shown, if given
     */
    public void navigateToRoot(String key, @Nullable Consumer<View> onShown) {
        // An unknown key throws NullPointerException naming the key, before anything shown
        // changes.
        Function<Context, View> factory = Objects.requireNonNull(factories.get(key), () -> "No page registered for " + key);
        // Rebuilds when the key differs or pages are pushed; e.g. on root "a" with one detail
        // pushed, navigateToRoot("a") builds a fresh "a" page.
        if (!key.equals(rootKey) || stack.size() != 1) {
            stack.clear();
            // Also removes the hidden pages, since pushed pages stay as children until popped.
            removeAllViews();
            View page = factory.apply(getContext());
            rootKey = key;
            stack.push(page);
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            backCallback.setEnabled(false);
        }
        if (onShown != null) {
            // Receives the kept root or the freshly built one.
            onShown.accept(stack.peek());
        }
    }

    /** Shows the view over the current page; Back returns to that page. */
    public void pushNavigate(View page) {
        View below = stack.peek();
        if (below != null) {
            // GONE takes the page out of drawing and layout while it stays in the tree with its
            // state.
            below.setVisibility(GONE);
        }
        stack.push(page);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        backCallback.setEnabled(true);
    }

    /** Pops the top page back to the one below it; false when only the root is left. */
    public boolean back() {
        // The root is never popped: with only the root left, back changes nothing and returns
        // false.
        if (stack.size() <= 1) {
            return false;
        }
        removeView(stack.pop());
        // Reveals the page below, which was made GONE when the popped page was pushed.
        stack.peek().setVisibility(VISIBLE);
        backCallback.setEnabled(stack.size() > 1);
        return true;
    }
}
