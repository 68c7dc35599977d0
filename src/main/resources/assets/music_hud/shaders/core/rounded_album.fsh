#version 330

// The album cover in the element's rounded box, cross-fading from the current cover to the next
// while the background transition runs.
//
// Block MHDynamicStatus (16 bytes, written by DynamicStatusUniform, shared with progress_bar):
//   vec4(transition progress 0..1, playback progress 0..1, 0, 0)
uniform sampler2D Sampler0; // current cover
uniform sampler2D Sampler1; // next cover (the current one again outside a transition)

layout(std140) uniform MHElement {
    vec4 Target;   // left, top, width, height of the target in GUI units
    vec4 Inverse;  // inverse pose: m00, m01, m10, m11
    vec4 InverseT; // inverse pose: m20, m21; target pixels per GUI unit; unused
};

layout(std140) uniform MHStyle {
    vec4 Box;  // x, y, width, height in GUI units before the pose
    vec4 Look; // corner radius, absolute alpha, unused, unused
};

layout(std140) uniform MHDynamicStatus {
    vec4 Status; // transition progress, playback progress, unused, unused
};

in vec2 texCoord;
out vec4 fragColor;

vec2 localPoint() {
    vec2 gui = Target.xy + texCoord * Target.zw;
    return mat2(Inverse.xy, Inverse.zw) * gui + InverseT.xy - Box.xy;
}

float pixelSize() {
    return sqrt(abs(determinant(mat2(Inverse.xy, Inverse.zw)))) / max(InverseT.z, 1e-3);
}

float boxCoverage(vec2 p) {
    vec2 halfSize = 0.5 * Box.zw;
    float radius = min(Look.x, min(halfSize.x, halfSize.y));
    vec2 d = abs(p - halfSize) - (halfSize - radius);
    float dist = length(max(d, 0.0)) + min(max(d.x, d.y), 0.0) - radius;
    return clamp(0.5 - dist / pixelSize(), 0.0, 1.0);
}

void main() {
    vec2 p = localPoint();
    vec2 uv = clamp(p / max(Box.zw, vec2(1e-3)), 0.0, 1.0);
    vec4 color = mix(texture(Sampler0, uv), texture(Sampler1, uv), clamp(Status.x, 0.0, 1.0));
    fragColor = vec4(color.rgb, color.a * boxCoverage(p) * Look.y);
}
