// Stand-in for Modern UI's TextRenderType: the GUI text pipelines (mode 0 direct mask, 1 SDF;
// bitmap fonts have their own).
package icyllis.modernui.mc.text;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class TextRenderType {
    private static final Map<String, RenderPipeline> PIPELINES = new ConcurrentHashMap<>();

    private TextRenderType() {
    }

    public static RenderPipeline getPipelineForGui(int mode, boolean bitmap) {
        String name = bitmap ? "gui_text_bitmap" : mode == 1 ? "gui_text_sdf" : "gui_text";
        return PIPELINES.computeIfAbsent(name, n -> RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("modernui", "pipeline/" + n)).build());
    }
}
