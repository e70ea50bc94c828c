// Stand-in: forwards to kotlin-stdlib's array helpers (kotlin.collections.ArraysKt).
package G0;

import kotlin.collections.ArraysKt;

public final class c_2 {
    public static boolean J(Object[] array, Object element) {
        return ArraysKt.contains(array, element);
    }

    public static byte[] M(byte[] first, byte[] second) {
        return ArraysKt.plus(first, second);
    }
}
