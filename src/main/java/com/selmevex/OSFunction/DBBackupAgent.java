package com.selmevex.OSFunction;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class DBBackupAgent extends BackupAgentHelper
{
    // The params for the data we're backing up
    static final String FILES_BACKUP_KEY = "gamedb_backup";
    /**
     * FileBackupHelper resolves this name relative to the app's files directory.
     */
    static final String FILENAME = "Game.db";
    final static String TAG = "DBBackupAgent";

    /**
     * Static, so every agent instance in the process shares one lock. Other code writing Game.db
     * can hold it to keep out of a running backup or restore.
     */
    static final Object LOCK = new Object();

    // Keeps onBackup and onRestore from running at the same time

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException
    {
        synchronized (LOCK)
        {
            // Hold the lock while the FileBackupHelper performs backup
            super.onBackup(oldState, data, newState);
        }
    }

    public void onCreate()
    {
        // Restore hands saved data to the helper with the matching key, so changing
        // FILES_BACKUP_KEY leaves earlier backups unrestored.
        FileBackupHelper mFileHelper = new FileBackupHelper(this, FILENAME);
        // Create a backup helper for Game.db. FileBackupHelper is a class provided by the system to help you manage files backup.
        addHelper(FILES_BACKUP_KEY, mFileHelper);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException
    {
        synchronized (LOCK)
        {
            // Hold the lock while the FileBackupHelper restores the file
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
