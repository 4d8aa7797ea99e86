package cm.inet.vas.mycb.sofina;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bankstub.BankStub;

import cm.inet.vas.mycb.sofina.Helpers.LogOutTimerUtil;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against a fresh stub of the bank's server for each test.
 * AsyncTasks run their background part at once, on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BankStub stub;

    @Before
    public void startStub() {
        stub = BankStub.start(0, Paths.get("stubs/seed.json"));
        System.setProperty("mycb.server", stub.url());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopStub() throws Exception {
        stub.stop();
        cancelLogoutTimer();
    }

    /** No sign-out timer of a screen outlives its test (its doLogout would end the test run). */
    protected static void cancelLogoutTimer() throws Exception {
        Field timer = LogOutTimerUtil.class.getDeclaredField("timer");
        timer.setAccessible(true);
        if (timer.get(null) != null) {
            ((Timer) timer.get(null)).cancel();
        }
    }

    /** Runs what the UI thread has been given. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until cond holds, while worker threads post to it. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks each view in turn, then runs what the clicks gave the UI thread. */
    protected static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Fills LoginActivity's form and submits it. */
    protected static LoginActivity submitLogin(String number, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username, number);
        type(login, R.id.password, password);
        login.findViewById(R.id.submit).performClick();
        idle();
        return login;
    }

    /** Signs in and opens the screen that signing in leads to. */
    protected static <T extends Activity> T signIn(String number, String password, Class<T> screen) {
        return Robolectric.buildActivity(screen, next(submitLogin(number, password))).setup().get();
    }
}
