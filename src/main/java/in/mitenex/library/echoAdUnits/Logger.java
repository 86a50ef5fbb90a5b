/*
 * Sends each log line to a logger class chosen at runtime, when one is set and its matching public
 * static method can be called. Otherwise, or when the lookup or the call throws, the line goes to
 * the platform log. The method is looked up again on every call.
 */
package in.mitenex.library.echoAdUnits;

import java.lang.reflect.Method;

/**
 * The library's log. With a logger class set (EchoAdUnitBuilder.setLogger), each line goes to
 * that class's static Log(String level, String tag, String msg) and LogException(String tag,
 * Exception e); otherwise to android.util.Log.
 */
public class Logger {

    public static Class<?> EchoLogger;

    public static void Log(String level, String tag, String msg) {
        if (forward("Log", new Class<?>[]{String.class, String.class, String.class}, level, tag, msg)) {
            return;
        }
        // String.valueOf keeps a null message from reaching println as null.
        android.util.Log.println(priority(level), tag, String.valueOf(msg));
    }

    public static void LogException(String tag, Exception e) {
        if (forward("LogException", new Class<?>[]{String.class, Exception.class}, tag, e)) {
            return;
        }
        android.util.Log.e(tag, String.valueOf(e), e);
    }

    private static boolean forward(String name, Class<?>[] types, Object... args) {
        // Read once into a local, so the null check and the lookup see the same class.
        Class<?> logger = EchoLogger;
        if (logger == null) {
            return false;
        }
        try {
            Method method = logger.getMethod(name, types);
            method.invoke(null, args);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static int priority(String level) {
        if (level == null) {
            return android.util.Log.DEBUG;
        }
        // Levels are one letter; null, "d" and anything unknown give DEBUG, while "w", for
        // example, gives WARN.
        switch (level) {
            case "v":
                return android.util.Log.VERBOSE;
            case "i":
                return android.util.Log.INFO;
            case "w":
                return android.util.Log.WARN;
            case "e":
                return android.util.Log.ERROR;
            default:
                return android.util.Log.DEBUG;
        }
    }
}
