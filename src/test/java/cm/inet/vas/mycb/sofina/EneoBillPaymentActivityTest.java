/*
 * Drives the bill payment screen against the stub server. A customer id is searched, one bill or a
 * list of bills is shown, and paying with an email debits the signed-in account and marks the bill
 * paid. Each test signs in through open, then reads the result from the screen's fields, from the
 * dialogs the activity shows, and from the stub's bill status and balance. The account starts at
 * 500000, and the total debited is amount plus fees plus tax, for example 10 000 + 250 + 0 = 10
 * 250.
 */
package cm.inet.vas.mycb.sofina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class EneoBillPaymentActivityTest extends AppTest {

    private static final String ACCOUNT = "37100000001";
    private static final String MAIL = "jean@example.cm";

    private EneoBillPaymentActivity open() {
        submitLogin("677000001", "1234");
        return Robolectric.buildActivity(EneoBillPaymentActivity.class).setup().get();
    }

    private static AlertDialog alert() {
        // ProgressDialog extends AlertDialog, so it is excluded; otherwise a spinner shown while a
        // request runs would be taken for the result dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Waits for the dialog the click brings, closes it and gives its message. */
    private static String dialogAfter(EneoBillPaymentActivity a, int id) {
        a.findViewById(id).performClick();
        waitFor(() -> alert() != null);
        AlertDialog d = alert();
        d.dismiss();
        return shadowOf(d).getMessage().toString();
    }

    private static void search(EneoBillPaymentActivity a, String customer, int id, int panel) {
        // The test passes either search button here, since R.id.search and R.id.foundBillBtn both
        // start a search; the wait ends once the panel the answer should open is visible.
        type(a, R.id.edt_customerId, customer);
        a.findViewById(id).performClick();
        waitFor(() -> shown(a, panel));
    }

    private static void assertDetails(EneoBillPaymentActivity a, String... texts) {
        // The texts are matched in order to customer name, bill number, amount and total; fewer
        // than four texts make the array index fail.
        int[] ids = {R.id.edtCustomerName, R.id.edtBillNumber, R.id.edtBillAmount, R.id.edtTotal};
        for (int i = 0; i < ids.length; i++) assertEquals(texts[i], text(a, ids[i]));
    }

    @Test
    public void aCustomersBillIsFoundAndPaidOnce() {
        EneoBillPaymentActivity a = open();
        a.findViewById(R.id.foundBillBtn).performClick();
        // An empty id only sets an error on the field, and no dialog appears.
        assertEquals("Identifiant Client obligatoire", String.valueOf(((EditText) a.findViewById(R.id.edt_customerId)).getError()));
        assertNull(ShadowDialog.getLatestDialog());

        search(a, "200100", R.id.search, R.id.BillFoundLay);
        assertDetails(a, "JEAN MBARGA", "100000001", "10 000 Fcfa", "10 250 Fcfa");
        assertEquals("01/01/2024", text(a, R.id.edtBillGenerationDate));
        assertEquals("200100", text(a, R.id.edtCustomerId));
        assertEquals("250 Fcfa", text(a, R.id.edtFees));
        assertEquals("0 Fcfa", text(a, R.id.edtTax));

        // Paying with no email only flags the field, and the stub still holds the bill as UNPAID.
        a.findViewById(R.id.makePaiement).performClick();
        assertEquals("Adresse email obligatoire", String.valueOf(((EditText) a.findViewById(R.id.email)).getError()));
        assertEquals("UNPAID", stub.billStatus("100000001"));

        type(a, R.id.email, MAIL);
        assertEquals(a.getString(R.string.bill_payment_successfully) + " " + MAIL, dialogAfter(a, R.id.makePaiement));
        assertEquals("PAID", stub.billStatus("100000001"));
        // 500000 - 10250 = 489750, so the debit is the total with fees, not the bill amount alone.
        assertEquals(500000 - 10250, stub.balance(ACCOUNT));
        // After a payment the screen goes back to the search panel.
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_bill_by_customer_id_lay).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.BillFoundLay).getVisibility());

        // Paying the same bill again is refused with the already-paid dialog, and the balance
        // stays at 489750.
        type(a, R.id.email, MAIL);
        assertEquals(a.getString(R.string.bill_already_paid), dialogAfter(a, R.id.makePaiement));
        assertEquals(500000 - 10250, stub.balance(ACCOUNT));
    }

    @Test
    public void severalBillsAreListedAndTheTappedOneIsPaid() {
        EneoBillPaymentActivity a = open();
        search(a, "200200", R.id.foundBillBtn, R.id.manyBillFoundLay);
        RecyclerView list = a.findViewById(R.id.manyBillRecyclerView);
        // Measuring and laying out at 480 by 800 creates the row views; without this the list
        // would have no child to touch.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        // The tap is a DOWN at time 0 and an UP at 10 ms, both at the centre of the first row, so
        // it lands on that row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.BillFoundLay).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.manyBillFoundLay).getVisibility());
        assertDetails(a, "AWA NGO", "100000002", "15 000 Fcfa", "15 750 Fcfa");

        type(a, R.id.email, MAIL);
        dialogAfter(a, R.id.makePaiement);
        // Only the tapped bill 100000002 is paid; 100000003 stays UNPAID, and 500000 - 15750 =
        // 484250 is left.
        assertEquals("PAID", stub.billStatus("100000002"));
        assertEquals("UNPAID", stub.billStatus("100000003"));
        assertEquals(500000 - 15750, stub.balance(ACCOUNT));
    }

    @Test
    public void unknownCustomerAndTooLittleMoneyAreWarned() {
        EneoBillPaymentActivity a = open();
        type(a, R.id.edt_customerId, "999999");
        // An unknown id gives the no-bill dialog, and the search panel stays on screen.
        assertEquals(a.getString(R.string.no_bill_found), dialogAfter(a, R.id.foundBillBtn));
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_bill_by_customer_id_lay).getVisibility());

        search(a, "200300", R.id.foundBillBtn, R.id.BillFoundLay);
        type(a, R.id.email, MAIL);
        // Customer 200300's bill is refused for lack of funds, so the bill stays UNPAID and the
        // balance stays at 500000.
        assertEquals(a.getString(R.string.insufficient_funds), dialogAfter(a, R.id.makePaiement));
        assertEquals("UNPAID", stub.billStatus("100000004"));
        assertEquals(500000, stub.balance(ACCOUNT));
    }
}
