/*
 * A music card view that morphs between an expanded layout (a square cover filling the content
 * width, with the info column below it) and a compact layout (a small cover on the left, with the
 * info beside it), driven by three fractions passed to setMorph. onMeasure computes every child's
 * size and position and stores them in the laidOut fields, which onLayout then reads, so layout
 * relies on a measure pass having run first. bind fills the cover, texts and times from a traced
 * music detail, or resets the card to an idle look. clear blanks all content while the info
 * column's layout transition is detached.
 */
package indi.etern.musichud.client.ui.components;

import icyllis.modernui.ModernUI;
import icyllis.modernui.animation.LayoutTransition;
import icyllis.modernui.core.Context;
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
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.beans.music.Album;
import indi.etern.musichud.beans.music.Artist;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.ui.Theme;
import indi.etern.musichud.client.ui.pages.routes.ArtistDetailView;
import indi.etern.musichud.client.ui.pages.routes.MusicCollectionDetailView;
import indi.etern.musichud.client.ui.screen.MainFragment;
import indi.etern.musichud.client.utils.image.ImageUtils;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import lombok.Getter;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.NotNull;

public class MusicInfoCard extends ViewGroup {
    /**
     * Sizes are in dp and converted with dp() when measuring. When fully compact, the cover is
     * 58dp square and the info column starts 8dp to its right.
     */
    private static final int COMPACT_COVER_DP = 58;
    private static final int COMPACT_GAP_DP = 8;
    private static final int PROGRESS_TOP_GAP_DP = 4;
    private static final int PROGRESS_HEIGHT_DP = 4;
    private static final int TIMES_TOP_GAP_DP = 6;
    private static final int TIMES_HEIGHT_DP = 16;

    @Getter
    private final UrlImageView albumImage;
    @Getter
    private final LinearLayout musicInfo;
    @Getter
    private final MarqueeTextView titleText;
    @Getter
    private final MarqueeTextView artistsText;
    @Getter
    private final MarqueeTextView albumText;
    @Getter
    private final LinearProgressBar progressBar;
    @Getter
    private final LinearLayout progressTexts;
    @Getter
    private final TextView playedTimeText;
    @Getter
    private final TextView totalTimeText;
    @Getter
    private final LayoutTransition layoutTransition;

    /**
     * Morph fractions, each clamped to 0..1 by setMorph, for the cover size, the info column's
     * horizontal offset and its vertical offset. 0 means expanded and 1 means compact; they start
     * at 0, so a new card measures expanded.
     */
    @Getter
    private float coverFraction;
    @Getter
    private float xFraction;
    @Getter
    private float yFraction;
    /**
     * Records whether musicInfo should carry layoutTransition; clear() checks it before
     * reattaching the transition.
     */
    @Getter
    private boolean contentTransitionsEnabled = true;

    /**
     * Geometry computed in onMeasure, relative to the padded content area, and read back in
     * onLayout; it is only meaningful after a measure pass.
     */
    @Getter
    private int laidOutCoverSize;
    @Getter
    private int laidOutInfoX;
    @Getter
    private int laidOutInfoY;
    @Getter
    private int laidOutInfoWidth;
    @Getter
    private int laidOutInfoHeight;
    @Getter
    private int laidOutProgressTop;
    @Getter
    private int laidOutTimesTop;

    public MusicInfoCard(Context context) {
        super(context);

        musicInfo = new LinearLayout(context);
        musicInfo.setOrientation(LinearLayout.VERTICAL);

        titleText = new MarqueeTextView(context);
        titleText.setTextSize(15f);
        titleText.setTextColor(0xE0FFFFFF);
        // bold
        titleText.setTextStyle(1);
        titleText.setText(I18n.get("music_hud.text.idle"));
        musicInfo.addView(titleText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        artistsText = new MarqueeTextView(context);
        artistsText.setTextColor(0x70FFFFFF);
        artistsText.setTextSize(12f);
        artistsText.setGravity(Gravity.CENTER_VERTICAL);
        // The minimum height keeps the artists row at least 16dp tall even when its text is empty.
        artistsText.setMinimumHeight(artistsText.dp(16));
        // LinkMovementMethod routes touches to the ClickableSpans that bind attaches to artist
        // names; albumText gets the same treatment below.
        artistsText.setMovementMethod(LinkMovementMethod.getInstance());
        musicInfo.addView(artistsText);

        albumText = new MarqueeTextView(context);
        albumText.setTextColor(0x70FFFFFF);
        albumText.setTextSize(12f);
        albumText.setMovementMethod(LinkMovementMethod.getInstance());
        // The album line starts hidden; bind shows it only when the album name is non-empty.
        albumText.setVisibility(ViewGroup.GONE);
        musicInfo.addView(albumText);

        progressBar = new LinearProgressBar(context, Theme.mediaProgressStyle());
        progressBar.setProgressFraction(0.0f);
        // The progress bar starts hidden and is shown only by bind when a track is present; the
        // time labels below stay visible but hold no text until bound.
        progressBar.setVisibility(ViewGroup.GONE);
        progressTexts = new LinearLayout(context);
        progressTexts.setOrientation(LinearLayout.HORIZONTAL);
        playedTimeText = new TextView(context);
        playedTimeText.setTextColor(0x70FFFFFF);
        playedTimeText.setTextSize(12f);
        progressTexts.addView(playedTimeText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0));
        // A weight-1 empty spacer takes the remaining width, keeping the played time at the left
        // edge and pushing the total time to the right edge.
        progressTexts.addView(new View(context), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1));
        totalTimeText = new TextView(context);
        totalTimeText.setTextColor(0x70FFFFFF);
        totalTimeText.setTextSize(12f);
        progressTexts.addView(totalTimeText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0));

        albumImage = new UrlImageView(context);
        albumImage.loadUrl(ImageUtils.coverPlaceholder());
        albumImage.setCornerRadius(dp(8));

        addView(musicInfo);
        addView(progressBar);
        addView(progressTexts);
        addView(albumImage);

        // The CHANGING transition animates size changes inside musicInfo, such as albumText
        // appearing or disappearing. setAnimateParentHierarchy(false) keeps it from animating this
        // card, whose geometry is driven by setMorph instead.
        layoutTransition = new LayoutTransition();
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        layoutTransition.setAnimateParentHierarchy(false);
        musicInfo.setLayoutTransition(layoutTransition);
    }

    /**
     * Each fraction is clamped to 0..1, and a relayout is requested only when some fraction moved
     * by at least 1e-5, so repeated identical calls during an animation cost nothing. For example,
     * setMorph(1.2f, 0.5f, -1f) stores 1, 0.5 and 0.
     */
    public void setMorph(float coverFraction, float xFraction, float yFraction) {
        float cover = Math.clamp(coverFraction, 0.0f, 1.0f);
        float x = Math.clamp(xFraction, 0.0f, 1.0f);
        float y = Math.clamp(yFraction, 0.0f, 1.0f);
        if (Math.abs(this.coverFraction - cover) < 1e-5f
                && Math.abs(this.xFraction - x) < 1e-5f
                && Math.abs(this.yFraction - y) < 1e-5f) {
            return;
        }
        this.coverFraction = cover;
        this.xFraction = x;
        this.yFraction = y;
        requestLayout();
    }

    public void setContentTransitionsEnabled(boolean enabled) {
        if (contentTransitionsEnabled == enabled) {
            return;
        }
        contentTransitionsEnabled = enabled;
        // A null transition makes changes inside musicInfo apply instantly instead of animating.
        musicInfo.setLayoutTransition(enabled ? layoutTransition : null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Under an UNSPECIFIED width, the card keeps the larger of its suggested minimum and its
        // current width instead of collapsing.
        int width = widthMode == MeasureSpec.UNSPECIFIED
                ? Math.max(getSuggestedMinimumWidth(), getWidth())
                : MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());

        int gap = dp(COMPACT_GAP_DP);
        // The compact cover is capped at the content width, so a narrow card never gets a cover
        // wider than itself.
        int compactCover = Math.min(dp(COMPACT_COVER_DP), contentWidth);
        // Interpolates linearly from contentWidth at fraction 0 to compactCover at 1. Example at
        // 1x density: contentWidth 300, compactCover 58, fraction 0.5 gives 300 + (58 − 300) × 0.5
        // = 179.
        int coverSize = Math.round(contentWidth + (compactCover - contentWidth) * coverFraction);

        // The info column slides from x = 0 when expanded to just past the compact cover and gap
        // (66 at 1x) when xFraction is 1. Its width shrinks by the same amount but never drops
        // below 1.
        int infoX = Math.round((compactCover + gap) * xFraction);
        int infoWidth = Math.max(1, contentWidth - infoX);

        // musicInfo must be measured before its vertical position is computed. It gets an exact
        // width and an unbounded height, so its height reflects only its visible lines.
        measureChildWidth(musicInfo, infoWidth);

        int infoHeight = musicInfo.getMeasuredHeight();
        // Compact y centres the info against the compact cover, or uses 0 when the info is taller.
        // Expanded y sits below the full-width cover plus the gap. Example: cover 58 and info
        // height 40 give 9; contentWidth 300 gives 308.
        int compactInfoY = Math.max(0, (compactCover - infoHeight) / 2);
        int expandedInfoY = contentWidth + gap;
        int infoY = Math.round(expandedInfoY + (compactInfoY - expandedInfoY) * yFraction);

        // The header ends at whichever bottom is lower, the cover's or the info column's. The
        // progress bar and time labels stack beneath it with fixed gaps, so they move as the morph
        // changes.
        int headerHeight = Math.max(coverSize, infoY + infoHeight);
        int progressTop = headerHeight + dp(PROGRESS_TOP_GAP_DP);
        int progressHeight = dp(PROGRESS_HEIGHT_DP);
        int timesTop = progressTop + progressHeight + dp(TIMES_TOP_GAP_DP);
        int timesHeight = dp(TIMES_HEIGHT_DP);

        laidOutCoverSize = coverSize;
        laidOutInfoX = infoX;
        laidOutInfoY = infoY;
        laidOutInfoWidth = infoWidth;
        laidOutInfoHeight = infoHeight;
        laidOutProgressTop = progressTop;
        laidOutTimesTop = timesTop;

        measureExact(albumImage, coverSize, coverSize);
        measureExact(progressBar, contentWidth, progressHeight);
        measureExact(progressTexts, contentWidth, timesHeight);

        // The desired height runs from the padding through the bottom of the time labels;
        // resolveSize then fits it to the parent's height constraint.
        int totalHeight = getPaddingTop() + timesTop + timesHeight + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(Math.max(totalHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every child is offset by the padding because the stored laidOut values are relative to
        // the content area.
        int contentLeft = getPaddingLeft();
        int contentTop = getPaddingTop();
        albumImage.layout(
                contentLeft,
                contentTop,
                contentLeft + laidOutCoverSize,
                contentTop + laidOutCoverSize);
        musicInfo.layout(
                contentLeft + laidOutInfoX,
                contentTop + laidOutInfoY,
                contentLeft + laidOutInfoX + laidOutInfoWidth,
                contentTop + laidOutInfoY + laidOutInfoHeight);
        progressBar.layout(
                contentLeft,
                contentTop + laidOutProgressTop,
                contentLeft + progressBar.getMeasuredWidth(),
                contentTop + laidOutProgressTop + progressBar.getMeasuredHeight());
        progressTexts.layout(
                contentLeft,
                contentTop + laidOutTimesTop,
                contentLeft + progressTexts.getMeasuredWidth(),
                contentTop + laidOutTimesTop + progressTexts.getMeasuredHeight());
    }

    private void measureChildWidth(View child, int width) {
        // GONE children are not measured, so a hidden musicInfo keeps whatever measured height it
        // had before.
        if (child.getVisibility() == GONE) {
            return;
        }
        child.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    private static void measureExact(View child, int width, int height) {
        if (child.getVisibility() == GONE) {
            return;
        }
        // Negative sizes are clamped to 0 before building EXACTLY specs, which covers padding
        // larger than the card's width.
        child.measure(
                MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
    }


    /**
     * The transition is detached while blanking so the reset applies instantly, and the finally
     * block reattaches it only if transitions are enabled, even if a step throws. Unlike bind's
     * idle branch, this empties the title rather than showing the idle text.
     */
    public void clear() {
        musicInfo.setLayoutTransition(null);
        try {
            albumImage.clear();
            titleText.setText("");
            artistsText.setText("");
            albumText.setText("");
            albumText.setVisibility(ViewGroup.GONE);
            progressBar.setIndeterminate(false);
            progressBar.setProgressFraction(0.0f);
            progressBar.setVisibility(ViewGroup.GONE);
            playedTimeText.setText("");
            totalTimeText.setText("");
        } finally {
            if (contentTransitionsEnabled) {
                musicInfo.setLayoutTransition(layoutTransition);
            }
        }
    }

    /**
     * Playback-state singleton, fetched once when the class loads; bind reads the played duration
     * from it.
     */
    private static final NowPlayingInfo nowPlayingInfo = NowPlayingInfo.getInstance();
    /**
     * Two formats: the hour pattern is used only when the track lasts at least an hour. Played and
     * total times share whichever pattern the track's length selects.
     */
    private static final DateTimeFormatter timeFormatterWithHour = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter timeFormatterWithoutHour = DateTimeFormatter.ofPattern("mm:ss");

    public void bind(Traceable<MusicDetail> musicDetailTrace, int imageSize) {
        // A null trace, a null value or the NONE sentinel resets the card to idle: placeholder
        // cover, dimmed idle title, hidden album line and progress bar, and empty time labels.
        if (musicDetailTrace == null || musicDetailTrace.value() == null || musicDetailTrace.value().equals(MusicDetail.NONE)) {
            albumImage.loadUrl(ImageUtils.coverPlaceholder());
            titleText.setText(I18n.get("music_hud.text.idle"));
            titleText.setTextColor(0x70FFFFFF);
            artistsText.setText("");
            albumText.setText("");
            albumText.setVisibility(ViewGroup.GONE);
            progressBar.setVisibility(ViewGroup.GONE);
            playedTimeText.setText("");
            totalTimeText.setText("");
        } else {
            MusicDetail musicDetail = musicDetailTrace.value();
            titleText.setTextColor(0xE0FFFFFF);
            Album album = musicDetail.getAlbum();
            // imageSize is passed as both the requested width and height of the cover image.
            albumImage.loadUrl(album.getPicUrl(), imageSize, imageSize);
            titleText.setText(musicDetail.getName());

            // The ModernUI instance is captured as the context for the detail views created when a
            // span is clicked.
            var context = ModernUI.getInstance();
            SpannableStringBuilder artistsBuilder = new SpannableStringBuilder();
            for (Artist artist : musicDetail.getArtists()) {
                // A separator goes before every name except the first, giving "A / B / C".
                if (!artistsBuilder.isEmpty()) {
                    artistsBuilder.append(" / ");
                }
                int start = artistsBuilder.length();
                artistsBuilder.append(artist.getName());
                int end = artistsBuilder.length();
                // An artist with a positive id gets a clickable span over just the name, not the
                // separator; clicking pushes its detail view onto the main fragment's router, and
                // does nothing when there is no router container. Any other artist is drawn in a
                // dimmer colour and cannot be clicked.
                if (artist.getId() > 0) {
                    artistsBuilder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NotNull View widget) {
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
                    artistsBuilder.setSpan(new ForegroundColorSpan(0x40FFFFFF), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            artistsText.setText(artistsBuilder);

            // A null album name is treated as empty, which hides the album line. The clickable
            // span is added only when the name is non-empty and the album id is positive.
            String albumName = album.getName() == null ? "" : album.getName();
            SpannableStringBuilder albumBuilder = new SpannableStringBuilder(albumName);
            if (!albumName.isEmpty() && album.getId() > 0) {
                albumBuilder.setSpan(new ClickableSpan() {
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
                }, 0, albumBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            albumText.setText(albumBuilder);
            albumText.setVisibility(albumName.isEmpty() ? ViewGroup.GONE : ViewGroup.VISIBLE);

            // Times are formatted by adding whole seconds to midnight, so fractions of a second
            // are dropped and durations of 24 hours or more wrap around. Example: 245,000 ms
            // becomes 00:04:05, printed "04:05".
            var musicDuration = Duration.of(musicDetail.getDurationMillis(), ChronoUnit.MILLIS);
            var formatter = musicDuration.toHoursPart() >= 1 ? timeFormatterWithHour : timeFormatterWithoutHour;
            String totalTimeString = formatter.format(LocalTime.MIDNIGHT.plusSeconds(musicDuration.toSeconds()));
            // The played time is read once, at bind, and formatted with the track's pattern, so 30
            // seconds into a short track shows "00:30".
            Duration playedDuration = nowPlayingInfo.getPlayedDuration();
            String playedTimeString = formatter.format(LocalTime.MIDNIGHT.plusSeconds(playedDuration.toSeconds()));
            playedTimeText.setText(playedTimeString);
            totalTimeText.setText(totalTimeString);
            // The progress bar becomes visible only once a track has been bound.
            progressBar.setVisibility(ViewGroup.VISIBLE);
        }
    }

}
