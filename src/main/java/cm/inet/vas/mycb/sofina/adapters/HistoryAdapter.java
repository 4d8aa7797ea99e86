/*
 * Displays history entries as two-line rows, each tinted with the entry's own color. getView fills
 * the title line and a second line that joins the amount, the R.string.du text and the date; the
 * rows have no click handling.
 */
package cm.inet.vas.mycb.sofina.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cm.inet.vas.mycb.sofina.R;
import cm.inet.vas.mycb.sofina.models.Historique;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Historique> historiques;

    private LayoutInflater layoutInflater;

    public HistoryAdapter(Context context, ArrayList<Historique> historiques) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.historiques = historiques;
        this.context = context;
    }

    @Override
    public int getCount() {
        return historiques.size();
    }

    @Override
    public Object getItem(int position) {
        return historiques.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HistoryViewHolder holder;

        // Rows are inflated once and reused through the holder tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.history_item_layout, null);
            holder = new HistoryViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (HistoryViewHolder) convertView.getTag();
        }

        holder.tv_intitule = convertView.findViewById(R.id.intitule);
        holder.tv_intitule.setText(historiques.get(position).getIntitule());
        // The entry's getColor value is passed to Resources.getColor, so it must be a color
        // resource id.
        holder.tv_intitule.setTextColor(context.getResources().getColor(historiques.get(position).getColor()));

        // For an amount "5000" the line reads "5000", a space, the R.string.du text, a space and
        // the date; both lines use the same color.
        String line2 = historiques.get(position).getMontant() + " "+context.getResources().getString(R.string.du) +" "+ historiques.get(position).getDate();

        holder.line2 = convertView.findViewById(R.id.line2);
        holder.line2.setText(line2);
        holder.line2.setTextColor(context.getResources().getColor(historiques.get(position).getColor()));

        return convertView;
    }

    private static class HistoryViewHolder {
        TextView tv_intitule;
        TextView line2;
    }

}
