/*
 * Shows a yes/no dialog before the user leaves a form: show returns at once, and only the yes
 * button finishes the activity.
 */
package cm.inet.vas.mycb.sofina.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import cm.inet.vas.mycb.sofina.R;

public class DialogAlert {

    /**
     * Asks before leaving a filled form: yes finishes the activity, no keeps it.
     */
    public static void confirmLeaveForm(final Activity activity) {
        // The wrapper lays AppCompatAlertDialogStyle over the activity's theme for this dialog
        // only.
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                R.style.AppCompatAlertDialogStyle));
        alert.setTitle(R.string.leave_form_title);
        alert.setMessage(R.string.leave_form_message);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Dismissing first takes the dialog down before its activity finishes.
                dialog.dismiss();
                activity.finish();
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
