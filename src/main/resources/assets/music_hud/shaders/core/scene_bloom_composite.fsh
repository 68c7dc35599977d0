#version 330

// Turns the blurred lyric text into its glow: the glow's alpha rises to full over the first
// Params.x of the blurred coverage and is scaled by Params.y; the colour is tinted.
uniform sampler2D Sampler0;

layout(std140) uniform MHBloom {
    vec4 Params; // knee, strength, unused, unused
    vec4 Tint;   // rgba multiplier
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec4 blurred = texture(Sampler0, texCoord);
    float glow = smoothstep(0.0, max(Params.x, 1e-4), blurred.a) * Params.y;
    fragColor = vec4(blurred.rgb, clamp(glow, 0.0, 1.0)) * Tint;
}
