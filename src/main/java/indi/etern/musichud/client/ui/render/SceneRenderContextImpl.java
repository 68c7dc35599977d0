/*
 * Serves one scene frame at a time. renderFrame sets the graphics only for the duration of
 * scene.render. Each submit finds the element's posed box from its SceneStyle and picks or creates
 * a render target for that layer's n-th submission of the frame. It queues the pipeline pass only
 * when needsPass reports that something may have changed, then blits the target into the GUI.
 * Targets live across frames in per-layer lists and stay registered with the texture manager under
 * stable ids, while the per-frame submission counts are cleared when each frame ends.
 */
package indi.etern.musichud.client.ui.render;

import com.mojang.blaze3d.platform.Window;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.gpu.SceneDraw;
import indi.etern.musichud.client.ui.render.gpu.SceneGpuContext;
import indi.etern.musichud.client.ui.render.gpu.SceneGpuTexture;
import indi.etern.musichud.client.ui.render.gpu.SceneRetirement;
import indi.etern.musichud.client.ui.render.gpu.SceneSamplerBinding;
import indi.etern.musichud.client.ui.render.gpu.SceneTextureFormat;
import indi.etern.musichud.client.ui.render.gpu.SceneUniformBinding;
import indi.etern.musichud.client.ui.render.gpu.blaze3d.SceneTextureAdapters;
import indi.etern.musichud.client.ui.render.pipeline.ScenePipeline;
import indi.etern.musichud.client.ui.render.pipeline.SceneRenderPipelines;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureSetup;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;
import indi.etern.musichud.client.utils.ui.UniformDataUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * Draws a scene's elements. Each element is rendered by its pipeline into a target of its own that
 * covers the element's on-screen box, and the GUI blits that target in the element's place, so
 * elements keep their order, strata and scissor among the rest of the GUI. The element's pass is
 * queued as deferred backdrop work: it then runs after the backdrop work queued before it in the
 * same frame (the fluid background samples what that produces) and before the GUI draw samples
 * the element's target.
 */
final class SceneRenderContextImpl implements SceneRenderContext {
    private static final Logger LOGGER = MusicHud.getLogger(SceneRenderContextImpl.class);
    /**
     * This id counter is shared by every instance and only grows, so each new target slot gets a
     * distinct path.
     */
    private static int nextTextureId;

    /** Targets per layer, by the order of the layer's submissions within a frame. */
    private final Map<RenderLayer, List<ElementTarget>> targets = new IdentityHashMap<>();
    /**
     * Counts each layer's submissions in the current frame. target() uses the count as the index
     * into that layer's target list, and renderFrame clears it so the count restarts at zero every
     * frame.
     */
    private final Map<RenderLayer, Integer> submittedThisFrame = new IdentityHashMap<>();
    @Nullable
    private SceneGraphics graphics;

    void renderFrame(SceneGraphics graphics, RenderScene scene) {
        RenderRuntime runtime = RenderRuntime.getInstance();
        // A GPU context retired for changed options is dropped between frames, never mid-scene.
        runtime.processPendingGpuRecreate();
        // graphics is non-null only inside this try block. submit and graphics() check this to
        // reject calls made outside a frame.
        this.graphics = graphics;
        try {
            scene.render(this);
        } finally {
            this.graphics = null;
            submittedThisFrame.clear();
            // The scene's text was all built within this frame.
            RenderStats.endTextFrame();
        }
    }

    @Override
    public void submit(RenderLayer owner, SceneElementRenderState state) {
        SceneGraphics current = graphics;
        if (current == null) {
            throw new IllegalStateException("Scene elements are submitted only while a scene frame renders");
        }
        SceneStyle style = styleOf(state);
        // The pose may be the graphics' live stack, which has moved on when the deferred pass runs.
        Matrix3x2f pose = new Matrix3x2f(state.pose());
        // Passing null gives the centre without any context pose. The element's own pose is
        // applied once, in getBounds below.
        SceneStyle.AbsolutePosition center = style.calcAbsoluteCenterPosition(null);
        float left = center.x() - style.getWidth() / 2f;
        float top = center.y() - style.getHeight() / 2f;
        // The box is the screen rectangle that encloses the style's rectangle after the pose. A
        // null box ends the submission with nothing queued and nothing blitted.
        ScreenRectangle box = UniformDataUtils.getBounds(left, top, left + style.getWidth(), top + style.getHeight(), pose);
        if (box == null) {
            return;
        }
        int scale = guiScale();
        // The target's pixel size is the GUI-unit box times the integer GUI scale. For example, a
        // 100×20 box at scale 3 gets a 300×60 target.
        int pixelWidth = box.width() * scale;
        int pixelHeight = box.height() * scale;
        SceneGpuContext gpu;
        ElementTarget target;
        try {
            gpu = RenderRuntime.getInstance().gpu();
            target = target(gpu, owner, pixelWidth, pixelHeight);
        } catch (RuntimeException failure) {
            // One element without a target should not end the rest of the scene.
            LOGGER.debug("No target for scene element {}", state.pipeline().name(), failure);
            return;
        }
        // needsPass is called on every submission, even when the pass is skipped, because it
        // stores the box, pose and pipeline for the next comparison.
        if (target.needsPass(box, pose, state)) {
            // The inverse is written into a new matrix, so pose itself, which needsPass has just
            // stored, stays unchanged.
            ElementPlacement placement = new ElementPlacement(box, pose.invert(new Matrix3x2f()), scale);
            SceneDraw draw = new SceneDraw(target.texture, state.pipeline(),
                    samplers(state.textureSetup()), uniforms(state, placement));
            // The draw goes into the backdrop queue instead of running here. The blit below only
            // records a texture reference, and the target's pixels are filled before the GUI draw
            // reads them.
            gpu.deferBackdrop(() -> gpu.draw(draw));
        }
        // The box is already posed, so the blit must not be posed again.
        current.pose().pushMatrix().identity();
        try {
            // The texture size and the source size both equal the pixel size, with u and v at 0,
            // so the whole target is stretched over the box in GUI units.
            current.blitTextured(target.id.toString(), box.left(), box.top(), 0, 0, box.width(), box.height(),
                    pixelWidth, pixelHeight, pixelWidth, pixelHeight, -1);
        } finally {
            current.pose().popMatrix();
        }
    }

    /** The graphics' live pose, so elements follow whatever transform the scene is drawn under. */
    @Override
    public Matrix3x2f currentPose() {
        SceneGraphics current = graphics;
        // Outside a frame a fresh identity matrix is returned, so callers still get a pose they
        // can use.
        return current == null ? new Matrix3x2f() : current.pose();
    }

    @Override
    public SceneGraphics graphics() {
        SceneGraphics current = graphics;
        if (current == null) {
            throw new IllegalStateException("Scene graphics are reached only while a scene frame renders");
        }
        return current;
    }

    @Override
    public void nextStratum() {
        // Outside a frame this does nothing, whereas submit and graphics() throw.
        SceneGraphics current = graphics;
        if (current != null) {
            current.nextStratum();
        }
    }

    private static SceneStyle styleOf(SceneElementRenderState state) {
        // The first SceneStyle among the uniforms places the element; any later SceneStyle is not
        // used for placement.
        for (SceneUniform uniform : state.uniforms()) {
            if (uniform instanceof SceneStyle style) {
                return style;
            }
        }
        throw new IllegalArgumentException("A scene element is placed by its SceneStyle uniform: "
                + state.pipeline().name());
    }

    /**
     * Reuses the layer's target for this submission while its size and GPU context hold. The id
     * stays with the slot, so the GUI keeps finding the slot's target after a resize.
     */
    private ElementTarget target(SceneGpuContext gpu, RenderLayer owner, int width, int height) {
        // The index is this layer's submission count so far minus one. The first submission of a
        // frame uses slot 0, the second slot 1, and so on, so a layer that submits in a stable
        // order matches the same targets every frame.
        int index = submittedThisFrame.merge(owner, 1, Integer::sum) - 1;
        List<ElementTarget> owned = targets.computeIfAbsent(owner, ignored -> new ArrayList<>());
        ElementTarget previous = index < owned.size() ? owned.get(index) : null;
        // A slot is reused only if it belongs to the same GPU context and has exactly the
        // requested pixel size.
        if (previous != null && previous.gpu == gpu
                && previous.texture.width() == width && previous.texture.height() == height) {
            return previous;
        }
        // A target of a closed context was released with that context.
        if (previous != null && previous.gpu == gpu) {
            SceneRetirement.retire(gpu, previous.texture);
        }
        // An existing slot keeps its id, so the register call below replaces the texture under
        // that id. A new slot gets a fresh id built from the layer name and the counter.
        Identifier id = previous != null ? previous.id
                : Identifier.fromNamespaceAndPath("music_hud", "scene/" + layerName(owner) + "_" + nextTextureId++);
        SceneGpuTexture texture = gpu.createRenderTarget("MusicHud scene element", width, height, SceneTextureFormat.RGBA8);
        // Registering the target is what lets the GUI blit find it by id.
        Minecraft.getInstance().getTextureManager().register(id, new ElementTexture(texture));
        ElementTarget created = new ElementTarget(gpu, texture, id);
        // A slot at an existing index is overwritten in place; otherwise the new target is
        // appended.
        if (previous != null) {
            owned.set(index, created);
        } else {
            owned.add(created);
        }
        return created;
    }

    /** The owner's class in the target's id, so what the GUI blits can be told apart. */
    private static String layerName(RenderLayer owner) {
        String name = owner.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        // Anonymous classes have an empty simple name, hence the fallback name.
        return name.isEmpty() ? "element" : name;
    }

    /**
     * Sampler0 takes the primary texture and Sampler1 the secondary. A missing texture is left
     * out, so the list holds zero to two bindings.
     */
    private static List<SceneSamplerBinding> samplers(SceneTextureSetup setup) {
        List<SceneSamplerBinding> samplers = new ArrayList<>(2);
        if (setup.primary() != null) {
            samplers.add(new SceneSamplerBinding("Sampler0", setup.primary()));
        }
        if (setup.secondary() != null) {
            samplers.add(new SceneSamplerBinding("Sampler1", setup.secondary()));
        }
        return samplers;
    }

    private static List<SceneUniformBinding> uniforms(SceneElementRenderState state, ElementPlacement placement) {
        // The placement block comes first, followed by one binding per state uniform in the
        // state's order.
        List<SceneUniformBinding> uniforms = new ArrayList<>(state.uniforms().length + 1);
        uniforms.add(new SceneUniformBinding(placement.getUBOName(), placement));
        for (SceneUniform uniform : state.uniforms()) {
            uniforms.add(new SceneUniformBinding(uniform.getUBOName(), uniform));
        }
        return uniforms;
    }

    private static int guiScale() {
        Window window = Minecraft.getInstance().getWindow();
        // Without a window the scale is 1, and any reported scale below 1 is raised to 1.
        return window == null ? 1 : Math.max(1, window.getGuiScale());
    }

    /**
     * A persistent target slot: the GPU context it was made in, its texture, the id it is
     * registered under, and what was last drawn into it.
     */
    private static final class ElementTarget {
        private final SceneGpuContext gpu;
        private final SceneGpuTexture texture;
        private final Identifier id;
        private ScreenRectangle drawnBox;
        private Matrix3x2f drawnPose;
        private ScenePipeline drawnPipeline;

        private ElementTarget(SceneGpuContext gpu, SceneGpuTexture texture, Identifier id) {
            this.gpu = gpu;
            this.texture = texture;
            this.id = id;
        }

        /**
         * The target keeps its pixels between frames, so the pass can be skipped when nothing it
         * reads changed. Every uniform is asked on every submission (checkDirty runs at submit,
         * write() later in the frame). A bound texture can change its pixels under the same
         * reference, so a sampling element always draws.
         */
        private boolean needsPass(ScreenRectangle box, Matrix3x2f pose, SceneElementRenderState state) {
            // A one-element array lets the lambda set the flag. checkDirty is called on every
            // uniform, with no early exit.
            boolean[] dirty = {false};
            for (SceneUniform uniform : state.uniforms()) {
                uniform.checkDirty(() -> dirty[0] = true);
            }
            boolean sampled = state.textureSetup().primary() != null || state.textureSetup().secondary() != null;
            // The box and pose are compared by equals and the pipeline by identity. The first call
            // always counts as moved, because the drawn fields start out null.
            boolean moved = !box.equals(drawnBox) || !pose.equals(drawnPose) || state.pipeline() != drawnPipeline;
            drawnBox = box;
            drawnPose = pose;
            drawnPipeline = state.pipeline();
            return dirty[0] || sampled || moved;
        }
    }

    /** Lets the GUI find an element's target by id; the GPU context keeps owning the texture. */
    private static final class ElementTexture extends AbstractTexture {
        private ElementTexture(SceneGpuTexture target) {
            // Wraps the scene target's view, so the texture manager can hand the target to the GUI
            // blit.
            textureView = SceneTextureAdapters.view(target);
            texture = textureView.texture();
        }

        @Override
        public void close() {
            // close only drops the references and leaves the texture to the GPU context.
            // Registering a new target under the same id therefore does not free the old one here.
            texture = null;
            textureView = null;
        }
    }

    /**
     * Where the element's target lies ({@link SceneRenderPipelines#ELEMENT_BLOCK}): the box in GUI
     * units, the inverse pose that takes a GUI point back to the element's unposed space, and the
     * target's pixels per GUI unit for anti-aliasing.
     */
    private record ElementPlacement(ScreenRectangle box, Matrix3x2f inversePose, float pixelsPerUnit)
            implements SceneUniform {
        /**
         * The block is three vec4s: the box, the 2×2 part of the inverse pose, then the inverse
         * translation together with the pixels per unit.
         */
        private static final int UBO_SIZE = Std140Sizes.calc().putVec4().putVec4().putVec4().get();

        @Override
        public String getUBOName() {
            return SceneRenderPipelines.ELEMENT_BLOCK;
        }

        @Override
        public int getUBOSize() {
            return UBO_SIZE;
        }

        @Override
        public void write(Std140Writer writer) {
            writer.putVec4(box.left(), box.top(), box.width(), box.height());
            writer.putVec4(inversePose.m00, inversePose.m01, inversePose.m10, inversePose.m11);
            // m20 and m21 are the inverse translation. The fourth slot is padding to fill the
            // vec4.
            writer.putVec4(inversePose.m20, inversePose.m21, pixelsPerUnit, 0f);
        }
    }
}
