// Stand-in for the Modern UI mod itself, constructed by the loader like any mod: each frame
// (RenderFrameEvent.Pre) it runs the UI thread queue, then Choreographer callbacks (animators
// among them); mouse buttons over a hosted MuiScreen become touches.
package icyllis.modernui.mc;

import icyllis.modernui.core.Choreographer;
import icyllis.modernui.core.Core;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod("modernui")
public class ModernUIMod {
    public ModernUIMod() {
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> onFrame());
        NeoForge.EVENT_BUS.addListener(InputEvent.MouseButton.Pre.class, this::onMouseButton);
    }

    private void onFrame() {
        long now = System.nanoTime();
        MuiModApi.setFrameTimeNanos(now);
        Core.runUiQueue();
        Choreographer.getInstance().doFrame(now);
    }

    private void onMouseButton(InputEvent.MouseButton.Pre event) {
        UIManager ui = UIManager.getInstance();
        MuiScreen screen = ui.getScreen();
        if (screen != null && Minecraft.getInstance().gui.screen() == screen.self()) {
            ui.onMouseButton(event.getButton(), event.getAction() == 1);
        }
    }
}
