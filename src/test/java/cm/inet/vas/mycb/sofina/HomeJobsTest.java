/*
 * Covers the login screen's language switch and the home screen's jobs: choosing among several
 * accounts, opening each feature, reading the balance behind a password and listing the history.
 * Screens are chained by building each activity from the intent the previous one started, with
 * open first checking that the intent targets the expected class. Password checks go through
 * ValidationActivity; for history, its result is handed back to HistoryActivity with
 * receiveResult. The expected figures come from the stub server, such as the 500000 balance of
 * account 37100000001.
 */
package cm.inet.vas.mycb.sofina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cm.inet.vas.mycb.sofina.models.AccountSingleton;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class HomeJobsTest extends AppTest {

    /**
     * This reads a TextView inside any view, such as an adapter row, not only inside an activity.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // This fails at once if the intent targets another screen, rather than building the wrong
        // activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static LoginActivity relaunch(LoginActivity login) {
        // Switching the language finishes the login screen and starts a new one, and the test
        // builds that new one from the intent it started.
        assertTrue(login.isFinishing());
        return open(next(login), LoginActivity.class);
    }

    @Test
    public void theLanguageSwitchesAndComesBack() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // English is shown when no language is kept.
        assertEquals("Sign in", text(login, R.id.submit));
        login.findViewById(R.id.changeLang).performClick();
        login = relaunch(login);
        assertEquals("Se connecter", text(login, R.id.submit));
        login.findViewById(R.id.submit).performClick();
        // The French toast shows that the switch reaches messages as well as labels.
        assertEquals("Veuillez saisir votre numéro de téléphone et votre mot de passe.", toast());
        // the menu is built in the action bar (its onCreateOptionsMenu shows the Up arrow)
        idle();
        assertNotEquals(0, login.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The menu's lang item switches back to English through the same relaunch.
        shadowOf(login).clickMenuItem(R.id.lang);
        login = relaunch(login);
        assertEquals("Sign in", text(login, R.id.submit));
    }

    @Test
    public void theKeptLanguageShowsFromTheStart() {
        // A language already saved under the "locale" preferences, key "language", applies from
        // the first build, with no relaunch.
        RuntimeEnvironment.getApplication().getSharedPreferences("locale", 0).edit()
                .putString("language", "fr").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Se connecter", text(login, R.id.submit));
    }

    /** Taps the row of the account at position in CompteActivity's list. */
    private static void choose(CompteActivity compte, int position) {
        ListView list = compte.findViewById(R.id.listview);
        list.getAdapter().getView(position, null, list).findViewById(R.id.button).performClick();
        idle();
    }

    @Test
    public void choosingAnAccountMakesItActive() {
        CompteActivity compte = signIn("699000002", "5678", CompteActivity.class);
        // User 699000002 has two accounts; choosing row 1 makes 37100000003 active, closes the
        // list and leads to the home.
        choose(compte, 1);
        assertEquals("37100000003", AccountSingleton.getSavedAccount().getAccountno());
        assertTrue(compte.isFinishing());
        MainActivity main = open(next(compte), MainActivity.class);
        assertEquals("37100000003 - AWA NGO EPARGNE", text(main, R.id.account));
        // Reopening the choice from the home and picking row 0 switches to 37100000002, finishes,
        // and starts no new screen.
        main.findViewById(R.id.compte_button).performClick();
        compte = open(next(main), CompteActivity.class);
        choose(compte, 0);
        assertTrue(compte.isFinishing());
        assertNull(next(compte));
        assertEquals("37100000002", AccountSingleton.getSavedAccount().getAccountno());
    }

    @Test
    public void theHomeShowsTheUserAndOpensEachScreen() {
        MainActivity main = signIn("677000001", "1234", MainActivity.class);
        assertEquals("Jean MBARGA", text(main, R.id.names));
        assertEquals("37100000001 - JEAN MBARGA", text(main, R.id.account));
        // buttons and screens are parallel arrays: the button at each index must start the screen
        // at the same index.
        int[] buttons = {R.id.history_button, R.id.virement_button, R.id.mad_button, R.id.momo_button,
                R.id.chequier_button, R.id.opposition_button, R.id.password_button};
        Class<?>[] screens = {HistoryActivity.class, VirementActivity.class, MADActivity.class, MomoActivity.class,
                DemandeChequierActivity.class, OppositionChequeActivity.class, ChangePasswordActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
        }
        // The balance button instead goes to ValidationActivity first and names the job with
        // "BALANCE" in the "action" extra.
        main.findViewById(R.id.balance_button).performClick();
        Intent balance = next(main);
        assertEquals(ValidationActivity.class.getName(), balance.getComponent().getClassName());
        assertEquals("BALANCE", balance.getStringExtra("action"));
    }

    /** Types the password in ValidationActivity and submits it. */
    private static ValidationActivity validate(Intent intent, String password) {
        ValidationActivity validation = open(intent, ValidationActivity.class);
        type(validation, R.id.password, password);
        validation.findViewById(R.id.valider).performClick();
        idle();
        // This holds for a wrong password too; callers tell the cases apart by what the screen
        // starts next.
        assertTrue(validation.isFinishing());
        return validation;
    }

    @Test
    public void theBalanceNeedsThePassword() {
        MainActivity main = signIn("677000001", "1234", MainActivity.class);
        main.findViewById(R.id.balance_button).performClick();
        Intent balance = next(main);
        // A wrong password starts nothing and shows invalid_code; the same intent is then reused
        // with the right password.
        assertNull(next(validate(balance, "9999")));
        assertEquals(main.getString(R.string.invalid_code), toast());
        BalanceActivity screen = open(next(validate(balance, "1234")), BalanceActivity.class);
        idle();
        TextView view = screen.findViewById(R.id.balance);
        // The balance 500000 is shown with the currency word, in the green colour.
        assertEquals("500000 " + screen.getString(R.string.currency), view.getText().toString());
        assertEquals(screen.getResources().getColor(R.color.green), view.getCurrentTextColor());
    }

    /** Asks HistoryActivity for lines, gives the password and feeds the result back. */
    private static ListView history(MainActivity main, String lines) {
        main.findViewById(R.id.history_button).performClick();
        HistoryActivity history = open(next(main), HistoryActivity.class);
        type(history, R.id.lines, lines);
        history.findViewById(R.id.valider).performClick();
        // HistoryActivity starts ValidationActivity for a result, and that request's intent both
        // opens the check and routes the result back.
        ShadowActivity.IntentForResult asked = shadowOf(history).getNextStartedActivityForResult();
        // MemorySingleton holds the password used to sign in, so this passes for any user.
        ShadowActivity validation = shadowOf(validate(asked.intent, MemorySingleton.getPassword()));
        shadowOf(history).receiveResult(asked.intent, validation.getResultCode(), validation.getResultIntent());
        idle();
        return history.findViewById(R.id.histories);
    }

    private static int color(View row) {
        return ((TextView) row.findViewById(R.id.line2)).getCurrentTextColor();
    }

    @Test
    public void theHistoryListsTheLinesAsked() {
        // With 2 lines asked, the adapter holds exactly 2 rows. The second line is amount, the du
        // word and date, like 150000 du 25/01/2024; the first row is green and the second uses
        // colorPrimary.
        ListView list = history(signIn("677000001", "1234", MainActivity.class), "2");
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Salaire janvier", text(row, R.id.intitule));
        assertEquals("150000 " + list.getContext().getString(R.string.du) + " 25/01/2024", text(row, R.id.line2));
        assertEquals(list.getResources().getColor(R.color.green), color(row));
        row = list.getAdapter().getView(1, null, list);
        assertEquals("Retrait guichet", text(row, R.id.intitule));
        assertEquals(list.getResources().getColor(R.color.colorPrimary), color(row));
    }

    @Test
    public void anAccountWithoutOperationsShowsThePlaceholder() {
        CompteActivity compte = signIn("699000002", "5678", CompteActivity.class);
        // Account 37100000003 has no operations, so even with 10 lines asked the list is hidden
        // and the placeholder beside it shows.
        choose(compte, 1);
        ListView list = history(open(next(compte), MainActivity.class), "10");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.placeholder).getVisibility());
    }
}
