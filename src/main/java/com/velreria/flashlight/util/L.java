package com.velreria.flashlight.util;

// Logging is disabled: both methods are no-ops.
public class L {

    /**
     * Message arguments are still evaluated by callers, then discarded.
     */
    public static void i(String message) {
    }

    public static void e(String message) {
    }
}
