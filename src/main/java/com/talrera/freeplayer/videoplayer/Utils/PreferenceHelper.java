/*
 * Every helper opens the same private preferences file on each call, so no state is cached here.
 * Writes use commit, which finishes the disk write before returning, except saveHiddenPaths, which
 * uses apply. saveString and saveStringSync behave the same.
 */
package com.talrera.freeplayer.videoplayer.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over one private preferences file named by PrefKeys.loginPreference.
 */
public class PreferenceHelper {
    public static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PrefKeys.loginPreference, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit blocks the calling thread until the file is written.
        editor.commit();
    }

    public static String loadString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.loginPreference, Context.MODE_PRIVATE);
        // Null comes back when the key was never written.
        return preferences.getString(key, null);
    }

    /**
     * Returns an empty string, not null, when no hidden paths are stored.
     */
    public static String loadHiddenPaths(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.loginPreference, Context.MODE_PRIVATE);
        return preferences.getString("pref_list","");
    }
    public static void saveHiddenPaths(Context context ,String hiddenPaths){
        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.loginPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= preferences.edit();
        // Uses the same "pref_list" key that loadHiddenPaths reads; apply updates the in-memory
        // map at once and writes the disk later, so a load right after sees the new value.
        editor.putString("pref_list",hiddenPaths).apply();
    }

    public static void saveStringSync(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PrefKeys.loginPreference, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A missing key yields "lastDate", the last-modified order.
     */
    public static String loadSortOrder(Context context,String key){
        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.loginPreference, Context.MODE_PRIVATE);
        return preferences.getString(key,"lastDate");
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PrefKeys.loginPreference, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean loadBoolean(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PrefKeys.loginPreference, Context.MODE_PRIVATE);
        // An absent key reads as false, so a flag never saved counts as off.
        return preferences.getBoolean(key, false);
    }
}
