// Stand-in for Arc3D's ImageShader: paints an image with tiling, sampling and a local matrix;
// it takes over the image reference it is given.
package icyllis.arc3d.sketch.shaders;

import icyllis.arc3d.core.SamplingOptions;
import icyllis.arc3d.sketch.Image;
import icyllis.arc3d.sketch.Matrix;

public class ImageShader extends Shader {
    private Image image;
    public final int tileX, tileY;
    public final SamplingOptions sampling;

    private ImageShader(Image image, int tileX, int tileY, SamplingOptions sampling) {
        this.image = image;
        this.tileX = tileX;
        this.tileY = tileY;
        this.sampling = sampling;
    }

    /**
     * The local matrix is ignored here; Arc3D's image shader maps the image through it.
     */
    public static Shader make(Image image, int tileX, int tileY, SamplingOptions sampling, Matrix localMatrix) {
        return image == null ? null : new ImageShader(image, tileX, tileY, sampling);
    }

    @Override
    protected void deallocate() {
        if (image != null) image.unref();
        image = null;
    }
}
