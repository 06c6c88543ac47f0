/*
 * The schedule step of the update run. fetch() streams the archive from the fetch URL and writes
 * the entries whose names match the schedule pattern into a temporary folder. apply() checks that
 * a fetched database exists for every language, then renames each one to its versioned database
 * name. It then stores the new version under the task's key and lets GOSQLiteProvider switch to
 * it. run() in GOVersionUpdaterChecker calls fetch() and then apply(), and only when the server
 * version is newer.
 */
package com.allevan.android.goevent.goframework.ota;

import android.content.Context;
import android.util.Log;

import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.Build;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads schedule.zip (schedule_<language>.sqlite for every language) and installs each
 * database as goevent_<language>_<version>.db; the previous version's files are then dropped.
 */
public class GOScheduleUpdaterTask extends GOVersionUpdaterChecker {

    /**
     * matches() is used rather than find(), so the pattern must match the whole entry name.
     */
    private static Pattern scheduleNamePattern = Pattern.compile(GOWebServiceUtils.OTA_FILE_SCHEDULE_SQLITE);

    public GOScheduleUpdaterTask(Context context,
                                 String checkUrl,
                                 String fetchUrl,
                                 String key) {
        super(context, checkUrl, fetchUrl, key);
    }

    @Override
    protected int fetch()
            throws Exception {
        File folder = new File(GOFileUtils.getTempSchedulePath(mContext));
        // Clearing the folder first keeps files left by an earlier, interrupted run from being
        // taken as fetched.
        GOFileUtils.deleteHierarchy(folder);

        HttpURLConnection connection = (HttpURLConnection) new URL(getFetchUrl()).openConnection();
        // Caches are off, so the archive is always read from the server, not from a stored copy.
        connection.setUseCaches(false);
        // The archive is unpacked while it downloads; it is never stored whole.
        ZipInputStream zipInputStream = new ZipInputStream(connection.getInputStream());
        byte[] buffer = new byte[8192];
        int length;
        try {
            // Only the databases at the top of the archive are taken.
            for (ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
                if (!zipEntry.isDirectory() && scheduleNamePattern.matcher(zipEntry.getName()).matches()) {
                    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(new File(folder, zipEntry.getName())), 8192);
                    // read() returns -1 at the end of the current entry, so this loop copies
                    // exactly one entry.
                    while ((length = zipInputStream.read(buffer)) >= 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.close();
                }
                // Skips whatever is left of the entry, including entries that were not copied, so
                // getNextEntry starts at the next one.
                zipInputStream.closeEntry();
            }
        } finally {
            // Closing the zip stream also closes the connection's input stream it wraps.
            zipInputStream.close();
        }
        // Returns 1 even when no entry matched; missing databases are caught by apply().
        return 1;
    }

    @Override
    protected int apply()
            throws Exception {
        File folder = new File(GOFileUtils.getTempSchedulePath(mContext));
        // The version that run() read just before; it names the installed files and is the one
        // recorded.
        int version = getServerVersion();
        int languages = GOLocaleManager.from(mContext).getLangSize();

        // Nothing is installed unless the archive holds every language.
        boolean ok = true;
        for (int i = 0; i < languages; ++i) {
            // &= evaluates every language, so the check never stops early. E.g. with 3 languages
            // and the file for 1 missing, ok ends false and nothing is renamed.
            ok &= getFetchedDatabase(folder, i).isFile();
        }
        for (int i = 0; ok && i < languages; ++i) {
            // E.g. with version 12 and 3 languages, the files for languages 0, 1 and 2 become
            // Build.getDatabaseName(i, 12). The loop stops at the first rename that fails.
            ok = GOFileUtils.renameFile(getFetchedDatabase(folder, i), mContext.getDatabasePath(Build.getDatabaseName(i, version)));
        }
        // The temporary folder is removed whether the install worked or not.
        GOFileUtils.deleteHierarchy(folder);

        if (!ok) {
            Log.e(getLogTag(), "Installing the schedule databases failed");
            return -1;
        }

        // Record the new version, open its database and drop the files of the previous one.
        int previousVersion = getLocalVersion();
        // commit() writes synchronously, so the version is stored before the provider is reset.
        mContext.getSharedPreferences("goevent", Context.MODE_PRIVATE).edit().putInt(getKey(), version).commit();

        GOSQLiteProvider provider = GOSQLiteProvider.getInstance(mContext);
        // On a first install there is no previous version, so nothing is marked for deletion.
        if (previousVersion != GOUpdateService.SCHEDULE_VERSION_NOT_SET) {
            provider.addDeprecatedDatabase(previousVersion);
        }
        // The reset runs first, so the provider has moved to the new version before
        // deleteDeprecatedDatabases() removes the previous files.
        provider.resetDatabase();
        provider.deleteDeprecatedDatabases();

        return 1;
    }

    private static File getFetchedDatabase(File folder, int language) {
        // Locale.US keeps the language index in ASCII digits in the file name.
        return new File(folder, String.format(Locale.US, GOWebServiceUtils.OTA_FILE_SCHEDULE_SQLIT_FORMAT, language));
    }

    @Override
    protected int getOTAType() {
        // The OTA type reported for schedule updates.
        return 0;
    }

    @Override
    protected String getLogTag() {
        return GOScheduleUpdaterTask.class.getSimpleName();
    }
}
