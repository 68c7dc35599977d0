/*
 * Shows short messages to the player from any thread. show posts the work to Modern UI's UI
 * thread, where showOnUiThread uses a floating panel when a Modern UI window is available and the
 * game's overlay message otherwise. The static current and currentWindow fields track the one
 * toast on screen, and every new message and every timer goes through dismissCurrent to take it
 * down.
 */
package indi.etern.musichud.client.ui;

import icyllis.modernui.ModernUI;
import icyllis.modernui.core.Context;
import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.View;
import icyllis.modernui.view.WindowManager;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.beans.result.ActionResponse;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;
import indi.etern.musichud.client.utils.ui.PanelStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Short messages to the player (volume changes, failed actions).
 *
 * <p>Over an open Modern UI screen the message is a panel floating near the bottom of that
 * screen's window for {@link #DURATION_MS}; a newer message replaces the one showing. With no
 * Modern UI screen open (in game), it becomes the game's overlay message above the hotbar, which
 * the game fades out by itself.
 */
public final class ToastUtil {
    private static final long DURATION_MS = 2000;
    private static final int BOTTOM_OFFSET_DP = 64;

    /** The toast on screen; touched only on the UI thread. */
    private static View current;
    /**
     * The window that current was added to, kept so the view is removed from that same window.
     */
    private static WindowManager currentWindow;

    private ToastUtil() {
    }

    /** Safe from any thread: the work is posted to the UI thread. */
    public static void show(CharSequence text) {
        MuiModApi.postToUiThread(() -> showOnUiThread(text));
    }

    /** The server's answer to a request (its message key, translated); a request that got none says so. */
    public static void showAnswer(@Nullable ActionResponse response, @Nullable Throwable error) {
        // A failure and a missing response both show the generic failure key; otherwise
        // response.message() is translated as a key.
        show(I18n.get(error != null || response == null ? "music_hud.message.requestFailed" : response.message()));
    }

    private static void showOnUiThread(CharSequence text) {
        Context context = ModernUI.getInstance();
        WindowManager window = (WindowManager) context.getSystemService("window");
        // The old toast goes before either branch, so a message shown in game also clears a panel
        // still up from a screen.
        dismissCurrent();
        if (window == null) {
            // The overlay message belongs to the game, so it is set on the game's thread; icon
            // spans cannot go there, leaving their placeholder text (the emoji).
            String plain = text.toString();
            Minecraft.getInstance().execute(() ->
                    Minecraft.getInstance().gui.setOverlayMessage(Component.literal(plain), false));
            return;
        }
        TextView toast = new TextView(context);
        toast.setText(text);
        toast.setTextSize(14f);
        toast.setTextColor(0xe0ffffff);
        toast.setGravity(Gravity.CENTER);
        int h = toast.dp(16), v = toast.dp(8);
        // The padding is 16dp left and right and 8dp top and bottom, built from h and v.
        PanelStyle.applyDynamically(toast, toast.dp(12), new InsetBackgroundFactory.Padding(h, v, h, v),
                InsetBackgroundFactory.BackdropBlur.UI_LAYER);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A toast never takes input; the player keeps using the screen under it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // With bottom gravity, y lifts the toast 64dp above the window's bottom edge.
        params.y = toast.dp(BOTTOM_OFFSET_DP);
        window.addView(toast, params);
        // Recorded only after addView, so dismissCurrent never removes a view that was not added.
        current = toast;
        currentWindow = window;
        toast.postDelayed(() -> {
            // If a newer toast has replaced current, this older timer leaves it alone: two
            // messages one second apart give the second its full two seconds.
            if (current == toast) {
                dismissCurrent();
            }
        }, DURATION_MS);
    }

    private static void dismissCurrent() {
        // A toast whose screen has closed already left the window with it.
        if (current != null && current.isAttachedToWindow()) {
            currentWindow.removeView(current);
        }
        // Cleared even when the view had already detached, so the next message starts with nothing
        // to dismiss.
        current = null;
        currentWindow = null;
    }
}
