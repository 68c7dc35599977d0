#version 330

// Copies the source as it is.
uniform sampler2D Sampler0;

in vec2 texCoord;
out vec4 fragColor;

void main() {
    fragColor = texture(Sampler0, texCoord);
}
