/*
 * Stands in for the platform's native file backup calls under Robolectric. performBackup_native
 * reads each listed file whole and writes it to the backup data handle as one entity, pairing
 * files[i] with keys[i]. It reaches BackupDataOutput's own native writers by reflection, so the
 * entity ends up in the same output the platform's code reads. writeFile restores by reading
 * exactly the stream's announced size into one buffer and writing it over the target file.
 */
package com.selmevex.OSFunction;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The platform's native file backup engine, which Robolectric lacks: a backup writes each file as
 * one entity under its key, a restore writes an entity's data back to its file.
 */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class FileBackupEngine {

    @Implementation
    protected static int performBackup_native(FileDescriptor oldState, long data, FileDescriptor newState,
                                              String[] files, String[] keys) throws IOException {
        // Old and new state are never read, so every backup writes every listed file. keys must be
        // at least as long as files.
        for (int i = 0; i < files.length; i++) {
            byte[] bytes = Files.readAllBytes(new File(files[i]).toPath());
            // The header declares the key and length before any data, so the length written here
            // must equal the byte count passed next.
            ReflectionHelpers.callStaticMethod(BackupDataOutput.class, "writeEntityHeader_native",
                    ClassParameter.from(long.class, data), ClassParameter.from(String.class, keys[i]),
                    ClassParameter.from(int.class, bytes.length));
            ReflectionHelpers.callStaticMethod(BackupDataOutput.class, "writeEntityData_native",
                    ClassParameter.from(long.class, data), ClassParameter.from(byte[].class, bytes),
                    ClassParameter.from(int.class, bytes.length));
        }
        // Zero is returned whatever was written.
        return 0;
    }

    @Implementation
    protected void writeFile(File file, BackupDataInputStream in) throws IOException {
        byte[] bytes = new byte[in.size()];
        // A single read may return fewer bytes than asked, so the loop advances the offset until
        // the buffer of in.size() bytes is full.
        for (int read = 0; read < bytes.length; ) {
            read += in.read(bytes, read, bytes.length - read);
        }
        // Replaces any existing content of the file with the restored bytes.
        Files.write(file.toPath(), bytes);
    }
}
