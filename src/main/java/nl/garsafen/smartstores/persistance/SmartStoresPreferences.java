/*
 * Wraps a SharedPreferences object with string reads that return an empty string for a missing key
 * and writes that commit at once. One Editor is made in the constructor and reused by every write.
 * The name is stored under the fixed key "nl.garsafen.smartstores".
 */
package nl.garsafen.smartstores.persistance;

import android.content.SharedPreferences;

public class SmartStoresPreferences {

    private final SharedPreferences sharedPreferences;
    private final SharedPreferences.Editor editor;

    public SmartStoresPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        this.editor = sharedPreferences.edit();
    }

    public String getName() {
        return getString("nl.garsafen.smartstores");
    }

    public String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    /**
     * The argument is stored as the value, not used as a key.
     */
    public void saveName(String key) {
        saveString("nl.garsafen.smartstores", key);
    }

    public void putString(String key, String value) {
        // commit writes synchronously; its success flag is discarded here, while saveString
        // returns it.
        editor.putString(key, value).commit();
    }

    private boolean saveString(String key, String value) {
        return editor.putString(key, value).commit();
    }
}
