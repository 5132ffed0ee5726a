/*
 * Thin wrapper over android.util.Log whose methods return the byte count Log writes, or 0 when the
 * message is filtered out.
 */
package com.syteza.xlog.log;

import android.util.Log;

public class Logger{
    /**
     * At 1, which is below Log.DEBUG (3) and Log.INFO (4), both methods always pass their messages
     * through.
     */
    private static int level = 1;

    public static int logInfo(String tag, String msg)
    {
        if (level <= Log.INFO) {
            return Log.i(tag, msg);
        }
        return 0;
    }

    public static int logDebug(String tag, String msg)
    {
        if (level <= Log.DEBUG) {
            return Log.d(tag, msg);
        }
        return 0;
    }
}
