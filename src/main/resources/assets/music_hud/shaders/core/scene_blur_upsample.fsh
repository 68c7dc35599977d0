#version 330

// Doubles the source with a 3x3 tent over its texels, which hides the pyramid's blockiness.
uniform sampler2D Sampler0;

layout(std140) uniform MHBlur {
    vec4 Texel;  // 1 / source width, 1 / source height, source width, source height
    vec4 Params; // unused here
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec4 sum = vec4(0.0);
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            float w = float((2 - abs(x)) * (2 - abs(y)));
            sum += w * texture(Sampler0, texCoord + vec2(x, y) * Texel.xy);
        }
    }
    fragColor = sum / 16.0;
}
