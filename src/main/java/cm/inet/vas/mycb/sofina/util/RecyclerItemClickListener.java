package cm.inet.vas.mycb.sofina.util;

import android.view.View;

/**
 * What a tap on a RecyclerView row does; see RecyclerItemTouchListener.
 */
public interface RecyclerItemClickListener {

    void onItemClick(View view, int position);

    void onLongItemClick(View view, int position);
}
