#version 330

// Cross-fades from the previous cover (Sampler0) to the current one (Sampler1).
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

layout(std140) uniform MHCoverBlend {
    vec4 Blend; // mix, unused
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    fragColor = mix(texture(Sampler0, texCoord), texture(Sampler1, texCoord), clamp(Blend.x, 0.0, 1.0));
}
