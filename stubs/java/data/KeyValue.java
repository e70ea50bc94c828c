// Stand-in: a key and its value, as kotlin.Pair.
package data;

public final class KeyValue extends F0.c_2 {
    public KeyValue(Object key, Object value) {
        super(key, value);
    }
}
