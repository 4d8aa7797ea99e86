/*
 * Checks the OTP screen for a signed-in user. A typed code goes back to the caller as result 1005
 * in the "otpVerificationJsonValue" extra. A blocked user gets the bad-OTP dialog, whose positive
 * button leads to MainActivity. The same dialog comes on the fourth opening after three successful
 * ones.
 */
package cm.inet.vas.mycb.sofina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ValidationByOtpActivityTest extends AppTest {

    @Test
    public void theCodeIsRequestedThenReturned() {
        submitLogin("677000001", "1234");
        final ValidationByOtpActivity otp = open();
        waitFor(() -> otp.findViewById(R.id.validationByOtpLayout).getVisibility() == View.VISIBLE);
        otp.findViewById(R.id.valider).performClick();
        // Compared at once with no waitFor, so an empty code is refused on the click itself.
        assertEquals(otp.getString(R.string.empty_password), toast());
        type(otp, R.id.otp, "123456");
        otp.findViewById(R.id.valider).performClick();
        waitFor(otp::isFinishing);
        assertEquals(1005, shadowOf(otp).getResultCode());
        assertEquals("123456", shadowOf(otp).getResultIntent().getStringExtra("otpVerificationJsonValue"));
    }

    @Test
    public void aBlockedUserIsSentHome() {
        submitLogin("655000003", "0000");
        ValidationByOtpActivity otp = open();
        AlertDialog dialog = blockedDialog(otp);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's pending work run before next(otp) is read.
        idle();
        assertEquals(MainActivity.class.getName(), next(otp).getComponent().getClassName());
        assertTrue(otp.isFinishing());
        // a user that asked for too many codes (470)
        submitLogin("677000001", "1234");
        // Each of the three openings must reach the code layout, so only the fourth runs into the
        // limit.
        for (int i = 0; i < 3; i++) {
            final ValidationByOtpActivity ok = open();
            waitFor(() -> ok.findViewById(R.id.validationByOtpLayout).getVisibility() == View.VISIBLE);
        }
        blockedDialog(open());
    }

    private static ValidationByOtpActivity open() {
        return Robolectric.buildActivity(ValidationByOtpActivity.class).setup().get();
    }

    private static AlertDialog blockedDialog(ValidationByOtpActivity otp) {
        // ProgressDialog is itself an AlertDialog, so the loop waits until the latest dialog is no
        // longer the loading one.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(otp.getString(R.string.bad_otp_message), shadowOf(dialog).getMessage());
        return dialog;
    }
}
