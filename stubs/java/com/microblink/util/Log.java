// Stand-in for com.microblink.util.Log of the microblink PDF417 SDK (no registry serves it): logs through
// android.util.Log, tagged with the caller's class name; "{}" in a message takes the next argument.
package com.microblink.util;

public final class Log {

    private Log() {
    }

    public static void i(Object tag, String message) {
        android.util.Log.i(tagOf(tag), message);
    }

    public static void d(Object tag, String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        int at;
        while (argIndex < args.length && (at = message.indexOf("{}", from)) >= 0) {
            sb.append(message, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(message.substring(from));
        android.util.Log.d(tagOf(tag), sb.toString());
    }

    private static String tagOf(Object tag) {
        return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
    }
}
