#version 330

// Shrinks artwork towards its on-screen size: each target pixel averages the span x span source
// pixels under it (four bilinear taps, exact up to a span of 2, which the halving ladder keeps).
uniform sampler2D Sampler0;

layout(std140) uniform MHArtworkDownsample {
    vec4 Params; // 1 / source width, 1 / source height, span x, span y
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    if (Params.z <= 1.0 && Params.w <= 1.0) {
        fragColor = texture(Sampler0, texCoord);
        return;
    }
    vec2 o = 0.25 * Params.zw * Params.xy;
    fragColor = 0.25 * (texture(Sampler0, texCoord + vec2(-o.x, -o.y)) + texture(Sampler0, texCoord + vec2(o.x, -o.y))
            + texture(Sampler0, texCoord + vec2(-o.x, o.y)) + texture(Sampler0, texCoord + vec2(o.x, o.y)));
}
