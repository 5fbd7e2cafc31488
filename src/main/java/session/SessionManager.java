package session;

import android.os.SystemClock;
import android.util.Log;

/**
 * One usage session per process: it runs from the app's start, or the last reset, until the app
 * leaves the foreground.
 */
public class SessionManager {

    private static SessionManager instance;

    private long sessionStart = SystemClock.elapsedRealtime();

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void onAppBackgrounded() {
        Log.i("SessionManager", "Session ended after " + (SystemClock.elapsedRealtime() - sessionStart) + " ms");
    }

    public void reset() {
        sessionStart = SystemClock.elapsedRealtime();
    }
}
