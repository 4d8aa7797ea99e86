/*
 * Exercises the forms the home screen opens: transfer, money order, cheque book request, cheque
 * stop and password change, all against the stub server. Each form is opened from one signed-in
 * MainActivity, filled field by field, and most are confirmed in ValidationActivity. That
 * activity's result is fed back to the form with receiveResult because the two are built
 * separately. Outcomes are read from the last toast, from whether the form is finishing, and from
 * the stub's balances and stored password. A last group checks that leaving a filled form asks for
 * confirmation first.
 */
package cm.inet.vas.mycb.sofina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import cm.inet.vas.mycb.sofina.models.MemorySingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 7 to 11 and 14: the forms the home opens, each sent after ValidationActivity. */
public class FormsTest extends AppTest {

    /**
     * This is created on the first open call and reused, so every form in a test starts from the
     * same signed-in home; JUnit makes a new instance per test, so it is null at the start of each
     * test.
     */
    private MainActivity home;

    private <T extends Activity> T open(int button, Class<T> screen) {
        if (home == null) home = signIn("677000001", "1234", MainActivity.class);
        home.findViewById(button).performClick();
        // The screen is built from the intent the home started, so it gets whatever extras the
        // home put in.
        return Robolectric.buildActivity(screen, next(home)).setup().get();
    }

    /** Submits the form, types the password in ValidationActivity and gives its result back. */
    private static void validate(Activity form, String password) {
        click(form, R.id.valider);
        // When the fields pass, the form starts ValidationActivity; that same intent is later the
        // request the result is matched against.
        Intent asked = next(form);
        ValidationActivity check = Robolectric.buildActivity(ValidationActivity.class, asked).setup().get();
        type(check, R.id.password, password);
        click(check, R.id.valider);
        // A wrong password also finishes the check screen; the result code it sets is what tells
        // the form the outcome.
        assertTrue(check.isFinishing());
        // The check screen's result code and data are delivered to the form as the reply to that
        // intent, and idle lets the form act on them.
        shadowOf(form).receiveResult(asked, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        idle();
    }

    private static void said(Activity activity, int message) {
        assertEquals(activity.getString(message), toast());
    }

    @Test
    public void transferMovesTheAmountOnlyWithThePassword() {
        VirementActivity form = open(R.id.virement_button, VirementActivity.class);
        // The receiving account 37100000002 starts at 150000, as the final balances show.
        type(form, R.id.num_compte, "37100000002");
        type(form, R.id.cle, "12");
        type(form, R.id.montant, "600000");
        // With the reason field empty, the form refuses and starts nothing.
        click(form, R.id.valider);
        said(form, R.string.empty_required_field);
        assertNull(next(form));
        type(form, R.id.motif, "loyer mai");
        // The wrong password gives the verification error. The right password with 600000, which
        // is more than the 500000 balance, gives the failure message and leaves the balance
        // unchanged.
        validate(form, "9999");
        said(form, R.string.code_verification_unknown_error);
        validate(form, "1234");
        said(form, R.string.virement_failed);
        assertEquals(500000, stub.balance("37100000001"));
        type(form, R.id.montant, "100000");
        validate(form, "1234");
        said(form, R.string.virement_success);
        // 100000 moves: 500000 - 100000 = 400000 and 150000 + 100000 = 250000.
        assertTrue(form.isFinishing());
        assertEquals(400000, stub.balance("37100000001"));
        assertEquals(250000, stub.balance("37100000002"));
    }

    @Test
    public void moneyOrderGoesToThePickedAgency() {
        MADActivity form = open(R.id.mad_button, MADActivity.class);
        // The form starts the agency picker first; backing out of it returns no data, and the form
        // reports the failure and closes.
        Intent pick = next(form);
        AgencyActivity picker = Robolectric.buildActivity(AgencyActivity.class, pick).setup().get();
        picker.onBackPressed();
        shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), null);
        said(form, R.string.select_agence_failed);
        assertTrue(form.isFinishing());

        form = open(R.id.mad_button, MADActivity.class);
        pick = next(form);
        picker = Robolectric.buildActivity(AgencyActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.agencies);
        assertEquals(3, list.getAdapter().getCount());
        // Clicking the main view of row 1 picks the second agency, code 002, and closes the
        // picker.
        list.getAdapter().getView(1, null, list).findViewById(R.id.main).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertFalse(form.isFinishing());
        // The picked agency ends up in MemorySingleton.
        assertEquals("002", MemorySingleton.getSavedAgence().getCode());
        type(form, R.id.dest_tel, "12345");
        type(form, R.id.dest_name, "ATANGANA");
        type(form, R.id.montant, "50000");
        type(form, R.id.motif, "ecole");
        type(form, R.id.secret, "4821");
        // The five-digit number is refused before ValidationActivity, so nothing is started;
        // 650000010 then passes.
        click(form, R.id.valider);
        said(form, R.string.invalid_phone_number);
        assertNull(next(form));
        type(form, R.id.dest_tel, "650000010");
        validate(form, "1234");
        said(form, R.string.mad_success);
        assertTrue(form.isFinishing());
        // 500000 - 50000 = 450000.
        assertEquals(450000, stub.balance("37100000001"));
    }

    @Test
    public void chequeBookAtTheCounterOrDeliveredToAnAddress() {
        DemandeChequierActivity form = open(R.id.chequier_button, DemandeChequierActivity.class);
        type(form, R.id.nombre, "25");
        // Choosing delivery makes the address required, so the form is refused until an address is
        // typed.
        click(form, R.id.livrer);
        click(form, R.id.valider);
        said(form, R.string.empty_required_field);
        assertNull(next(form));
        type(form, R.id.adresse, "Rue 1.234, Yaounde");
        validate(form, "1234");
        said(form, R.string.demande_chequier_success);
        assertTrue(form.isFinishing());

        form = open(R.id.chequier_button, DemandeChequierActivity.class);
        // Without delivery, the count alone is enough for the request to go through.
        type(form, R.id.nombre, "50");
        validate(form, "1234");
        said(form, R.string.demande_chequier_success);
        assertTrue(form.isFinishing());
    }

    @Test
    public void chequeStopIsKeptByTheServer() {
        // Round 0 stops the range 1000001 to 1000010 and closes the form; round 1 sends the same
        // range, gets operation_failed, and the form stays open.
        for (int round = 0; round < 2; round++) {
            OppositionChequeActivity form = open(R.id.opposition_button, OppositionChequeActivity.class);
            type(form, R.id.cheque_debut, "1000001");
            type(form, R.id.cheque_fin, "1000010");
            validate(form, "1234");
            // the same cheques can't be stopped twice
            said(form, round == 0 ? R.string.opposition_cheque_success : R.string.operation_failed);
            assertEquals(round == 0, form.isFinishing());
        }
    }

    @Test
    public void changedPasswordIsTheOneThatSignsIn() {
        ChangePasswordActivity form = open(R.id.password_button, ChangePasswordActivity.class);
        type(form, R.id.old_password, "1234");
        type(form, R.id.new_password, "2468");
        type(form, R.id.confirm_password, "2469");
        // This form checks the password itself, with no ValidationActivity: new against confirm
        // first, then the old password.
        click(form, R.id.valider);
        said(form, R.string.password_mismatch);
        type(form, R.id.confirm_password, "2468");
        type(form, R.id.old_password, "1111");
        click(form, R.id.valider);
        said(form, R.string.old_password_mismatch);
        // The stub keys users by the 12-digit login, which is the 9-digit number with the 007
        // prefix.
        assertEquals("1234", stub.password("007677000001"));
        type(form, R.id.old_password, "1234");
        click(form, R.id.valider);
        said(form, R.string.change_password_success);
        assertTrue(form.isFinishing());
        assertEquals("2468", stub.password("007677000001"));
        assertEquals("2468", MemorySingleton.getPassword());
        // After the change the old password is refused and no screen is started, while the new one
        // leads to the home.
        assertNull(next(submitLogin("677000001", "1234")));
        said(form, R.string.incorrect_credentials);
        assertEquals(MainActivity.class.getName(),
                next(submitLogin("677000001", "2468")).getComponent().getClassName());
    }

    /** An empty form leaves at once by the Up arrow; a filled one asks on back, and again on Up. */
    private void leaving(int button, Class<? extends Activity> screen, int field) {
        Activity form = open(button, screen);
        // android.R.id.home is the Up arrow's item, and an empty form closes on it at once.
        form.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(form.isFinishing());
        form = open(button, screen);
        type(form, field, "12");
        form.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels leaving, so the form stays open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(form.isFinishing());
        form.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up must show a new dialog rather than the earlier one; its positive button confirms, and
        // the form closes.
        assertNotSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void leavingAFilledFormAsksFirst() {
        leaving(R.id.virement_button, VirementActivity.class, R.id.motif);
        leaving(R.id.mad_button, MADActivity.class, R.id.dest_name);
        leaving(R.id.chequier_button, DemandeChequierActivity.class, R.id.nombre);
        leaving(R.id.opposition_button, OppositionChequeActivity.class, R.id.cheque_fin);
        leaving(R.id.password_button, ChangePasswordActivity.class, R.id.confirm_password);
    }
}
