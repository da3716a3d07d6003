/*
 * Sends debug messages to Logcat behind one process-wide static switch, on by default, that any
 * caller can turn off or read.
 */
package ru.evvavo.yogapractika;

import android.util.Log;

public class LogDog {
    private static boolean debugLog = true;

    public static void setDebugLog(boolean isEnable) {
        debugLog = isEnable;
    }

    public static void logDebug(String tag, String message) {
        if (debugLog) {
            Log.d(tag, message);
        }
    }

    public static boolean isDebug(){
        return debugLog;
    }
}
