#version 330

// The HUD's plain backing when no fluid background is available: one colour inside the
// element's rounded box. Every element pass runs over a target covering the element's posed box
// and writes transparent pixels outside the shape.
layout(std140) uniform MHElement {
    vec4 Target;   // left, top, width, height of the target in GUI units
    vec4 Inverse;  // inverse pose: m00, m01, m10, m11
    vec4 InverseT; // inverse pose: m20, m21; target pixels per GUI unit; unused
};

layout(std140) uniform MHStyle {
    vec4 Box;  // x, y, width, height in GUI units before the pose
    vec4 Look; // corner radius, absolute alpha, unused, unused
};

layout(std140) uniform MHSolidColor {
    vec4 Color; // rgba
};

in vec2 texCoord;
out vec4 fragColor;

vec2 localPoint() {
    vec2 gui = Target.xy + texCoord * Target.zw;
    return mat2(Inverse.xy, Inverse.zw) * gui + InverseT.xy - Box.xy;
}

// One target pixel measured in the element's own units, for one pixel of anti-aliasing.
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
    fragColor = vec4(Color.rgb, Color.a * boxCoverage(localPoint()) * Look.y);
}
