/*
 * Shows a QR code image fetched from the server, and polls the server about that code once a
 * second while attached and visible. Attaching resets the page, which requests a code, and starts
 * a self-reposting poll; detaching stops it. State on the view's thread decides what a poll does:
 * key is the code being asked about, loading marks a code request in flight, signedIn stops new
 * codes after confirmation, and polling ends the loop. Each answer is posted back to the view's
 * thread before any field changes.
 */
package indi.etern.musichud.client.ui.pages.account;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.client.services.ConnectionManager;
import indi.etern.musichud.client.ui.ToastUtil;
import indi.etern.musichud.client.ui.components.UrlImageView;
import indi.etern.musichud.network.Protocol;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Signs in with a QR code: the server gives a code for the music provider's phone app to scan,
 * and this page asks every second, while shown, whether it was confirmed. An expired code is
 * replaced by a new one.
 */
public class QRLoginView extends LinearLayout implements ILoginView {
    private static final long POLL_MS = 1000;
    private static final int CODE_DP = 180;

    private final UrlImageView code;
    private final TextView status;
    private final TextView error;
    /**
     * One Runnable instance, so removeCallbacks finds and drops the queued poll.
     */
    private final Runnable poll = this::poll;
    /** The key of the code shown; null while a new one is on its way or after signing in. */
    private @Nullable String key;
    /**
     * True while a code request is out, so a poll without a key does not start a second one.
     */
    private boolean loading;
    private boolean signedIn;
    /**
     * Checked first in poll, so the loop ends on its next run after detach even if a callback is
     * still queued.
     */
    private boolean polling;

    public QRLoginView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        TextView hint = new TextView(context);
        hint.setText(I18n.get("music_hud.text.login.qrCode.hint"));
        addView(hint, wrap());
        code = new UrlImageView(context);
        code.setCornerRadius(dp(8));
        code.setContentDescription(I18n.get("music_hud.text.login.qrCode.image"));
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(dp(CODE_DP), dp(CODE_DP));
        codeParams.setMargins(0, dp(12), 0, dp(12));
        addView(code, codeParams);
        status = new TextView(context);
        status.setTextColor(0xB0FFFFFF);
        addView(status, wrap());
        error = new TextView(context);
        error.setTextColor(0xFFFF6060);
        error.setVisibility(GONE);
        addView(error, wrap());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach asks for a fresh code and clears signedIn before the first poll is queued.
        reset();
        polling = true;
        postDelayed(poll, POLL_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        polling = false;
        removeCallbacks(poll);
        super.onDetachedFromWindow();
    }

    @Override
    public void reset() {
        signedIn = false;
        requestCode();
    }

    private void requestCode() {
        // Cleared first, so status answers about the old code are dropped, and polls skip asking
        // until the new key arrives.
        key = null;
        loading = true;
        status.setText(I18n.get("music_hud.text.loading"));
        ConnectionManager.getInstance().<Protocol.QrCode>request(Protocol.Action.LOGIN_QR_CODE, null, Protocol.QrCode.class)
                .whenComplete((answer, failure) -> post(() -> {
                    // Cleared on both outcomes, so after a failure the next poll asks for a code
                    // again.
                    loading = false;
                    if (failure != null || answer == null) {
                        errorText(I18n.get("music_hud.message.requestFailed"));
                        return;
                    }
                    error.setVisibility(GONE);
                    key = answer.key();
                    code.loadUrl(answer.image());
                    status.setText(I18n.get("music_hud.text.login.qrCode.waiting"));
                }));
    }

    @Override
    public void errorText(String text) {
        error.setText(text);
        error.setVisibility(VISIBLE);
    }

    private void poll() {
        if (!polling) return;
        // Reposted before the visibility and key checks, so the loop keeps running while the page
        // is hidden or waiting for a code.
        postDelayed(poll, POLL_MS);
        // A page the pager keeps aside, or a screen not open, does not ask.
        if (!isShown()) return;
        String asked = key;
        if (asked == null) {
            // The code could not be had (e.g. opened before the link to the server was up).
            if (!loading && !signedIn) requestCode();
            return;
        }
        ConnectionManager.getInstance().<Protocol.QrStatus>request(Protocol.Action.LOGIN_QR_STATUS,
                new Protocol.Key(asked), Protocol.QrStatus.class).whenComplete((state, failure) -> post(() -> {
            // An answer about a code no longer shown, or a lost request, waits for the next poll.
            if (failure != null || !asked.equals(key)) return;
            // Example: a status answer for code A that arrives after EXPIRED has replaced it with
            // code B fails the key check above and is dropped.
            switch (state) {
                case WAITING -> {
                }
                case CONFIRMED -> {
                    // Clearing key while signedIn is set stops both status polls and new code
                    // requests until reset.
                    key = null;
                    signedIn = true;
                    status.setText(I18n.get("music_hud.text.login.signedIn"));
                    ToastUtil.show(I18n.get("music_hud.message.login.success"));
                }
                // A new code is requested at once; polling resumes on it when its key arrives.
                case EXPIRED -> requestCode();
            }
        }));
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
