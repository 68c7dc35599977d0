// Stand-in for Modern UI's ObjectAnimator: a ValueAnimator that writes its values to
// properties of a target; a single value animates from the property's current value.
package icyllis.modernui.animation;

import icyllis.modernui.util.Property;

public class ObjectAnimator extends ValueAnimator {
    private Object target;

    public static <T> ObjectAnimator ofFloat(T target, Property<T, Float> property, float... values) {
        return ofPropertyValuesHolder(target, PropertyValuesHolder.ofFloat(property, values));
    }

    public static ObjectAnimator ofPropertyValuesHolder(Object target, PropertyValuesHolder... values) {
        ObjectAnimator animator = new ObjectAnimator();
        animator.target = target;
        animator.setValues(values);
        return animator;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    @Override
    Object target() {
        return target;
    }

    @Override
    public ObjectAnimator setDuration(long duration) {
        super.setDuration(duration);
        return this;
    }
}
