/*
 * After a volume change, refreshes the cover scale and the volume controls, then shows a toast.
 * The toast text comes from a localized template filled with a tier emoji and the volume number.
 * When the matching tier icon loads, it is drawn over that emoji.
 */
package indi.etern.musichud.client.ui;

import icyllis.modernui.graphics.Image;
import icyllis.modernui.text.SpannableString;
import icyllis.modernui.text.Spanned;
import icyllis.modernui.text.style.ImageSpan;

import indi.etern.musichud.client.ui.components.volume.VolumeIconButton;
import indi.etern.musichud.client.ui.components.volume.VolumeUiController;
import indi.etern.musichud.client.ui.screen.MainFragment;
import indi.etern.musichud.client.utils.image.ImageUtils;
import indi.etern.musichud.interfaces.ClientConfig;

import net.minecraft.client.resources.language.I18n;

/** 音量变化后的统一 UI 反馈入口。 */
public final class VolumeFeedback {
    private static final ClientConfig clientConfig = ClientConfig.getInstance();

    private VolumeFeedback() {
    }

    public static void onVolumeChanged() {
        MainFragment.refreshCoverScale();
        VolumeUiController.getInstance().refresh();
        ToastUtil.show(buildMessage());
    }

    private static CharSequence buildMessage() {
        boolean muted = clientConfig.getMuted();
        // Muting forces the shown volume to 0 whatever the stored volume is, and that same value
        // picks the icon below.
        int volume = muted ? 0 : clientConfig.getSoundVolume();
        // The {emoji} prefix is covered by the same volume-tier icon that
        // VolumeIconButton uses, when that icon can be loaded.
        String emoji;
        // Muted gives level0, 0 to 33 gives level1 (so an unmuted volume of 0 still gets level1),
        // 34 to 67 gives level2, and 68 or more gives level3; for example, 50 picks level2.
        if (muted) {
            emoji = I18n.get("music_hud.text.volumeTemplate.emoji.level0");
        } else if (volume <= 33) {
            emoji = I18n.get("music_hud.text.volumeTemplate.emoji.level1");
        } else if (volume <= 67) {
            emoji = I18n.get("music_hud.text.volumeTemplate.emoji.level2");
        } else {
            emoji = I18n.get("music_hud.text.volumeTemplate.emoji.level3");
        }
        String template = I18n.get("music_hud.text.volumeTemplate")
                .replace("{emoji}", emoji)
                .replace("{volume}", String.valueOf(volume));
        SpannableString message = new SpannableString(template);

        Image image = ImageUtils.getImageFromResource(VolumeIconButton.iconPath(volume, muted));
        if (image != null) {
            ImageSpan span = ImageUtils.getIconSpan(image);
            // The span covers the first emoji.length() characters, so the icon lands on the emoji
            // only when the template puts {emoji} at its start.
            message.setSpan(span, 0, emoji.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return message;
    }
}
