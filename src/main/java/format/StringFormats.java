package format;

/**
 * Names of the TCP connection states (1 CLOSED to 11 TIME_WAIT) for logs, and the string joins the
 * log lines use.
 */
public final class StringFormats {
    private static final String[] STATE_NAMES = {"CLOSED", "LISTEN", "SYN_SENT", "SYN_RECEIVED", "ESTABLISHED",
            "FIN_WAIT_1", "FIN_WAIT_2", "CLOSE_WAIT", "CLOSING", "LAST_ACK", "TIME_WAIT"};

    public static String stateName(int state) {
        return state >= 1 && state <= STATE_NAMES.length ? STATE_NAMES[state - 1] : "UNKNOWN(" + state + ")";
    }

    public static String concatString(String prefix, String value) {
        return prefix + value;
    }

    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }
}
