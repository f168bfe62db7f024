package fr.welmevio.connectedpool.data_model;

/**
 * Static logging front for the app: every call goes to android.util.Log with the same tag and
 * message. A null message is logged as "null" instead of throwing.
 */
public final class Log {

    private Log() {
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, String.valueOf(msg));
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, String.valueOf(msg));
    }
}
