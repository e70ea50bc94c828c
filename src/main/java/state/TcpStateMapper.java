package state;

/**
 * Maps a TCP connection state (1 CLOSED to 11 TIME_WAIT) to the case of the packet state machine.
 */
public final class TcpStateMapper {
    public static int stateKind(int state) {
        return state - 1;
    }
}
