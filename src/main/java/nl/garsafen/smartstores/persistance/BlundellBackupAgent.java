/*
 * Registers a backup helper so that Android's backup service saves and restores the
 * shared-preferences file named "nl.garsafen.smartstores" under the helper key "SmartStores".
 */
package nl.garsafen.smartstores.persistance;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public class BlundellBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
            this, "nl.garsafen.smartstores");

        addHelper("SmartStores", helper);
    }
}
