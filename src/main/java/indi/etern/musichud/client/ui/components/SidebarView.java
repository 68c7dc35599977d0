package indi.etern.musichud.client.ui.components;

import icyllis.modernui.animation.Animator;
import icyllis.modernui.animation.AnimatorListener;
import icyllis.modernui.animation.AnimatorSet;
import icyllis.modernui.animation.LayoutTransition;
import icyllis.modernui.animation.ObjectAnimator;
import icyllis.modernui.animation.ValueAnimator;
import icyllis.modernui.annotation.NonNull;
import icyllis.modernui.core.Choreographer;
import icyllis.modernui.core.Context;
import icyllis.modernui.mc.MuiModApi;
import icyllis.modernui.view.Gravity;
import icyllis.modernui.view.MeasureSpec;
import icyllis.modernui.view.MotionEvent;
import icyllis.modernui.view.View;
import icyllis.modernui.view.ViewGroup;
import icyllis.modernui.widget.FrameLayout;
import icyllis.modernui.widget.ImageButton;
import icyllis.modernui.widget.ImageView;
import icyllis.modernui.widget.LinearLayout;
import icyllis.modernui.widget.ScrollView;
import icyllis.modernui.widget.TextView;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.beans.api.IdlePlaySource;
import indi.etern.musichud.beans.music.MusicCollection;
import indi.etern.musichud.beans.music.MusicCollections;
import indi.etern.musichud.beans.music.MusicDetail;
import indi.etern.musichud.beans.music.QueueItem;
import indi.etern.musichud.beans.music.Traceable;
import indi.etern.musichud.beans.result.ActionResult;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.audio.PlaybackTask;
import indi.etern.musichud.client.audio.StreamAudioPlayer;
import indi.etern.musichud.client.dto.LyricLine;
import indi.etern.musichud.client.services.music.MusicService;
import indi.etern.musichud.client.ui.ToastUtil;
import indi.etern.musichud.client.ui.components.cards.MusicCollectionCard;
import indi.etern.musichud.client.ui.drawable.ScaledImageDrawable;
import indi.etern.musichud.client.utils.image.ImageUtils;
import indi.etern.musichud.client.utils.ui.Easing;
import indi.etern.musichud.client.utils.ui.InsetBackgroundFactory;
import indi.etern.musichud.client.utils.ui.LayoutTransitionReflow;
import indi.etern.musichud.client.utils.ui.PanelStyle;
import indi.etern.musichud.client.utils.ui.SpringInterpolator;
import indi.etern.musichud.client.utils.ui.SpringValue;
import indi.etern.musichud.interfaces.Unregister;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;

import org.apache.logging.log4j.Logger;

public class SidebarView extends LinearLayout {
    private final int cardPadding = dp(4F);
    private LinearLayout nextToPlayRow;
    private LinearLayout queueRow;
    private final int sideWidth;
    private boolean visible;
    private AnimatorSet panelAnimator;

    private Mode mode = Mode.LIBRARY;
    private final CollapsibleHeader headerContainer;
    private final LowerPageViewport lowerViewport;
    private LinearLayout sideContent;
    private LayoutTransition sideContentTransition;
    private final SpringValue coverSpring = new SpringValue(0.3f, 1.0f);
    private final SpringValue textXSpring = new SpringValue(0.3f, 1.0f);
    private final SpringValue textYSpring = new SpringValue(0.3f, 1.0f);
    private final SpringValue slideSpring = new SpringValue(0.3f, 1.0f);
    private final Choreographer.FrameCallback morphFrameCallback = (choreographer, frameTimeNanos) ->
            advanceMorph(frameTimeNanos);
    private boolean morphRunning;
    private boolean modeAnimating;
    private ValueAnimator headerAnimator;
    private float headerVisibleFraction = 1.0f;
    private boolean playerVisible = true;
    private boolean pendingPlayerGone;

    private ScrollView libraryPage;
    private StaggeredLyricScrollView lyricsScrollView;
    private MusicInfoCard activeCard;
    private MusicInfoCard stagedCard;
    private MediaControlBar mediaControlBar;

    private AnimatorSet cardAnimator;
    private AnimatorSet coverScaleAnimator;
    private boolean cardSwitching;
    private Traceable<MusicDetail> pendingSwitch;
    private MusicDetail displayedDetail;
    private Traceable<MusicDetail> displayedTrace;
    private long progressUpdaterStartTime;
    private long progressTextUpdateCount;

    private static final MusicService musicService = MusicService.getInstance();

    private final Set<IdlePlaySource> serverIdlePlaySources = musicService.getIdlePlaySourceState().external().getSources();
    private final Set<IdlePlaySource> clientIdlePlaySources = musicService.getIdlePlaySourceState().local().getSources();
    private final Map<CardKey, MusicCollectionCard> idlePlaySourceCardMap = new ConcurrentHashMap<>();

    private MusicTrackItem nextToPlayItem;
    private AnimatorSet nextToPlayAnimator;
    private Traceable<MusicDetail> pendingNextToPlay;
    private ImageButton rotateNextToPlayButton;
    private LinearLayout playQueueListView;
    private LinearLayout clientIdlePlaySourceView;
    private LinearLayout serverIdlePlaySourceView;
    private LinearLayout clientIdlePlaySourceCardsList;
    private LinearLayout serverIdlePlaySourceCardsList;
    private LocalPlayer localPlayer = Minecraft.getInstance().player;
    private Consumer<QueueItem> musicQueuePushListener;
    private BiConsumer<Integer, QueueItem> musicQueueRemoveListener;
    private Unregister localAddRegister;
    private Unregister localRemoveRegister;
    private Unregister serverAddRegister;
    private Unregister serverRemoveRegister;
    private boolean audioListenerRegistered;

    private static final Logger LOGGER = MusicHud.getLogger(SidebarView.class);
    private static final NowPlayingInfo nowPlayingInfo = NowPlayingInfo.getInstance();
    private static final AtomicInteger progressUpdaterToken = new AtomicInteger(0);
    private static final int SIDE_WIDTH_DP = 280;
    private static final int SIDE_MARGIN_DP = 12;
    private static final int PANEL_ANIMATION_DURATION = 300;
    private static final SpringInterpolator PANEL_SWITCH_INTERPOLATOR = new SpringInterpolator(0.3f, 1.0f);
    private static final float CARD_COVER_MIN_SCALE = 0.8f;
    private static final int CARD_ANIM_DURATION_MS = 350;
    private static final SpringInterpolator MUSIC_SWITCH_INTERPOLATOR = new SpringInterpolator(0.35f, 1.0f);
    private static final DateTimeFormatter FORMATTER_WITH_HOUR = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter FORMATTER_WITHOUT_HOUR = DateTimeFormatter.ofPattern("mm:ss");
    private static final int IDLE_SOURCE_LOAD_ATTEMPTS = 3;
    private static final SpringInterpolator NEXT_TO_PLAY_INTERPOLATOR =
            new SpringInterpolator(0.25f, 1.0f);
    private static final int NEXT_TO_PLAY_ANIM_DURATION_MS =
            Math.round(NEXT_TO_PLAY_INTERPOLATOR.getDuration() * 1000f);
    private static final float NEXT_TO_PLAY_MIN_SCALE = 0.95f;
    private static final float MORPH_TIME_SCALE = 1.0f;
    private static final float MORPH_DAMPING = 1.0f;
    private static final float EXPAND_TEXT_X_RESPONSE = 0.32f;
    private static final float EXPAND_TEXT_Y_RESPONSE = 0.28f;
    private static final float EXPAND_COVER_RESPONSE = 0.38f;
    private static final float EXPAND_SLIDE_RESPONSE = 0.24f;
    private static final float COLLAPSE_COVER_RESPONSE = 0.20f;
    private static final float COLLAPSE_TEXT_X_RESPONSE = 0.26f;
    private static final float COLLAPSE_TEXT_Y_RESPONSE = 0.38f;
    private static final float COLLAPSE_SLIDE_RESPONSE = 0.24f;
    private static final float MORPH_SETTLE_EPSILON = 0.001f;
    private static final float MORPH_SETTLE_VELOCITY = 0.05f;

    private final Consumer<StreamAudioPlayer.Status> statusListener = status ->
            MuiModApi.postToUiThread(() -> setAudioStatus(status));

    private final Consumer<IdlePlaySource> localAddListener = collection -> MuiModApi.postToUiThread(() -> {
        var key = CardKey.of(true, collection);
        if (!idlePlaySourceCardMap.containsKey(key)) {
            addIdlePlaySourceTo(collection, clientIdlePlaySourceCardsList, true);
            checkIdlePlaySources(clientIdlePlaySources, clientIdlePlaySourceView);
        }
    });

    private final Consumer<IdlePlaySource> localRemoveListener = collection -> MuiModApi.postToUiThread(() -> {
        if (hasSourceWithKey(clientIdlePlaySources, collection)) return;
        var view = idlePlaySourceCardMap.remove(CardKey.of(true, collection));
        if (view != null) {
            clientIdlePlaySourceCardsList.removeView(view);
            checkIdlePlaySources(clientIdlePlaySources, clientIdlePlaySourceView);
        }
    });

    private final Consumer<IdlePlaySource> serverRemoveListener = idlePlaySource -> MuiModApi.postToUiThread(() -> {
        if (hasSourceWithKey(serverIdlePlaySources, idlePlaySource)) return;
        var view = idlePlaySourceCardMap.remove(CardKey.of(false, idlePlaySource));
        if (view != null) {
            serverIdlePlaySourceCardsList.removeView(view);
            checkIdlePlaySources(serverIdlePlaySources, serverIdlePlaySourceView);
        }
    });

    private final Consumer<IdlePlaySource> serverAddListener = collection -> MuiModApi.postToUiThread(() -> {
        var key = CardKey.of(false, collection);
        if (localPlayer != null
                && !collection.getPusherInfo().playerUUID().equals(localPlayer.getUUID())
                && !idlePlaySourceCardMap.containsKey(key)) {
            addIdlePlaySourceTo(collection, serverIdlePlaySourceCardsList, false);
            checkIdlePlaySources(serverIdlePlaySources, serverIdlePlaySourceView);
        }
    });

    private record CardKey(boolean local, long id, Class<?> type) {
        static CardKey of(boolean local, IdlePlaySource idlePlaySource) {
            return new CardKey(local, idlePlaySource.getId(), idlePlaySource.getType());
        }
    }

    public enum Mode {
        PLAYER,
        LIBRARY
    }

    private static final class CollapsibleHeader extends ViewGroup {
        private float visibleFraction = 1.0f;

        CollapsibleHeader(Context context) {
            super(context);
            setClipChildren(true);
        }

        void setVisibleFraction(float fraction) {
            var clamped = Math.clamp(fraction, 0.0f, 1.0f);
            if (visibleFraction == clamped) return;
            visibleFraction = clamped;
            setAlpha(clamped);
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            var widthMode = MeasureSpec.getMode(widthMeasureSpec);
            var width = widthMode == MeasureSpec.UNSPECIFIED
                    ? Math.max(getSuggestedMinimumWidth(), getWidth())
                    : MeasureSpec.getSize(widthMeasureSpec);
            var childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
            var naturalHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                var child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                child.measure(
                        MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                naturalHeight = Math.max(naturalHeight, child.getMeasuredHeight());
            }
            var height = Math.round(naturalHeight * visibleFraction);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            var childLeft = getPaddingLeft();
            var childTop = getPaddingTop();
            for (int i = 0; i < getChildCount(); i++) {
                var child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                child.layout(
                        childLeft,
                        childTop,
                        childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            }
        }
    }

    private static final class LowerPageViewport extends ViewGroup {
        private View lyricsPage;
        private View libraryPage;
        private int lyricsRestHeight = -1;
        private int libraryRestHeight = -1;
        private boolean frozen;
        private float slideProgress;

        LowerPageViewport(Context context) {
            super(context);
            setClipChildren(true);
        }

        void setPages(View lyrics, View library) {
            this.lyricsPage = lyrics;
            this.libraryPage = library;
            addView(lyrics, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(library, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        void freeze(int lyricsHeight, int libraryHeight) {
            this.lyricsRestHeight = Math.max(0, lyricsHeight);
            this.libraryRestHeight = Math.max(0, libraryHeight);
            frozen = true;
            measureRest(lyricsPage, lyricsRestHeight);
            measureRest(libraryPage, libraryRestHeight);
            setSlideProgress(slideProgress);
            requestLayout();
        }

        void holdSizes() {
            if (frozen) return;
            frozen = true;
            requestLayout();
        }

        void releaseSizes() {
            if (!frozen) return;
            frozen = false;
            lyricsRestHeight = -1;
            libraryRestHeight = -1;
            requestLayout();
        }

        void settle(boolean libraryActive) {
            frozen = false;
            lyricsRestHeight = -1;
            libraryRestHeight = -1;
            slideProgress = libraryActive ? 1.0f : 0.0f;
            applyTranslations();
            requestLayout();
        }

        void setSlideProgress(float progress) {
            slideProgress = Math.clamp(progress, 0.0f, 1.0f);
            applyTranslations();
        }

        private void applyTranslations() {
            var width = getWidth();
            if (lyricsPage != null) {
                lyricsPage.setTranslationX(-slideProgress * width);
            }
            if (libraryPage != null) {
                libraryPage.setTranslationX((1.0f - slideProgress) * width);
            }
        }

        private void measureRest(View page, int height) {
            if (page == null || page.getVisibility() == GONE) return;
            var width = getWidth();
            if (width <= 0) return;
            page.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            var width = MeasureSpec.getSize(widthMeasureSpec);
            var height = MeasureSpec.getSize(heightMeasureSpec);
            if (!frozen) {
                measureFull(lyricsPage, width, height);
                measureFull(libraryPage, width, height);
            }
            setMeasuredDimension(width, height);
        }

        private static void measureFull(View page, int width, int height) {
            if (page == null || page.getVisibility() == GONE) return;
            page.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            layoutPage(lyricsPage);
            layoutPage(libraryPage);
        }

        private static void layoutPage(View page) {
            if (page == null || page.getVisibility() == GONE) return;
            page.layout(0, 0, page.getMeasuredWidth(), page.getMeasuredHeight());
        }
    }

    public SidebarView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        this.sideWidth = dp(304F);
        PanelStyle.applyDynamically(
                this,
                dp(16F),
                new InsetBackgroundFactory.Padding(0, 0, 0, 0),
                InsetBackgroundFactory.BackdropBlur.UI_LAYER);

        headerContainer = new CollapsibleHeader(context);
        var headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(dp(SIDE_MARGIN_DP), 0, dp(SIDE_MARGIN_DP), 0);
        addView(headerContainer, headerParams);

        lowerViewport = new LowerPageViewport(context);
        var lowerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
        lowerParams.setMargins(0, 0, 0, dp(SIDE_MARGIN_DP));
        addView(lowerViewport, lowerParams);

        buildPlayerHeader(context);
        buildLibraryPage(context);
        lowerViewport.setPages(lyricsScrollView, libraryPage);
        settleMode();
        refreshLibrary();
    }

    public void setPlayerVisible(boolean visible, boolean withPanelTransition) {
        var unchanged = playerVisible == visible;
        playerVisible = visible;
        if (!visible) {
            updateProgressUpdaterForMode();
            if (withPanelTransition && (this.visible || panelAnimator != null)) {
                pendingPlayerGone = true;
                cancelHeaderAnimator();
                if (headerContainer != null && headerContainer.getVisibility() == VISIBLE) {
                    applyHeaderVisibleFraction(1.0f);
                }
                releaseLowerHold();
                return;
            } else {
                pendingPlayerGone = false;
                cancelHeaderAnimator();
                hidePlayerHeader();
                releaseLowerHold();
                return;
            }
        }
        pendingPlayerGone = false;
        if (headerAnimator != null) {
            updateProgressUpdaterForMode();
            return;
        }
        var animateInPlace = withPanelTransition && this.visible && panelAnimator == null && getHeight() > 0;
        if (!animateInPlace) {
            cancelHeaderAnimator();
            showPlayerHeader();
            releaseLowerHold();
            updateProgressUpdaterForMode();
            return;
        }
        if (unchanged && Math.abs(headerVisibleFraction - 1.0f) < 0.0001f) {
            updateProgressUpdaterForMode();
            return;
        }
        cancelHeaderAnimator();
        holdLowerSizes();
        updateProgressUpdaterForMode();
        headerContainer.setVisibility(VISIBLE);
        var animator = ValueAnimator.ofFloat(headerVisibleFraction, 1.0f);
        animator.setDuration(PANEL_ANIMATION_DURATION);
        animator.setInterpolator(PANEL_SWITCH_INTERPOLATOR);
        animator.addUpdateListener(animation -> applyHeaderVisibleFraction((Float) animation.getAnimatedValue()));
        headerAnimator = animator;
        animator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                if (headerAnimator != animator) return;
                headerAnimator = null;
                applyHeaderVisibleFraction(1.0f);
                releaseLowerHold();
                updateProgressUpdaterForMode();
            }
        });
        animator.start();
    }

    private void hidePlayerHeader() {
        if (headerContainer == null) return;
        applyHeaderVisibleFraction(0.0f);
        headerContainer.setVisibility(GONE);
    }

    private void showPlayerHeader() {
        if (headerContainer == null) return;
        headerContainer.setVisibility(VISIBLE);
        applyHeaderVisibleFraction(1.0f);
    }

    private void applyPendingPlayerGone() {
        if (!pendingPlayerGone) return;
        pendingPlayerGone = false;
        if (playerVisible) return;
        cancelHeaderAnimator();
        hidePlayerHeader();
        releaseLowerHold();
    }

    private void holdLowerSizes() {
        if (modeAnimating || lowerViewport == null) return;
        lowerViewport.holdSizes();
    }

    private void releaseLowerHold() {
        if (modeAnimating || lowerViewport == null) return;
        lowerViewport.releaseSizes();
    }

    private void applyHeaderVisibleFraction(float fraction) {
        headerVisibleFraction = Math.clamp(fraction, 0.0f, 1.0f);
        if (headerContainer != null) {
            headerContainer.setVisibleFraction(headerVisibleFraction);
        }
    }

    private void cancelHeaderAnimator() {
        if (headerAnimator == null) return;
        var running = headerAnimator;
        headerAnimator = null;
        running.cancel();
    }

    public int getDockedWidth() {
        return dp(SIDE_MARGIN_DP) * 2 + getPanelWidth();
    }

    public int getPanelWidth() {
        return getPaddingLeft() + getPaddingRight() + sideWidth;
    }

    public void show(boolean animate) {
        if (visible) return;
        pendingPlayerGone = false;
        visible = true;
        cancelPanelAnimator();
        setVisibility(VISIBLE);
        if (!animate) {
            setTranslationX(0.0f);
            setAlpha(1.0f);
        } else {
            var distance = panelSlideDistance();
            setTranslationX(-distance);
            setAlpha(0.0f);
            var slideIn = ObjectAnimator.ofFloat(this, TRANSLATION_X, -distance, 0.0f);
            slideIn.setDuration(PANEL_ANIMATION_DURATION);
            slideIn.setInterpolator(PANEL_SWITCH_INTERPOLATOR);
            var fadeIn = ObjectAnimator.ofFloat(this, ALPHA, 0.0f, 1.0f);
            fadeIn.setDuration(PANEL_ANIMATION_DURATION);
            fadeIn.setInterpolator(PANEL_SWITCH_INTERPOLATOR);
            var shown = new AnimatorSet();
            shown.playTogether(slideIn, fadeIn);
            shown.addListener(new AnimatorListener() {
                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    if (panelAnimator == shown) {
                        panelAnimator = null;
                    }
                }
            });
            panelAnimator = shown;
            shown.start();
        }
        if (lyricsScrollView != null && lyricsScrollView.getVisibility() == VISIBLE) {
            lyricsScrollView.reinitialize();
        }
    }

    public void hide(boolean animate) {
        if (!visible) {
            if (panelAnimator == null) {
                applyPendingPlayerGone();
            }
            return;
        }
        if (!animate || getWidth() <= 0) {
            snapHidden();
            return;
        }
        visible = false;
        cancelPanelAnimator();
        if (lyricsScrollView != null) {
            lyricsScrollView.suspendLyricFollowingAndHide();
        }
        var distance = (float) getWidth();
        var slideOut = ObjectAnimator.ofFloat(this, TRANSLATION_X, getTranslationX(), -distance);
        slideOut.setDuration(PANEL_ANIMATION_DURATION);
        slideOut.setInterpolator(Easing.EASE_IN_QUINT);
        var fadeOut = ObjectAnimator.ofFloat(this, ALPHA, getAlpha(), 0.0f);
        fadeOut.setDuration(PANEL_ANIMATION_DURATION);
        fadeOut.setInterpolator(Easing.EASE_IN_OUT_CUBIC);
        var set = new AnimatorSet();
        set.playTogether(slideOut, fadeOut);
        panelAnimator = set;
        set.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                if (panelAnimator != set) return;
                panelAnimator = null;
                setVisibility(GONE);
                setTranslationX(0.0f);
                setAlpha(1.0f);
                applyPendingPlayerGone();
            }
        });
        set.start();
    }

    private void snapHidden() {
        visible = false;
        if (lyricsScrollView != null) {
            lyricsScrollView.suspendLyricFollowingAndHide();
        }
        cancelPanelAnimator();
        setTranslationX(0.0f);
        setAlpha(1.0f);
        setVisibility(GONE);
        applyPendingPlayerGone();
    }

    private void cancelPanelAnimator() {
        if (panelAnimator == null) return;
        var running = panelAnimator;
        panelAnimator = null;
        running.cancel();
    }

    private float panelSlideDistance() {
        var width = getWidth();
        return width > 0 ? width : getPanelWidth();
    }

    public void setMode(Mode mode) {
        setMode(mode, false);
    }

    public void setMode(Mode mode, boolean animate) {
        var sameTarget = this.mode == mode;
        this.mode = mode;
        if (lowerViewport == null) return;
        if (!animate || !visible || panelAnimator != null || getHeight() <= 0) {
            settleMode();
            return;
        }
        var target = targetProgress();
        if (sameTarget && !morphRunning && springsAt(target)) return;
        startMorphAnimation(target);
    }

    private float targetProgress() {
        return mode == Mode.LIBRARY ? 1.0f : 0.0f;
    }

    private boolean springsAt(float target) {
        return isAtTarget(coverSpring, target)
                && isAtTarget(textXSpring, target)
                && isAtTarget(textYSpring, target)
                && isAtTarget(slideSpring, target);
    }

    private static boolean isAtTarget(SpringValue spring, float target) {
        return Math.abs(spring.getValue() - target) < MORPH_SETTLE_EPSILON
                && Math.abs(spring.getVelocity()) < MORPH_SETTLE_VELOCITY;
    }

    private void startMorphAnimation(float target) {
        prepareLowerAnimation(target);
        setContentTransitionsEnabled(false);
        if (!modeAnimating) {
            modeAnimating = true;
            updateProgressUpdaterForMode();
        }
        configureMorphSprings(target);
        var now = MuiModApi.getFrameTimeNanos();
        coverSpring.setTarget(target, now);
        textXSpring.setTarget(target, now);
        textYSpring.setTarget(target, now);
        slideSpring.setTarget(target, now);
        if (!morphRunning) {
            morphRunning = true;
            Choreographer.getInstance().postFrameCallback(morphFrameCallback);
        }
    }

    private void configureMorphSprings(float target) {
        if (target < 0.5f) {
            coverSpring.setResponse(morphResponse(EXPAND_COVER_RESPONSE));
            textXSpring.setResponse(morphResponse(EXPAND_TEXT_X_RESPONSE));
            textYSpring.setResponse(morphResponse(EXPAND_TEXT_Y_RESPONSE));
            slideSpring.setResponse(morphResponse(EXPAND_SLIDE_RESPONSE));
        } else {
            coverSpring.setResponse(morphResponse(COLLAPSE_COVER_RESPONSE));
            textXSpring.setResponse(morphResponse(COLLAPSE_TEXT_X_RESPONSE));
            textYSpring.setResponse(morphResponse(COLLAPSE_TEXT_Y_RESPONSE));
            slideSpring.setResponse(morphResponse(COLLAPSE_SLIDE_RESPONSE));
        }
        coverSpring.setDamping(MORPH_DAMPING);
        textXSpring.setDamping(MORPH_DAMPING);
        textYSpring.setDamping(MORPH_DAMPING);
        slideSpring.setDamping(MORPH_DAMPING);
    }

    private void advanceMorph(long frameTimeNanos) {
        if (!morphRunning) return;
        coverSpring.update(frameTimeNanos);
        textXSpring.update(frameTimeNanos);
        textYSpring.update(frameTimeNanos);
        slideSpring.update(frameTimeNanos);
        applyMorph();
        var settled = coverSpring.isSettled(MORPH_SETTLE_EPSILON, MORPH_SETTLE_VELOCITY)
                && textXSpring.isSettled(MORPH_SETTLE_EPSILON, MORPH_SETTLE_VELOCITY)
                && textYSpring.isSettled(MORPH_SETTLE_EPSILON, MORPH_SETTLE_VELOCITY)
                && slideSpring.isSettled(MORPH_SETTLE_EPSILON, MORPH_SETTLE_VELOCITY);
        if (settled) {
            settleMode();
        } else {
            Choreographer.getInstance().postFrameCallback(morphFrameCallback);
        }
    }

    private void prepareLowerAnimation(float target) {
        var targetShowsLyrics = target < 0.5f && notAbsoluteMusicLyric();
        var lyricsVisibleNow = lyricsScrollView.getVisibility() == VISIBLE;
        if (targetShowsLyrics) {
            lyricsScrollView.setVisibility(VISIBLE);
            lyricsScrollView.reinitialize();
        }
        libraryPage.setVisibility(VISIBLE);
        var contentHeight = getContentHeight();
        var bottomMargin = dp(SIDE_MARGIN_DP);
        var lyricsRest = Math.max(0, contentHeight - measureHeaderHeight(false) - bottomMargin);
        var libraryRest = Math.max(0, contentHeight - measureHeaderHeight(true) - bottomMargin);
        lowerViewport.freeze(lyricsRest, libraryRest);
        if (!lyricsVisibleNow && !targetShowsLyrics) {
            lyricsScrollView.setVisibility(GONE);
        }
        applyMorph();
    }

    private int measureHeaderHeight(boolean compact) {
        if (sideContent == null) return 0;
        var value = compact ? 1.0f : 0.0f;
        activeCard.setMorph(value, value, value);
        stagedCard.setMorph(value, value, value);
        sideContent.measure(
                MeasureSpec.makeMeasureSpec(dp(SIDE_WIDTH_DP), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return sideContent.getMeasuredHeight();
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void applyMorph() {
        var cover = coverSpring.getValue();
        var x = textXSpring.getValue();
        var y = textYSpring.getValue();
        if (activeCard != null) {
            activeCard.setMorph(cover, x, y);
        }
        if (stagedCard != null) {
            stagedCard.setMorph(cover, x, y);
        }
        if (lowerViewport != null) {
            lowerViewport.setSlideProgress(slideSpring.getValue());
        }
    }

    private void snapMorphTo(float target) {
        coverSpring.jumpTo(target);
        textXSpring.jumpTo(target);
        textYSpring.jumpTo(target);
        slideSpring.jumpTo(target);
        applyMorph();
    }

    private void stopMorphLoop() {
        modeAnimating = false;
        if (!morphRunning) return;
        morphRunning = false;
        Choreographer.getInstance().removeFrameCallback(morphFrameCallback);
    }

    private void settleMode() {
        stopMorphLoop();
        snapMorphTo(targetProgress());
        if (lowerViewport != null) {
            lowerViewport.settle(mode == Mode.LIBRARY);
        }
        if (lyricsScrollView != null) {
            applyLyricsVisibility(shouldShowLyrics());
            libraryPage.setVisibility(mode == Mode.LIBRARY ? VISIBLE : GONE);
        }
        setContentTransitionsEnabled(true);
        updateProgressUpdaterForMode();
    }

    private void setContentTransitionsEnabled(boolean enabled) {
        if (sideContent != null) {
            sideContent.setLayoutTransition(enabled ? sideContentTransition : null);
        }
        if (activeCard != null) {
            activeCard.setContentTransitionsEnabled(enabled);
        }
        if (stagedCard != null) {
            stagedCard.setContentTransitionsEnabled(enabled);
        }
    }

    private void updateProgressUpdaterForMode() {
        if (!playerVisible) {
            progressUpdaterToken.incrementAndGet();
            return;
        }
        var current = nowPlayingInfo.getCurrentlyPlayingMusicDetail();
        if (current != null && !current.equals(MusicDetail.NONE)) {
            startProgressUpdater(current);
        } else {
            progressUpdaterToken.incrementAndGet();
        }
    }

    private void buildPlayerHeader(Context context) {
        var availableWidth = dp(SIDE_WIDTH_DP);
        var margin = dp(SIDE_MARGIN_DP);

        sideContent = new LinearLayout(context);
        sideContent.setOrientation(VERTICAL);
        headerContainer.addView(sideContent, new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        sideContent.addView(new View(context), new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, margin));

        var cardWrapper = new FrameLayout(context);
        activeCard = new MusicInfoCard(context);
        stagedCard = new MusicInfoCard(context);
        cardWrapper.addView(activeCard, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        cardWrapper.addView(stagedCard, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        stagedCard.setVisibility(INVISIBLE);
        stagedCard.setTranslationY(dp(64f));
        stagedCard.setAlpha(0.0f);
        stagedCard.getAlbumImage().setScaleX(CARD_COVER_MIN_SCALE);
        stagedCard.getAlbumImage().setScaleY(CARD_COVER_MIN_SCALE);
        sideContent.addView(cardWrapper, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        var actionsRow = new LinearLayout(context);
        actionsRow.setOrientation(HORIZONTAL);
        actionsRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        sideContent.addView(actionsRow, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mediaControlBar = new MediaControlBar(context, 34);
        actionsRow.addView(mediaControlBar, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        sideContentTransition = new LayoutTransition();
        sideContentTransition.enableTransitionType(LayoutTransition.CHANGING);
        LayoutTransitionReflow.attach(sideContentTransition);
        sideContent.setLayoutTransition(sideContentTransition);

        lyricsScrollView = new StaggeredLyricScrollView(context);
        lyricsScrollView.setMainLyricSize(18);
        lyricsScrollView.setSubLyricSize(12);
        lyricsScrollView.setPlainLyricSize(15);
        stagedCard.bind(Traceable.of(MusicDetail.NONE), availableWidth);
    }

    public void bindMusic(Traceable<MusicDetail> musicDetailTrace, Traceable<MusicDetail> nextToPlayTrace,
                          Queue<LyricLine> lines, boolean animate) {
        var musicDetail = musicDetailTrace == null ? MusicDetail.NONE : musicDetailTrace.value();
        if (playerVisible && musicDetail != null && !musicDetail.equals(MusicDetail.NONE)) {
            startProgressUpdater(musicDetail);
        }
        if (animate && activeCard != null && stagedCard != null) {
            if (cardSwitching) {
                pendingSwitch = musicDetailTrace;
            } else if (isSameMusic(displayedDetail, musicDetail)) {
                activeCard.bind(musicDetailTrace, sideWidth);
                displayedDetail = musicDetail;
                displayedTrace = musicDetailTrace;
            } else {
                startCardSwitch(musicDetailTrace);
            }
        } else if (activeCard != null) {
            activeCard.bind(musicDetailTrace, sideWidth);
            displayedDetail = musicDetail;
            displayedTrace = musicDetailTrace;
            updateCoverScale(false);
        }
        if (lyricsScrollView != null) {
            if (notAbsoluteMusicLyric()) {
                lyricsScrollView.switchLyrics(musicDetail, lines);
            } else {
                lyricsScrollView.clearLyrics();
            }
        }
        mediaControlBar.bind(displayedTrace);
        checkNextToPlay(nextToPlayTrace);
        updateLyricsVisibility();
    }

    private static boolean isSameMusic(MusicDetail first, MusicDetail second) {
        var normalizedA = first == null ? MusicDetail.NONE : first;
        var normalizedB = second == null ? MusicDetail.NONE : second;
        return normalizedA.equals(normalizedB);
    }

    private void startCardSwitch(Traceable<MusicDetail> musicDetailTrace) {
        cardSwitching = true;
        if (coverScaleAnimator != null) {
            coverScaleAnimator.cancel();
            coverScaleAnimator = null;
        }
        var targetCoverScale = isCoverExpanded() ? 1.0f : CARD_COVER_MIN_SCALE;
        stagedCard.setVisibility(VISIBLE);
        stagedCard.setTranslationY(dp(64f));
        stagedCard.setAlpha(0.0f);
        stagedCard.setMorph(coverSpring.getValue(), textXSpring.getValue(), textYSpring.getValue());

        var activeAlbumImageView = activeCard.getAlbumImage();
        var stagedAlbumImageView = stagedCard.getAlbumImage();
        stagedAlbumImageView.setScaleX(CARD_COVER_MIN_SCALE);
        stagedAlbumImageView.setScaleY(CARD_COVER_MIN_SCALE);

        stagedCard.bind(musicDetailTrace, sideWidth);

        var outY = ObjectAnimator.ofFloat(activeCard, TRANSLATION_Y, 0.0f, -dp(64f));
        var outA = ObjectAnimator.ofFloat(activeCard, ALPHA, 1.0f, 0.0f);
        var outSx = ObjectAnimator.ofFloat(activeAlbumImageView, SCALE_X, activeAlbumImageView.getScaleX(), CARD_COVER_MIN_SCALE);
        var outSy = ObjectAnimator.ofFloat(activeAlbumImageView, SCALE_Y, activeAlbumImageView.getScaleY(), CARD_COVER_MIN_SCALE);
        var inY = ObjectAnimator.ofFloat(stagedCard, TRANSLATION_Y, dp(64f), 0.0f);
        var inA = ObjectAnimator.ofFloat(stagedCard, ALPHA, 0.0f, 1.0f);
        var inSx = ObjectAnimator.ofFloat(stagedAlbumImageView, SCALE_X, CARD_COVER_MIN_SCALE, targetCoverScale);
        var inSy = ObjectAnimator.ofFloat(stagedAlbumImageView, SCALE_Y, CARD_COVER_MIN_SCALE, targetCoverScale);

        List<ObjectAnimator> animators = List.of(outY, outA, outSx, outSy, inY, inA, inSx, inSy);
        animators.forEach(animator -> {
            animator.setInterpolator(MUSIC_SWITCH_INTERPOLATOR);
            animator.setDuration(CARD_ANIM_DURATION_MS);
        });

        var set = new AnimatorSet();
        set.playTogether(outY, outA, outSx, outSy, inY, inA, inSx, inSy);
        cardAnimator = set;
        set.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                if (cardAnimator != set) return;
                settleCardSwitch(musicDetailTrace);
            }
        });
        set.start();
    }

    private void settleCardSwitch(Traceable<MusicDetail> newTrace) {
        cardAnimator = null;
        var newDetail = newTrace == null ? null : newTrace.value();
        var oldCard = activeCard;
        oldCard.setVisibility(INVISIBLE);
        oldCard.setTranslationY(0.0f);
        oldCard.setAlpha(0.0f);
        oldCard.getAlbumImage().setScaleX(1.0f);
        oldCard.getAlbumImage().setScaleY(1.0f);
        activeCard = stagedCard;
        stagedCard = oldCard;
        activeCard.setTranslationY(0.0f);
        activeCard.setAlpha(1.0f);
        activeCard.setVisibility(VISIBLE);
        displayedDetail = newDetail;
        displayedTrace = newTrace;
        cardSwitching = false;
        stagedCard.clear();
        updateCoverScale(true);
        if (pendingSwitch != null) {
            var pending = pendingSwitch;
            pendingSwitch = null;
            var pendingDetail = pending.value();
            if (isSameMusic(displayedDetail, pendingDetail)) {
                activeCard.bind(pending, sideWidth);
                displayedDetail = pendingDetail;
                displayedTrace = pending;
            } else {
                startCardSwitch(pending);
            }
        }
        mediaControlBar.bind(displayedTrace);
    }

    private static boolean isCoverExpanded() {
        var detail = NowPlayingInfo.getInstance().getCurrentlyPlayingMusicDetail();
        if (detail == null || detail.equals(MusicDetail.NONE) || PlaybackTask.getTargetGain() == 0) {
            return false;
        }
        var status = StreamAudioPlayer.getInstance().getStatus();
        return status == StreamAudioPlayer.Status.PLAYING;
    }

    public void updateCoverScale(boolean animate) {
        if (activeCard == null) return;
        var cover = activeCard.getAlbumImage();
        var target = isCoverExpanded() ? 1.0f : CARD_COVER_MIN_SCALE;
        if (!animate) {
            cover.setScaleX(target);
            cover.setScaleY(target);
            return;
        }
        if (coverScaleAnimator != null) {
            coverScaleAnimator.cancel();
        }
        var scaleX = ObjectAnimator.ofFloat(cover, SCALE_X, target);
        var scaleY = ObjectAnimator.ofFloat(cover, SCALE_Y, target);
        scaleX.setInterpolator(MUSIC_SWITCH_INTERPOLATOR);
        scaleY.setInterpolator(MUSIC_SWITCH_INTERPOLATOR);
        scaleX.setDuration(CARD_ANIM_DURATION_MS);
        scaleY.setDuration(CARD_ANIM_DURATION_MS);
        var set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        coverScaleAnimator = set;
        set.start();
    }

    private void startProgressUpdater(MusicDetail musicDetail) {
        var token = progressUpdaterToken.incrementAndGet();
        var musicDuration = nowPlayingInfo.getMusicDuration();
        if (musicDuration == null) {
            musicDuration = Duration.ofMillis(musicDetail.getDurationMillis());
        }
        var formatter = musicDuration.toHoursPart() >= 1 ? FORMATTER_WITH_HOUR : FORMATTER_WITHOUT_HOUR;
        var currentTimeMillis = System.currentTimeMillis();
        long deadline = currentTimeMillis + musicDuration.toMillis() + 120 * 1000;
        progressUpdaterStartTime = currentTimeMillis;
        progressTextUpdateCount = -1;
        postFrameCallback(musicDetail, formatter, deadline, token);
    }

    private void postFrameCallback(MusicDetail musicDetail, DateTimeFormatter formatter, long deadline, int token) {
        Choreographer.getInstance().postFrameCallback((choreographer, frameTimeNanos) -> {
            if (progressUpdaterToken.get() != token) return;
            var card = activeCard;
            if (card == null) return;
            long currentTimeMillis = System.currentTimeMillis();
            long count = (currentTimeMillis - progressUpdaterStartTime) / 1000;
            if (count > progressTextUpdateCount) {
                progressTextUpdateCount = count;
                var playedDuration = nowPlayingInfo.getPlayedDuration();
                var playedTimeString = formatter.format(LocalTime.MIDNIGHT.plusSeconds(playedDuration.toSeconds()));
                card.getPlayedTimeText().setText(playedTimeString);
            }
            card.getProgressBar().setProgressFraction(nowPlayingInfo.getProgressRate());
            if (musicDetail.equals(nowPlayingInfo.getCurrentlyPlayingMusicDetail())
                    && nowPlayingInfo.getProgressRate() < 1 && System.currentTimeMillis() < deadline) {
                postFrameCallback(musicDetail, formatter, deadline, token);
            }
        });
    }

    public void setAudioStatus(StreamAudioPlayer.Status status) {
        if (activeCard != null && activeCard.getProgressBar() != null) {
            activeCard.getProgressBar().setIndeterminate(
                    status == StreamAudioPlayer.Status.BUFFERING
                            || status == StreamAudioPlayer.Status.RETRYING);
        }
        updateCoverScale(true);
    }

    private static boolean notAbsoluteMusicLyric() {
        return StaggeredLyricScrollView.hasDisplayableLyrics(nowPlayingInfo.getLyricLines());
    }

    public void updateLyricsVisibility() {
        if (lyricsScrollView == null || modeAnimating) return;
        applyLyricsVisibility(shouldShowLyrics());
        libraryPage.setVisibility(mode == Mode.LIBRARY ? VISIBLE : GONE);
    }

    private boolean shouldShowLyrics() {
        return mode == Mode.PLAYER && notAbsoluteMusicLyric();
    }

    private void applyLyricsVisibility(boolean show) {
        if (lyricsScrollView == null) return;
        var visibleNow = lyricsScrollView.getVisibility() == VISIBLE;
        if (show == visibleNow) return;
        if (show) {
            lyricsScrollView.setVisibility(VISIBLE);
            lyricsScrollView.reinitialize();
        } else {
            lyricsScrollView.suspendLyricFollowingAndHide();
            lyricsScrollView.setVisibility(GONE);
        }
    }

    public void refreshLyrics() {
        if (lyricsScrollView != null) {
            lyricsScrollView.refreshLinesStyle();
        }
    }

    private void buildLibraryPage(Context context) {
        libraryPage = new ScrollView(context);
        libraryPage.setScrollBarStyle(16777216);
        libraryPage.setFillViewport(true);
        libraryPage.setVisibility(GONE);

        var margin = dp(SIDE_MARGIN_DP);
        var scrollViewContainer = new LinearLayout(context);
        scrollViewContainer.setOrientation(VERTICAL);
        libraryPage.addView(scrollViewContainer, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        var transition = new LayoutTransition();
        transition.setAnimateParentHierarchy(false);
        transition.enableTransitionType(LayoutTransition.CHANGING);
        LayoutTransitionReflow.attach(transition);
        scrollViewContainer.setLayoutTransition(transition);

        int dp24 = dp(24.0F);
        var dp100 = dp(100);

        nextToPlayRow = new LinearLayout(context);
        nextToPlayRow.setOrientation(VERTICAL);
        nextToPlayRow.setVisibility(GONE);
        nextToPlayRow.setMinimumHeight(dp100);
        var nextToPlayRowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nextToPlayRowParams.setMargins(margin, dp(10), margin, 0);
        scrollViewContainer.addView(nextToPlayRow, nextToPlayRowParams);

        var nextToPlayHeader = new LinearLayout(context);
        nextToPlayHeader.setOrientation(HORIZONTAL);
        nextToPlayHeader.setGravity(Gravity.CENTER_VERTICAL);
        var nextToPlayHeaderParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp24);
        nextToPlayHeaderParams.setMargins(0, 0, 0, dp(8));
        nextToPlayRow.addView(nextToPlayHeader, nextToPlayHeaderParams);

        var nextToPlayTitle = new TextView(context);
        nextToPlayTitle.setTextColor(0xFFFFFFFF);
        nextToPlayTitle.setTextSize(12.0F);
        nextToPlayTitle.setTextStyle(1);
        nextToPlayTitle.setText(I18n.get("music_hud.text.nextToPlay"));
        nextToPlayHeader.addView(nextToPlayTitle, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        rotateNextToPlayButton = new ImageButton(context);
        rotateNextToPlayButton.setVisibility(GONE);
        rotateNextToPlayButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // An icon only, so it is named by its tooltip, as the track rows' action buttons are.
        rotateNextToPlayButton.setContentDescription(I18n.get("music_hud.button.rotateNextToPlay"));
        Tooltip.attach(rotateNextToPlayButton, I18n.get("music_hud.button.rotateNextToPlay"));
        var rotateIcon = ImageUtils.getImageFromResource("/assets/music_hud/textures/gui/icons/refresh_ccw_dot.png");
        rotateNextToPlayButton.setImageDrawable(new ScaledImageDrawable(context.getResources(), rotateIcon, dp(16f), dp(16f)));
        InsetBackgroundFactory.builder()
                .inset(0)
                .cornerRadius(dp(4f))
                .build()
                .applyBackgroundTo(rotateNextToPlayButton);
        rotateNextToPlayButton.setOnClickListener(v -> musicService.rotateNextToPlay().thenAccept(result -> {
            if (result.actionResult() == ActionResult.FAIL) {
                ToastUtil.show(I18n.get(result.message()));
            }
        }));
        var rotateButtonParams = new LinearLayout.LayoutParams(dp24, dp24);
        rotateButtonParams.setMargins(dp(8), 0, 0, 0);
        nextToPlayHeader.addView(rotateNextToPlayButton, rotateButtonParams);
        nextToPlayItem = new MusicTrackItem(context);
        nextToPlayRow.addView(nextToPlayItem, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        queueRow = new LinearLayout(context);
        queueRow.setOrientation(VERTICAL);
        queueRow.setMinimumHeight(dp100);
        var queueRowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        queueRowParams.setMargins(margin, dp(10), margin, 0);
        scrollViewContainer.addView(queueRow, queueRowParams);
        var queueTitle = new TextView(context);
        queueTitle.setGravity(Gravity.CENTER);
        queueTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        queueTitle.setTextColor(0xFFFFFFFF);
        queueTitle.setText(I18n.get("music_hud.text.playQueue"));
        queueTitle.setTextSize(12.0F);
        queueTitle.setTextStyle(1);
        queueTitle.setSingleLine();
        queueRow.addView(queueTitle, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, dp24));
        playQueueListView = new LinearLayout(context);
        playQueueListView.setOrientation(VERTICAL);
        var queueTransition = new LayoutTransition();
        queueTransition.enableTransitionType(LayoutTransition.CHANGING);
        LayoutTransitionReflow.attach(queueTransition);
        playQueueListView.setLayoutTransition(queueTransition);
        var playQueueListParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        playQueueListParams.setMargins(0, dp(8), 0, -dp(2));
        queueRow.addView(playQueueListView, playQueueListParams);

        clientIdlePlaySourceView = new LinearLayout(context);
        clientIdlePlaySourceView.setVisibility(GONE);
        clientIdlePlaySourceView.setOrientation(VERTICAL);
        var clientIdlePlaySourceViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int marginOffset = cardPadding + dp(1);
        clientIdlePlaySourceViewParams.setMargins(margin - marginOffset, 0, margin - marginOffset, 0);
        scrollViewContainer.addView(clientIdlePlaySourceView, clientIdlePlaySourceViewParams);
        var clientIdlePlaySourceViewTitle = new TextView(context);
        clientIdlePlaySourceViewTitle.setTextColor(0xFFFFFFFF);
        clientIdlePlaySourceViewTitle.setTextSize(12.0F);
        clientIdlePlaySourceViewTitle.setTextStyle(1);
        clientIdlePlaySourceViewTitle.setText(I18n.get("music_hud.text.idlePlaySources"));
        Tooltip.attach(clientIdlePlaySourceViewTitle, I18n.get("music_hud.text.idlePlaySourcesDescription"));
        var clientTitleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        clientTitleParams.setMargins(marginOffset, dp(16), marginOffset, 0);
        clientIdlePlaySourceView.addView(clientIdlePlaySourceViewTitle, clientTitleParams);
        clientIdlePlaySourceCardsList = new LinearLayout(context);
        clientIdlePlaySourceCardsList.setOrientation(VERTICAL);
        var clientCardsTransition = new LayoutTransition();
        clientCardsTransition.enableTransitionType(LayoutTransition.CHANGING);
        LayoutTransitionReflow.attach(clientCardsTransition);
        clientIdlePlaySourceCardsList.setLayoutTransition(clientCardsTransition);
        var clientCardsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        clientCardsParams.setMargins(0, dp(4), 0, 0);
        clientIdlePlaySourceView.addView(clientIdlePlaySourceCardsList, clientCardsParams);

        serverIdlePlaySourceView = new LinearLayout(context);
        serverIdlePlaySourceView.setVisibility(GONE);
        serverIdlePlaySourceView.setOrientation(VERTICAL);
        var serverIdlePlaySourceViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int serverMarginOffset = cardPadding + dp(1);
        serverIdlePlaySourceViewParams.setMargins(margin - serverMarginOffset, 0, margin - serverMarginOffset, 0);
        serverIdlePlaySourceView.setLayoutParams(serverIdlePlaySourceViewParams);
        scrollViewContainer.addView(serverIdlePlaySourceView, serverIdlePlaySourceViewParams);
        var serverIdlePlaySourceViewTitle = new TextView(context);
        serverIdlePlaySourceViewTitle.setTextColor(0xFFFFFFFF);
        serverIdlePlaySourceViewTitle.setTextSize(15.0F);
        serverIdlePlaySourceViewTitle.setText(I18n.get("music_hud.text.othersIdlePlaySources"));
        Tooltip.attach(serverIdlePlaySourceViewTitle, I18n.get("music_hud.text.idlePlaySourcesDescription"));
        var serverTitleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        serverTitleParams.setMargins(serverMarginOffset, dp(16), serverMarginOffset, 0);
        serverIdlePlaySourceView.addView(serverIdlePlaySourceViewTitle, serverTitleParams);
        serverIdlePlaySourceCardsList = new LinearLayout(context);
        serverIdlePlaySourceCardsList.setOrientation(VERTICAL);
        var serverCardsTransition = new LayoutTransition();
        serverCardsTransition.enableTransitionType(LayoutTransition.CHANGING);
        LayoutTransitionReflow.attach(serverCardsTransition);
        serverIdlePlaySourceCardsList.setLayoutTransition(serverCardsTransition);
        var serverCardsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        serverCardsParams.setMargins(0, dp(4), 0, 0);
        serverIdlePlaySourceView.addView(serverIdlePlaySourceCardsList, serverCardsParams);
    }

    private void refreshLibrary() {
        if (playQueueListView == null) return;
        playQueueListView.removeAllViews();
        idlePlaySourceCardMap.clear();
        clientIdlePlaySourceCardsList.removeAllViews();
        serverIdlePlaySourceCardsList.removeAllViews();
        localPlayer = Minecraft.getInstance().player;
        clientIdlePlaySources.forEach(idlePlaySource -> {
            if (!idlePlaySourceCardMap.containsKey(CardKey.of(true, idlePlaySource))) {
                addIdlePlaySourceTo(idlePlaySource, clientIdlePlaySourceCardsList, true);
            }
        });
        serverIdlePlaySources.forEach(idlePlaySource -> {
            if (localPlayer != null
                    && !idlePlaySource.getPusherInfo().playerUUID().equals(localPlayer.getUUID())
                    && !idlePlaySourceCardMap.containsKey(CardKey.of(false, idlePlaySource))) {
                addIdlePlaySourceTo(idlePlaySource, serverIdlePlaySourceCardsList, false);
            }
        });
        checkIdlePlaySources(clientIdlePlaySources, clientIdlePlaySourceView);
        checkIdlePlaySources(serverIdlePlaySources, serverIdlePlaySourceView);
        var queue = musicService.getMusicQueue();
        checkQueueVisibility(queue);
        for (var item : List.copyOf(queue)) {
            addMusicQueueItem(item, playQueueListView);
        }
    }

    private static boolean hasSourceWithKey(Set<IdlePlaySource> sources, IdlePlaySource idlePlaySource) {
        return sources.stream().anyMatch(source ->
                source.getId() == idlePlaySource.getId() && source.getType() == idlePlaySource.getType());
    }

    private void addIdlePlaySourceTo(IdlePlaySource idlePlaySource, ViewGroup targetView, boolean local) {
        var key = CardKey.of(local, idlePlaySource);
        var musicCollection = idlePlaySource.getMusicCollection();
        if (MusicCollections.isUsable(musicCollection)) {
            addInternal(idlePlaySource, musicCollection, targetView, key);
            return;
        }
        loadIdlePlaySourceCard(idlePlaySource, targetView, key, IDLE_SOURCE_LOAD_ATTEMPTS);
    }

    private void loadIdlePlaySourceCard(IdlePlaySource idlePlaySource, ViewGroup targetView, CardKey key, int attemptsLeft) {
        musicService.loadMusicCollectionDetail(idlePlaySource.getId(), idlePlaySource.getType())
                .whenComplete((collection, throwable) -> {
                    if (throwable == null && MusicCollections.isUsable(collection)) {
                        MuiModApi.postToUiThread(() -> addInternal(idlePlaySource, collection, targetView, key));
                        return;
                    }
                    if (attemptsLeft > 0) {
                        // retry after a short pause on the background executor
                        MusicHud.EXECUTOR.execute(() -> {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                            loadIdlePlaySourceCard(idlePlaySource, targetView, key, attemptsLeft - 1);
                        });
                        return;
                    }
                    LOGGER.warn("Failed to load idle play source card {} ({})", idlePlaySource.getType().getSimpleName(), idlePlaySource.getId(), throwable);
                });
    }

    private void addInternal(IdlePlaySource idlePlaySource, MusicCollection musicCollection, ViewGroup targetView, CardKey key) {
        // A detail load can finish after its source was removed or after its card was added.
        if (idlePlaySourceCardMap.containsKey(key)
                || !hasSourceWithKey(key.local() ? clientIdlePlaySources : serverIdlePlaySources, idlePlaySource)) {
            return;
        }
        var child = new MusicCollectionCard(getContext(), musicCollection, idlePlaySource.getPusherInfo(), dp(58.0F));
        child.setImageCornerRadius(dp(4));
        child.setBackgroundPadding(cardPadding);
        child.setOrientation(HORIZONTAL);
        targetView.addView(child, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        idlePlaySourceCardMap.put(key, child);
    }

    private void checkQueueVisibility(Queue<QueueItem> queue) {
        if (queue.isEmpty()) {
            queueRow.setVisibility(GONE);
            checkNextToPlay(NowPlayingInfo.getInstance().getNextToPlayMusic());
        } else {
            queueRow.setVisibility(VISIBLE);
            var peek = queue.peek();
            checkNextToPlay(peek == null ? Traceable.of(MusicDetail.NONE) : peek.musicDetail());
        }
    }

    private void checkIdlePlaySources(Set<IdlePlaySource> idlePlaySources, View targetView) {
        var visibility = idlePlaySources.isEmpty() ? GONE : VISIBLE;
        if (targetView.getVisibility() != visibility) {
            // Read again when the post runs, since the sources may change before it does.
            targetView.post(() -> targetView.setVisibility(idlePlaySources.isEmpty() ? GONE : VISIBLE));
        }
        checkQueueVisibility(musicService.getMusicQueue());
    }

    private void checkNextToPlay(Traceable<MusicDetail> nextIdle) {
        var musicQueue = musicService.getMusicQueue();
        var hasIdlePlaySources = !musicService.getIdlePlaySourceState().local().getSources().isEmpty()
                || !musicService.getIdlePlaySourceState().external().getSources().isEmpty();
        var next = hasIdlePlaySources && nextIdle != null ? nextIdle.value() : null;
        var show = musicQueue.isEmpty() && next != null && !next.equals(MusicDetail.NONE);
        applyNextToPlay(show, show ? nextIdle : null);
    }

    private void applyNextToPlay(boolean show, Traceable<MusicDetail> nextIdle) {
        if (!show) {
            pendingNextToPlay = null;
            cancelNextToPlayAnimation();
            nextToPlayRow.setVisibility(GONE);
            resetNextToPlayItemVisual();
            return;
        }
        if (nextToPlayAnimator != null) {
            pendingNextToPlay = nextIdle;
            return;
        }
        var itemShown = nextToPlayRow.getVisibility() == VISIBLE;
        nextToPlayRow.setVisibility(VISIBLE);
        if (itemShown && Objects.equals(nextToPlayItem.getMusicTrace(), nextIdle)) {
            updateNextToPlayRotateButton(nextIdle);
            return;
        }
        if (!itemShown) {
            nextToPlayRow.setVisibility(VISIBLE);
            nextToPlayItem.bindData(nextIdle);
            resetNextToPlayItemVisual();
            updateNextToPlayRotateButton(nextIdle);
            return;
        }
        startNextToPlaySwitch(nextIdle);
    }

    private void startNextToPlaySwitch(Traceable<MusicDetail> target) {
        pendingNextToPlay = null;
        var outAlpha = ObjectAnimator.ofFloat(nextToPlayItem, ALPHA, nextToPlayItem.getAlpha(), 0.0f);
        var outScaleX = ObjectAnimator.ofFloat(nextToPlayItem, SCALE_X, nextToPlayItem.getScaleX(), NEXT_TO_PLAY_MIN_SCALE);
        var outScaleY = ObjectAnimator.ofFloat(nextToPlayItem, SCALE_Y, nextToPlayItem.getScaleY(), NEXT_TO_PLAY_MIN_SCALE);
        var outSet = new AnimatorSet();
        outSet.playTogether(outAlpha, outScaleX, outScaleY);
        outSet.setDuration(NEXT_TO_PLAY_ANIM_DURATION_MS);
        outSet.setInterpolator(NEXT_TO_PLAY_INTERPOLATOR);
        nextToPlayAnimator = outSet;
        outSet.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                if (nextToPlayAnimator != outSet) return;
                var bindTarget = target;
                if (pendingNextToPlay != null) {
                    bindTarget = pendingNextToPlay;
                    pendingNextToPlay = null;
                }
                nextToPlayItem.clearData();
                nextToPlayItem.bindData(bindTarget);
                updateNextToPlayRotateButton(bindTarget);
                SidebarView.this.post(SidebarView.this::startNextToPlayEnter);
            }
        });
        outSet.start();
    }

    private void startNextToPlayEnter() {
        nextToPlayItem.setAlpha(0.0f);
        nextToPlayItem.setScaleX(NEXT_TO_PLAY_MIN_SCALE);
        nextToPlayItem.setScaleY(NEXT_TO_PLAY_MIN_SCALE);
        var inAlpha = ObjectAnimator.ofFloat(nextToPlayItem, ALPHA, 0.0f, 1.0f);
        var inScaleX = ObjectAnimator.ofFloat(nextToPlayItem, SCALE_X, NEXT_TO_PLAY_MIN_SCALE, 1.0f);
        var inScaleY = ObjectAnimator.ofFloat(nextToPlayItem, SCALE_Y, NEXT_TO_PLAY_MIN_SCALE, 1.0f);
        var inSet = new AnimatorSet();
        inSet.playTogether(inAlpha, inScaleX, inScaleY);
        inSet.setDuration(NEXT_TO_PLAY_ANIM_DURATION_MS);
        inSet.setInterpolator(NEXT_TO_PLAY_INTERPOLATOR);
        nextToPlayAnimator = inSet;
        inSet.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                if (nextToPlayAnimator != inSet) return;
                nextToPlayAnimator = null;
                resetNextToPlayItemVisual();
                if (pendingNextToPlay != null) {
                    var pending = pendingNextToPlay;
                    pendingNextToPlay = null;
                    applyNextToPlay(true, pending);
                }
            }
        });
        inSet.start();
    }

    private void cancelNextToPlayAnimation() {
        if (nextToPlayAnimator == null) return;
        var running = nextToPlayAnimator;
        nextToPlayAnimator = null;
        running.cancel();
    }

    private void resetNextToPlayItemVisual() {
        nextToPlayItem.setAlpha(1.0f);
        nextToPlayItem.setScaleX(1.0f);
        nextToPlayItem.setScaleY(1.0f);
    }

    private void updateNextToPlayRotateButton(Traceable<MusicDetail> nextIdle) {
        var next = nextIdle == null ? null : nextIdle.value();
        rotateNextToPlayButton.setVisibility(
                next != null && isLocalPlayer(next.getPusherInfo().playerUUID()) ? VISIBLE : GONE);
    }

    public void updateNextToPlay(Traceable<MusicDetail> nextIdle) {
        MuiModApi.postToUiThread(() -> checkNextToPlay(nextIdle));
    }

    private static boolean isLocalPlayer(UUID playerUUID) {
        var player = Minecraft.getInstance().player;
        return player != null && player.getUUID().equals(playerUUID);
    }

    private void addMusicQueueItem(QueueItem item, LinearLayout playQueueView) {
        var musicTrace = item.musicDetail();
        var musicDetail = musicTrace.value();
        var musicListItem = new MusicTrackItem(getContext());
        musicListItem.bindData(musicTrace);
        var player = Minecraft.getInstance().player;
        if (player != null && musicDetail.getPusherInfo().playerUUID().equals(player.getUUID())) {
            musicListItem.addActionButton("/assets/music_hud/textures/gui/icons/trash_2.png",
                    I18n.get("music_hud.button.remove"),
                    v -> musicService.sendRemoveMusicFromQueue(item));
        }
        var layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, dp(10));
        playQueueView.addView(musicListItem, layoutParams);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return true;
    }

    private void registerLibraryListeners() {
        if (localAddRegister != null) return;
        localAddRegister = musicService.getIdlePlaySourceState().local().onAdd(localAddListener);
        localRemoveRegister = musicService.getIdlePlaySourceState().local().onRemove(localRemoveListener);
        serverAddRegister = musicService.getIdlePlaySourceState().external().onAdd(serverAddListener);
        serverRemoveRegister = musicService.getIdlePlaySourceState().external().onRemove(serverRemoveListener);
        musicQueuePushListener = item -> MuiModApi.postToUiThread(() -> {
            checkQueueVisibility(musicService.getMusicQueue());
            addMusicQueueItem(item, playQueueListView);
        });
        musicQueueRemoveListener = (removeIndex, item) -> MuiModApi.postToUiThread(() -> {
            checkQueueVisibility(musicService.getMusicQueue());
            if (removeIndex >= 0 && removeIndex < playQueueListView.getChildCount()) {
                playQueueListView.removeViewAt(removeIndex);
            }
        });
        musicService.getMusicQueuePushListeners().add(musicQueuePushListener);
        musicService.getMusicQueueRemoveListeners().add(musicQueueRemoveListener);
    }

    private void unregisterLibraryListeners() {
        if (localAddRegister != null) {
            localAddRegister.unregister();
            localAddRegister = null;
        }
        if (localRemoveRegister != null) {
            localRemoveRegister.unregister();
            localRemoveRegister = null;
        }
        if (serverAddRegister != null) {
            serverAddRegister.unregister();
            serverAddRegister = null;
        }
        if (serverRemoveRegister != null) {
            serverRemoveRegister.unregister();
            serverRemoveRegister = null;
        }
        if (musicQueuePushListener != null) {
            musicService.getMusicQueuePushListeners().remove(musicQueuePushListener);
            musicQueuePushListener = null;
        }
        if (musicQueueRemoveListener != null) {
            musicService.getMusicQueueRemoveListeners().remove(musicQueueRemoveListener);
            musicQueueRemoveListener = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerLibraryListeners();
        if (!audioListenerRegistered) {
            StreamAudioPlayer.getInstance().getStatusChangeListener().add(statusListener);
            audioListenerRegistered = true;
        }
        setAudioStatus(StreamAudioPlayer.getInstance().getStatus());
        updateProgressUpdaterForMode();
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterLibraryListeners();
        stopMorphLoop();
        cancelHeaderAnimator();
        snapMorphTo(targetProgress());
        if (lowerViewport != null) {
            lowerViewport.settle(mode == Mode.LIBRARY);
        }
        setContentTransitionsEnabled(true);
        if (audioListenerRegistered) {
            StreamAudioPlayer.getInstance().getStatusChangeListener().remove(statusListener);
            audioListenerRegistered = false;
        }
        cancelNextToPlayAnimation();
        if (cardAnimator != null) {
            cardAnimator.cancel();
            cardAnimator = null;
        }
        if (coverScaleAnimator != null) {
            coverScaleAnimator.cancel();
            coverScaleAnimator = null;
        }
        cardSwitching = false;
        pendingSwitch = null;
        pendingPlayerGone = false;
        progressUpdaterToken.incrementAndGet();
        super.onDetachedFromWindow();
    }

    public void refresh() {
        refreshLibrary();
        updateCoverScale(true);
        refreshLyrics();
        updateLyricsVisibility();
    }

    private static float morphResponse(float base) {
        return base * MORPH_TIME_SCALE;
    }

    public boolean isVisible() {
        return visible;
    }

    public Mode getMode() {
        return mode;
    }
}
