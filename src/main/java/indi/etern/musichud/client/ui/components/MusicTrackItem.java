/*
 * Builds a horizontal row for one track: a fixed-size rounded cover, a weighted column with a
 * single-line title and subtitle, and a trailing strip of action buttons. The constructor lays out
 * the views once, bindData fills them from a Traceable, clearData empties them and removes the
 * actions, and addActionButton appends buttons to the strip. bindData never touches the action
 * strip, so a reused item must be cleared before new actions are added, or buttons from the
 * earlier binding stay beside the new ones.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.modernui.core.Context;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.View;
import icyllis.modernui.widget.ImageButton;
import icyllis.modernui.widget.ImageView;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.beans.music.Artist;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.ui.drawable.ScaledImageDrawable;
import indi.etern.musichud.client.utils.image.ImageUtils;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;

import java.util.stream.Collectors;

import lombok.Getter;

import org.jetbrains.annotations.Nullable;

/**
 * One track in a list: its cover, title and artists, and the actions the list offers on it
 * (e.g. removing one's own queued track).
 */
public class MusicTrackItem extends LinearLayout {
    /**
     * Sizes in dp, converted with dp() where used: the cover is a square of COVER_DP, each action
     * button a square of ACTION_DP, and the button's icon is scaled to ICON_DP inside it.
     */
    private static final int COVER_DP = 40;
    private static final int ACTION_DP = 28;
    private static final int ICON_DP = 16;

    private final UrlImageView cover;
    private final TextView title;
    private final TextView subtitle;
    private final LinearLayout actions;
    /** The track shown, as bound; null when cleared. */
    @Getter
    private @Nullable Traceable<MusicDetail> musicTrace;

    public MusicTrackItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        cover = new UrlImageView(context);
        cover.setCornerRadius(dp(4));
        addView(cover, new LinearLayout.LayoutParams(dp(COVER_DP), dp(COVER_DP)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        title = new TextView(context);
        title.setTextSize(14f);
        title.setTextColor(0xE0FFFFFF);
        title.setSingleLine();
        texts.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        subtitle = new TextView(context);
        subtitle.setTextSize(12f);
        subtitle.setTextColor(0x90FFFFFF);
        subtitle.setSingleLine();
        texts.addView(subtitle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 gives the text column all the width left after the cover and the
        // actions, so a long title stays within that width on its single line instead of pushing
        // the buttons out of the row.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textParams.setMargins(dp(10), 0, dp(6), 0);
        addView(texts, textParams);

        actions = new LinearLayout(context);
        actions.setOrientation(HORIZONTAL);
        addView(actions, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void bindData(@Nullable Traceable<MusicDetail> trace) {
        musicTrace = trace;
        // A null trace falls back to MusicDetail.NONE, so the album, name and artist reads below
        // run on a placeholder detail and need no null checks of their own; musicTrace still
        // records null.
        MusicDetail detail = trace == null ? MusicDetail.NONE : trace.value();
        String picUrl = detail.getAlbum().getPicUrl();
        int size = dp(COVER_DP);
        // A null or blank cover url loads the placeholder image instead; the request size is the
        // cover's pixel size on both sides.
        cover.loadUrl(picUrl == null || picUrl.isBlank() ? ImageUtils.coverPlaceholder() : picUrl, size, size);
        title.setText(detail.getName());
        // Tracks without artists (e.g. a player's own files) say where they come from instead.
        String artists = detail.getArtists().stream().map(Artist::getName).collect(Collectors.joining(" / "));
        // Artists are joined with " / ", e.g. two artists A and B give "A / B"; an empty artist
        // list joins to an empty string, which is what selects the album name.
        subtitle.setText(artists.isEmpty() ? detail.getAlbum().getName() : artists);
    }

    /** Shows nothing and drops the actions, so the item can be bound to another list's track. */
    public void clearData() {
        musicTrace = null;
        cover.clear();
        title.setText("");
        subtitle.setText("");
        actions.removeAllViews();
    }

    /** Adds a small icon button at the end of the row; the tooltip also names it to a reader. */
    public void addActionButton(String iconPath, String tooltip, View.OnClickListener listener) {
        ImageButton button = new ImageButton(getContext());
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A missing icon leaves the button without an image, but it is still added with its
        // tooltip, background and click listener.
        var icon = ImageUtils.getImageFromResource(iconPath);
        if (icon != null) {
            button.setImageDrawable(new ScaledImageDrawable(getContext().getResources(), icon, dp(ICON_DP), dp(ICON_DP)));
        }
        button.setContentDescription(tooltip);
        Tooltip.attach(button, tooltip);
        InsetBackgroundFactory.builder().cornerRadius(dp(4)).build().applyBackgroundTo(button);
        button.setOnClickListener(listener);
        // Buttons are appended in call order, so the first one added sits next to the text column.
        actions.addView(button, new LinearLayout.LayoutParams(dp(ACTION_DP), dp(ACTION_DP)));
    }
}
