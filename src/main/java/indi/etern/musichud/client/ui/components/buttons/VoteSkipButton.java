/*
 * A single voted flag stops double votes. A click sets the flag and disables the button before the
 * request goes out. The answer re-enables it only when the request errored or the server returned
 * FAIL. Any other answer leaves it off until reset.
 */
package indi.etern.musichud.client.ui.components.buttons;

import icyllis.modernui.core.Context;
import icyllis.modernui.widget.ImageButton;
import icyllis.modernui.widget.ImageView;

import indi.etern.musichud.beans.result.ActionResult;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.client.ui.ToastUtil;
import indi.etern.musichud.client.ui.components.Tooltip;
import indi.etern.musichud.client.ui.drawable.ScaledImageDrawable;
import indi.etern.musichud.client.utils.image.ImageUtils;

import net.minecraft.client.resources.language.I18n;

/**
 * Votes to skip the playing track; the server skips once enough players voted and its answer
 * is shown as a toast. One vote per track: the button stays off until {@link #reset()}.
 */
public class VoteSkipButton extends ImageButton {
    private static final int ICON_DP = 16;

    private boolean voted;

    public VoteSkipButton(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        var icon = ImageUtils.getImageFromResource("/assets/music_hud/textures/gui/icons/skip_forward.png");
        if (icon != null) {
            setImageDrawable(new ScaledImageDrawable(context.getResources(), icon, dp(ICON_DP), dp(ICON_DP)));
        }
        String text = I18n.get("music_hud.button.voteSkip");
        setContentDescription(text);
        Tooltip.attach(this, text);
        setOnClickListener(v -> vote());
    }

    /** A new track: the player may vote again. */
    public void reset() {
        voted = false;
        // Clears the flag and enables the button without checking whether a vote is still in
        // flight.
        setEnabled(true);
    }

    private void vote() {
        // Guards against a click handled before the disabled state takes effect.
        if (voted) return;
        voted = true;
        setEnabled(false);
        // The toast shows the server's answer; the result decides whether the vote can be cast
        // again.
        MusicService.getInstance().sendVoteSkip().whenComplete((response, error) -> post(() -> {
            ToastUtil.showAnswer(response, error);
            // A vote that did not count may be cast again.
            if (error != null || response.actionResult() == ActionResult.FAIL) reset();
        }));
    }
}
