// Stand-in: forwards to kotlin-stdlib's string helpers (kotlin.text.StringsKt).
package W0;

import java.util.List;

import kotlin.text.StringsKt;

public final class k_2 {
    public static List<String> T(CharSequence text, String[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static CharSequence W(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static boolean J(CharSequence text, CharSequence part) {
        return StringsKt.contains(text, part, false);
    }
}
