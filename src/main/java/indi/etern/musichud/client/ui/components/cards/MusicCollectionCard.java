/*
 * Builds a horizontal, vertically centred row. It holds a square UrlImageView cover of sizePx,
 * followed by a column with the bold name and, unless the pusher equals PusherInfo.EMPTY, a source
 * line with the player's name. The cover's corner radius and the panel behind the card are applied
 * afterwards through the two setters.
 */
package indi.etern.musichud.client.ui.components.cards;

import icyllis.modernui.core.Context;
import icyllis.modernui.util.ColorStateList;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.beans.music.MusicCollection;
import indi.etern.musichud.beans.music.PusherInfo;
import indi.etern.musichud.client.ui.components.UrlImageView;
import indi.etern.musichud.client.utils.image.ImageUtils;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;

import net.minecraft.client.resources.language.I18n;

/** An album or playlist a player offered: its cover, its name and who offered it. */
public class MusicCollectionCard extends LinearLayout {
    /** A faint panel at rest, so the cards stand apart from the sidebar. */
    private static final ColorStateList PANEL = ColorStateList.valueOf(0x14ffffff);

    private final UrlImageView cover;

    public MusicCollectionCard(Context context, MusicCollection collection, PusherInfo pusher, int sizePx) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);

        cover = new UrlImageView(context);
        String picUrl = collection.getPicUrl();
        // A null or blank URL falls back to the placeholder. Loading at sizePx square caches the
        // cover under its sized key and downscales large covers.
        cover.loadUrl(picUrl == null || picUrl.isBlank() ? ImageUtils.coverPlaceholder() : picUrl, sizePx, sizePx);
        addView(cover, new LinearLayout.LayoutParams(sizePx, sizePx));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView name = new TextView(context);
        name.setText(collection.getName());
        name.setTextSize(14f);
        name.setTextStyle(1);
        name.setTextColor(0xE0FFFFFF);
        texts.addView(name, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The source line only appears when the pusher does not equal EMPTY; otherwise the name
        // sits alone.
        if (!PusherInfo.EMPTY.equals(pusher)) {
            TextView by = new TextView(context);
            by.setText(I18n.get("music_hud.text.pusherSource") + pusher.playerName());
            by.setTextSize(12f);
            by.setTextColor(0x90FFFFFF);
            texts.addView(by, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A 10 dp gap between the cover and the texts.
        textParams.setMargins(dp(10), 0, 0, 0);
        addView(texts, textParams);
    }

    public void setImageCornerRadius(int radiusPx) {
        cover.setCornerRadius(radiusPx);
    }

    /** A rounded panel behind the card, its content this far inside. */
    public void setBackgroundPadding(int px) {
        // Replaces any earlier background, so calling it again with a new px rebuilds the panel.
        // The padding insets the children, so the cover and texts sit px inside the rounded panel.
        InsetBackgroundFactory.builder()
                .backgroundColor(PANEL)
                .cornerRadius(dp(8))
                .padding(new InsetBackgroundFactory.Padding(px, px, px, px))
                .build()
                .applyBackgroundTo(this);
    }
}
