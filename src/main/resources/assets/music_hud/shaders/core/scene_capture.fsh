#version 330

// Copies a region of the scene colour target, averaging downscale x downscale source pixels per
// output pixel. Row 0 of the output is the region's top, as in loaded images.
uniform sampler2D Sampler0;

layout(std140) uniform MHCapture {
    vec4 Region; // left, top, width, height in source pixels, counted from the top
    vec4 Source; // source width, height, downscale, flipY (1 when the source's row 0 is its bottom)
};

in vec2 texCoord;
out vec4 fragColor;

vec4 tap(vec2 pixel) {
    vec2 uv = pixel / Source.xy;
    if (Source.w > 0.5) {
        uv.y = 1.0 - uv.y;
    }
    return texture(Sampler0, uv);
}

void main() {
    vec2 pixel = Region.xy + texCoord * Region.zw;
    vec4 color = tap(pixel);
    if (Source.z > 1.0) {
        // Four bilinear taps a quarter of the footprint from the centre: an exact box up to 4x.
        float o = Source.z * 0.25;
        color = 0.25 * (tap(pixel + vec2(-o, -o)) + tap(pixel + vec2(o, -o))
                + tap(pixel + vec2(-o, o)) + tap(pixel + vec2(o, o)));
    }
    // The scene target's alpha means nothing to a backdrop, which is opaque.
    fragColor = vec4(color.rgb, 1.0);
}
