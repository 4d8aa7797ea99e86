/*
 * Adapts a list of Bill objects to a RecyclerView: each row shows the bill's number, customer,
 * formatted amount and due date.
 */
package cm.inet.vas.mycb.sofina.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cm.inet.vas.mycb.sofina.R;
import cm.inet.vas.mycb.sofina.models.Bill;
import cm.inet.vas.mycb.sofina.util.AmountFormatter;

import java.util.List;

/**
 * Bill list, one row a bill; taps are handled by the RecyclerView's touch listener.
 */
public class BillAdapter extends RecyclerView.Adapter<BillAdapter.BillViewHolder> {

    /**
     * The caller's list itself, not a copy; if the caller changes it, the adapter must be notified
     * before the RecyclerView shows the change.
     */
    private List<Bill> bills;

    /**
     * The screen passes its application context, whose theme lacks the row's attributes: rows are
     * inflated with the RecyclerView's context instead.
     */
    public BillAdapter(Context context, List<Bill> bills) {
        this.bills = bills;
    }

    @Override
    public BillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are resolved.
        return new BillViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(BillViewHolder holder, int position) {
        Bill bill = bills.get(position);
        holder.tv_number.setText(bill.getBillNumber());
        holder.tv_customer.setText(bill.getCustomerName());
        // The amount gets spaces between thousands, e.g. 10250 shows as "10 250 Fcfa"; its plain
        // text is the fallback when it is not a finite number.
        holder.tv_amount.setText(AmountFormatter.formatAmount(String.valueOf(bill.getBillAmount()),
                bill.getBillAmount()) + " Fcfa");
        holder.tv_due_date.setText(bill.getBillDueDate());
    }

    @Override
    public int getItemCount() {
        return bills.size();
    }

    /**
     * Looks the four text views up once per row view, so rebinding a recycled row only sets text.
     */
    static class BillViewHolder extends RecyclerView.ViewHolder {
        TextView tv_number;
        TextView tv_customer;
        TextView tv_amount;
        TextView tv_due_date;

        BillViewHolder(View view) {
            super(view);
            tv_number = view.findViewById(R.id.bill_number);
            tv_customer = view.findViewById(R.id.bill_customer_name);
            tv_amount = view.findViewById(R.id.bill_amount);
            tv_due_date = view.findViewById(R.id.bill_due_date);
        }
    }
}
