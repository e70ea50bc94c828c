// Stand-in: forwards to kotlin-stdlib's collection copy (kotlin.collections.CollectionsKt).
package G0;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class d_2 {
    public static List O(Iterable items) {
        return CollectionsKt.toList(items);
    }
}
