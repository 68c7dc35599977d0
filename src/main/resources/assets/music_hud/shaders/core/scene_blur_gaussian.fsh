#version 330

// One direction of a separable Gaussian: radius taps each side, weighted by sigma.
uniform sampler2D Sampler0;

layout(std140) uniform MHBlur {
    vec4 Texel;  // 1 / source width, 1 / source height, source width, source height
    vec4 Params; // direction x, direction y, sigma in texels, radius in texels (1..64)
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 stepUv = Params.xy * Texel.xy;
    float twoSigma2 = 2.0 * Params.z * Params.z;
    int radius = int(Params.w);
    vec4 sum = texture(Sampler0, texCoord);
    float total = 1.0;
    for (int i = 1; i <= 64; i++) {
        if (i > radius) {
            break;
        }
        float w = exp(-float(i * i) / twoSigma2);
        sum += w * (texture(Sampler0, texCoord + stepUv * float(i))
                + texture(Sampler0, texCoord - stepUv * float(i)));
        total += 2.0 * w;
    }
    fragColor = sum / total;
}
