// Stand-in for Arc3D's Shader: a reference-counted paint source.
package icyllis.arc3d.sketch.shaders;

import icyllis.arc3d.core.RefCnt;

public abstract class Shader extends RefCnt {
}
