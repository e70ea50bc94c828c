// Stand-in: forwards to kotlin-stdlib's string helpers (kotlin.text.StringsKt).
package text;

import java.util.List;

import kotlin.text.StringsKt;

public final class StringUtils {
    public static List<String> split(CharSequence text, String[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }
}
