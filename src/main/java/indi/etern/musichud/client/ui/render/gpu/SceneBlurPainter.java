/*
 * Draws an image as the shader fill of a rounded rectangle on the Arc3D canvas beneath an
 * ArcCanvas, with the image placed in screen pixels. The Paint and RRect are reused across draws,
 * and close releases the paint.
 */
package indi.etern.musichud.client.ui.render.gpu;

import icyllis.arc3d.core.Matrix4;
import icyllis.arc3d.core.RefCnt;
import icyllis.arc3d.core.SamplingOptions;
import icyllis.arc3d.sketch.Image;
import icyllis.arc3d.sketch.Matrix;
import icyllis.arc3d.sketch.Paint;
import icyllis.arc3d.sketch.RRect;
import icyllis.arc3d.sketch.shaders.ImageShader;
import icyllis.modernui.graphics.pipeline.ArcCanvas;

import org.jetbrains.annotations.NotNull;

/**
 * Paints a retained Arc3D image into a rounded screen rectangle.
 */
public final class SceneBlurPainter {
  private static final Matrix4 IDENTITY = new Matrix4();

  private final Paint paint = new Paint();
  private final RRect rect = new RRect();

  public void draw(
      @NotNull ArcCanvas canvas,
      @NotNull Image image,
      int imageLeft,
      int imageTop,
      float left,
      float top,
      float right,
      float bottom,
      float radius,
      float alpha
  ) {
    // Skips nearly transparent draws and empty or inverted rectangles.
    if (alpha <= 0.001F || right <= left || bottom <= top) {
      return;
    }
    var shaderMatrix = new Matrix();
    // Puts image pixel (0, 0) at (imageLeft, imageTop), so the rectangle samples the part of the
    // image lying under it on screen.
    shaderMatrix.setScaleTranslate(1f, 1f, imageLeft, imageTop);
    var shader = ImageShader.make(RefCnt.create(image), 2, 2, SamplingOptions.LINEAR, shaderMatrix);
    if (shader == null) {
      return;
    }
    try {
      paint.setColor(0xFFFFFFFF);
      paint.setAlpha(alpha);
      paint.setShader(shader);
      paint.setBlendMode(null);
      var nativeCanvas = canvas.getCanvas();
      nativeCanvas.save();
      // The identity matrix makes the rectangle edges device coordinates whatever the caller's
      // transform is, and save and restore put that transform back.
      nativeCanvas.setMatrix(IDENTITY);
      rect.setRectXY(left, top, right, bottom, radius, radius);
      nativeCanvas.drawRRect(rect, paint);
      nativeCanvas.restore();
      // Detaches the shader so the reused paint does not hold it after this draw.
      paint.setShader(null);
    } finally {
      // Drops this method's reference to the shader even if drawing throws.
      shader.unref();
    }
  }

  public void close() {
    paint.close();
  }
}
