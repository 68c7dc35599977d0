/*
 * Copies a UV sub-rectangle of a source texture into a render target of a requested size by
 * drawing the crop pipeline with the rectangle as its uniform. The one target is cached and reused
 * while the context and output size stay the same. A request that covers the whole source at its
 * own size returns the source without drawing. A failure releases the target and yields null.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public final class SceneBlurCrop {
  private static final Logger LOGGER = MusicHud.getLogger(SceneBlurCrop.class);

  private final SceneTextureFormat format;

  /**
   * Context the cached target belongs to; release(gpu) retires the target only when the two match.
   */
  private SceneGpuContext owner;
  private int width;
  private int height;
  private SceneGpuTexture target;

  public SceneBlurCrop() {
    this(SceneTextureFormat.RGBA16F);
  }

  public SceneBlurCrop(SceneTextureFormat format) {
    this.format = format;
  }

  /**
   * Wraps applyRef using the source's own size. It returns the source itself when no crop is
   * needed, and null when the crop fails or the result is not a SceneGpuTexture.
   */
  @Nullable
  public SceneGpuTexture apply(
      SceneGpuContext gpu,
      SceneGpuTexture source,
      float u0,
      float v0,
      float u1,
      float v1,
      int width,
      int height
  ) {
    if (source == null) {
      return null;
    }
    SceneTextureRef result = applyRef(gpu, source, source.width(), source.height(), u0, v0, u1, v1, width, height);
    if (result == source) {
      return source;
    }
    return result instanceof SceneGpuTexture texture ? texture : null;
  }

  /**
   * The returned target belongs to this instance and is drawn over by the next call, so it stays
   * valid only until the next crop or release.
   */
  @Nullable
  public SceneTextureRef applyRef(
      SceneGpuContext gpu,
      SceneTextureRef source,
      int sourceWidth,
      int sourceHeight,
      float u0,
      float v0,
      float u1,
      float v1,
      int width,
      int height
  ) {
    if (gpu == null || source == null || width < 1 || height < 1) {
      return null;
    }
    // Identity crop: same size and a UV rectangle at or beyond 0..1 on every side.
    if (sourceWidth == width
        && sourceHeight == height
        && u0 <= 0F
        && v0 <= 0F
        && u1 >= 1F
        && v1 >= 1F) {
      return source;
    }
    // Recreates the target when it is missing, was made on another context, or has a different
    // size.
    if (target == null
        || owner != gpu
        || this.width != width
        || this.height != height) {
      // Retires the old target only if it belongs to gpu; the fields are cleared either way.
      release(gpu);
      try {
        target = gpu.createRenderTarget("MusicHud blur crop", width, height, format);
        owner = gpu;
        this.width = width;
        this.height = height;
      } catch (RuntimeException failure) {
        LOGGER.debug("While creating the blur crop target", failure);
        release(gpu);
        return null;
      }
    }

    try {
      gpu.draw(new SceneDraw(
          target,
          gpu.pipeline(ScenePipelineKey.SCENE_BLUR_CROP, target.actualFormat()),
          List.of(new SceneSamplerBinding("Sampler0", source)),
          List.of(new SceneUniformBinding("MHCrop", new CropUniform(u0, v0, u1, v1)))
      ));
      return target;
    } catch (RuntimeException failure) {
      LOGGER.debug("While cropping the blurred scene", failure);
      release(gpu);
      return null;
    }
  }

  public void release() {
    SceneGpuContext current = owner;
    if (current != null) {
      release(current);
    }
  }

  private void release(SceneGpuContext gpu) {
    if (target != null && owner == gpu) {
      SceneRetirement.retire(gpu, target);
    }
    target = null;
    owner = null;
    width = 0;
    height = 0;
  }

  /**
   * One vec4 of u0, v0, u1, v1, bound under the name MHCrop.
   */
  private record CropUniform(float u0, float v0, float u1, float v1) implements SceneUniform {
    private static final String UBO_NAME = "MHCrop";
    private static final int UBO_SIZE = Std140Sizes.calc().putVec4().get();

    @Override
    public String getUBOName() {
      return UBO_NAME;
    }

    @Override
    public int getUBOSize() {
      return UBO_SIZE;
    }

    @Override
    public void write(Std140Writer writer) {
      writer.putVec4(u0, v0, u1, v1);
    }
  }
}
