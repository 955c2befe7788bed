package cc.dratelio.jenerics.browser;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.UUID;

/**
 * The storage folder for saved pages and backups, and the folders of single saved pages.
 */
public class DirectoryHelper {

    // Ends in a separator, since callers append file and folder names to it.
    public static final String DEFAULT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "Jenerics" + File.separator;

    /**
     * Creates a new folder for one saved page under the storage folder (custom_storage_dir when
     * is_custom_storage_dir is on) and returns its path with a trailing separator.
     */
    public static String getDestinationDirectory(SharedPreferences preferences) {
        String storage = DEFAULT_DIR;
        if (preferences.getBoolean("is_custom_storage_dir", false)) {
            storage = preferences.getString("custom_storage_dir", DEFAULT_DIR);
        }
        File directory = new File(storage, createUniqueFilename());
        directory.mkdirs();
        return directory.getPath() + File.separator;
    }

    /**
     * Deletes a file, or a folder with all its content. Returns whether it is gone.
     */
    public static boolean deleteDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file);
            }
        }
        return directory.delete();
    }

    public static String createUniqueFilename() {
        return UUID.randomUUID().toString();
    }
}
