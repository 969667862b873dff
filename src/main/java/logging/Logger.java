/*
 * All state is static and volatile, so a switch, tag or level changed on one thread applies to the
 * next message logged on any thread.
 */
package logging;

import android.util.Log;

/**
 * SDK 日志：调试日志只在开启时输出，警告和错误总是输出，都受级别限制。
 */
public final class Logger {

    private static volatile boolean enabled;
    private static volatile String tag = "AppLog";
    private static volatile int level = Log.DEBUG;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setTag(String logTag) {
        tag = logTag;
    }

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    public static int getLevel() {
        return level;
    }

    public static void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void w(String msg) {
        log(Log.WARN, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, msg);
    }

    private static void log(int priority, String msg) {
        // Example: with enabled true and level WARN, d() prints nothing while w() and e() print;
        // with enabled false and level DEBUG, only w() and e() print.
        if ((enabled || priority >= Log.WARN) && priority >= level) {
            Log.println(priority, tag, msg);
        }
    }
}
