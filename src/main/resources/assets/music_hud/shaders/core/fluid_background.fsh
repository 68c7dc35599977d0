#version 330

// The HUD backdrop (sampled scene and/or cover fluid, already sized to the element) inside the
// element's rounded box: zoomed by the audio-reactive scale, optionally tone-adjusted, dimmed by
// the black overlay.
uniform sampler2D Sampler0;

layout(std140) uniform MHElement {
    vec4 Target;   // left, top, width, height of the target in GUI units
    vec4 Inverse;  // inverse pose: m00, m01, m10, m11
    vec4 InverseT; // inverse pose: m20, m21; target pixels per GUI unit; unused
};

layout(std140) uniform MHStyle {
    vec4 Box;  // x, y, width, height in GUI units before the pose
    vec4 Look; // corner radius, absolute alpha, unused, unused
};

layout(std140) uniform MHBackgroundAdjust {
    vec4 Tone;   // saturation, highlight darkening, highlight knee, highlight full
    vec4 Adjust; // brightness, apply (1 or 0), black overlay, fluid scale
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

vec3 tone(vec3 c) {
    float luma = dot(c, vec3(0.2126, 0.7152, 0.0722));
    c = max(mix(vec3(luma), c, Tone.x), 0.0);
    c *= 1.0 - Tone.y * smoothstep(Tone.z, Tone.w, luma);
    return c * Adjust.x;
}

void main() {
    vec2 p = localPoint();
    vec2 uv = clamp(p / max(Box.zw, vec2(1e-3)), 0.0, 1.0);
    uv = (uv - 0.5) / max(Adjust.w, 1e-3) + 0.5;
    vec3 color = texture(Sampler0, uv).rgb;
    if (Adjust.y > 0.5) {
        color = tone(color);
    }
    color *= 1.0 - Adjust.z;
    fragColor = vec4(color, boxCoverage(p) * Look.y);
}
