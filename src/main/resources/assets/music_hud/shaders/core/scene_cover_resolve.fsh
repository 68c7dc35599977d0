#version 330

// Resamples the crop window of a cover onto the square target, averaging a 2x2 texel footprint
// when it shrinks the image.
uniform sampler2D Sampler0;

layout(std140) uniform MHCoverResolve {
    vec4 Texel; // 1 / source width, 1 / source height, source width, source height
    vec4 Crop;  // u0, v0, u1, v1
    vec4 Flags; // downsample (1 or 0), unused
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 uv = mix(Crop.xy, Crop.zw, texCoord);
    if (Flags.x > 0.5) {
        vec2 o = 0.5 * Texel.xy;
        fragColor = 0.25 * (texture(Sampler0, uv + vec2(-o.x, -o.y)) + texture(Sampler0, uv + vec2(o.x, -o.y))
                + texture(Sampler0, uv + vec2(-o.x, o.y)) + texture(Sampler0, uv + vec2(o.x, o.y)));
    } else {
        fragColor = texture(Sampler0, uv);
    }
}
