#version 330

// Copies the UV rectangle (u0, v0)-(u1, v1) of the source onto the whole target.
uniform sampler2D Sampler0;

layout(std140) uniform MHCrop {
    vec4 Crop; // u0, v0, u1, v1
};

in vec2 texCoord;
out vec4 fragColor;

void main() {
    fragColor = texture(Sampler0, mix(Crop.xy, Crop.zw, texCoord));
}
