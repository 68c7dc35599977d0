/*
 * Holds at most one modal at a time. open builds a dimmed backdrop and a centred card with a
 * title, a loading status, an empty list and a cancel row. It puts them in a ModalOverlay added to
 * the window manager, then asks MusicService for the playlists and fills the list when they
 * arrive. modal and modalWindow record the open overlay. close removes it and clears both fields;
 * it runs on cancel, on a backdrop click, on a successful add and when the button is detached.
 * Every async answer returns through post, and the playlist answer checks that its overlay is
 * still the open one before touching it.
 */
package indi.etern.musichud.client.ui.components.buttons;

import icyllis.modernui.core.Context;
import icyllis.modernui.util.ColorStateList;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.View;
import icyllis.modernui.view.WindowManager;
import icyllis.modernui.widget.FrameLayout;
import icyllis.modernui.widget.ImageButton;
import icyllis.modernui.widget.ImageView;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Playlist;
import indi.etern.musichud.beans.result.ActionResult;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.client.ui.Theme;
import indi.etern.musichud.client.ui.ToastUtil;
import indi.etern.musichud.client.ui.components.Tooltip;
import indi.etern.musichud.client.ui.components.modals.ModalOverlay;
import indi.etern.musichud.client.ui.drawable.ScaledImageDrawable;
import indi.etern.musichud.client.utils.image.ImageUtils;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;

import java.util.List;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Opens a modal over the screen listing the player's playlists (from the server); choosing one
 * adds the track to it, and the server's answer is shown as a toast.
 */
public class ModifyPlaylistTrackModalButton extends ImageButton {
    private static final int ICON_DP = 16;
    /**
     * Half-transparent black, used for the backdrop view and passed to the overlay too.
     */
    private static final int DIM_COLOR = 0x80000000;
    private static final int CARD_WIDTH_DP = 280;

    private @Nullable MusicDetail detail;
    private @Nullable ModalOverlay modal;
    private @Nullable WindowManager modalWindow;

    public ModifyPlaylistTrackModalButton(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        var icon = ImageUtils.getImageFromResource("/assets/music_hud/textures/gui/icons/list_plus.png");
        if (icon != null) {
            setImageDrawable(new ScaledImageDrawable(context.getResources(), icon, dp(ICON_DP), dp(ICON_DP)));
        }
        String text = I18n.get("music_hud.button.addToPlaylist");
        setContentDescription(text);
        Tooltip.attach(this, text);
        setOnClickListener(v -> open());
        // Starts disabled until a track is bound.
        bindMusicDetail(null);
    }

    /** The track to add; null (no track) turns the button off. */
    public void bindMusicDetail(@Nullable MusicDetail musicDetail) {
        // MusicDetail.NONE counts as no track, the same as null.
        detail = musicDetail == null || MusicDetail.NONE.equals(musicDetail) ? null : musicDetail;
        setEnabled(detail != null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes first, so the overlay does not stay in the window after the button that tracks it
        // is gone.
        close();
        super.onDetachedFromWindow();
    }

    private void open() {
        MusicDetail track = detail;
        Context context = getContext();
        WindowManager window = (WindowManager) context.getSystemService("window");
        // The track is read once here, so rebinding while the modal is open does not change what
        // gets added. A second click while a modal is open, or a context without a window service,
        // does nothing.
        if (track == null || window == null || modal != null) return;

        // A click beside the card closes the modal.
        View dim = new View(context);
        InsetBackgroundFactory.builder().backgroundColor(ColorStateList.valueOf(DIM_COLOR)).build().applyBackgroundTo(dim);
        // A click on the backdrop beside the card closes the modal.
        dim.setOnClickListener(v -> close());

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        InsetBackgroundFactory.builder()
                .backgroundColor(ColorStateList.valueOf(0xE0202020))
                .cornerRadius(dp(12))
                .padding(new InsetBackgroundFactory.Padding(pad, pad, pad, pad))
                .build()
                .applyBackgroundTo(card);
        TextView title = text(context, I18n.get("music_hud.text.addToPlaylist", track.getName()), 16f, 0xFFFFFFFF);
        card.addView(title, rowParams());
        TextView status = text(context, I18n.get("music_hud.text.loading"), 14f, 0x90FFFFFF);
        card.addView(status, rowParams());
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        card.addView(list, rowParams());
        TextView cancel = button(context, I18n.get("music_hud.button.cancel"));
        cancel.setOnClickListener(v -> close());
        card.addView(cancel, rowParams());

        // The card is added at a fixed 280 dp width and centred, with its height following its
        // rows.
        ModalOverlay overlay = new ModalOverlay(context, dim, card, DIM_COLOR, dp(12), dp(16));
        // The overlay draws its children but does not add them.
        overlay.addView(dim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(dp(CARD_WIDTH_DP), FrameLayout.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.CENTER;
        overlay.addView(card, cardParams);
        window.addView(overlay, new WindowManager.LayoutParams());
        modal = overlay;
        // Both are kept so close removes this exact overlay from the window it was added to.
        modalWindow = window;

        MusicService.getInstance().loadPlaylists().whenComplete((playlists, error) -> post(() -> {
            // If the modal was closed, or closed and opened again with a new overlay, before the
            // playlists arrived, this answer belongs to a card that is gone and is ignored.
            if (modal != overlay) return;
            if (error != null) {
                // On failure the status shows the error and the list stays empty; cancel and the
                // backdrop still close the modal.
                status.setText(I18n.get("music_hud.message.requestFailed"));
                return;
            }
            status.setVisibility(GONE);
            // Uses the track captured at open, not the current binding.
            fill(list, playlists, track);
        }));
    }

    private void fill(LinearLayout list, List<Playlist> playlists, MusicDetail track) {
        Context context = getContext();
        for (Playlist playlist : playlists) {
            TextView row = button(context, I18n.get("music_hud.text.playlistRow", playlist.getName(), playlist.getTracks().size()));
            // Every row click sends its own request, and the toast shows the answer even if the
            // modal has been closed by then.
            row.setOnClickListener(v -> MusicService.getInstance().sendAddToPlaylist(playlist, track)
                    .whenComplete((response, error) -> post(() -> {
                        ToastUtil.showAnswer(response, error);
                        // A refusal (e.g. already in it) leaves the list open for another choice.
                        if (error == null && response.actionResult() == ActionResult.SUCCESS) close();
                    })));
            list.addView(row, rowParams());
        }
    }

    private void close() {
        // Only an overlay that is still attached is removed. Both fields are cleared in every
        // case, so the modal != null check in open never blocks a later open.
        if (modal != null && modalWindow != null && modal.isAttachedToWindow()) modalWindow.removeView(modal);
        modal = null;
        modalWindow = null;
    }

    private static TextView text(Context context, String content, float size, int color) {
        TextView text = new TextView(context);
        text.setText(content);
        text.setTextSize(size);
        text.setTextColor(color);
        return text;
    }

    private static TextView button(Context context, String content) {
        TextView button = text(context, content, 14f, 0xE0FFFFFF);
        // h and v are the horizontal and vertical padding, measured in the new view's own dp.
        int h = button.dp(10), v = button.dp(6);
        InsetBackgroundFactory.builder()
                .backgroundColor(Theme.GHOST_BUTTON_STATES)
                .cornerRadius(button.dp(6))
                .padding(new InsetBackgroundFactory.Padding(h, v, h, v))
                .build()
                .applyBackgroundTo(button);
        return button;
    }

    private LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // An 8 dp gap below every row, the last one included.
        params.setMargins(0, 0, 0, dp(8));
        return params;
    }
}
