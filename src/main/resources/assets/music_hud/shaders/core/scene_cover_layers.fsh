#version 330

// Paints three rotated copies of the cover over each other, base first. Canvas space runs from
// -1 to 1 along the canvas's long edge; a layer's half span says how far its cover reaches.
uniform sampler2D Sampler0;

layout(std140) uniform MHCover {
    vec4 BasePose;    // centre x, y, cos, sin
    vec4 BaseSpan;    // half span x, y, opacity, enabled
    vec4 SecondPose;
    vec4 SecondSpan;
    vec4 ThirdPose;
    vec4 ThirdSpan;
    vec4 Canvas;      // width / height, unused
};

in vec2 texCoord;
out vec4 fragColor;

vec4 layer(vec2 q, vec4 pose, vec4 span) {
    vec2 d = q - pose.xy;
    // Undo the layer's rotation to find where in the cover this point lies.
    vec2 local = vec2(pose.z * d.x + pose.w * d.y, -pose.w * d.x + pose.z * d.y) / span.xy;
    float edge = max(abs(local.x), abs(local.y));
    float inside = clamp((1.0 - edge) * 64.0, 0.0, 1.0);
    vec4 c = texture(Sampler0, local * 0.5 + 0.5);
    return vec4(c.rgb, c.a * inside * span.z * span.w);
}

void main() {
    float aspect = Canvas.x;
    vec2 q = (texCoord * 2.0 - 1.0) * (aspect >= 1.0 ? vec2(1.0, 1.0 / aspect) : vec2(aspect, 1.0));
    // Premultiplied "over" so partly covered pixels blend correctly.
    vec4 acc = vec4(0.0);
    vec4 l = layer(q, BasePose, BaseSpan);
    acc = vec4(l.rgb * l.a, l.a) + acc * (1.0 - l.a);
    l = layer(q, SecondPose, SecondSpan);
    acc = vec4(l.rgb * l.a, l.a) + acc * (1.0 - l.a);
    l = layer(q, ThirdPose, ThirdSpan);
    acc = vec4(l.rgb * l.a, l.a) + acc * (1.0 - l.a);
    fragColor = vec4(acc.rgb / max(acc.a, 1e-4), acc.a);
}
