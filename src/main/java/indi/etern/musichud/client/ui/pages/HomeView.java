/*
 * Renders the now-playing home page: a square album cover above the title, artist and album links,
 * a progress bar with times, and media controls. A lyrics pane sits on the right when the track
 * has displayable lyrics. A single notification text replaces all of it when the feature is
 * disabled, or when the client is offline and isolated mode is off. refresh() discards and
 * rebuilds every child, then bindMusic() fills them from NowPlayingInfo and starts a per-frame
 * progress loop that a shared token counter can cancel. onMeasure() stores child positions in the
 * laidOut fields, and onLayout() then applies them.
 */
package indi.etern.musichud.client.ui.pages;

import icyllis.modernui.animation.AnimatorSet;
import icyllis.modernui.animation.LayoutTransition;
import icyllis.modernui.animation.ObjectAnimator;
import icyllis.modernui.annotation.NonNull;
import icyllis.modernui.core.Choreographer;
import icyllis.modernui.core.Context;
import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.text.SpannableStringBuilder;
import icyllis.modernui.text.Spanned;
import icyllis.modernui.text.TextPaint;
import icyllis.modernui.text.method.LinkMovementMethod;
import icyllis.modernui.text.style.ClickableSpan;
import icyllis.modernui.text.style.ForegroundColorSpan;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.FrameLayout;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.beans.music.Album;
import indi.etern.musichud.beans.music.Artist;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.audio.PlaybackTask;
import indi.etern.musichud.client.audio.StreamAudioPlayer;
import indi.etern.musichud.client.dto.LyricLine;
import indi.etern.musichud.client.ui.Theme;
import indi.etern.musichud.client.ui.components.LinearProgressBar;
import indi.etern.musichud.client.ui.components.MarqueeTextView;
import indi.etern.musichud.client.ui.components.MediaControlBar;
import indi.etern.musichud.client.ui.components.RouterContainer;
import indi.etern.musichud.client.ui.components.StaggeredLyricScrollView;
import indi.etern.musichud.client.ui.components.UrlImageView;
import indi.etern.musichud.client.ui.layouts.FlexWrapLayout;
import indi.etern.musichud.client.ui.pages.routes.ArtistDetailView;
import indi.etern.musichud.client.ui.pages.routes.MusicCollectionDetailView;
import indi.etern.musichud.client.ui.screen.MainFragment;
import indi.etern.musichud.client.ui.shadow.BlurShadowDrawable;
import indi.etern.musichud.client.ui.shadow.BlurShadowSpec;
import indi.etern.musichud.client.utils.image.ImageUtils;
import indi.etern.musichud.client.utils.ui.LayoutTransitionReflow;
import indi.etern.musichud.client.utils.ui.SpringInterpolator;
import indi.etern.musichud.connection.ConnectionStateMachine;
import indi.etern.musichud.interfaces.ClientConfig;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.Getter;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HomeView extends ViewGroup {
    private static final DateTimeFormatter TIME_WITH_HOUR = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter TIME_WITHOUT_HOUR = DateTimeFormatter.ofPattern("mm:ss");
    /**
     * Dimensions below are in dp and are converted with dp() at measure time; the info column is
     * capped at INFO_MAX_WIDTH_DP wide, and the lyrics pane is inset by the LYRICS margins.
     */
    private static final int INFO_MAX_WIDTH_DP = 520;
    private static final int INFO_MIN_WIDTH_DP = 240;
    private static final int INFO_SAFE_LEFT_DP = 16;
    private static final int INFO_SAFE_RIGHT_DP = 16;
    private static final int INFO_SAFE_TOP_DP = 64;
    private static final int INFO_SAFE_BOTTOM_DP = 16;
    private static final int INFO_LYRICS_GAP_DP = 32;
    private static final int LYRICS_RIGHT_DP = 32;
    private static final int LYRICS_TOP_DP = 64;
    private static final int LYRICS_BOTTOM_DP = 64;
    private static final int INFO_COVER_GAP_DP = 28;
    /**
     * Upper bound on the refit loop in InfoColumn.onMeasure; the loop can stop earlier once a pass
     * leaves the cover size unchanged.
     */
    private static final int INFO_FIT_PASSES = 4;
    private static final float BUTTONS_WRAP_RATIO = 0.5F;
    /**
     * Scale the cover shrinks to whenever isCoverExpanded() is false; the expanded scale is 1.0.
     */
    private static final float COVER_MIN_SCALE = 0.8F;
    private static final int COVER_SCALE_DURATION_MS = 350;
    private static final int LAYOUT_TRANSITION_DURATION = 350;
    private static final SpringInterpolator LAYOUT_TRANSITION_INTERPOLATOR = new SpringInterpolator(3.5e-1f, 1.0f);
    private static final SpringInterpolator COVER_SCALE_INTERPOLATOR = new SpringInterpolator(3.5e-1f, 1.f);
    private final ClientConfig clientConfig = ClientConfig.getInstance();
    private final NowPlayingInfo nowPlayingInfo = NowPlayingInfo.getInstance();
    /**
     * Points at the most recently refreshed or attached HomeView; onDetachedFromWindow clears it
     * only while it still refers to this view, so a newer view that took its place is kept.
     */
    @Getter
    private static HomeView instance;
    @Getter
    private StaggeredLyricScrollView staggeredLyricScrollView;
    private View notificationView;

    // Info column and its bound child views (created in refresh())
    private InfoColumn infoColumn;
    private UrlImageView albumImage;
    private FrameLayout coverContainer;
    private BlurShadowDrawable coverShadow;
    private MarqueeTextView name;
    private MarqueeTextView artistsAndAlbum;
    private LinearProgressBar progressBar;
    private TextView played;
    private TextView total;
    private MediaControlBar mediaControlBar;

    /**
     * Generation counter for the progress loop: each loop start, refresh, idle bind or detach
     * increments it, and a pending frame callback whose captured token no longer matches returns
     * without re-posting.
     */
    private final AtomicInteger progressUpdaterToken = new AtomicInteger();
    private AnimatorSet coverScaleAnimator;
    /**
     * Wall-clock start of the current progress loop; whole seconds elapsed since this moment
     * decide when the played-time text is rewritten.
     */
    private long progressUpdaterStartTime;
    /**
     * Last elapsed second for which the played text was set; -1 makes the first frame, at second
     * 0, write it.
     */
    private long progressTextUpdateCount = -1L;
    /**
     * Keeps statusListener from being added twice if onAttachedToWindow runs again without a
     * detach in between.
     */
    private boolean audioListenerRegistered;
    /**
     * The body runs on the UI thread through postToUiThread, so views are touched there whatever
     * thread reports the status; the cover scale animates on every status change.
     */
    private final Consumer<StreamAudioPlayer.Status> statusListener = status -> MuiModApi.postToUiThread(() -> {
        applyAudioStatus(status);
        updateCoverScale(true);
    });

    // Computed layout of the info column and the lyrics view.
    private int laidOutInfoX;
    private int laidOutInfoY;
    private int laidOutInfoWidth;
    private int laidOutInfoHeight;
    private int laidOutLyricsX;
    private int laidOutLyricsWidth;

    public HomeView(Context context) {
        super(context);
        refresh();
    }

    /**
     * Rebuilds the whole page from scratch; the constructor calls it once, and it may be called
     * again later to rebuild with the current config and connection state.
     */
    public void refresh() {
        instance = this;
        // Invalidates any running progress loop before its views are thrown away.
        progressUpdaterToken.incrementAndGet();
        cancelCoverScaleAnimator();
        // Dropping the layout transition first keeps removeAllViews from animating the old
        // children out; clearDisappearingChildren discards any that were already mid-animation.
        setLayoutTransition(null);
        clearDisappearingChildren();
        removeAllViews();
        clearBoundViews();

        Context context = getContext();
        boolean enable = clientConfig.getEnable();
        // Precedence groups this as (not connected and not isolated) or disabled: a disabled
        // client always gets the notification, and a disconnected one gets it unless isolated mode
        // is on.
        if (ConnectionStateMachine.getConnectStatus() != ConnectionStateMachine.ConnectStatus.CONNECTED
                && !clientConfig.getEnableIsolatedMode() || !enable) {
            notificationView = Theme.getNotificationTextView(context, enable);
            addView(notificationView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Returning here leaves infoColumn and the lyrics view null, which onMeasure and
            // onLayout use to pick the notification branch.
            return;
        }

        // Must run before bindMusic, which returns early while infoColumn is null.
        buildInfoColumn(context);

        staggeredLyricScrollView = new StaggeredLyricScrollView(context);
        staggeredLyricScrollView.setLyricFollowRatio(0.3F);
        staggeredLyricScrollView.setManualScrollFadeOffset(dp(56F));
        addView(staggeredLyricScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Hides the lyrics pane up front when the current lyrics are not displayable, so the first
        // measure already gives the info column the full width.
        applyLyricsVisibility();

        // The transition is attached only after all children are added, so building the page is
        // not animated; later changes, such as the lyrics pane showing or hiding, use the spring
        // interpolator for every change type.
        LayoutTransition layoutTransition = new LayoutTransition();
        LayoutTransitionReflow.attach(layoutTransition);
        layoutTransition.setAnimateParentHierarchy(false);
        layoutTransition.setInterpolator(LayoutTransition.APPEARING, LAYOUT_TRANSITION_INTERPOLATOR);
        layoutTransition.setInterpolator(LayoutTransition.DISAPPEARING, LAYOUT_TRANSITION_INTERPOLATOR);
        layoutTransition.setInterpolator(LayoutTransition.CHANGE_APPEARING, LAYOUT_TRANSITION_INTERPOLATOR);
        layoutTransition.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, LAYOUT_TRANSITION_INTERPOLATOR);
        layoutTransition.setInterpolator(LayoutTransition.CHANGING, LAYOUT_TRANSITION_INTERPOLATOR);
        layoutTransition.setDuration(LAYOUT_TRANSITION_DURATION);
        // Removes the start delay so neighbouring children begin moving as soon as a child
        // disappears.
        layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0L);
        setLayoutTransition(layoutTransition);
        bindMusic(nowPlayingInfo.getCurrentlyPlayingMusic());
    }

    /**
     * Nulls every child reference so the null checks in progress frames, the status listener and
     * bindMusic turn into no-ops until the next build.
     */
    private void clearBoundViews() {
        notificationView = null;
        infoColumn = null;
        albumImage = null;
        coverContainer = null;
        // The shadow is installed as this view's background and built around coverContainer, so it
        // is unset and closed before the reference is dropped.
        if (coverShadow != null) {
            setBackground(null);
            coverShadow.close();
            coverShadow = null;
        }
        name = null;
        artistsAndAlbum = null;
        progressBar = null;
        played = null;
        total = null;
        mediaControlBar = null;
        staggeredLyricScrollView = null;
    }

    /**
     * Creates the info content: a wrapping row of texts and controls, a progress bar with played
     * and total times, and a fixed 48 dp row. It also creates a cover wrapped in a FrameLayout
     * with a blurred shadow, and InfoColumn stacks that cover above the content.
     */
    private void buildInfoColumn(Context context) {
        LinearLayout infoView = new LinearLayout(context);
        infoView.setOrientation(LinearLayout.VERTICAL);

        FlexWrapLayout row1 = new FlexWrapLayout(context);
        row1.setLineGravity(Gravity.CENTER_VERTICAL);
        infoView.addView(row1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the texts take whatever width the media control bar leaves in
        // the row.
        row1.addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F));

        name = new MarqueeTextView(context);
        name.setTextSize(15F);
        name.setTextColor(0xE0FFFFFF);
        name.setTextStyle(1);
        texts.addView(name, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        artistsAndAlbum = new MarqueeTextView(context);
        artistsAndAlbum.setTextSize(15F);
        artistsAndAlbum.setTextColor(0x70FFFFFF);
        artistsAndAlbum.setMovementMethod(LinkMovementMethod.getInstance());
        texts.addView(artistsAndAlbum, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mediaControlBar = new MediaControlBar(context);
        row1.addView(mediaControlBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        row1.setWrapThresholdRatio(mediaControlBar, BUTTONS_WRAP_RATIO);

        progressBar = new LinearProgressBar(context, Theme.mediaProgressStyle());
        progressBar.setProgressFraction(0F);
        // Stays hidden until a track is bound; bindIdle hides it again.
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(6F));
        progressParams.setMargins(0, dp(12F), 0, 0);
        infoView.addView(progressBar, progressParams);

        LinearLayout progressTexts = new LinearLayout(context);
        progressTexts.setOrientation(LinearLayout.HORIZONTAL);
        infoView.addView(progressTexts, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        played = new TextView(context);
        played.setTextSize(12F);
        played.setTextColor(0x40FFFFFF);
        LinearLayout.LayoutParams playedParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        playedParams.setMargins(0, dp(8F), 0, 0);
        progressTexts.addView(played, playedParams);

        // Weighted spacer pushes the total time to the right edge, opposite the played time.
        progressTexts.addView(new View(context), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1F));

        total = new TextView(context);
        total.setTextSize(12F);
        total.setTextColor(0x40FFFFFF);
        LinearLayout.LayoutParams totalParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        totalParams.setMargins(0, dp(8F), 0, 0);
        progressTexts.addView(total, totalParams);

        LinearLayout controlBar = new LinearLayout(context);
        controlBar.setOrientation(LinearLayout.HORIZONTAL);
        controlBar.setGravity(Gravity.CENTER);
        infoView.addView(controlBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(48F)));

        albumImage = new UrlImageView(context);
        albumImage.setCornerRadius(dp(8F));
        // The placeholder shows until bindMusic loads the album picture.
        albumImage.loadUrl(ImageUtils.coverPlaceholder());

        coverContainer = new FrameLayout(context);
        coverContainer.addView(albumImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        coverShadow = new BlurShadowDrawable(
                new BlurShadowSpec(
                        new BlurShadowSpec.Shape.RoundedRect(8.0f),
                        32f, 0F, 8F, 0x70000000,
                        1.0f, BlurShadowSpec.CacheMode.STATIC),
                coverContainer);
        setBackground(coverShadow);

        infoColumn = new InfoColumn(context, coverContainer, infoView);
        addView(infoColumn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are read from the specs regardless of their mode, and the view reports the full
        // size it was given.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int contentHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());

        if (notificationView != null) {
            notificationView.measure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
        } else if (infoColumn != null) {
            // Vertically centered info region left of the lyrics.
            boolean lyricsVisible = staggeredLyricScrollView != null
                    && staggeredLyricScrollView.getVisibility() == View.VISIBLE;
            // With lyrics shown, the info side gets half the content width but at least
            // INFO_MIN_WIDTH_DP; without lyrics it gets all of it. At one pixel per dp and
            // contentWidth 1000, split is 500, the slot runs from 16 to 468, infoWidth is min(452,
            // 520) = 452, and the lyrics start at 500 with width 1000 - 500 - 32 = 468.
            int split = Math.min(contentWidth,
                    lyricsVisible ? Math.max(dp(INFO_MIN_WIDTH_DP), contentWidth / 2) : contentWidth);

            int slotLeft = getPaddingLeft() + dp(INFO_SAFE_LEFT_DP);
            int slotRight = getPaddingLeft() + split
                    - (lyricsVisible ? dp(INFO_LYRICS_GAP_DP) : dp(INFO_SAFE_RIGHT_DP));
            int slotWidth = Math.max(0, slotRight - slotLeft);
            int infoWidth = Math.min(slotWidth, dp(INFO_MAX_WIDTH_DP));

            // The column may use the height minus the top and bottom safe margins; AT_MOST lets
            // InfoColumn shrink its cover to fit.
            int safeVertical = dp(INFO_SAFE_TOP_DP) + dp(INFO_SAFE_BOTTOM_DP);
            int availableInfoHeight = Math.max(0, contentHeight - safeVertical);
            infoColumn.measure(
                    MeasureSpec.makeMeasureSpec(infoWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(availableInfoHeight, MeasureSpec.AT_MOST));

            // Center on the info column's own measured size within the slot.
            laidOutInfoWidth = infoColumn.getMeasuredWidth();
            laidOutInfoHeight = infoColumn.getMeasuredHeight();
            // Centers inside the slot and the safe vertical band; Math.max(0, …) pins the column
            // to the band's start when it is larger than the band.
            laidOutInfoX = slotLeft + Math.max(0, (slotWidth - laidOutInfoWidth) / 2);
            laidOutInfoY = getPaddingTop() + dp(INFO_SAFE_TOP_DP)
                    + Math.max(0, (availableInfoHeight - laidOutInfoHeight) / 2);

            laidOutLyricsX = getPaddingLeft() + split;
            laidOutLyricsWidth = Math.max(0, contentWidth - split - dp(LYRICS_RIGHT_DP));
            // A hidden lyrics pane is neither measured here nor positioned in onLayout.
            if (lyricsVisible) {
                int lyricsVertical = dp(LYRICS_TOP_DP) + dp(LYRICS_BOTTOM_DP);
                int lyricsHeight = Math.max(0, contentHeight - lyricsVertical);
                staggeredLyricScrollView.measure(
                        MeasureSpec.makeMeasureSpec(laidOutLyricsWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(lyricsHeight, MeasureSpec.EXACTLY));
            }
        }

        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The notification is centered in the padded area, or pinned to its top-left corner when
        // larger.
        if (notificationView != null) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            int childWidth = notificationView.getMeasuredWidth();
            int childHeight = notificationView.getMeasuredHeight();
            int childLeft = getPaddingLeft() + Math.max(0, (width - childWidth) / 2);
            int childTop = getPaddingTop() + Math.max(0, (height - childHeight) / 2);
            notificationView.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        } else {
            if (infoColumn != null) {
                infoColumn.layout(laidOutInfoX, laidOutInfoY,
                        laidOutInfoX + laidOutInfoWidth, laidOutInfoY + laidOutInfoHeight);
            }
            if (staggeredLyricScrollView != null
                    && staggeredLyricScrollView.getVisibility() == View.VISIBLE) {
                int lyricsTop = getPaddingTop() + dp(LYRICS_TOP_DP);
                // Math.max keeps the bottom from rising above the top on very short heights,
                // giving a zero-height pane instead of a negative one.
                int lyricsBottom = Math.max(lyricsTop, getHeight() - getPaddingBottom() - dp(LYRICS_BOTTOM_DP));
                staggeredLyricScrollView.layout(laidOutLyricsX, lyricsTop,
                        laidOutLyricsX + laidOutLyricsWidth, lyricsBottom);
            }
        }
    }

    /**
     * All work is posted to the UI thread. Lyrics visibility is set before the lyrics are
     * switched, and lyrics that are not displayable are cleared with nulls. Showing or hiding the
     * pane changes the split computed in onMeasure.
     */
    public void switchMusic(@Nullable Traceable<MusicDetail> musicDetail, @Nullable Queue<LyricLine> lyricLines) {
        MuiModApi.postToUiThread(() -> {
            bindMusic(musicDetail);
            // Null while the notification page is showing.
            if (staggeredLyricScrollView == null) {
                return;
            }
            if (hasNormalLyrics(lyricLines)) {
                staggeredLyricScrollView.setVisibility(View.VISIBLE);
                staggeredLyricScrollView.switchLyrics(musicDetail == null ? null : musicDetail.value(), lyricLines);
            } else {
                staggeredLyricScrollView.setVisibility(View.GONE);
                staggeredLyricScrollView.switchLyrics(null, null);
            }
        });
    }

    private void applyLyricsVisibility() {
        if (staggeredLyricScrollView == null) {
            return;
        }
        boolean visible = hasNormalLyrics(nowPlayingInfo.getLyricLines());
        staggeredLyricScrollView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private static boolean hasNormalLyrics(@Nullable Collection<LyricLine> lines) {
        return StaggeredLyricScrollView.hasDisplayableLyrics(lines);
    }

    /**
     * Fills the info column from a traced track; a null trace, a null value or MusicDetail.NONE
     * falls back to bindIdle. It ends by starting a fresh progress loop, which cancels any earlier
     * one through the token.
     */
    private void bindMusic(@Nullable Traceable<MusicDetail> trace) {
        if (infoColumn == null) {
            return;
        }
        MusicDetail musicDetail = trace == null ? null : trace.value();
        if (musicDetail == null || musicDetail.equals(MusicDetail.NONE)) {
            bindIdle();
            return;
        }

        Album album = musicDetail.getAlbum();
        // Before the first layout the image width is 0, so the picture is requested at the largest
        // width the column can reach.
        int coverTarget = albumImage.getWidth();
        if (coverTarget <= 0) {
            coverTarget = dp(INFO_MAX_WIDTH_DP);
        }
        albumImage.loadUrl(album.getPicUrl(), coverTarget, coverTarget);
        updateCoverScale(false);
        name.setTextColor(0xE0FFFFFF);
        name.setText(musicDetail.getName());
        artistsAndAlbum.setText(buildMetaText(musicDetail));

        // The total time drops sub-second parts: 245500 ms shows as 04:05, and 3723000 ms shows as
        // 01:02:03 with the hour pattern.
        Duration duration = Duration.of(musicDetail.getDurationMillis(), ChronoUnit.MILLIS);
        DateTimeFormatter formatter = formatterFor(duration);
        total.setText(formatter.format(LocalTime.MIDNIGHT.plusSeconds(duration.toSeconds())));
        progressBar.setVisibility(View.VISIBLE);
        // Seeds the bar from the current progress so a track bound mid-play does not start from
        // zero.
        progressBar.setProgressFraction(nowPlayingInfo.getProgressRate());
        applyAudioStatus(StreamAudioPlayer.getInstance().getStatus());
        mediaControlBar.bind(trace);

        startProgressUpdater(musicDetail, formatter, duration);
    }

    /**
     * Resets the column to the idle text and placeholder cover, hides the progress bar and clears
     * both times; incrementing the token stops any progress loop still running for the previous
     * track.
     */
    private void bindIdle() {
        albumImage.loadUrl(ImageUtils.coverPlaceholder());
        updateCoverScale(false);
        name.setTextColor(0x70FFFFFF);
        name.setText(I18n.get("music_hud.text.idle"));
        artistsAndAlbum.setText("");
        mediaControlBar.bind(null);
        progressBar.setIndeterminate(false);
        progressBar.setProgressFraction(0F);
        progressBar.setVisibility(View.GONE);
        played.setText("");
        total.setText("");
        progressUpdaterToken.incrementAndGet();
    }

    /**
     * Builds text such as "A / B - C" for artists A and B on album C. Names with a positive id
     * become spans that push a detail page onto the main router when clicked, and others get a
     * dimmer colour. The album is skipped for Album.NONE or a blank name, and its " - " is left
     * out when no artist text was written.
     */
    private CharSequence buildMetaText(MusicDetail musicDetail) {
        Context context = getContext();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        List<Artist> artists = musicDetail.getArtists();
        for (int i = 0; i < artists.size(); i++) {
            Artist artist = artists.get(i);
            if (i > 0) {
                builder.append(" / ");
            }
            int start = builder.length();
            builder.append(artist.getName());
            int end = builder.length();
            if (artist.getId() > 0L) {
                // updateDrawState replaces the default link look, so clickable names keep the text
                // colour and have no underline.
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NotNull View widget) {
                        // No navigation happens when the router container is null.
                        RouterContainer routerContainer = MainFragment.getInstance().getRouterContainer();
                        if (routerContainer != null) {
                            routerContainer.pushNavigate(new ArtistDetailView(context, artist));
                        }
                    }

                    @Override
                    public void updateDrawState(@NotNull TextPaint ds) {
                        ds.setColor(0x70FFFFFF);
                        ds.setUnderline(false);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                builder.setSpan(new ForegroundColorSpan(0x40FFFFFF), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        Album album = musicDetail.getAlbum();
        // A null album name is treated as empty so the isBlank check below cannot fail on it.
        String albumName = album.getName() == null ? "" : album.getName();
        if (!Album.NONE.equals(album) && !albumName.isBlank()) {
            if (!builder.isEmpty()) {
                builder.append(" - ");
            }
            int start = builder.length();
            builder.append(albumName);
            int end = builder.length();
            if (album.getId() > 0L) {
                builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NotNull View widget) {
                        RouterContainer routerContainer = MainFragment.getInstance().getRouterContainer();
                        if (routerContainer != null) {
                            routerContainer.pushNavigate(new MusicCollectionDetailView(context, album));
                        }
                    }

                    @Override
                    public void updateDrawState(@NotNull TextPaint ds) {
                        ds.setColor(0x70FFFFFF);
                        ds.setUnderline(false);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                builder.setSpan(new ForegroundColorSpan(0x40FFFFFF), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * toHoursPart is the hour count modulo 24, so durations from one hour up to just under a day
     * use HH:mm:ss and shorter ones use mm:ss.
     */
    private static DateTimeFormatter formatterFor(Duration duration) {
        return duration.toHoursPart() >= 1 ? TIME_WITH_HOUR : TIME_WITHOUT_HOUR;
    }

    /**
     * The timeout is the track length plus 120000 ms (two minutes), so a 3-minute track stops
     * polling after at most five minutes of wall time even if progress never reaches 1.
     */
    private void startProgressUpdater(MusicDetail musicDetail, DateTimeFormatter formatter, Duration duration) {
        int token = progressUpdaterToken.incrementAndGet();
        long now = System.currentTimeMillis();
        long timeout = now + duration.toMillis() + 120000;
        // Resetting the start time and the -1 counter makes the first frame write the played text
        // immediately.
        progressUpdaterStartTime = now;
        progressTextUpdateCount = -1L;
        postProgressFrame(musicDetail, formatter, timeout, token);
    }

    /**
     * Re-posts itself each frame while the same track is current, progress is below 1 and the
     * timeout has not passed. It stops without re-posting when the token is stale, the bar was
     * cleared, or the view is not shown; the visibility and attach callbacks then start a new
     * loop.
     */
    private void postProgressFrame(MusicDetail musicDetail, DateTimeFormatter formatter, long timeout, int token) {
        Choreographer.getInstance().postFrameCallback((choreographer, frameTimeNanos) -> {
            if (progressUpdaterToken.get() != token || progressBar == null || !isShown()) {
                return;
            }
            // The played text changes once per elapsed wall-clock second since the loop started
            // (at 2.4 s, current is 2), while the bar updates every frame.
            var current = (System.currentTimeMillis() - progressUpdaterStartTime) / 1000;
            if (current > progressTextUpdateCount) {
                progressTextUpdateCount = current;
                var playedDuration = nowPlayingInfo.getPlayedDuration();
                played.setText(formatter.format(LocalTime.MIDNIGHT.plusSeconds(playedDuration.toSeconds())));
            }
            progressBar.setProgressFraction(nowPlayingInfo.getProgressRate());
            if (musicDetail.equals(nowPlayingInfo.getCurrentlyPlayingMusicDetail())
                    && nowPlayingInfo.getProgressRate() < 1.0F
                    && System.currentTimeMillis() < timeout) {
                postProgressFrame(musicDetail, formatter, timeout, token);
            }
        });
    }

    private void applyAudioStatus(StreamAudioPlayer.Status status) {
        if (progressBar == null) {
            return;
        }
        // Buffering and retrying show an indeterminate bar; any other status shows normal
        // progress.
        progressBar.setIndeterminate(status == StreamAudioPlayer.Status.BUFFERING
                || status == StreamAudioPlayer.Status.RETRYING);
    }

    /**
     * Expanded only for a real track whose target gain is non-zero while the player status is
     * PLAYING.
     */
    private static boolean isCoverExpanded() {
        MusicDetail musicDetail = NowPlayingInfo.getInstance().getCurrentlyPlayingMusicDetail();
        if (musicDetail == null || musicDetail.equals(MusicDetail.NONE)
                || PlaybackTask.getTargetGain() == 0.0F) {
            return false;
        }
        return StreamAudioPlayer.getInstance().getStatus() == StreamAudioPlayer.Status.PLAYING;
    }

    /**
     * Prefers the container so the whole cover frame scales, falling back to the image. Any
     * running scale animation is cancelled first so two animations never drive the same
     * properties. Without animation the scale jumps straight to 1.0 or 0.8; otherwise both axes
     * spring there together over 350 ms.
     */
    public void updateCoverScale(boolean animate) {
        View cover = coverContainer != null ? coverContainer : albumImage;
        if (cover == null) {
            return;
        }
        float target = isCoverExpanded() ? 1.0F : COVER_MIN_SCALE;
        cancelCoverScaleAnimator();
        if (!animate) {
            cover.setScaleX(target);
            cover.setScaleY(target);
            return;
        }

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(cover, View.SCALE_X, target);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(cover, View.SCALE_Y, target);
        for (ObjectAnimator animator : new ObjectAnimator[]{scaleX, scaleY}) {
            animator.setInterpolator(COVER_SCALE_INTERPOLATOR);
            animator.setDuration(COVER_SCALE_DURATION_MS);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        coverScaleAnimator = set;
        set.start();
    }

    private void cancelCoverScaleAnimator() {
        if (coverScaleAnimator != null) {
            coverScaleAnimator.cancel();
            coverScaleAnimator = null;
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The frame loop stops while the view is not shown, so it is restarted whenever this view
        // or its window becomes visible again.
        if (visibility == View.VISIBLE) {
            restartProgressUpdater();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            restartProgressUpdater();
        }
    }

    private void restartProgressUpdater() {
        // Does nothing when the page has no progress bar, as in notification mode, or when nothing
        // is playing.
        if (progressBar == null) {
            return;
        }
        MusicDetail musicDetail = nowPlayingInfo.getCurrentlyPlayingMusicDetail();
        if (musicDetail == null || musicDetail.equals(MusicDetail.NONE)) {
            return;
        }
        Duration duration = Duration.of(musicDetail.getDurationMillis(), ChronoUnit.MILLIS);
        startProgressUpdater(musicDetail, formatterFor(duration), duration);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers as the shared instance, then syncs the bar mode and cover scale without
        // animation and restarts the progress loop.
        instance = this;
        if (!audioListenerRegistered) {
            StreamAudioPlayer.getInstance().getStatusChangeListener().add(statusListener);
            audioListenerRegistered = true;
        }
        applyAudioStatus(StreamAudioPlayer.getInstance().getStatus());
        updateCoverScale(false);
        restartProgressUpdater();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the progress loop and cover animation and unregisters the listener before the
        // superclass detaches.
        progressUpdaterToken.incrementAndGet();
        cancelCoverScaleAnimator();
        if (audioListenerRegistered) {
            StreamAudioPlayer.getInstance().getStatusChangeListener().remove(statusListener);
            audioListenerRegistered = false;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Places a square cover above the content column, choosing the largest cover size whose total
     * height fits the height limit.
     */
    private static final class InfoColumn extends ViewGroup {
        private final View cover;
        private final LinearLayout content;

        InfoColumn(Context context, View cover, LinearLayout content) {
            super(context);
            this.cover = cover;
            this.content = content;
            // Children may draw outside this group's bounds.
            setClipChildren(false);
            addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            // With an unspecified width, the current width is used as the limit.
            int maxWidth = mode == MeasureSpec.UNSPECIFIED ? Math.max(getWidth(), 0) : MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int maxHeight = heightMode == MeasureSpec.UNSPECIFIED
                    ? Integer.MAX_VALUE
                    : MeasureSpec.getSize(heightMeasureSpec);
            // The cover starts at the smaller of the width and height limits and is never shrunk
            // below INFO_MIN_WIDTH_DP unless those limits are smaller still.
            int maxSize = maxHeight == Integer.MAX_VALUE ? maxWidth : Math.min(maxWidth, maxHeight);
            int minSize = Math.min(dp(INFO_MIN_WIDTH_DP), maxSize);

            int size = maxSize;
            int contentHeight = measureContent(size);
            // Each pass sizes the cover to the height left after the gap and the content, then
            // remeasures the content at that width, since narrower text can wrap taller. With
            // limits of 452 and 400 and content 120 high, the first pass gives 400 - 28 - 120 =
            // 252. If the content then grows to 160, the next pass gives 212, which is clamped to
            // 240, and the loop stops once the size repeats.
            for (int i = 0; i < INFO_FIT_PASSES; i++) {
                int availableByHeight = maxHeight == Integer.MAX_VALUE
                        ? maxWidth
                        : maxHeight - dp(INFO_COVER_GAP_DP) - contentHeight;
                int fitted = Math.clamp(availableByHeight, minSize, maxSize);
                if (fitted == size) {
                    break;
                }
                size = fitted;
                contentHeight = measureContent(size);
            }

            cover.measure(
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
            int measuredHeight = size + dp(INFO_COVER_GAP_DP) + contentHeight;
            // Height is capped at the limit, so when even the minimum cover leaves too little
            // room, the content is laid out past the reported bottom.
            setMeasuredDimension(size, Math.min(measuredHeight, maxHeight));
        }

        private int measureContent(int width) {
            content.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return content.getMeasuredHeight();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            // The square uses the laid-out width, which matches the measured cover size.
            cover.layout(0, 0, width, width);
            int contentTop = width + dp(INFO_COVER_GAP_DP);
            content.layout(0, contentTop, width, contentTop + content.getMeasuredHeight());
        }
    }
}
