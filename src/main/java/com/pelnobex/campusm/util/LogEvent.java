/*
 * Holds one queued debug-log entry: message, timestamp and a removal flag.
 */
package com.pelnobex.campusm.util;

class LogEvent {
    String message;
    String timestamp;
    boolean flaggedForRemoval = false;
}
