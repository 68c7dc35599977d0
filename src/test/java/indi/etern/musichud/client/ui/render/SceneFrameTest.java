/*
 * Renders scene layers through RenderRuntime inside real game frames and inspects what reached the
 * GPU. A test layer is put into the GUI's layers for one frame, draws the scene through
 * VanillaSceneGraphics, and is removed again; the last RenderPass then exposes its pipeline,
 * colour target and uniform blocks. The tests cover one solid element's uniforms and its blit onto
 * the GUI, the delayed release of a retired render target, and a deferred backdrop task that runs
 * once in the frame that queued it.
 */
package indi.etern.musichud.client.ui.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTexture;

import indi.etern.musichud.client.ui.render.pipeline.SceneRenderPipelines;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureSetup;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Scene frames driven by the game's frame loop, with the mod's frame hooks registered. */
class SceneFrameTest {
    /**
     * The key under which frame registers its GUI layer and later removes it.
     */
    private static final Identifier LAYER = Identifier.fromNamespaceAndPath("music_hud", "test_scene");

    @BeforeAll
    static void boot() {
        Minecraft.boot(new File("target/test-game"));
    }

    /** A solid backing element, placed by its style (GUI scale 2 in the game stand-in). */
    private static RenderLayer solidElement(SceneStyle style) {
        // One vec4 of colour, 16 bytes, under the block name the assertions read back.
        SceneUniform color = new SceneUniform() {
            @Override public String getUBOName() { return "MHSolidColor"; }
            @Override public int getUBOSize() { return 16; }
            @Override public void write(Std140Writer writer) { writer.putVec4(0.1f, 0.2f, 0.3f, 0.5f); }
        };
        return new RenderLayer() {
            @Override
            public void render(SceneRenderContext context) {
                context.submit(this, new SceneElementRenderState(SceneRenderPipelines.SOLID_BACKGROUND,
                        SceneTextureSetup.NONE, context.currentPose(), style, style, color));
            }
        };
    }

    /** One game frame whose GUI draws the scene as a HUD layer would. */
    private static void frame(RenderScene scene) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.layers().put(LAYER, (graphics, delta) ->
                RenderRuntime.getInstance().renderFrame(new VanillaSceneGraphics(graphics), scene));
        try {
            minecraft.runFrame();
        } finally {
            // Removing the layer in finally stops a failed frame from leaving it drawn in later
            // frames and tests.
            minecraft.gui.layers().remove(LAYER);
        }
    }

    private static float[] floats(RenderPass pass, String block, int count) {
        GpuBufferSlice slice = (GpuBufferSlice) pass.uniforms().get(block);
        // The duplicate reads with its own byte order and leaves the shared buffer's position and
        // order alone; each read is absolute, 4 bytes per float from the slice's offset.
        ByteBuffer bytes = slice.buffer().contents().duplicate().order(ByteOrder.nativeOrder());
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = bytes.getFloat((int) slice.offset() + 4 * i);
        }
        return values;
    }

    @Test
    void oneElementReachesTheGpuWithItsUniformsAndTheGuiBlitsIt() {
        RenderLayer layer = solidElement(new SceneStyle(10, 20, 100, 40, 6));
        long draws = RenderPass.drawCount();
        frame(layer::render);

        // Exactly one draw for the one element.
        assertEquals(draws + 1, RenderPass.drawCount());
        RenderPass pass = RenderPass.lastPass();
        assertEquals("music_hud:pipeline/solid_background", pass.pipeline().info().getLocation().toString());
        // 100 GUI units wide at GUI scale 2 makes a 200-pixel target.
        assertEquals(200, pass.colorTarget().getWidth(0));
        // The style block holds the bounds, radius 6 and alpha 1, followed by two zero floats.
        assertArrayEquals(new float[]{10, 20, 100, 40, 6, 1, 0, 0}, floats(pass, "MHStyle", 8), 1e-6f);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f, 0.5f}, floats(pass, "MHSolidColor", 4), 1e-6f);
        assertArrayEquals(new float[]{10, 20, 100, 40, 1, 0, 0, 1, 0, 0, 2, 0}, floats(pass, "MHElement", 12), 1e-6f);
        // The blit is recorded in GUI units, 100x40 at 10,20, even though the target behind it is
        // 200 pixels wide.
        assertTrue(Minecraft.getInstance().lastFrame().recorded().stream().anyMatch(line ->
                line.startsWith("blit music_hud:scene/element_") && line.contains(" at 10,20 100x40")));
    }

    /**
     * A resized element retires its old target, which is closed three frame ends later; the
     * frames end without any scene drawn too, as with the HUD off.
     */
    @Test
    void retiredTargetIsReleasedAfterTheFramesItWaits() throws InterruptedException {
        SceneStyle style = new SceneStyle(0, 0, 50, 20, 0);
        RenderLayer layer = solidElement(style);
        frame(layer::render);
        GpuTexture first = RenderPass.lastPass().colorTarget().texture();

        // The new width needs a new target, so the 50-wide one is retired.
        style.setBounds(0, 0, 60, 20);
        frame(layer::render);
        Minecraft.getInstance().runFrame();
        // Two frame ends have passed at this point: the frame that retired the target and a frame
        // with no scene.
        assertFalse(first.isClosed(), "released before its frames passed");
        Thread.sleep(60);
        Minecraft.getInstance().runFrame();
        assertTrue(first.isClosed());
    }

    @Test
    void deferredBackdropQueuedInAFrameRunsOnceInThatFrame() {
        AtomicInteger runs = new AtomicInteger();
        int[] seenWhileExtracting = {-1};
        // The task is queued while the scene is extracted and must not run then; it runs once
        // later in the same frame, and the next frame finds nothing left to run.
        frame(context -> {
            RenderRuntime.getInstance().gpu().deferBackdrop(runs::incrementAndGet);
            seenWhileExtracting[0] = runs.get();
        });
        assertEquals(0, seenWhileExtracting[0]);
        assertEquals(1, runs.get());
        frame(context -> { });
        assertEquals(1, runs.get());
    }
}
