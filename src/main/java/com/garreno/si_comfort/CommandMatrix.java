package com.garreno.si_comfort;

/**
 * Which drive commands a window drive accepts in each lock state. The row is the lock state as
 * DeviceManager decodes it (0 reset ... 19 moving and stoppable); the columns are go-to-start,
 * go-to-end, to-position, open, tilt, toggle-lock and timer, in that order.
 */
final class CommandMatrix {

    static final byte[][] STATES = {
            // start end  pos  open tilt lock timer
            {0, 0, 0, 0, 0, 0, 0},      // 0 reset
            {1, 0, 1, 0, 1, 1, 1},      // 1 open
            {0, 1, 1, 1, 1, 1, 1},      // 2 closed
            {1, 1, 1, 0, 0, 0, 0},      // 3 moving
            {1, 1, 1, 1, 1, 1, 1},      // 4 stopped
            {1, 1, 1, 1, 1, 1, 1},      // 5 gap vent
            {1, 1, 1, 1, 1, 1, 1},      // 6 stop over
            {0, 1, 1, 1, 1, 1, 1},      // 7 closed without lock
            {0, 0, 0, 0, 0, 0, 0},      // 8 unused
            {1, 0, 0, 0, 1, 1, 0},      // 9 turn position opened
            {1, 1, 0, 1, 1, 1, 1},      // 10 turn position closed
            {1, 1, 1, 1, 1, 1, 1},      // 11 closed, not locked
            {0, 0, 0, 0, 0, 0, 0},      // 12 manual
            {0, 0, 0, 0, 0, 0, 0},      // 13 unknown
            {0, 1, 1, 1, 1, 1, 1},      // 14 locked, wing closed
            {1, 0, 1, 0, 1, 1, 1},      // 15 locked, wing opened
            {1, 1, 1, 1, 0, 1, 1},      // 16 tilt position
            {0, 0, 0, 0, 0, 0, 0},      // 17 learning reset
            {1, 1, 0, 0, 0, 0, 0},      // 18 stopped, blocked
            {1, 1, 1, 0, 0, 0, 0},      // 19 moving, stoppable
    };

    private CommandMatrix() {
    }

    static boolean isEnabled(byte entry) {
        return entry != 0;
    }
}
