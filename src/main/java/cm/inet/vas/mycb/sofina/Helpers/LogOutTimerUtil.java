package cm.inet.vas.mycb.sofina.Helpers;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Signs the user out after a spell without input.
 */
public class LogOutTimerUtil {

    public interface LogOutListener {
        void doLogout();
    }

    static long LOGOUT_TIME = 5 * 60 * 1000;

    private static Timer timer;

    /**
     * Restarts the inactivity timer. When it runs out, listener.doLogout runs on the timer's own
     * thread, not the UI thread.
     */
    public static synchronized void startLogoutTimer(Context context, final LogOutListener listener) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer("logout-timer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                listener.doLogout();
            }
        }, LOGOUT_TIME);
    }
}
