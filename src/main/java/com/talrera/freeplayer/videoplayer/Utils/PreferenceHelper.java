package com.talrera.freeplayer.videoplayer.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over one preferences file named by PrefKeys.loginPreference; mode 0 is
 * Context.MODE_PRIVATE.
 */
public class PreferenceHelper {
    /**
     * commit() writes synchronously on the calling thread, as saveStringSync does.
     */
    public static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PrefKeys.loginPreference, 0).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null when the key was never saved.
     */
    public static String loadString(Context context, String key) {
        SharedPreferences editor = context.getSharedPreferences(PrefKeys.loginPreference, 0);
        return editor.getString(key, null);
    }

    /**
     * Returns an empty string, not null, when no playlist is stored.
     */
    public static String loadPlaylist(Context context){
        SharedPreferences editor = context.getSharedPreferences(PrefKeys.loginPreference, 0);
        return editor.getString("pref_list","");
    }
    public static void savePlaylist(Context context ,String playlist){
        SharedPreferences playslist = context.getSharedPreferences(PrefKeys.loginPreference,0);
        SharedPreferences.Editor editor= playslist.edit();
        // apply() writes to disk asynchronously, unlike the commit() used by the other setters.
        editor.putString("pref_list",playlist).apply();
    }

    public static void saveStringSync(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PrefKeys.loginPreference, 0).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A missing key yields the literal text "lastDate", so callers must treat that value as not
     * set.
     */
    public static String loadLastDate(Context context,String key){
        SharedPreferences editor=context.getSharedPreferences(PrefKeys.loginPreference,0);
        return editor.getString(key,"lastDate");
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PrefKeys.loginPreference, 0).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean loadBoolean(Context context, String key) {
        SharedPreferences editor = context.getSharedPreferences(PrefKeys.loginPreference, 0);
        // A missing key reads as false.
        return editor.getBoolean(key, false);
    }
}
