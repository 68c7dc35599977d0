/*
 * Bundles what is needed to draw one scene element: the pipeline, its texture setup, a 3x2 pose,
 * the element's size, optional screen bounds and any uniforms. The convenience constructor below
 * derives the size and bounds from a SceneStyle.
 */
package indi.etern.musichud.client.ui.render;

import indi.etern.musichud.client.ui.render.pipeline.ScenePipeline;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureSetup;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.utils.ui.UniformDataUtils;

import lombok.NonNull;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * 可渲染的场景元素
 * @param pipeline 渲染流对象
 * @param textureSetup 如果需要，直接提供一个存放纹理的材质对象
 * @param pose 3*2 矩阵
 * @param width 元素宽
 * @param height 元素高
 * @param bounds 边界（可空）
 * @param uniforms  片段可使用的多个自定义数据，更多自定义数据建议写入textureSetup
 */
public record SceneElementRenderState(@NonNull ScenePipeline pipeline, @NonNull
                                      SceneTextureSetup textureSetup, @NonNull
                                      Matrix3x2f pose, float width, float height, @Nullable ScreenRectangle bounds, SceneUniform[] uniforms) {

    /**
     * Reads width and height from the style and computes the bounds itself, so callers never
     * supply them. Uniforms may be passed as varargs.
     */
    public SceneElementRenderState(final @NonNull ScenePipeline pipeline, final @NonNull
    SceneTextureSetup textureSetup, final @NonNull Matrix3x2f pose, final @NonNull SceneStyle hudStyle,
                                final SceneUniform... uniforms) {
        // The rectangle is centred on the pose origin: a 100 by 40 style gives corners (-50,-20)
        // and (50,20), which getBounds receives together with the pose.
        this(pipeline, textureSetup, pose, hudStyle.getWidth(), hudStyle.getHeight(),
                UniformDataUtils.getBounds(
                        -hudStyle.getWidth() / 2.0f, -hudStyle.getHeight() / 2.0f, hudStyle.getWidth() / 2.0f, hudStyle.getHeight() / 2.0f, pose
                ), uniforms);
    }

}
