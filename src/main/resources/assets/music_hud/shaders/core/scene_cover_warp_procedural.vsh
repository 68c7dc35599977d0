#version 330

// The warp mesh: Position holds each vertex's rest UV, which places it on the target; UV0 holds
// where the warp field moves that point, which is where the cover is read. The gate fades the
// warp in and out so a new mesh takes over while the warp is off.
in vec3 Position;
in vec2 UV0;

layout(std140) uniform MHWarp {
    vec4 Warp; // gate, flipY (1 when the pass output is mirrored), unused
};

out vec2 texCoord;

void main() {
    texCoord = mix(Position.xy, UV0, Warp.x);
    vec2 p = Position.xy * 2.0 - 1.0;
    if (Warp.y > 0.5) {
        p.y = -p.y;
    }
    gl_Position = vec4(p, 0.0, 1.0);
}
