// Stand-in: forwards to kotlin-stdlib's use-block close (kotlin.io.CloseableKt).
package a;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class a_2 {
    public static void f(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
