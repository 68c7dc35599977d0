/*
 * Builds a scrolling artist page from tracks this client already holds: the current and next
 * tracks from the now-playing info, and every item in the music queue. A track is kept when any of
 * its artists has this artist's id. Kept tracks are deduplicated by track id in first-seen order,
 * and each becomes a track row under the name and the count. The list is read once, at
 * construction, so the page does not follow later queue changes.
 */
package indi.etern.musichud.client.ui.pages.routes;

import icyllis.modernui.core.Context;
import icyllis.modernui.mc.ui.ClampingScrollView;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.beans.music.Artist;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.QueueItem;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.client.ui.components.MusicTrackItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;

/**
 * An artist's page: the name, and the artist's tracks this client knows of (playing now, next
 * and queued). The server has no artist listing to ask for more.
 */
public class ArtistDetailView extends ClampingScrollView {
    public ArtistDetailView(Context context, Artist artist) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(32);
        content.setPadding(pad, pad, pad, pad);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The back button and every row take their view and params from
        // MusicCollectionDetailView's helpers.
        content.addView(MusicCollectionDetailView.backButton(this), MusicCollectionDetailView.rowParams(this));
        TextView name = new TextView(context);
        name.setText(artist.getName());
        name.setTextSize(22f);
        name.setTextStyle(1);
        content.addView(name, MusicCollectionDetailView.rowParams(this));

        List<MusicDetail> tracks = knownTracksOf(artist);
        TextView count = new TextView(context);
        // The count shows the number of distinct tracks found, after deduplication.
        count.setText(I18n.get("music_hud.text.trackCount", tracks.size()));
        count.setTextColor(0x90FFFFFF);
        content.addView(count, MusicCollectionDetailView.rowParams(this));
        for (MusicDetail track : tracks) {
            MusicTrackItem item = new MusicTrackItem(context);
            item.bindData(Traceable.of(track));
            content.addView(item, MusicCollectionDetailView.rowParams(this));
        }
    }

    private static List<MusicDetail> knownTracksOf(Artist artist) {
        NowPlayingInfo now = NowPlayingInfo.getInstance();
        List<Traceable<MusicDetail>> known = new ArrayList<>();
        // Null entries are allowed in this list; the loop below skips them.
        known.add(now.getCurrentlyPlayingMusic());
        known.add(now.getNextToPlayMusic());
        MusicService.getInstance().getMusicQueue().stream().map(QueueItem::musicDetail).forEach(known::add);
        // By id, so a track queued twice is listed once.
        Map<Long, MusicDetail> tracks = new LinkedHashMap<>();
        for (Traceable<MusicDetail> trace : known) {
            // Artists are matched by id rather than by object, so separate copies of the same
            // artist still match.
            if (trace != null && trace.value().getArtists().stream().anyMatch(a -> a.getId() == artist.getId())) {
                // putIfAbsent keeps the first place a track was seen: playing, then next, then
                // queue order. Example: a track both playing and queued third appears once, first.
                tracks.putIfAbsent(trace.value().getId(), trace.value());
            }
        }
        // An unmodifiable copy of the values, in insertion order.
        return List.copyOf(tracks.values());
    }
}
