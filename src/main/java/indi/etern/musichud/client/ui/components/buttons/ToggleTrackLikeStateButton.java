/*
 * Keeps the liked list the server last sent. The icon, label and enabled state all come from
 * whether the playing track's id is in that list. A click sends a like or an unlike based on the
 * same check. Whatever the answer, the button then rebinds from MusicService's track state, so it
 * follows the server.
 */
package indi.etern.musichud.client.ui.components.buttons;

import icyllis.modernui.core.Context;
import icyllis.modernui.widget.ImageButton;
import icyllis.modernui.widget.ImageView;

import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Playlist;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.client.ui.ToastUtil;
import indi.etern.musichud.client.ui.components.Tooltip;
import indi.etern.musichud.client.ui.drawable.ScaledImageDrawable;
import indi.etern.musichud.client.utils.image.ImageUtils;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Likes the playing track for the player, or takes the like back, through the server; the
 * server's answer is shown as a toast.
 */
public class ToggleTrackLikeStateButton extends ImageButton {
    private static final int ICON_DP = 16;

    /** The player's liked list as the server last sent it; null until it did. */
    private @Nullable Playlist likeList;

    public ToggleTrackLikeStateButton(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setOnClickListener(v -> toggle());
        // Starts disabled with the outline heart until a list is bound.
        bindMusicList(null);
    }

    /** Shows whether the playing track is in the list; without a list the button does nothing. */
    public void bindMusicList(@Nullable Playlist list) {
        likeList = list;
        // Read only when binding: if the playing track changes, the icon stays as it was until
        // bindMusicList is called again.
        boolean liked = isLiked(playing());
        var icon = ImageUtils.getImageFromResource(liked
                ? "/assets/music_hud/textures/gui/icons/heart_filled.png"
                : "/assets/music_hud/textures/gui/icons/heart.png");
        if (icon != null) {
            setImageDrawable(new ScaledImageDrawable(getContext().getResources(), icon, dp(ICON_DP), dp(ICON_DP)));
        }
        String text = I18n.get(liked ? "music_hud.button.unlike" : "music_hud.button.like");
        setContentDescription(text);
        Tooltip.attach(this, text);
        setEnabled(list != null);
    }

    private static MusicDetail playing() {
        return NowPlayingInfo.getInstance().getCurrentlyPlayingMusicDetail();
    }

    private boolean isLiked(MusicDetail detail) {
        // Matched by id only. With no list or an empty one, the track counts as not liked.
        return likeList != null && likeList.getTracks().stream().anyMatch(track -> track.getId() == detail.getId());
    }

    private void toggle() {
        MusicDetail detail = playing();
        // Without a list, or with MusicDetail.NONE playing, a click does nothing.
        if (likeList == null || MusicDetail.NONE.equals(detail)) return;
        MusicService service = MusicService.getInstance();
        // Sends the opposite of the current state: a liked track is sent as an unlike.
        service.sendLike(detail, !isLiked(detail)).whenComplete((response, error) -> post(() -> {
            // The button also rebinds after an error, so it shows whatever the service holds.
            ToastUtil.showAnswer(response, error);
            // The server pushes the changed list before it answers, so it is here by now.
            bindMusicList(service.getMusicTrackState(detail).currentUsersLikeList());
        }));
    }
}
