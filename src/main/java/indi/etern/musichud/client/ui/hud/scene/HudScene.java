/*
 * Draws the music HUD each frame by copying the presenter's model into a fixed set of renderers
 * and painting them back to front. A single lazily built instance wires the presenter's lyric sink
 * to the lyric renderer, builds the base style from the client config and derives a layout from
 * it. A self-removing tick hook precompiles render pipelines. Config changes take effect only when
 * `updateLayoutFromConfig` is followed by `refreshStyle`, because the layout and every renderer
 * style are derived from `baseHudStyle`. Style, data and layout fields are volatile and are
 * replaced whole, so a frame reads each one into a local first.
 */
package indi.etern.musichud.client.ui.hud.scene;

import com.mojang.blaze3d.platform.Window;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.RuntimeFlags;
import indi.etern.musichud.client.interfaces.IClientEventService;
import indi.etern.musichud.client.ui.hud.metadata.ProgressBarData;
import indi.etern.musichud.client.ui.hud.metadata.SceneRenderData;
import indi.etern.musichud.client.ui.hud.presentation.BackgroundState;
import indi.etern.musichud.client.ui.hud.presentation.HudLayouts;
import indi.etern.musichud.client.ui.hud.presentation.HudPresentationModel;
import indi.etern.musichud.client.ui.hud.presentation.HudPresenter;
import indi.etern.musichud.client.ui.hud.renderer.AlbumImageRenderer;
import indi.etern.musichud.client.ui.hud.renderer.BackgroundRenderer;
import indi.etern.musichud.client.ui.hud.renderer.BackgroundTarget;
import indi.etern.musichud.client.ui.hud.renderer.PlayerHeadRenderer;
import indi.etern.musichud.client.ui.hud.renderer.PlayingStatusRenderer;
import indi.etern.musichud.client.ui.hud.renderer.ProgressRenderer;
import indi.etern.musichud.client.ui.hud.renderer.ScrollingLyricLineRenderer;
import indi.etern.musichud.client.ui.hud.renderer.TextRenderer;
import indi.etern.musichud.client.ui.hud.renderer.debug.HudLayoutDebugRenderer;
import indi.etern.musichud.client.ui.render.HorizontalAlign;
import indi.etern.musichud.client.ui.render.RenderRuntime;
import indi.etern.musichud.client.ui.render.RenderScene;
import indi.etern.musichud.client.ui.render.SceneRenderContext;
import indi.etern.musichud.client.ui.render.SceneStyle;
import indi.etern.musichud.client.ui.render.VerticalAlign;
import indi.etern.musichud.client.ui.screen.MusicHudScreen;
import indi.etern.musichud.interfaces.ClientConfig;
import indi.etern.musichud.interfaces.Unregister;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.Logger;

public final class HudScene implements RenderScene {
    private static final ClientConfig clientConfig = ClientConfig.getInstance();
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile HudScene INSTANCE;
    private final HudPresenter presenter;
    private final BackgroundRenderer BACKGROUND_RENDERER;
    private final AlbumImageRenderer IMAGE_RENDERER;
    private final PlayerHeadRenderer PLAYER_HEAD_RENDERER;
    private final PlayingStatusRenderer PLAYING_STATUS_RENDERER;
    private final ProgressRenderer PROGRESS_RENDERER;
    private final TextRenderer TITLE_RENDERER;
    private final TextRenderer ARTISTS_AND_ALBUM_RENDERER;
    private final TextRenderer PLAY_TIME_RENDERER;
    private final ScrollingLyricLineRenderer LYRICS_LINE_RENDERER;
    private final HudLayoutDebugRenderer HUD_LAYOUT_DEBUG_RENDERER;
    /**
     * Built from config, then mutated in place every frame to carry the model's alpha; a
     * replacement through the setter reaches the renderers only after refreshStyle runs.
     */
    @Getter
    @Setter
    private volatile SceneStyle baseHudStyle;
    /**
     * Created on the first refreshStyle and only restyled afterwards, so the shared background
     * transition attached to it is kept across restyles.
     */
    private volatile SceneRenderData hudBaseData;
    private volatile SceneRenderData imageDisplayData;
    /**
     * Replaced only by a fully arranged layout in refreshStyle; until the first successful refresh
     * it is null and per-frame arranging is skipped.
     */
    private volatile HudLayouts layout;
    private Logger logger;
    /**
     * Compared by identity, so the head renderer is reconfigured only when the model hands over a
     * different supplier object.
     */
    private Supplier<String> appliedSkinSupplier;
    /**
     * Starting at -1 makes the first frame push the audio status unless the model's revision is
     * itself -1.
     */
    private int appliedStatusRevision = -1;
    /**
     * Set while the HUD is hidden, so the cover state is released once per hidden stretch rather
     * than every frame.
     */
    private boolean backgroundPaused;

    private HudScene() {
        this.presenter = HudPresenter.getInstance();
        this.BACKGROUND_RENDERER = new BackgroundRenderer(BackgroundTarget.HUD);
        this.IMAGE_RENDERER = new AlbumImageRenderer();
        this.PLAYER_HEAD_RENDERER = new PlayerHeadRenderer();
        this.PLAYING_STATUS_RENDERER = new PlayingStatusRenderer();
        this.PROGRESS_RENDERER = new ProgressRenderer();
        this.TITLE_RENDERER = new TextRenderer();
        this.ARTISTS_AND_ALBUM_RENDERER = new TextRenderer();
        this.PLAY_TIME_RENDERER = new TextRenderer();
        this.LYRICS_LINE_RENDERER = new ScrollingLyricLineRenderer();
        this.HUD_LAYOUT_DEBUG_RENDERER = new HudLayoutDebugRenderer();
        // Lyric lines arrive through this sink from the presenter rather than through the
        // per-frame model copy in updateFrameState.
        presenter.setLyricSink(new HudPresenter.LyricSink() {
            @Override
            public void submit(ScrollingLyricLineRenderer.Line line1,
                               ScrollingLyricLineRenderer.Line line2) {
                LYRICS_LINE_RENDERER.setLines(line1, line2, true);
            }

            @Override
            public void clear() {
                LYRICS_LINE_RENDERER.clear();
            }
        });
        // The style must exist first, since refreshStyle returns early while baseHudStyle is null.
        updateLayoutFromConfig();
        refreshStyle();
        registerPipelinePrecompile();
    }

    private void registerPipelinePrecompile() {
        try {
            // The tick hook unregisters itself once pipeline precompilation has settled.
            final Unregister[] handle = new Unregister[1];
            handle[0] = IClientEventService.getInstance().registerClientTickPost(() -> {
                RenderRuntime runtime = RenderRuntime.getInstance();
                runtime.precompileScenePipelines();
                if (runtime.isPipelinePrecompileSettled() && handle[0] != null) {
                    handle[0].unregister();
                }
            });
        } catch (RuntimeException failure) {
            // A registration failure is only logged, so the scene still works without
            // precompilation.
            logger().debug("While registering the scene pipeline precompile hook", failure);
        }
    }

    /**
     * Double-checked locking: the unsynchronized read covers the common case, and the second check
     * stops two threads from both constructing.
     */
    public static HudScene getInstance() {
        if (INSTANCE == null) {
            synchronized (HudScene.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HudScene();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void render(SceneRenderContext context) {
        try {
            updateFrameState();
            // Alpha at or below 0.0001 counts as hidden. The cover state is released once per
            // hidden stretch, and the flag stops a repeat release on every hidden frame.
            // Only the main screen (Modern UI's) occludes it; without Modern UI it is not loaded.
            if ((RuntimeFlags.isClientUiAvailable() && MusicHudScreen.isHudOccluded())
                    || presenter.getModel().getHudAlpha() <= 0.0001f) {
                if (!backgroundPaused) {
                    backgroundPaused = true;
                    BACKGROUND_RENDERER.releaseCoverState();
                }
                return;
            }
            backgroundPaused = false;
            drawFrame(context);
        } catch (Exception e) {
            logger().error("While rendering HUD frame", e);
        }
    }

    /**
     * Text is set before each update call, and the layout is arranged only after the renderers
     * update, because arranging reads head and status visibility and the measured play-time width.
     */
    private void updateFrameState() {
        presenter.updateFrame();
        HudPresentationModel model = presenter.getModel();
        SceneStyle baseStyle = baseHudStyle;
        if (baseStyle != null) {
            // The base style object is the same one given to the background data in refreshStyle,
            // so the fade reaches the background without reconfiguring it.
            baseStyle.setAlpha(model.getHudAlpha());
        }
        TITLE_RENDERER.setText(model.getTitle());
        ARTISTS_AND_ALBUM_RENDERER.setText(model.getArtistsAndAlbum());
        PLAY_TIME_RENDERER.setText(model.getPlayTime());
        Supplier<String> skinSupplier = model.getPlayerSkinSupplier();
        if (skinSupplier != appliedSkinSupplier) {
            PLAYER_HEAD_RENDERER.setPlayerSkinSupplier(skinSupplier);
            appliedSkinSupplier = skinSupplier;
        }
        if (appliedStatusRevision != model.getStatusRevision()) {
            PLAYING_STATUS_RENDERER.updateStatus(model.getAudioStatus());
            appliedStatusRevision = model.getStatusRevision();
        }
        TITLE_RENDERER.update();
        ARTISTS_AND_ALBUM_RENDERER.update();
        PLAY_TIME_RENDERER.update();
        PLAYER_HEAD_RENDERER.update();
        LYRICS_LINE_RENDERER.update();
        HudLayouts currentLayout = layout;
        if (currentLayout != null) {
            // The play time is measured at the info text size so arrange can reserve exactly that
            // width on the right.
            float playTimeWidth = PLAY_TIME_RENDERER.measureDisplayWidth(
                    currentLayout.getInfoTextSize());
            currentLayout.arrange(PLAYER_HEAD_RENDERER.isVisible(),
                    PLAYING_STATUS_RENDERER.isVisible(), playTimeWidth);
        }
        updateArtworkSourceSize();
    }

    private void updateArtworkSourceSize() {
        SceneRenderData data = imageDisplayData;
        if (data == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        Window window = minecraft.getWindow();
        if (window == null) {
            return;
        }
        SceneStyle style = data.getHudStyle();
        if (style == null) {
            return;
        }
        // The long edge is converted to physical pixels and rounded up, e.g. a 100 by 60 image
        // style at GUI scale 2 gives ceil(200) = 200 as the source size.
        int longEdge = (int) Math.ceil(
                Math.max(style.getWidth(), style.getHeight()) * window.getGuiScale());
        presenter.setSourceSize(longEdge);
    }

    /**
     * Order is paint order: the background goes first and each later renderer draws over it, with
     * the layout debug boxes on top when enabled.
     */
    private void drawFrame(SceneRenderContext context) {
        BACKGROUND_RENDERER.render(context);
        IMAGE_RENDERER.render(context);
        PLAYER_HEAD_RENDERER.render(context);
        PLAYING_STATUS_RENDERER.render(context);
        PROGRESS_RENDERER.render(context);
        TITLE_RENDERER.render(context);
        LYRICS_LINE_RENDERER.render(context);
        ARTISTS_AND_ALBUM_RENDERER.render(context);
        PLAY_TIME_RENDERER.render(context);
        if (clientConfig.getShowHudLayoutBoxes()) {
            HUD_LAYOUT_DEBUG_RENDERER.render(context);
        }
    }

    /**
     * An unknown position name makes valueOf throw; the error is logged and baseHudStyle keeps its
     * previous value.
     */
    public void updateLayoutFromConfig() {
        try {
            baseHudStyle = new SceneStyle(
                    clientConfig.getHudOffsetX(),
                    clientConfig.getHudOffsetY(),
                    clientConfig.getHudWidth(),
                    clientConfig.getHudHeight(),
                    clientConfig.getHudCornerRadius(),
                    HorizontalAlign.valueOf(clientConfig.getHudHorizontalPosition()),
                    VerticalAlign.valueOf(clientConfig.getHudVerticalPosition()));
        } catch (Exception e) {
            logger().error("While configure HUD layout from config", e);
        }
    }

    public void refreshStyle() {
        try {
            SceneStyle base = baseHudStyle;
            if (base == null) {
                return;
            }
            // All sub-styles are derived from the base style; anything thrown here leaves the
            // previous layout in place.
            HudLayouts newLayout = HudLayouts.create(base);
            HUD_LAYOUT_DEBUG_RENDERER.configure(newLayout);
            // The base data must be configured before the image data, because the image data takes
            // hudBaseData as its fallback when it is first created.
            configureBaseRenderer(base);
            configureImageRenderer(newLayout.getImageStyle());
            configureProgressRenderer(newLayout.getProgressStyle());
            PLAYING_STATUS_RENDERER.configure(newLayout.getStatusStyle());
            // Status is forced visible before arrange reads that visibility below.
            PLAYING_STATUS_RENDERER.setVisibility(true);
            PLAYER_HEAD_RENDERER.configure(newLayout.getHeadStyle());
            TITLE_RENDERER.configure(newLayout.getTitleStyle(), -1,
                    TextRenderer.Position.LEFT);
            LYRICS_LINE_RENDERER.setHudStyle(newLayout.getLyricsStyle());
            LYRICS_LINE_RENDERER.setLine1Height(newLayout.getLyricsSize());
            LYRICS_LINE_RENDERER.setLine2Height(newLayout.getSubLyricsSize());
            // The interval is truncated to whole units, e.g. 4.7 becomes 4.
            LYRICS_LINE_RENDERER.setLineSpacing((int) newLayout.getContentInterval());
            // The title is given -1 while both info lines share one colour value; the play time is
            // right-aligned opposite the left-aligned artist line.
            ARTISTS_AND_ALBUM_RENDERER.configure(newLayout.getArtistsStyle(), 0x55FFFFFF,
                    TextRenderer.Position.LEFT);
            PLAY_TIME_RENDERER.configure(newLayout.getPlayTimeStyle(), 0x55FFFFFF,
                    TextRenderer.Position.RIGHT);
            // The new layout is arranged with the current visibilities and play-time width before
            // it is published, so updateFrameState never reads an unarranged layout.
            newLayout.arrange(PLAYER_HEAD_RENDERER.isVisible(),
                    PLAYING_STATUS_RENDERER.isVisible(),
                    PLAY_TIME_RENDERER.measureDisplayWidth(newLayout.getInfoTextSize()));
            layout = newLayout;
        } catch (Exception e) {
            logger().error("While refresh HUD style", e);
        }
    }

    private void configureProgressRenderer(SceneStyle hudStyle) {
        // The fifth argument scales with the bar style's height, e.g. a height of 2 gives 12.
        PROGRESS_RENDERER.setProgressData(new ProgressBarData(
                hudStyle,
                0x00000000,
                0x48FFFFFF,
                0x2AFFFFFF,
                hudStyle.getHeight() * 6.0F,
                2.0F, 0.01F));
    }

    private void configureBaseRenderer(SceneStyle hudStyle) {
        // Only the first call creates the data and attaches the background transition obtained
        // from BackgroundState; later calls swap the style and keep that transition.
        if (hudBaseData == null) {
            hudBaseData = new SceneRenderData(hudStyle);
            // Reuse the shared background transition.
            hudBaseData.setTransitionableBackground(
                    BackgroundState.getInstance().getTransition());
        } else {
            hudBaseData.setHudStyle(hudStyle);
        }
        BACKGROUND_RENDERER.configure(hudBaseData);
    }

    private void configureImageRenderer(SceneStyle imageHudStyle) {
        // The fallback link is set only when the data is first created, so it points at whatever
        // hudBaseData was at that moment.
        if (imageDisplayData == null) {
            imageDisplayData = new SceneRenderData(imageHudStyle);
            imageDisplayData.setFallback(hudBaseData);
        } else {
            imageDisplayData.setHudStyle(imageHudStyle);
        }
        IMAGE_RENDERER.configure(imageDisplayData);
    }

    /**
     * The logger is fetched on first use, so any path that logs gets one without the constructor
     * acquiring it.
     */
    private Logger logger() {
        if (logger == null) {
            logger = MusicHud.getLogger(HudScene.class);
        }
        return logger;
    }
}
