/*
 * Builds a scrolling page for one music collection: a back button, cover image, name, a status
 * line and one row per track. The constructor puts the fixed header into a single vertical
 * LinearLayout. It then shows the tracks the collection already carries, or asks MusicService for
 * the full collection and adds the rows when that future completes. The status line shows a
 * loading text, then either the track count or a failure message. The package-visible statics
 * backButton and rowParams take any page view, so they are not tied to this class.
 */
package indi.etern.musichud.client.ui.pages.routes;

import icyllis.modernui.core.Context;
import icyllis.modernui.mc.ui.ClampingScrollView;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewParent;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.beans.music.MusicCollection;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.client.ui.components.MusicTrackItem;
import indi.etern.musichud.client.ui.components.RouterContainer;
import indi.etern.musichud.client.ui.components.UrlImageView;
import indi.etern.musichud.client.utils.image.ImageUtils;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;

import java.util.List;

import net.minecraft.client.resources.language.I18n;

/**
 * An album's or playlist's page: its cover, name and tracks. A summary without tracks (as
 * inside a track or a source listing) has them loaded from the server.
 */
public class MusicCollectionDetailView extends ClampingScrollView {
    /**
     * The cover size in dp is used both for the requested image size and for the layout box, so
     * the loaded image and its box always match.
     */
    private static final int COVER_DP = 160;

    private final LinearLayout content;
    private final TextView status;

    public MusicCollectionDetailView(Context context, MusicCollection collection) {
        super(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(32);
        content.setPadding(pad, pad, pad, pad);
        // The scroll view has only this one child, and every later row goes into content. Content
        // is padded by dp(32) on all four sides.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        content.addView(backButton(this), rowParams(this));
        UrlImageView cover = new UrlImageView(context);
        cover.setCornerRadius(dp(8));
        String picUrl = collection.getPicUrl();
        // A null or blank picture URL falls back to the cover placeholder, so the cover box always
        // gets an image request.
        cover.loadUrl(picUrl == null || picUrl.isBlank() ? ImageUtils.coverPlaceholder() : picUrl, dp(COVER_DP), dp(COVER_DP));
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(dp(COVER_DP), dp(COVER_DP));
        coverParams.setMargins(0, 0, 0, dp(12));
        content.addView(cover, coverParams);
        TextView name = new TextView(context);
        name.setText(collection.getName());
        name.setTextSize(22f);
        name.setTextStyle(1);
        content.addView(name, rowParams(this));
        // The status view is created before the branch below because both branches write to it.
        status = new TextView(context);
        status.setTextColor(0x90FFFFFF);
        content.addView(status, rowParams(this));

        // A collection that already has tracks is shown at once. An empty track list, as in a
        // summary, starts a load by id and by the collection's concrete class, so a collection
        // that truly has no tracks is also fetched.
        if (!collection.getTracks().isEmpty()) {
            showTracks(collection.getTracks());
        } else {
            status.setText(I18n.get("music_hud.text.loading"));
            MusicService.getInstance().loadMusicCollectionDetail(collection.getId(), collection.getClass())
                    .whenComplete((loaded, error) -> post(() -> {
                        // On failure only the status text changes and no rows are added; loaded is
                        // read only when error is null.
                        if (error != null) {
                            status.setText(I18n.get("music_hud.message.requestFailed"));
                        } else {
                            showTracks(loaded.getTracks());
                        }
                    }));
        }
    }

    /**
     * Replaces the status text with the track count, then appends one MusicTrackItem per track
     * below it, in list order. The constructor reaches this at most once, so existing rows are
     * never cleared first.
     */
    private void showTracks(List<MusicDetail> tracks) {
        status.setText(I18n.get("music_hud.text.trackCount", tracks.size()));
        for (MusicDetail track : tracks) {
            MusicTrackItem item = new MusicTrackItem(getContext());
            item.bindData(Traceable.of(track));
            content.addView(item, rowParams(this));
        }
    }

    /** Goes back to the page below, in the router that shows this page. */
    static TextView backButton(View page) {
        TextView back = new TextView(page.getContext());
        back.setText(I18n.get("music_hud.button.back"));
        back.setTextColor(0xB0FFFFFF);
        // The padding is 10dp horizontally and 6dp vertically, applied through an inset background
        // with 6dp corners.
        int h = page.dp(10), v = page.dp(6);
        InsetBackgroundFactory.builder()
                .cornerRadius(page.dp(6))
                .padding(new InsetBackgroundFactory.Padding(h, v, h, v))
                .build()
                .applyBackgroundTo(back);
        back.setOnClickListener(view -> {
            // Walks up the view tree starting from the page, not from the button itself. The first
            // RouterContainer found goes back one page, and the walk stops there.
            for (ViewParent parent = page.getParent(); parent != null; parent = ((View) parent).getParent()) {
                if (parent instanceof RouterContainer router) {
                    router.back();
                    return;
                }
                // A parent that is not a View ends the walk with no navigation; the cast in the
                // loop step could not be applied to it.
                if (!(parent instanceof View)) return;
            }
        });
        return back;
    }

    /**
     * Every header row and track row gets wrap-content in both directions with a 10dp bottom gap.
     * A new params object is returned on each call, so no two rows share one.
     */
    static LinearLayout.LayoutParams rowParams(View page) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, page.dp(10));
        return params;
    }
}
