/*
 * Checks sign-in against the stub server: which screen follows, what is kept in MemorySingleton
 * and AccountSingleton, and the toast for each form the app refuses and for each refusal the
 * server sends.
 */
package cm.inet.vas.mycb.sofina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;

import cm.inet.vas.mycb.sofina.models.AccountSingleton;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;

import org.junit.Test;

public class LoginActivityTest extends AppTest {

    @Test
    public void aNineDigitNumberSignsInWithItsOneAccount() {
        // A 9-digit number is sent as 007677000001, and its single account is selected without
        // asking.
        LoginActivity login = submitLogin("677000001", "1234");
        Intent intent = next(login);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(stub.signedIn("007677000001"));
        assertEquals("007677000001", MemorySingleton.getUsername());
        assertEquals("37100000001", AccountSingleton.getSavedAccount().getAccountno());
    }

    @Test
    public void severalAccountsOpenTheAccountChoice() {
        // A number already carrying 007 is taken as it is, and two accounts lead to
        // CompteActivity.
        Intent intent = next(submitLogin("007699000002", "5678"));
        assertEquals(CompteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, AccountSingleton.getComptes().size());
    }

    @Test
    public void refusedFormsAreNotSent() {
        // Three local refusals follow: an empty field, a 12-digit number with another prefix, and
        // an 8-digit number. None of them reaches the stub, so no session is open.
        LoginActivity login = submitLogin("", "1234");
        assertEquals(login.getString(R.string.login_empty_field), toast());
        login = submitLogin("001677000001", "1234");
        assertEquals(login.getString(R.string.not_your_bank), toast());
        login = submitLogin("67700000", "1234");
        assertEquals(login.getString(R.string.entrez_un_numero_de_telephone_valide), toast());
        assertNull(next(login));
        assertTrue(!stub.signedIn("007677000001"));
    }

    @Test
    public void eachRefusalOfTheServerGetsItsMessage() throws Exception {
        LoginActivity login = submitLogin("677000001", "9999");
        assertEquals(login.getString(R.string.incorrect_credentials), toast());
        // This user gets auth_failed rather than incorrect_credentials.
        submitLogin("650000004", "4321");
        assertEquals(login.getString(R.string.auth_failed), toast());
        // a session opened elsewhere
        HttpURLConnection elsewhere = (HttpURLConnection) new URL(stub.url() + "/v3/007/cb-vas/api/access/signin")
                .openConnection();
        // A form-encoded POST to the signin path opens a session for the same user, and reading
        // the response completes the request; the app's own login then gets already_connect.
        elsewhere.setDoOutput(true);
        elsewhere.getOutputStream().write("login=007677000001&password=1234".getBytes());
        elsewhere.getInputStream().close();
        login = submitLogin("677000001", "1234");
        assertEquals(login.getString(R.string.already_connect), toast());
        // With the stub stopped no answer comes, so the login shows the timeout message and starts
        // no screen.
        stub.stop();
        login = submitLogin("677000001", "1234");
        assertEquals(login.getString(R.string.timeout_error_message), toast());
        assertNull(next(login));
    }
}
