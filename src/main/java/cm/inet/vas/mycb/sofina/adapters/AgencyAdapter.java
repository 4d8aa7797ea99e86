/*
 * Shows agencies as rows of name and position and lets the user pick one. Tapping a row stores the
 * Agence in MemorySingleton, then ends the host activity with result code 1003 and a "statusCode"
 * of "success". The caller therefore reads the chosen agency from MemorySingleton, not from the
 * result intent. The context must be an Activity for the click to set the result and finish.
 */
package cm.inet.vas.mycb.sofina.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cm.inet.vas.mycb.sofina.R;
import cm.inet.vas.mycb.sofina.models.Agence;
import cm.inet.vas.mycb.sofina.models.MemorySingleton;

import java.util.ArrayList;

public class AgencyAdapter extends BaseAdapter {

    private ArrayList<Agence> agences;

    private Context context;

    private LayoutInflater layoutInflater;

    public AgencyAdapter(Context context, ArrayList<Agence> agences) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.agences = agences;
        this.context = context;
    }

    @Override
    public int getCount() {
        return agences.size();
    }

    @Override
    public Object getItem(int position) {
        return agences.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions in the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        AgencyViewHolder holder;

        // Row views are reused through the holder tag, but the child views are looked up again on
        // each bind.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.agency_item_layout, null);
            holder = new AgencyViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (AgencyViewHolder) convertView.getTag();
        }

        holder.tv_name = convertView.findViewById(R.id.agence_name);
        holder.tv_name.setText(agences.get(position).getName());

        holder.tv_position = convertView.findViewById(R.id.position);
        holder.tv_position.setText(agences.get(position).getPosition());

        holder.ln_main = convertView.findViewById(R.id.main);
        // A new listener on each bind keeps a recycled row tied to the agency at its current
        // position.
        holder.ln_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is saved before finish so it is already stored when the caller
                // handles result code 1003.
                MemorySingleton.setSavedAgence(agences.get(position));

                Intent intent = new Intent();
                intent.putExtra("statusCode", "success");
                Activity activity = ((Activity)context);
                activity.setResult(1003, intent);
                activity.finish();
            }
        });

        return convertView;
    }

    private static class AgencyViewHolder {
        TextView tv_name;
        TextView tv_position;
        LinearLayout ln_main;
    }

}
