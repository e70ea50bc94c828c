// Stand-in: kotlin-stdlib's map sizing (kotlin.collections.MapsKt) and putAll over key/value pairs.
package maps;

import data.KeyValue;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class MapUtils {
    public static int capacityFor(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static void putAll(Map map, KeyValue[] pairs) {
        for (KeyValue pair : pairs) {
            map.put(pair.e, pair.f);
        }
    }
}
