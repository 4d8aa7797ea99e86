/*
 * Persists a language choice in private preferences and applies it by setting the JVM default
 * locale and updating the configuration of both the given context's and the application's
 * resources.
 */
package cm.inet.vas.mycb.sofina.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * The app's language, French or English, kept between starts.
 */
public class Locale {

    private static final String PREFERENCES = "locale";
    private static final String LANGUAGE = "language";

    /**
     * Switches French to English and back, and keeps the choice.
     */
    public static void setLocale(Activity activity) {
        String shown = activity.getResources().getConfiguration().locale.getLanguage();
        // Any language but English switches to English: "fr" gives "en", "en" gives "fr", and "de"
        // would give "en".
        String language = shown.equals("en") ? "fr" : "en";
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(LANGUAGE, language).apply();
        _apply(activity, language);
    }

    /**
     * Applies the kept choice, if any.
     */
    public static void getSystemLocale(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Without a stored choice nothing is changed and the system language stands; the "fr"
        // default is never reached.
        if (preferences.contains(LANGUAGE)) {
            _apply(context, preferences.getString(LANGUAGE, "fr"));
        }
    }

    /**
     * The language code now in use.
     */
    public static String getLocale() {
        // Reads the JVM default, which _apply sets, so it follows the last applied choice.
        return java.util.Locale.getDefault().getLanguage();
    }

    private static void _apply(Context context, String language) {
        java.util.Locale locale = new java.util.Locale(language);
        java.util.Locale.setDefault(locale);
        // Only resources looked up after this follow the new language; views already inflated keep
        // their text.
        for (Resources resources : new Resources[]{context.getResources(),
                context.getApplicationContext().getResources()}) {
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
