/*
 * Runs the UI blurs in a joined world with a SceneInteropBackend that claims full capability and
 * records each image it is asked to import. Before each test the GPU context is created and its
 * interop is swapped for this one. After each test the screen is closed, the world left, the
 * server reset and the earlier interop put back. One test measures the area the HUD settings
 * panel's backdrop captures against the panel's place on screen; the other waits until both the
 * lyric line blur and the layer blur reach an import.
 */
package indi.etern.musichud.client.ui.render;

import static indi.etern.musichud.TestGame.click;
import static indi.etern.musichud.TestGame.frames;
import static indi.etern.musichud.TestGame.pressKey;
import static indi.etern.musichud.TestGame.resource;
import static indi.etern.musichud.TestGame.runUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import example.server.MusicServer;

import icyllis.arc3d.core.Rect2i;
import icyllis.arc3d.engine.Image;
import icyllis.modernui.mc.UIManager;
import icyllis.modernui.view.View;

import indi.etern.musichud.TestGame;
import indi.etern.musichud.client.audio.NowPlayingInfo;
import indi.etern.musichud.client.ui.ClientScreens;
import indi.etern.musichud.client.ui.render.gpu.HudPanelBackdrop;
import indi.etern.musichud.client.ui.render.interop.InteropCapabilities;
import indi.etern.musichud.client.ui.render.interop.InteropSource;
import indi.etern.musichud.client.ui.render.interop.InteropUsage;
import indi.etern.musichud.client.ui.render.interop.SceneInterop;
import indi.etern.musichud.client.ui.render.interop.SceneInteropBackend;
import indi.etern.musichud.client.ui.screen.HudConfigScreen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/// The blurs of the UI and of the HUD settings panel, in a world. The stand-in device's interop
/// ("none") can share no texture, so every blur stops at its capability check; these tests put in
/// an interop that says it can share (as the GL and Vulkan ones can) and records what the frame's
/// blur run hands it, so the blurs run up to where a texture would cross between the renderers.
class UiBlurJobsTest {
    private final Minecraft minecraft = TestGame.boot();
    private final MusicServer server = MusicServer.getInstance();
    private final SharingInterop interop = new SharingInterop();
    /**
     * The interop found before the swap, reinstalled after each test.
     */
    private SceneInteropBackend previous;

    @BeforeEach
    void installSharingInterop() {
        // The GPU context installs the device's interop when it is made, so it is made first.
        RenderRuntime.getInstance().gpu();
        // Read after gpu(), so what is saved is the interop that the context installed.
        previous = SceneInterop.backend();
        SceneInterop.install(interop);
    }

    @AfterEach
    void restore() {
        minecraft.gui.setScreen(null);
        minecraft.leave();
        server.reset();
        SceneInterop.install(previous);
    }

    @Test
    void hudSettingsInAWorldBlurTheGameUnderThePanel() {
        minecraft.join("Steve");
        minecraft.gui.setScreen(ClientScreens.configScreen(null));
        frames(2);
        click(UIManager.getInstance().findShownView("Adjust the HUD"));
        runUntil(() -> minecraft.gui.screen() instanceof HudConfigScreen);
        View panel = (View) UIManager.getInstance().findShownView("Show the HUD").getParent().getParent();
        int[] at = new int[2];
        // The screen coordinates of the panel's top-left, compared below with the captured area.
        panel.getLocationOnScreen(at);

        frames(1);
        // The capture of the panel's area, grown on each side by the blur's reach within the
        // frame, and its blur (the frame's last pass), published with the area it covers.
        Rect2i covered = HudPanelBackdrop.covered();
        assertNotNull(covered);
        // The reach is read from the left edge, which the expected list leaves unclamped, so the
        // test relies on the panel sitting at least that far from the window's left.
        int reach = at[0] - covered.left();
        assertTrue(reach > 0);
        View frame = panel.getRootView();
        // Only the top and bottom are clamped to the frame: a 200x150 panel at (100, 10) with
        // reach 16 in a 300-high frame gives (84, 0, 316, 176).
        assertEquals(List.of(at[0] - reach, Math.max(0, at[1] - reach), at[0] + panel.getWidth() + reach,
                        Math.min(frame.getHeight(), at[1] + panel.getHeight() + reach)),
                List.of(covered.left(), covered.top(), covered.right(), covered.bottom()));
        // The blur writes into a target of exactly the captured size.
        GpuTextureView blurred = RenderPass.lastPass().colorTarget();
        assertEquals(List.of(covered.width(), covered.height()), List.of(blurred.getWidth(0), blurred.getHeight(0)));
    }

    @Test
    void lyricLineAndPanelBlursReachTheFramesBlurRun() {
        // The tone with its cover and lyrics, queued for the player who joins next.
        server.addTrack(resource("/tone.mp3"), resource("/cover.png"), resource("/tone.lrc"), "Steve");
        minecraft.join("Steve");
        runUntil(() -> NowPlayingInfo.getInstance().getCurrentlyPlayingMusic() != null);
        pressKey("music_hud.open_main");
        // The lines other than the current one are blurred; the sidebar's panel blurs the UI layer.
        runUntil(() -> interop.imported.containsAll(List.of("musichud-line-blur-src", "musichud-layer-blur-source")));
    }

    /**
     * Reports FULL so that no blur stops at the capability check, and keeps the labels of the
     * images it is asked to import in a CopyOnWriteArrayList, so reading the list never fails with
     * a concurrent modification.
     */
    private static final class SharingInterop implements SceneInteropBackend {
        final List<String> imported = new CopyOnWriteArrayList<>();

        @Override
        public InteropCapabilities capabilities() {
            return InteropCapabilities.FULL;
        }

        /** Records the blur source and imports nothing: no texture of the device lies behind it. */
        @Override
        public InteropSource importImage(Image image, InteropUsage usage) {
            imported.add(image.getLabel());
            // After recording, it falls back to the interface's default import.
            return SceneInteropBackend.super.importImage(image, usage);
        }
    }
}
