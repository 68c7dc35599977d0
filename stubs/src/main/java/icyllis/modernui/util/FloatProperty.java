// Stand-in for Modern UI's FloatProperty: a Property of float value.
package icyllis.modernui.util;

public abstract class FloatProperty<T> extends Property<T, Float> {
    protected FloatProperty(String name) {
        super(name);
    }

    public abstract void setValue(T object, float value);

    @Override
    public final void set(T object, Float value) {
        setValue(object, value);
    }
}
