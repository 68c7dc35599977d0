#version 330

// Bakes the HUD/GUI backdrop into a full-size layer: optional audio zoom and tone adjustment,
// the black overlay, then a rounded-rectangle mask and the style's alpha.
uniform sampler2D Sampler0;

layout(std140) uniform MHBackgroundBake {
    vec4 Shape;  // width, height, corner radius (pixels), alpha
    vec4 Tone;   // saturation, highlight darkening, highlight knee, highlight full
    vec4 Adjust; // brightness, apply (1 or 0), black overlay, fluid scale
};

in vec2 texCoord;
out vec4 fragColor;

vec3 tone(vec3 c) {
    float luma = dot(c, vec3(0.2126, 0.7152, 0.0722));
    c = max(mix(vec3(luma), c, Tone.x), 0.0);
    c *= 1.0 - Tone.y * smoothstep(Tone.z, Tone.w, luma);
    return c * Adjust.x;
}

void main() {
    vec2 uv = (texCoord - 0.5) / max(Adjust.w, 1e-3) + 0.5;
    vec3 color = texture(Sampler0, uv).rgb;
    if (Adjust.y > 0.5) {
        color = tone(color);
    }
    color *= 1.0 - Adjust.z;
    // Signed distance to the rounded rectangle, in pixels; one pixel of anti-aliasing.
    vec2 halfSize = 0.5 * Shape.xy;
    float radius = min(Shape.z, min(halfSize.x, halfSize.y));
    vec2 d = abs(texCoord * Shape.xy - halfSize) - (halfSize - radius);
    float dist = length(max(d, 0.0)) + min(max(d.x, d.y), 0.0) - radius;
    float coverage = clamp(0.5 - dist, 0.0, 1.0);
    fragColor = vec4(color, coverage * Shape.w);
}
