#version 330

// The blur's fallback: copies the unblurred source into the result.
uniform sampler2D Sampler0;

layout(std140) uniform MHBlur {
    vec4 Texel;
    vec4 Params;
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    fragColor = texture(Sampler0, texCoord);
}
