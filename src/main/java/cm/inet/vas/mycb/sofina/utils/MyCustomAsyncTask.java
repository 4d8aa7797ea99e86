package cm.inet.vas.mycb.sofina.utils;

import android.os.AsyncTask;

/**
 * The screens' network work: prepare on the UI thread, call the server in the background, show
 * the answer on the UI thread.
 */
public abstract class MyCustomAsyncTask extends AsyncTask<Void, Void, Void> {
}
