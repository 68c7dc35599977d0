/*
 * Builds a horizontal strip of equal square buttons for the current track: a pusher avatar,
 * volume, a source link, like, add-to-playlist and vote-skip. The strip starts hidden, and bind
 * shows or hides it, passing the traced track to the children through bindPusher, bindSource and
 * the buttons' own bind methods. The volume button is registered with the shared
 * VolumeUiController only while the bar is attached to a window. A source click reads the
 * SourceMeta stored in the button's tag, loads that collection asynchronously, then pushes a
 * detail page on the UI thread.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.modernui.animation.LayoutTransition;
import icyllis.modernui.annotation.Nullable;
import icyllis.modernui.core.Context;
import icyllis.modernui.graphics.drawable.InsetDrawable;
import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.text.SpannableString;
import icyllis.modernui.text.Spanned;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.View;
import icyllis.modernui.widget.ImageButton;
import icyllis.modernui.widget.ImageView;
import icyllis.modernui.widget.LinearLayout;

import indi.etern.musichud.beans.music.Album;
import indi.etern.musichud.beans.music.MusicCollection;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.PusherInfo;
import indi.etern.musichud.beans.music.SourceMeta;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.client.ui.Theme;
import indi.etern.musichud.client.ui.components.buttons.ModifyPlaylistTrackModalButton;
import indi.etern.musichud.client.ui.components.buttons.ToggleTrackLikeStateButton;
import indi.etern.musichud.client.ui.components.buttons.VoteSkipButton;
import indi.etern.musichud.client.ui.components.volume.VolumeIconButton;
import indi.etern.musichud.client.ui.components.volume.VolumeUiController;
import indi.etern.musichud.client.ui.drawable.ScaledImageDrawable;
import indi.etern.musichud.client.ui.pages.routes.MusicCollectionDetailView;
import indi.etern.musichud.client.ui.screen.MainFragment;
import indi.etern.musichud.client.utils.image.ImageUtils;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;
import indi.etern.musichud.client.utils.ui.LayoutTransitionReflow;

/**
 * Reusable media control strip: pusher avatar, volume, source link, and
 * current-track actions.
 */
public class MediaControlBar extends LinearLayout {

    private static final String ICON_SOURCE =
            "/assets/music_hud/textures/gui/icons/square_arrow_out_up_right.png";

    /**
     * Side length in dp used by the one-argument constructor; each child gets a square of this
     * size.
     */
    private static final int DEFAULT_BUTTON_SIZE_DP = 36;
    private static final int ACTION_ICON_DP = 16;
    /**
     * Inset on all four sides so the avatar image sits inside the button background rather than
     * filling it.
     */
    private static final int PUSHER_PADDING_DP = 8;

    private final PusherWidget pusherWidget;
    private final VolumeIconButton volumeButton;
    /**
     * Carries the bound SourceMeta in its view tag, which onSourceClick reads back.
     */
    private final ImageButton sourceButton;
    private final ToggleTrackLikeStateButton likeButton;
    private final ModifyPlaylistTrackModalButton addToPlaylistButton;
    private final VoteSkipButton skipCurrentButton;

    public MediaControlBar(Context context) {
        this(context, DEFAULT_BUTTON_SIZE_DP);
    }

    /**
     * Children are added in a fixed left-to-right order, each with a buttonSizeDp square converted
     * to pixels, so passing 36 gives six 36dp cells.
     */
    public MediaControlBar(Context context, int buttonSizeDp) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.START);

        // Pusher and source buttons toggle between GONE and VISIBLE, and the transition animates
        // the neighbours shifting when they do.
        var transition = new LayoutTransition();
        LayoutTransitionReflow.attach(transition);
        setLayoutTransition(transition);

        // One builder is shared so every child gets the same ghost-button state colours and 4dp
        // corners.
        var buttonBg = InsetBackgroundFactory.builder()
                .backgroundColor(Theme.GHOST_BUTTON_STATES)
                .cornerRadius(dp(4))
                .build();

        int size = dp(buttonSizeDp);
        pusherWidget = new PusherWidget(context);
        // Hidden until bindPusher receives a non-empty PusherInfo.
        pusherWidget.setVisibility(GONE);
        buttonBg.applyBackgroundTo(pusherWidget);
        int avatarPad = dp(PUSHER_PADDING_DP);
        pusherWidget.setPadding(avatarPad, avatarPad, avatarPad, avatarPad);
        addView(pusherWidget, new LinearLayout.LayoutParams(size, size));

        volumeButton = new VolumeIconButton(context);
        buttonBg.applyBackgroundTo(volumeButton);
        addView(volumeButton, new LinearLayout.LayoutParams(size, size));

        sourceButton = new ImageButton(context);
        sourceButton.setVisibility(GONE);
        sourceButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        var icon = ImageUtils.getImageFromResource(ICON_SOURCE);
        // If the resource fails to load, the button has no image but is still shown and clickable
        // whenever a source is bound.
        if (icon != null) {
            int iconSize = dp(ACTION_ICON_DP);
            // The icon is scaled to 16dp and inset by 1dp, and CENTER_INSIDE keeps it centred
            // inside the larger button.
            sourceButton.setImageDrawable(
                    new InsetDrawable(new ScaledImageDrawable(context.getResources(), icon, iconSize, iconSize),
                            dp(1)));
        }
        sourceButton.setOnClickListener(this::onSourceClick);
        buttonBg.applyBackgroundTo(sourceButton);
        addView(sourceButton, new LinearLayout.LayoutParams(size, size));

        likeButton = new ToggleTrackLikeStateButton(context);
        buttonBg.applyBackgroundTo(likeButton);
        addView(likeButton, new LinearLayout.LayoutParams(size, size));

        addToPlaylistButton = new ModifyPlaylistTrackModalButton(context);
        buttonBg.applyBackgroundTo(addToPlaylistButton);
        addView(addToPlaylistButton, new LinearLayout.LayoutParams(size, size));

        skipCurrentButton = new VoteSkipButton(context);
        buttonBg.applyBackgroundTo(skipCurrentButton);
        addView(skipCurrentButton, new LinearLayout.LayoutParams(size, size));

        // The whole bar stays hidden until bind receives a real track.
        setVisibility(GONE);
    }

    /**
     * A null trace, a null value, or the MusicDetail.NONE sentinel all take the clearing path;
     * otherwise the like button gets the current user's like list from the track state kept by
     * MusicService.
     */
    public void bind(@Nullable Traceable<MusicDetail> trace) {
        var detail = trace == null ? null : trace.value();
        if (detail == null || detail.equals(MusicDetail.NONE)) {
            likeButton.bindMusicList(null);
            addToPlaylistButton.bindMusicDetail(null);
            bindPusher(null);
            bindSource(null);
            setVisibility(GONE);
            // The bar is disappearing, so any open volume UI is closed with it.
            VolumeUiController.getInstance().dismiss();
            return;
        }

        // Clears vote state left from the previous track; the clearing path above does not reset
        // it.
        skipCurrentButton.reset();
        likeButton.bindMusicList(MusicService.getInstance()
                .getMusicTrackState(detail).currentUsersLikeList());
        addToPlaylistButton.bindMusicDetail(detail);
        bindPusher(detail);
        // source() may be null, which hides the source button for this track.
        bindSource(trace.source());
        setVisibility(VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so the controller only holds the
        // button while it is on screen.
        VolumeUiController.getInstance().register(volumeButton);
    }

    @Override
    protected void onDetachedFromWindow() {
        VolumeUiController.getInstance().unregister(volumeButton);
        super.onDetachedFromWindow();
    }

    private void bindPusher(@Nullable MusicDetail detail) {
        var pusher = detail == null ? null : detail.getPusherInfo();
        // A missing or EMPTY pusher clears the widget as well as hiding it, so no stale avatar
        // remains.
        if (pusher == null || PusherInfo.EMPTY.equals(pusher)) {
            pusherWidget.clear();
            pusherWidget.setVisibility(GONE);
            return;
        }
        pusherWidget.bind(pusher);
        pusherWidget.setVisibility(VISIBLE);
    }

    private void bindSource(@Nullable SourceMeta source) {
        if (source == null) {
            // Clearing the tag and tooltip means a later click on a hidden button finds nothing
            // and does nothing.
            sourceButton.setTag(null);
            sourceButton.setVisibility(GONE);
            Tooltip.attach(sourceButton, null);
            return;
        }

        sourceButton.setTag(source);
        sourceButton.setVisibility(VISIBLE);
        Tooltip.attach(sourceButton, buildSourceLabel(source));
    }

    private void onSourceClick(View view) {
        var meta = sourceButton.getTag();
        // Also covers the null tag left by bindSource(null).
        if (!(meta instanceof SourceMeta source)) {
            return;
        }

        Class<?> type = source.type();
        // Only collection types lead anywhere; other source types make the click a no-op.
        if (!MusicCollection.class.isAssignableFrom(type)) {
            return;
        }

        // Captured now because the navigation runs later in a callback.
        var context = getContext();
        var musicService = MusicService.getInstance();
        musicService.loadMusicCollectionDetail(source.id(), type)
                .thenAccept(collection -> MuiModApi.postToUiThread(() -> {
                    var router = MainFragment.getInstance().getRouterContainer();
                    if (router != null) {
                        router.pushNavigate(new MusicCollectionDetailView(context, collection));
                    }
                }));
    }

    /**
     * Builds the tooltip text as four spaces plus the name, then puts the type icon over index 0
     * and the play-mode icon over index 2. For a name "Mix" the result reads
     * [type][space][mode][space]Mix. An icon that fails to load leaves its space plain.
     */
    private static SpannableString buildSourceLabel(SourceMeta source) {
        var text = new SpannableString("    " + source.name());

        // Album and its subtypes get the disc icon; every other type gets the list icon.
        String typePath = Album.class.isAssignableFrom(source.type())
                ? "/assets/music_hud/textures/gui/icons/disc_album.png"
                : "/assets/music_hud/textures/gui/icons/list_music.png";
        var typeIcon = ImageUtils.getImageFromResource(typePath);
        if (typeIcon != null) {
            text.setSpan(ImageUtils.getIconSpan(typeIcon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The switch has no default, so a new play mode needs its own case here before this
        // compiles.
        String playModePath = switch (source.playMode()) {
            case RANDOM -> "/assets/music_hud/textures/gui/icons/shuffle.png";
            case SEQUENTIAL -> "/assets/music_hud/textures/gui/icons/repeat.png";
            case INTELLIGENT -> "/assets/music_hud/textures/gui/icons/heart_pulse.png";
        };
        var playModeIcon = ImageUtils.getImageFromResource(playModePath);
        if (playModeIcon != null) {
            text.setSpan(ImageUtils.getIconSpan(playModeIcon), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
