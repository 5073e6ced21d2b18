/*
 * The language the user chose (ckb, en or ar, Kurdish until one is chosen), kept in
 * SharedPreferences, and the texts and layout direction that follow from it.
 */
package com.bellanix.clonephone;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;
import android.view.View;

import java.util.Locale;

final class UiText {
    private static final String PREFERENCES = "rebar.ui", LANGUAGE = "language";
    private static volatile String language = "ckb";

    private UiText() {}

    /** Reads the kept choice; MainActivity calls it before building a screen. */
    static void load(Context context) {
        language = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(LANGUAGE, "ckb");
    }

    static void choose(Context context, String code) {
        language = code;
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(LANGUAGE, code).apply();
    }

    static String language() { return language; }

    static int direction() {
        return Translations.rtl(language) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
    }

    static String t(int row) { return Translations.get(language, row); }

    /** A context for dialogs whose locale and layout direction follow the chosen language. */
    static Context context(Activity activity) {
        Locale locale = new Locale(language);
        Configuration configuration = new Configuration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        ContextThemeWrapper themed = new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        themed.applyOverrideConfiguration(configuration);
        return themed;
    }
}
