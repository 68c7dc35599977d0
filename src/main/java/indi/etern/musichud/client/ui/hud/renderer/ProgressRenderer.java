package indi.etern.musichud.client.ui.hud.renderer;

import indi.etern.musichud.client.ui.hud.metadata.DynamicStatusUniform;
import indi.etern.musichud.client.ui.hud.metadata.ProgressBarData;
import indi.etern.musichud.client.ui.render.RenderLayer;
import indi.etern.musichud.client.ui.render.SceneElementRenderState;
import indi.etern.musichud.client.ui.render.SceneRenderContext;
import indi.etern.musichud.client.ui.render.SceneStyle;
import indi.etern.musichud.client.ui.render.pipeline.SceneRenderPipelines;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureSetup;

import lombok.Getter;
import lombok.Setter;

import org.joml.Matrix3x2f;

/**
 * Submits the playback progress bar, drawn with the {@code PROGRESS_BAR} pipeline. Nothing is
 * submitted while there is no data or the bar has no height.
 */
public class ProgressRenderer implements RenderLayer {
    @Getter
    @Setter
    private ProgressBarData progressData;
    /**
     * The shared status instance is captured once when this renderer is created.
     */
    private final DynamicStatusUniform hudDynamicStatus = DynamicStatusUniform.getInstance();

    /**
     * Stores the progress state for the HUD-local render context.
     */
    public void configure(ProgressBarData data) {
        this.progressData = data;
    }

    @Override
    public void render(SceneRenderContext hudRenderContext) {
        // A zero or negative height draws nothing, so the bar can be hidden by collapsing its
        // style.
        if (progressData == null || progressData.getHudStyle().getHeight() <= 0.0F) {
            return;
        }
        SceneStyle hudStyle = this.progressData.getHudStyle();
        hudRenderContext.submit(this, new SceneElementRenderState(
                SceneRenderPipelines.PROGRESS_BAR,
                SceneTextureSetup.NONE,
                new Matrix3x2f(hudRenderContext.currentPose()),
                hudStyle,
                hudStyle,
                this.progressData,
                this.hudDynamicStatus
        ));
    }

}
