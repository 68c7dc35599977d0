#version 330

// The playback progress bar in the element's rounded box: the track, the played part up to the
// playback position with a soft end, and a glow trailing back from that end.
//
// Block MHProgressBar (64 bytes, written by ProgressBarData, fields in its constructor's order):
//   vec4 track colour, vec4 fill colour, vec4 glow colour (each rgba 0..1 from an ARGB int,
//   not premultiplied); vec4(glow width in GUI units, glow falloff exponent,
//   edge softness as a fraction of the bar width, 0)
// Block MHDynamicStatus (16 bytes, written by DynamicStatusUniform, shared with rounded_album):
//   vec4(transition progress 0..1, playback progress 0..1, 0, 0)
layout(std140) uniform MHElement {
    vec4 Target;   // left, top, width, height of the target in GUI units
    vec4 Inverse;  // inverse pose: m00, m01, m10, m11
    vec4 InverseT; // inverse pose: m20, m21; target pixels per GUI unit; unused
};

layout(std140) uniform MHStyle {
    vec4 Box;  // x, y, width, height in GUI units before the pose
    vec4 Look; // corner radius, absolute alpha, unused, unused
};

layout(std140) uniform MHProgressBar {
    vec4 TrackColor;
    vec4 FillColor;
    vec4 GlowColor;
    vec4 Params; // glow width, glow falloff, edge softness, unused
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

// Non-premultiplied source over destination.
vec4 over(vec4 src, vec4 dst) {
    float a = src.a + dst.a * (1.0 - src.a);
    vec3 rgb = src.rgb * src.a + dst.rgb * dst.a * (1.0 - src.a);
    return vec4(a > 0.0 ? rgb / a : vec3(0.0), a);
}

void main() {
    vec2 p = localPoint();
    float head = clamp(Status.y, 0.0, 1.0) * Box.z;
    float soft = max(Params.z * Box.z, pixelSize());
    float played = clamp((head - p.x) / soft + 0.5, 0.0, 1.0);
    // 1 at the end of the played part, 0 one glow width behind it.
    float behind = clamp((head - p.x) / max(Params.x, 1e-3), 0.0, 1.0);
    float glow = pow(1.0 - behind, max(Params.y, 1e-3)) * played;
    vec4 color = over(vec4(FillColor.rgb, FillColor.a * played), TrackColor);
    color = over(vec4(GlowColor.rgb, GlowColor.a * glow), color);
    fragColor = vec4(color.rgb, color.a * boxCoverage(p) * Look.y);
}
