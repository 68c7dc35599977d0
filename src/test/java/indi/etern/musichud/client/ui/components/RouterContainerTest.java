/*
 * Checks RouterContainer's navigation stack. A root page is built from a registered factory,
 * pushed views stack over it, back pops them, and navigating to a root clears the stack. The back
 * callback is enabled only while there is something to go back to.
 */
package indi.etern.musichud.client.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import icyllis.modernui.ModernUI;
import icyllis.modernui.view.View;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RouterContainerTest {
    @Test
    void pushedPagesGoBackAndNavigatingToARootClearsThem() {
        RouterContainer router = new RouterContainer(ModernUI.getInstance());
        AtomicInteger homeBuilds = new AtomicInteger();
        router.registerPage("home", context -> {
            homeBuilds.incrementAndGet();
            return new View(context);
        });
        router.registerPage("settings", View::new);

        router.navigateToRoot("home");
        // The root page is child 0; pushed views follow it.
        View home = router.getChildAt(0);
        View detail = new View(ModernUI.getInstance());
        router.pushNavigate(detail);
        // The pushed view hides the root page rather than removing it.
        assertEquals(View.GONE, home.getVisibility());
        assertTrue(router.getBackCallback().isEnabled());

        assertTrue(router.back());
        assertEquals(1, router.getChildCount());
        assertEquals(View.VISIBLE, home.getVisibility());
        assertFalse(router.getBackCallback().isEnabled());
        // With only the root left, back reports false.
        assertFalse(router.back());

        // The navigator asks again for the page it shows: kept, not rebuilt.
        router.navigateToRoot("home", page -> assertSame(home, page));
        // The factory ran once in total, so the second navigation reused the page.
        assertEquals(1, homeBuilds.get());

        router.pushNavigate(new View(ModernUI.getInstance()));
        // Switching to another root drops both the pushed view and the old root, leaving one child
        // and nothing to go back to.
        router.navigateToRoot("settings");
        assertEquals(1, router.getChildCount());
        assertFalse(router.back());
        assertFalse(router.getBackCallback().isEnabled());
    }
}
