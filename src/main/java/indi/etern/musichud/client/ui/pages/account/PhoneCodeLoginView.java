/*
 * Builds a phone-and-code sign-in form: two single-line fields, each followed by its button, then
 * a status line and a hidden error line. Send and sign-in each make an asynchronous request
 * through the connection manager with the stripped field text. Each posts the answer back to the
 * view's thread before touching any widget. show sorts every answer into the error line or the
 * status line, and a successful sign-in also replaces the status and raises a toast. reset clears
 * both fields and both lines.
 */
package indi.etern.musichud.client.ui.pages.account;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.widget.EditText;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.beans.result.ActionResponse;
import indi.etern.musichud.beans.result.ActionResult;
import indi.etern.musichud.client.services.ConnectionManager;
import indi.etern.musichud.client.ui.Theme;
import indi.etern.musichud.client.ui.ToastUtil;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;
import indi.etern.musichud.network.Protocol;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Signs in with a code sent to the account's phone: the server sends the code to the number,
 * then checks the code the player types; a wrong one shows the server's reason.
 */
public class PhoneCodeLoginView extends LinearLayout implements ILoginView {
    /**
     * A fixed field width, so both fields line up in the centred column.
     */
    private static final int FIELD_WIDTH_DP = 240;

    private final EditText phone;
    private final EditText code;
    private final TextView status;
    private final TextView error;

    public PhoneCodeLoginView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The descriptions name the empty fields, as hints would.
        phone = field(context, I18n.get("music_hud.text.login.phone"));
        // field adds each field to the column itself. Together with the addView calls here, the
        // order is phone, send, code, sign in, status, error.
        TextView send = button(context, I18n.get("music_hud.button.sendCode"));
        send.setOnClickListener(v -> sendCode());
        addView(send, wrap());
        code = field(context, I18n.get("music_hud.text.login.code"));
        TextView signIn = button(context, I18n.get("music_hud.button.signIn"));
        signIn.setOnClickListener(v -> signIn());
        addView(signIn, wrap());
        status = new TextView(context);
        // Status is translucent white and the error red, with alpha in the top byte of each
        // colour.
        status.setTextColor(0xB0FFFFFF);
        addView(status, wrap());
        error = new TextView(context);
        error.setTextColor(0xFFFF6060);
        // Hidden until errorText shows it; show and reset hide it again.
        error.setVisibility(GONE);
        addView(error, wrap());
    }

    @Override
    public void reset() {
        phone.setText("");
        code.setText("");
        status.setText("");
        // Status is emptied, but the error is only hidden; its old text stays until errorText
        // replaces it.
        error.setVisibility(GONE);
    }

    @Override
    public void errorText(String text) {
        error.setText(text);
        error.setVisibility(VISIBLE);
    }

    private void sendCode() {
        // Both requests strip whitespace from the field text before sending. The completion may
        // run on another thread, so post moves the handling onto the view's thread.
        ConnectionManager.getInstance().<ActionResponse>request(Protocol.Action.LOGIN_SEND_CODE,
                new Protocol.Phone(phone.getText().toString().strip()), ActionResponse.class)
                .whenComplete((answer, failure) -> post(() -> show(answer, failure)));
    }

    private void signIn() {
        ConnectionManager.getInstance().<ActionResponse>request(Protocol.Action.LOGIN_CHECK_CODE,
                new Protocol.PhoneCode(phone.getText().toString().strip(), code.getText().toString().strip()),
                ActionResponse.class).whenComplete((answer, failure) -> post(() -> {
            show(answer, failure);
            // Checked after show, so the signed-in text replaces the message show just put in the
            // status line.
            if (failure == null && answer.actionResult() == ActionResult.SUCCESS) {
                status.setText(I18n.get("music_hud.text.login.signedIn"));
                ToastUtil.showAnswer(answer, null);
            }
        }));
    }

    /** A refusal is an error under the fields; anything else is the status line. */
    private void show(@Nullable ActionResponse answer, @Nullable Throwable failure) {
        // A failed or empty reply has no server message to show, so a generic request-failed text
        // is used.
        if (failure != null || answer == null) {
            errorText(I18n.get("music_hud.message.requestFailed"));
        } else if (answer.actionResult() == ActionResult.FAIL) {
            // The server's message is looked up as a translation key on this client.
            errorText(I18n.get(answer.message()));
        } else {
            // Any other result, success included, hides an earlier error and puts the message in
            // the status line.
            error.setVisibility(GONE);
            status.setText(I18n.get(answer.message()));
        }
    }

    private EditText field(Context context, String description) {
        EditText field = new EditText(context);
        field.setContentDescription(description);
        field.setSingleLine();
        // Inner padding of 10 dp at the sides and 6 dp top and bottom, inside a 1 dp border.
        int h = dp(10), v = dp(6);
        InsetBackgroundFactory.builder()
                .backgroundColor(Theme.GHOST_BUTTON_STATES)
                .strokeWidth(dp(1))
                .strokeColor(0x40FFFFFF)
                .cornerRadius(dp(6))
                .padding(new InsetBackgroundFactory.Padding(h, v, h, v))
                .build()
                .applyBackgroundTo(field);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(FIELD_WIDTH_DP), LayoutParams.WRAP_CONTENT);
        // 12 dp above and 6 dp below each field keep it apart from the button before it and the
        // button after it.
        params.setMargins(0, dp(12), 0, dp(6));
        addView(field, params);
        return field;
    }

    private TextView button(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        int h = dp(12), v = dp(6);
        InsetBackgroundFactory.builder()
                .backgroundColor(Theme.GHOST_BUTTON_STATES)
                .cornerRadius(dp(6))
                .padding(new InsetBackgroundFactory.Padding(h, v, h, v))
                .build()
                .applyBackgroundTo(button);
        return button;
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
