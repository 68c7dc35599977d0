// Stand-in for Modern UI's PropertyValuesHolder: the key values of one animated property.
package icyllis.modernui.animation;

import icyllis.modernui.util.Property;

public class PropertyValuesHolder {
    final Property<?, Float> property;
    float[] values;

    private PropertyValuesHolder(Property<?, Float> property, float[] values) {
        this.property = property;
        this.values = values.clone();
    }

    public static PropertyValuesHolder ofFloat(Property<?, Float> property, float... values) {
        return new PropertyValuesHolder(property, values);
    }

    /** Value at a progress in [0, 1] through the key values, linearly between them. */
    float valueAt(float fraction) {
        if (values.length == 1) return values[0];
        float pos = Math.clamp(fraction, 0f, 1f) * (values.length - 1);
        int i = Math.min((int) pos, values.length - 2);
        return values[i] + (values[i + 1] - values[i]) * (fraction * (values.length - 1) - i);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void apply(Object target, float value) {
        if (property != null && target != null) ((Property) property).set(target, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void startFromCurrent(Object target) {
        if (values.length == 1 && property != null && target != null) {
            values = new float[]{(Float) ((Property) property).get(target), values[0]};
        }
    }
}
