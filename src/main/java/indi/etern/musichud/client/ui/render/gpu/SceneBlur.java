/*
 * Builds a Gaussian blur of a GPU scene texture in two steps. prepare picks a pyramid depth and a
 * scaled sigma, allocates or reuses halving downsample targets, a scratch target and a result
 * target, and returns a PendingBlur. PendingBlur.apply then records the draws: it downsamples
 * level by level, runs a horizontal then a vertical Gaussian at the deepest level, and upsamples
 * back to the result size. Targets are kept between calls while the GPU context and source size
 * stay the same, and a change of either releases them. A failed draw falls back to copying the
 * unblurred source into the result.
 */
package indi.etern.musichud.client.ui.render.gpu;

import indi.etern.musichud.MusicHud;
import indi.etern.musichud.client.ui.render.pipeline.SceneTextureRef;
import indi.etern.musichud.client.ui.render.pipeline.SceneUniform;
import indi.etern.musichud.client.ui.render.pipeline.Std140Sizes;
import indi.etern.musichud.client.ui.render.pipeline.Std140Writer;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public final class SceneBlur {
  private static final Logger LOGGER = MusicHud.getLogger(SceneBlur.class);
  /**
   * Caps only the halvings levelFor adds; the scale levels that come from prepare's resultScale
   * are added on top of this.
   */
  private static final int MAX_LEVELS = 4;

  private final SceneTextureFormat format;
  /**
   * GPU context the cached targets were created on; passing a different context to prepare
   * releases and rebuilds them.
   */
  private SceneGpuContext owner;
  private int sourceWidth;
  private int sourceHeight;
  /**
   * Deepest downsample index currently allocated; downsamples and scratches always have at least
   * pyramidLevel + 1 slots, and downsamples[0] stays empty because level 0 is the caller's source.
   */
  private int pyramidLevel;
  private SceneGpuTexture[] downsamples = new SceneGpuTexture[1];
  /**
   * Per-level targets for the horizontal Gaussian pass, each the size of the level it serves; slot
   * 0 is used when no downsampling happens.
   */
  private SceneGpuTexture[] scratches = new SceneGpuTexture[1];
  /**
   * Output target at the source size divided by the result scale, recreated only when that size
   * changes.
   */
  private SceneGpuTexture result;
  private int resultWidth;
  private int resultHeight;

  public SceneBlur() {
    this(SceneTextureFormat.RGBA16F);
  }

  public SceneBlur(SceneTextureFormat format) {
    this.format = format;
  }

  /**
   * Halves the size and sigma while sigma stays above 4, both halved sides stay at least 16 and
   * fewer than MAX_LEVELS halvings are made. For 1920x1080 at sigma 20 this gives 960x540 at 10,
   * 480x270 at 5 and 240x135 at 2.5, where sigma is no longer above 4, so the result is 3. An
   * empty size or a non-positive, NaN or infinite sigma gives 0.
   */
  public static int levelFor(int width, int height, float sigma) {
    if (width < 1 || height < 1 || sigma <= 0F || !Float.isFinite(sigma)) {
      return 0;
    }

    int level = 0;
    int levelWidth = width;
    int levelHeight = height;
    float sigmaLow = sigma;
    while (level < MAX_LEVELS
        && sigmaLow > 4F
        && levelWidth / 2 >= 16
        && levelHeight / 2 >= 16) {
      level++;
      levelWidth /= 2;
      levelHeight /= 2;
      sigmaLow *= 0.5F;
    }
    return level;
  }

  @Nullable
  public PendingBlur prepare(SceneGpuContext gpu, int width, int height, float sigma) {
    return prepare(gpu, width, height, sigma, 1);
  }

  @Nullable
  public PendingBlur prepare(SceneGpuContext gpu, int width, int height, float sigma, int resultScale) {
    if (gpu == null || width < 1 || height < 1 || sigma <= 0F || !Float.isFinite(sigma)) {
      return null;
    }
    // Rounds resultScale down to a power of two so that each scale step is exactly one pyramid
    // halving; 3 becomes 2, and values below 1 become 1.
    int scale = Integer.highestOneBit(Math.max(1, resultScale));
    int scaleLevel = Integer.numberOfTrailingZeros(scale);
    // The result size rounds up, so a height of 1081 at scale 2 gives 541, and it never falls
    // below 1.
    int resultWidth = Math.max(1, (width + scale - 1) / scale);
    int resultHeight = Math.max(1, (height + scale - 1) / scale);
    // The depth is the scale halvings plus what levelFor picks for the already-scaled size and
    // sigma. For 1920x1080, sigma 20 and resultScale 2, scaleLevel is 1 and levelFor(960, 540, 10)
    // is 2, so level is 3.
    int level = scaleLevel + levelFor(resultWidth, resultHeight, sigma / scale);
    if (!targets(gpu, width, height, level)) {
      return null;
    }
    SceneGpuTexture scratch = scratch(gpu, level);
    if (scratch == null) {
      return null;
    }
    SceneGpuTexture result = result(gpu, resultWidth, resultHeight);
    if (result == null) {
      return null;
    }
    // Sigma is expressed in pixels of the deepest level and is halved once per level, so 20 at
    // level 3 becomes 2.5.
    float sigmaLow = sigma;
    for (int i = 0; i < level; i++) {
      sigmaLow *= 0.5F;
    }
    // The downsamples array is handed over as the same object, not a copy.
    return new PendingBlur(gpu, width, height, level, scaleLevel, sigmaLow, downsamples, scratch, result);
  }

  /**
   * Ensures downsample targets exist at indices 1..level at successively halved sizes. The pyramid
   * grows but never shrinks. A change of context or source size first releases all level targets
   * and the result. If creation throws, everything is released and false is returned.
   */
  private boolean targets(SceneGpuContext gpu, int width, int height, int level) {
    boolean sameTarget = owner == gpu && sourceWidth == width && sourceHeight == height;
    if (!sameTarget) {
      releaseForResize();
      owner = gpu;
      sourceWidth = width;
      sourceHeight = height;
    }
    // Already deep enough, so nothing is allocated.
    if (pyramidLevel >= level && downsamples.length > level) {
      return true;
    }

    // Keeps any deeper levels already built, so a shallower request does not discard them.
    int targetLevel = Math.max(level, pyramidLevel);
    try {
      if (downsamples.length <= targetLevel) {
        downsamples = Arrays.copyOf(downsamples, targetLevel + 1);
        scratches = Arrays.copyOf(scratches, targetLevel + 1);
      }
      int w = width;
      int h = height;
      for (int i = 1; i <= targetLevel; i++) {
        // Halving floors and clamps at 1, for example 1081 to 540 to 270.
        w = Math.max(1, w / 2);
        h = Math.max(1, h / 2);
        // Only empty slots are filled, so levels built by earlier calls are reused.
        if (downsamples[i] == null) {
          downsamples[i] = target(gpu, w, h);
        }
      }
      pyramidLevel = targetLevel;
      return true;
    } catch (RuntimeException failure) {
      LOGGER.debug("While creating scene blur targets", failure);
      release();
      return false;
    }
  }

  @Nullable
  private SceneGpuTexture result(SceneGpuContext gpu, int width, int height) {
    if (result != null && resultWidth == width && resultHeight == height) {
      return result;
    }
    releaseResult();
    try {
      result = target(gpu, width, height);
      resultWidth = width;
      resultHeight = height;
      return result;
    } catch (RuntimeException failure) {
      LOGGER.debug("While creating the scene blur result target", failure);
      resultWidth = 0;
      resultHeight = 0;
      return null;
    }
  }

  private void releaseResult() {
    // Copies owner and result into locals because the retirement runs later through
    // SceneRetirement, while the fields below are cleared at once.
    SceneGpuContext current = owner;
    if (current != null && result != null) {
      SceneGpuTexture previous = result;
      SceneRetirement.retire(() -> current.release(previous));
    }
    result = null;
    resultWidth = 0;
    resultHeight = 0;
  }

  @Nullable
  private SceneGpuTexture scratch(SceneGpuContext gpu, int level) {
    SceneGpuTexture existing = scratches[level];
    if (existing != null) {
      return existing;
    }
    int w = sourceWidth;
    int h = sourceHeight;
    for (int i = 0; i < level; i++) {
      w = Math.max(1, w / 2);
      h = Math.max(1, h / 2);
    }
    try {
      SceneGpuTexture created = target(gpu, w, h);
      scratches[level] = created;
      return created;
    } catch (RuntimeException failure) {
      LOGGER.debug("While creating the scene blur scratch target", failure);
      return null;
    }
  }

  private void releaseForResize() {
    releaseLevelTargets();
    releaseResult();
  }

  /**
   * Releases level targets directly on the owner, unlike the result, which is retired later. Both
   * arrays are then reset to a single empty slot; without an owner the textures are only dropped
   * from the arrays.
   */
  private void releaseLevelTargets() {
    SceneGpuContext current = owner;
    if (current != null) {
      // Index 0 is skipped because it never holds a target made here.
      for (int i = 1; i < downsamples.length; i++) {
        if (downsamples[i] != null) {
          current.release(downsamples[i]);
        }
      }
      for (SceneGpuTexture scratch : scratches) {
        if (scratch != null) {
          current.release(scratch);
        }
      }
    }
    downsamples = new SceneGpuTexture[1];
    scratches = new SceneGpuTexture[1];
    pyramidLevel = 0;
  }

  private SceneGpuTexture target(SceneGpuContext gpu, int width, int height) {
    return gpu.createRenderTarget("MusicHud scene blur", width, height, format);
  }

  /**
   * Frees every target and forgets the context, so the next prepare rebuilds from nothing.
   */
  public void release() {
    releaseLevelTargets();
    releaseResult();
    owner = null;
  }

  /**
   * Record of one prepared blur: context, source size, depth, scale level, per-level sigma and the
   * targets to draw into. Nothing is drawn until apply is called.
   */
  public static final class PendingBlur {
    private final SceneGpuContext gpu;
    private final int sourceWidth;
    private final int sourceHeight;
    private final int level;
    private final int scaleLevel;
    private final float sigmaLow;
    private final SceneGpuTexture[] downsamples;
    private final SceneGpuTexture scratch;
    private final SceneGpuTexture result;

    private PendingBlur(
        SceneGpuContext gpu,
        int sourceWidth,
        int sourceHeight,
        int level,
        int scaleLevel,
        float sigmaLow,
        SceneGpuTexture[] downsamples,
        SceneGpuTexture scratch,
        SceneGpuTexture result
    ) {
      this.gpu = gpu;
      this.sourceWidth = sourceWidth;
      this.sourceHeight = sourceHeight;
      this.level = level;
      this.scaleLevel = scaleLevel;
      this.sigmaLow = sigmaLow;
      this.downsamples = downsamples;
      this.scratch = scratch;
      this.result = result;
    }

    /**
     * Holds the blur after a successful apply, or a plain copy of the source after a fallback.
     */
    public SceneGpuTexture target() {
      return result;
    }

    /**
     * Uses the texture's own size, which has to equal the size given to prepare.
     */
    public boolean apply(SceneGpuContext gpu, SceneGpuTexture source) {
      if (source == null) {
        return false;
      }
      return apply(gpu, source, source.width(), source.height());
    }

    public boolean apply(SceneGpuContext gpu, SceneTextureRef source, int width, int height) {
      // Rejects another context, or a source whose size differs from the prepared one, because the
      // targets were sized for that source.
      if (gpu != this.gpu || source == null || width != sourceWidth || height != sourceHeight) {
        return false;
      }

      SceneTextureRef current = source;
      int currentWidth = width;
      int currentHeight = height;
      // Each downsample pass reads the previous level, starting with the source, and writes the
      // next smaller target; its uniform carries the size of the texture being read.
      for (int i = 1; i <= level; i++) {
        SceneGpuTexture next = downsamples[i];
        if (!pass(gpu, ScenePipelineKey.SCENE_BLUR_DOWNSAMPLE, current, next,
            BlurUniform.downsample(currentWidth, currentHeight))) {
          return fallback(gpu, source, width, height);
        }
        current = next;
        currentWidth = next.width();
        currentHeight = next.height();
      }

      // When no halvings beyond the scale levels were added, the Gaussian writes straight into
      // result. Otherwise it writes back into the deepest downsample target, which is upsampled
      // afterwards.
      SceneGpuTexture verticalTarget = level == scaleLevel ? result : downsamples[level];
      // Separable Gaussian: the horizontal pass (direction 1,0) goes into scratch, then the
      // vertical pass (0,1) reads scratch, both with the level sigma.
      if (!pass(gpu, ScenePipelineKey.SCENE_BLUR_GAUSSIAN, current, scratch,
          BlurUniform.gaussian(currentWidth, currentHeight, 1F, 0F, sigmaLow))) {
        return fallback(gpu, source, width, height);
      }
      if (!pass(gpu, ScenePipelineKey.SCENE_BLUR_GAUSSIAN, scratch, verticalTarget,
          BlurUniform.gaussian(scratch.width(), scratch.height(), 0F, 1F, sigmaLow))) {
        return fallback(gpu, source, width, height);
      }
      if (level == scaleLevel) {
        return true;
      }

      current = verticalTarget;
      currentWidth = verticalTarget.width();
      currentHeight = verticalTarget.height();
      // Upsamples through the intermediate levels from level - 1 down to scaleLevel + 1. With
      // level 3 and scaleLevel 1, only downsamples[2] is drawn here before the final pass.
      for (int i = level - 1; i > scaleLevel; i--) {
        SceneGpuTexture next = downsamples[i];
        if (!pass(gpu, ScenePipelineKey.SCENE_BLUR_UPSAMPLE, current, next,
            BlurUniform.upsample(currentWidth, currentHeight))) {
          return fallback(gpu, source, width, height);
        }
        current = next;
        currentWidth = next.width();
        currentHeight = next.height();
      }
      // The final upsample writes into result, whose size is the source size divided by the scale.
      if (!pass(gpu, ScenePipelineKey.SCENE_BLUR_UPSAMPLE, current, result,
          BlurUniform.upsample(currentWidth, currentHeight))) {
        return fallback(gpu, source, width, height);
      }
      return true;
    }

    /**
     * Copies the unblurred source into result so the target still holds a usable image; apply
     * returns this draw's success after a failed pass.
     */
    private boolean fallback(SceneGpuContext gpu, SceneTextureRef source, int width, int height) {
      return pass(gpu, ScenePipelineKey.SCENE_BLUR_COPY, source, result, BlurUniform.copy(width, height));
    }

    /**
     * Records one draw into target that samples source as Sampler0 and binds the uniform as
     * MHBlur, using the pipeline for key that matches the target's actual format. Returns false
     * instead of throwing, so callers can fall back.
     */
    private boolean pass(
        SceneGpuContext gpu,
        ScenePipelineKey key,
        SceneTextureRef source,
        SceneGpuTexture target,
        SceneUniform uniform
    ) {
      try {
        gpu.draw(new SceneDraw(
            target,
            gpu.pipeline(key, target.actualFormat()),
            List.of(new SceneSamplerBinding("Sampler0", source)),
            List.of(new SceneUniformBinding("MHBlur", uniform))
        ));
        return true;
      } catch (RuntimeException failure) {
        LOGGER.debug("While running scene blur pass " + key, failure);
        return false;
      }
    }
  }

  /**
   * Per-pass uniform made of two vec4s: texel size and pixel size of the source, then direction,
   * sigma and radius. Downsample, upsample and copy passes leave the second vec4 zero.
   */
  private static final class BlurUniform implements SceneUniform {
    private static final String UBO_NAME = "MHBlur";
    private static final int UBO_SIZE = Std140Sizes.calc().putVec4().putVec4().get();

    private final int sourceWidth;
    private final int sourceHeight;
    private final float directionX;
    private final float directionY;
    private final float sigma;
    private final int radius;

    private BlurUniform(int sourceWidth, int sourceHeight, float directionX, float directionY, float sigma, int radius) {
      this.sourceWidth = sourceWidth;
      this.sourceHeight = sourceHeight;
      this.directionX = directionX;
      this.directionY = directionY;
      this.sigma = sigma;
      this.radius = radius;
    }

    private static BlurUniform downsample(int sourceWidth, int sourceHeight) {
      return new BlurUniform(sourceWidth, sourceHeight, 0F, 0F, 0F, 0);
    }

    private static BlurUniform upsample(int sourceWidth, int sourceHeight) {
      return new BlurUniform(sourceWidth, sourceHeight, 0F, 0F, 0F, 0);
    }

    private static BlurUniform copy(int sourceWidth, int sourceHeight) {
      return new BlurUniform(sourceWidth, sourceHeight, 0F, 0F, 0F, 0);
    }

    private static BlurUniform gaussian(int sourceWidth, int sourceHeight, float directionX, float directionY, float sigma) {
      // Sigma is raised to at least 0.25, and the radius is three sigma rounded up and clamped to
      // 1..64: sigma 2.5 gives 8, and sigma 30 gives 64.
      float s = Math.max(0.25F, sigma);
      int radius = Math.clamp((int) Math.ceil(s * 3.0), 1, 64);
      return new BlurUniform(sourceWidth, sourceHeight, directionX, directionY, s, radius);
    }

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
      // Order matches the two vec4s counted in UBO_SIZE: 1/width, 1/height, width, height.
      writer.putVec4(1F / sourceWidth, 1F / sourceHeight, sourceWidth, sourceHeight);
      writer.putVec4(directionX, directionY, sigma, radius);
    }
  }
}
