// Stand-in: forwards to kotlin-stdlib's array helpers (kotlin.collections.ArraysKt).
package collections;

import kotlin.collections.ArraysKt;

public final class ArrayUtils {
    public static boolean contains(Object[] array, Object element) {
        return ArraysKt.contains(array, element);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        return ArraysKt.plus(first, second);
    }
}
