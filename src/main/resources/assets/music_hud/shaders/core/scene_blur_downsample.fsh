#version 330

// Halves the source: the centre plus four diagonal taps one source texel away (dual filter).
uniform sampler2D Sampler0;

layout(std140) uniform MHBlur {
    vec4 Texel;  // 1 / source width, 1 / source height, source width, source height
    vec4 Params; // direction x, direction y, sigma, radius (unused here)
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    vec2 o = Texel.xy;
    vec4 sum = 4.0 * texture(Sampler0, texCoord);
    sum += texture(Sampler0, texCoord + vec2(-o.x, -o.y));
    sum += texture(Sampler0, texCoord + vec2(o.x, -o.y));
    sum += texture(Sampler0, texCoord + vec2(-o.x, o.y));
    sum += texture(Sampler0, texCoord + vec2(o.x, o.y));
    fragColor = sum / 8.0;
}
