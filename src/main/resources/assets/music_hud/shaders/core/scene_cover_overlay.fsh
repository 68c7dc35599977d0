#version 330

// Lays the cover fluid over the sampled scene: the scene is dimmed by the sampling black overlay,
// the fluid is zoomed by the audio-reactive scale and optionally tone-adjusted, then mixed in
// at the fluid opacity.
uniform sampler2D Sampler0; // sampled scene
uniform sampler2D Sampler1; // cover fluid

layout(std140) uniform MHOverlay {
    vec4 Overlay; // opacity, scene black overlay, fluid scale, unused
};

layout(std140) uniform MHBackgroundAdjust {
    vec4 Tone;   // saturation, highlight darkening, highlight knee, highlight full
    vec4 Adjust; // brightness, apply (1 or 0), black overlay, scale (unused here)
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
    vec3 scene = texture(Sampler0, texCoord).rgb * (1.0 - Overlay.y);
    vec4 fluid = texture(Sampler1, (texCoord - 0.5) / max(Overlay.z, 1e-3) + 0.5);
    if (Adjust.y > 0.5) {
        fluid.rgb = tone(fluid.rgb);
    }
    vec3 color = mix(scene, fluid.rgb, clamp(Overlay.x * fluid.a, 0.0, 1.0));
    fragColor = vec4(color * (1.0 - Adjust.z), 1.0);
}
