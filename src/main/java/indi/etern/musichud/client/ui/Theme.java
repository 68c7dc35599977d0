/*
 * Holds the colours and builders that the main screen's pages share: a button tint that depends on
 * state, the notice that stands in for a page's content, and the progress bar style. Everything is
 * static; the notice view and the progress style are built anew on each call.
 */
package indi.etern.musichud.client.ui;

import icyllis.modernui.R;
import icyllis.modernui.core.Context;
import icyllis.modernui.util.ColorStateList;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.View;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.client.ui.drawable.LinearProgressStyle;

import net.minecraft.client.resources.language.I18n;

/**
 * Colours and ready-made pieces shared by the main screen's pages, so they look alike.
 */
public final class Theme {
    /**
     * Buttons that sit on a panel: no fill at rest, a faint white veil on hover and a stronger
     * one while pressed. Pressed is listed first because the first matching state set wins.
     */
    public static final ColorStateList GHOST_BUTTON_STATES = new ColorStateList(
            new int[][]{{R.attr.state_pressed}, {R.attr.state_hovered}, {}},
            new int[]{0x33ffffff, 0x1affffff, 0x00000000});

    /**
     * Translucent white, in ARGB.
     */
    private static final int NOTICE_TEXT_COLOR = 0xb0ffffff;

    private Theme() {
    }

    /**
     * The notice a page shows instead of its content: the mod is switched off, or (when it is
     * on) there is no server connection to play from.
     */
    public static View getNotificationTextView(Context context, boolean enable) {
        TextView text = new TextView(context);
        // When enable is true the mod is on, so the connection is what is missing; when false, the
        // disabled notice shows.
        text.setText(I18n.get(enable ? "music_hud.text.notConnected" : "music_hud.text.disabled"));
        text.setTextSize(16f);
        text.setTextColor(NOTICE_TEXT_COLOR);
        text.setGravity(Gravity.CENTER);
        // Converted from dp on the view itself, so the padding follows the UI scale.
        int pad = text.dp(24);
        text.setPadding(pad, pad, pad, pad);
        return text;
    }

    /** The playback progress bar of the home page and the music cards. */
    public static LinearProgressStyle mediaProgressStyle() {
        // A new style on each call; the track is faint translucent white and the fill nearly
        // opaque white, both in ARGB.
        return LinearProgressStyle.builder()
                .trackColor(0x30ffffff)
                .fillColors(0xe0ffffff)
                .trackThicknessDp(4)
                .heightDp(6)
                .cornerRadiusDp(-1)
                .build();
    }
}
