/*
 * Registers the app's "rrm_prefs" shared preferences with Android's backup service under one
 * helper key and logs each backup and restore. After a restore it turns on the show-dialog
 * preference through AppPreferences.
 */
package com.mitarel.randomringtonesmanager.utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class RRMBackupAgentHelper extends BackupAgentHelper {
    private static final String TAG = "RRMBackupAgentHelper";

    @Override
    public void onCreate() {
        // Restored data is handed to helpers by the key passed to addHelper, so that key must stay
        // the same for older backups to be restored.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                "rrm_prefs");
        // back up the app's shared preferences
        addHelper("prefsBackupKey", helper);
        Log.d(TAG, "adding RRMBAckupAgentHelper");
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        // BackupAgentHelper runs each registered helper; the log line follows only if it returns
        // without throwing.
        super.onBackup(oldState, data, newState);

        Log.d(TAG, "Backing up RRM");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);

        Log.d(TAG, "RRM Restoring");

        // Runs after super.onRestore has written the restored data, so this value is applied on
        // top of it.
        AppPreferences.setShowDialog(getApplicationContext(), true);
    }
}
