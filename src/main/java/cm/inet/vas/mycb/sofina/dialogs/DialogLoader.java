package cm.inet.vas.mycb.sofina.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import cm.inet.vas.mycb.sofina.R;

/**
 * The wait dialog shown during a server call; one at a time. Call from the UI thread.
 */
public class DialogLoader {

    private static ProgressDialog dialog;

    public static void openWait(Activity activity) {
        dismiss();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getResources().getString(R.string.wait_text));
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
