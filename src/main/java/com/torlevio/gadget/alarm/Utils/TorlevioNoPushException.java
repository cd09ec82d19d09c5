/*
 * Checked exception carrying only a message.
 */
package com.torlevio.gadget.alarm.Utils;

public class TorlevioNoPushException extends Exception {
    public TorlevioNoPushException(String message) {
        super(message);
    }
}
