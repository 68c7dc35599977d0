// Stand-in for Modern UI's Property: a named value of an object that animators read and write.
package icyllis.modernui.util;

public abstract class Property<T, V> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract V get(T object);

    public void set(T object, V value) {
        throw new UnsupportedOperationException("Property " + name + " is read only");
    }
}
