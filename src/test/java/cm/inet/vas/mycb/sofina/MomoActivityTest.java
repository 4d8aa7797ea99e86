/*
 * Tests the mobile money screen: moving money from a wallet into the signed-in account and from
 * the account to a wallet, with the operator chosen by buttons. The form goes from step1 to a
 * confirm panel for each direction, and cancel brings step1 back. Only confirming changes the
 * stub's balance of 37100000001, which starts at 500000. Each test signs in and fills the form
 * through open, then checks the toast, the screen started next and the balance.
 */
package cm.inet.vas.mycb.sofina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.robolectric.Robolectric;

public class MomoActivityTest extends AppTest {

    /** Signs in, opens the screen from the home and fills its form. */
    private MomoActivity open(String number, String amount) {
        MainActivity main = signIn("677000001", "1234", MainActivity.class);
        main.findViewById(R.id.momo_button).performClick();
        MomoActivity momo = Robolectric.buildActivity(MomoActivity.class, next(main)).setup().get();
        type(momo, R.id.numero, number);
        type(momo, R.id.montant, amount);
        type(momo, R.id.reference, "ref1");
        return momo;
    }

    private void assertDone(MomoActivity momo, long balance) {
        // A success shows the toast, returns to the home and closes the screen; balance is the
        // expected stub balance afterwards.
        assertEquals(momo.getString(R.string.momo_operation_success), toast());
        assertEquals(MainActivity.class.getName(), next(momo).getComponent().getClassName());
        assertTrue(momo.isFinishing());
        assertEquals(balance, stub.balance("37100000001"));
    }

    private static void cancels(MomoActivity momo, int go, int step, int cancel) {
        // go must replace step1 with the step panel, and cancel must restore step1.
        click(momo, go);
        assertTrue(shown(momo, step) && !shown(momo, R.id.step1));
        click(momo, cancel);
        assertTrue(shown(momo, R.id.step1) && !shown(momo, step));
    }

    @Test
    public void walletToBank() {
        MomoActivity momo = open("677000001", "20000");
        click(momo, R.id.toBank);
        assertTrue(shown(momo, R.id.stepToBank));
        assertTrue(text(momo, R.id.textToBank).contains("20000"));
        click(momo, R.id.valider1);
        // 500000 + 20000 = 520000.
        assertDone(momo, 520000);
    }

    @Test
    public void bankToWalletWithTheOperatorTheButtonsShow() {
        MomoActivity momo = open("677000001", "30000");
        // Orange first, then back to MTN: the lookup must ask MTN.
        click(momo, R.id.om, R.id.momo, R.id.fromBank);
        assertTrue(toast(), shown(momo, R.id.stepFromBank));
        // The confirm text ends with the number and the name the lookup returned for it.
        assertTrue(text(momo, R.id.textFromBank).endsWith("677000001 JEAN MBARGA"));
        click(momo, R.id.valider2);
        // 500000 - 30000 = 470000.
        assertDone(momo, 470000);
    }

    @Test
    public void refusedNumbersAndCancel() {
        MomoActivity momo = open("237000001", "1000");
        // 237000001 fails the phone check before any lookup.
        click(momo, R.id.fromBank);
        assertEquals(momo.getString(R.string.invalid_phone_number), toast());
        type(momo, R.id.numero, "677000001");
        // With the other operator picked, the lookup for 677000001 fails with a message naming
        // that operator, and step1 stays.
        click(momo, R.id.om, R.id.fromBank);
        assertEquals(momo.getString(R.string.le_numero) + " 677000001 "
                + momo.getString(R.string.est_incorrect) + " orange", toast());
        assertTrue(shown(momo, R.id.step1) && !shown(momo, R.id.stepFromBank));
        click(momo, R.id.momo);
        cancels(momo, R.id.toBank, R.id.stepToBank, R.id.cancel1);
        cancels(momo, R.id.fromBank, R.id.stepFromBank, R.id.cancel2);
        // Cancelling keeps what was typed and moves no money.
        assertEquals("677000001", text(momo, R.id.numero));
        assertEquals("1000", text(momo, R.id.montant));
        assertEquals("ref1", text(momo, R.id.reference));
        assertEquals(500000, stub.balance("37100000001"));
    }

    @Test
    public void aCallThatGetsNoAnswerShowsAnError() {
        MomoActivity momo = open("677000001", "30000");
        click(momo, R.id.fromBank);
        assertTrue(toast(), shown(momo, R.id.stepFromBank));
        // With the stub stopped, confirming, a new lookup and the wallet-to-bank path each end in
        // unknown_error, and the screen stays open.
        stub.stop();
        String error = momo.getString(R.string.unknown_error);
        click(momo, R.id.valider2);
        assertEquals(error, toast());
        click(momo, R.id.cancel2, R.id.fromBank);
        assertEquals(error, toast());
        assertTrue(shown(momo, R.id.step1) && !shown(momo, R.id.stepFromBank));
        click(momo, R.id.toBank, R.id.valider1);
        assertEquals(error, toast());
        assertFalse(momo.isFinishing());
    }
}
