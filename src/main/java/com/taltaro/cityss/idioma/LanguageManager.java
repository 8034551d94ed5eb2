/*
 * Keeps the app's language choice in the default SharedPreferences under "global_language" and
 * applies it to the JVM default Locale and to a Context's Resources. setLanguage turns a code such
 * as "es" or "en-rUS" into a Locale, calls wrapContext, and records the code in currentLanguage.
 * An empty code means "no choice": applySavedLanguage then changes nothing, and only setLanguage
 * with restore set returns to the locale captured at class load.
 */
package com.taltaro.cityss.idioma;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taltaro.cityss.Flags;

import java.util.Locale;

public class LanguageManager {

    /**
     * Null until setLanguage succeeds; getCurrentLanguage reports that state as "".
     */
    private static String currentLanguage;
    /**
     * Read once when the class is initialized, before any setDefault call here, so it keeps the
     * device locale for restoring.
     */
    private static final Locale systemLocale = Locale.getDefault();

    public static ContextWrapper wrapContext(Context context, String language) {

        Context tempContext = context;

        // An empty tag changes nothing and just wraps the given context.
        if (!language.equals("")) {
            // Turns the resource-qualifier form into a BCP 47 tag, for example "pt-rBR" into
            // "pt-BR".
            Locale locale = Locale.forLanguageTag(language.replace("-r", "-"));
            Locale.setDefault(locale);

            Resources resources = tempContext.getResources();
            Configuration configuration = resources.getConfiguration();

            final int sdk = Build.VERSION.SDK_INT;
            configuration.setLocale(locale);

            // LocaleList and layout direction are set only on API 24 and later; older versions
            // rely on setLocale alone.
            if (sdk >= Build.VERSION_CODES.N) {
                LocaleList localeList = new LocaleList(locale);
                LocaleList.setDefault(localeList);
                configuration.setLocales(localeList);

                configuration.setLayoutDirection(locale);

            }
            // This returns a new Context, but updateConfiguration below also changes the passed
            // context's own Resources, and setLanguage depends on that because it ignores the
            // returned wrapper.
            tempContext = tempContext.createConfigurationContext(configuration);

            resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        }
        return new ContextWrapper(tempContext);
    }

    public static String getCurrentLanguage() {
        if (currentLanguage == null)
            return "";
        else
            return currentLanguage;
    }

    public static void applySavedLanguage(ContextWrapper contextWrapper) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        applyStoredLanguage(contextWrapper, preferences);
    }

    private static void applyStoredLanguage(ContextWrapper contextWrapper, SharedPreferences preferences) {
        // A missing key gives "", which setLanguage ignores because restore is false.
        String language = preferences.getString("global_language", "");
        setLanguage(contextWrapper, language, false);
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveLanguage(ContextWrapper contextWrapper, String language) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(contextWrapper);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("global_language", language);
        // commit writes synchronously, so the value is already stored when this method returns.
        editor.commit();


    }

    //restore indica que se aplica aunque el idioma sea ""
    public static void setLanguage(ContextWrapper contextWrapper, String language, boolean restore) {

        if(Flags.verbose)
            Log.e("GLOBAL_", "CustomLanguage setLanguage " + language + " " + restore);

        // Without restore, an empty code leaves the current locale alone; with restore it reverts
        // to systemLocale.
        if (language.equals("") && !restore)
            return;
        try {
            Locale locale = null;

            if (language.equals("")) {

                locale = systemLocale;
            } else if (language.contains("-r") || language.contains("-")) {
                // The regex splits on '-' or "-r"; "en-rUS" and "en-US" both give ["en", "US"],
                // and "en-" gives only ["en"], so variant[1] throws into the catch.
                final String[] variant = language.split("-(r)?");
                locale = new Locale(variant[0], variant[1]);

            } else
                locale = new Locale(language);

            if (locale != null) {//solo para quitar el warning, locale no es null
                wrapContext(contextWrapper, locale.toLanguageTag());
                // Set only after wrapContext returns, so after a failure the previous code is
                // still reported.
                currentLanguage = language;

            }
        } catch (Exception ex) {

            if(Flags.verbose)
                Log.e("GLOBAL_", "CustomLanguage - " + ex.getMessage());
        }
    }


}
