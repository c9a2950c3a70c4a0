package support;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import app.core.FileManager;
import app.settings.RequiredFile;
import standin.StandInServer;

/**
 * A library as the CMS cycle leaves it: files from stubs/cms-content in the player's storage with
 * their checksums saved, a schedule, and the CMS address the wizard would have stored.
 */
public final class Library {
    public static final String DUE = " fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\"";

    /** Each file is "name" (copied as is) or "name=source" (a copy of another content file). */
    public static void seed(Context context, StandInServer cms, String schedule, String... files) throws Exception {
        FileManager.initialise();
        FileManager fileManager = FileManager.getInstance(context);
        for (String file : files) {
            String[] names = (file + "=" + file).split("=");
            File stored = new File(context.getFilesDir(), names[0]);
            Files.copy(new File("stubs/cms-content", names[1]).toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            fileManager.putChecksum(names[0], RequiredFile.md5Of(stored));
        }
        Files.write(new File(context.getFilesDir(), "schedule.xml").toPath(), ("<schedule>" + schedule + "</schedule>").getBytes("UTF-8"));
        fileManager.save(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", cms.address()).putString("serverKey", cms.serverKey).commit();
    }

    public static String layout(int file, int scheduleId) {
        return "<layout file=\"" + file + "\" priority=\"0\" scheduleid=\"" + scheduleId + "\"" + DUE + "/>";
    }
}
