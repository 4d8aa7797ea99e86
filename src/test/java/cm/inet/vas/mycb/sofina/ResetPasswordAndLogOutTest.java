/*
 * Checks, under Robolectric and against the bank stub, two things: changing the password on the
 * reset screen, and the idle sign-out timer on three screens. The timer test shortens
 * LogOutTimerUtil's LOGOUT_TIME by reflection and installs NoExit so that System.exit only records
 * its status. Its finally block then cancels the timer, removes the manager and restores the saved
 * time.
 */
package cm.inet.vas.mycb.sofina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;

import cm.inet.vas.mycb.sofina.Helpers.LogOutTimerUtil;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;

import java.lang.reflect.Field;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ResetPasswordAndLogOutTest extends AppTest {

    /** Keeps System.exit from ending the test run, and tells its status. */
    private static final class NoExit extends SecurityManager {
        /**
         * Null until an exit is tried; volatile so the test thread sees a status written by
         * whichever thread calls System.exit while it polls.
         */
        volatile Integer status;

        /**
         * An empty body grants every other permission, so having this manager installed blocks
         * nothing but exiting.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing stops the exit and sends the exception to the caller of System.exit.
            throw new SecurityException("exit " + status);
        }
    }

    private final NoExit noExit = new NoExit();
    private Field time;
    private long saved;

    @Test
    public void aSignedInUserResetsThePassword() {
        submitLogin("677000001", "1234");
        final ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        submit(reset, "1234", "1111", "2222");
        // Checked right after the click with no waitFor, so the mismatch toast must come at once,
        // before any server answer.
        assertEquals(reset.getString(R.string.password_mismatch), toast());
        submit(reset, "9999", "1111", "1111");
        waitFor(() -> reset.getString(R.string.auth_failed).equals(toast()));
        // The wrong old password left the stub's password at 1234.
        assertEquals("1234", stub.password("007677000001"));
        submit(reset, "1234", "1111", "1111");
        waitFor(reset::isFinishing);
        assertEquals("1111", stub.password("007677000001"));
        assertEquals("1111", MemorySingleton.getPassword());
        assertEquals(LoginActivity.class.getName(), next(reset).getComponent().getClassName());
    }

    @Test
    public void idleScreensSignOutThenEndTheProcess() throws Exception {
        time = _field("LOGOUT_TIME");
        saved = time.getLong(null);
        System.setSecurityManager(noExit);
        try {
            signsOut(ResetPasswordActivity.class, LoginActivity.class, false);
            signsOut(EneoBillPaymentActivity.class, LoginActivity.class, false);
            signsOut(BranchesAndAtmsActivity.class, MainActivity.class, true);
        } finally {
            // Cancelling comes before removing the manager, because a timer that fired afterwards
            // would really end the JVM.
            cancelLogoutTimer();
            System.setSecurityManager(null);
            time.setLong(null, saved);
        }
    }

    private static void submit(ResetPasswordActivity reset, String old, String pw, String confirm) {
        type(reset, R.id.old_password, old);
        type(reset, R.id.new_password, pw);
        type(reset, R.id.confirm_password, confirm);
        reset.findViewById(R.id.valider).performClick();
    }

    /** Each touch restarts the timer, here of 1 s; once idle, doLogout opens next and ends the process. */
    private void signsOut(Class<? extends Activity> screen, Class<?> next, boolean staysSignedIn)
            throws Exception {
        submitLogin("677000001", "1234");
        // Cleared for each screen, so an exit from the screen before cannot satisfy the checks
        // below.
        noExit.status = null;
        // Setup runs with the original timeout, and only later touches use the 1000 ms one.
        time.setLong(null, saved);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        time.setLong(null, 1000);
        // Touches come at 0, 500 and 1000 ms and the loop ends near 1500 ms, before the last 1 s
        // restart runs out near 2000 ms.
        for (int i = 0; i < 3; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            Thread.sleep(500);
        }
        assertNull(noExit.status);
        waitFor(() -> noExit.status != null);
        assertEquals(0, (int) noExit.status);
        assertEquals(staysSignedIn, stub.signedIn("007677000001"));
        assertEquals(next.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static Field _field(String name) throws NoSuchFieldException {
        Field field = LogOutTimerUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
