package nl.garsafen.smartstores.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import java.util.UUID;

/**
 * Keeps one id for this installation: made once, from the device's ANDROID_ID where it gives one,
 * else at random, and read back from its own preferences file on every later start.
 */
public class OpenUDID_manager {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    /**
     * Null until sync() has run.
     */
    private static String OpenUDID;

    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored id always wins, so the id stays the same across starts.
        OpenUDID = prefs.getString(PREF_KEY, null);
        if (OpenUDID == null) {
            OpenUDID = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
            // ANDROID_ID can be null or empty; a random UUID is used then.
            if (OpenUDID == null || OpenUDID.length() == 0) {
                OpenUDID = UUID.randomUUID().toString();
            }
            // commit() writes synchronously, so the id is on disk before start-up continues.
            prefs.edit().putString(PREF_KEY, OpenUDID).commit();
        }
    }

    public static String getOpenUDID() {
        return OpenUDID;
    }
}
