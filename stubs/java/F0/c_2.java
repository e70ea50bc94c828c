// Stand-in: a pair of values, as kotlin.Pair (first in e, second in f).
package F0;

public class c_2 {
    public final Object e;
    public final Object f;

    public c_2(Object first, Object second) {
        this.e = first;
        this.f = second;
    }
}
