package com.allevan.android.goevent.goframework.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOUpdateManager;
import com.allevan.android.goevent.goframework.ota.GOUpdateService;
import com.allevan.android.goevent.goframework.util.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * <p>This class helps you to mange your database.</p>
 * <p>It includes a method to get your database, another one to copy database from the asset to the app folder, one to
 * delete all the old versions and one to register a deprecated version of the stored database.</p>
 */
public class GOSQLiteProvider {

    private final static String tag = GOSQLiteProvider.class.getSimpleName();

    /**
     * Key in the "goevent" preferences holding deprecated versions as comma-separated ints, e.g.
     * "2,5".
     */
    private static String deprecatedDatabasesKey = "deprecated_databases_hamburgcruisedays2017_3db468cb";

    private static GOSQLiteProvider instance;

    private Context context;
    private final SharedPreferences preferences;
    private SQLiteDatabase database;
    private ArrayList<Integer> deprecatedDatabases = new ArrayList<>();

    /**
     * <p>Get your instance of <code>GOSQLiteProvider</code></p>
     * @return the unique instance of <code>GOSQLiteProvider</code>
     */
    public static synchronized GOSQLiteProvider getInstance(final Context context) {
        // The context from the first call is kept; contexts passed to later calls are ignored.
        if (instance == null) {
            instance = new GOSQLiteProvider(context);
        }

        return instance;
    }

    private GOSQLiteProvider(final Context context) {
        this.context = context;
        this.preferences = this.context.getSharedPreferences("goevent", Context.MODE_PRIVATE);

        // A missing or empty value leaves the list empty; a non-numeric entry makes parseInt throw
        // here.
        final String deprecatedDatabases = this.preferences.getString(deprecatedDatabasesKey, "");
        if (!TextUtils.isEmpty(deprecatedDatabases)) {
            for (final String deprecatedDatabase : deprecatedDatabases.split(",")) {
                this.deprecatedDatabases.add(Integer.parseInt(deprecatedDatabase));
            }
        }
    }

    /**
     * <p>Get the database used by your application. The method checks if the database is already stored or if it have
     * to copy the database from the asset</p>
     * @return your database
     */
    public SQLiteDatabase getDatabase() {
        // A database that is missing, closed or read-only is reopened.
        if (this.database == null || !this.database.isOpen() || this.database.isReadOnly()) {
            int    version  = GOUpdateManager.from(this.context).getCurrentDatabaseVersion();
            String filename = Build.getDatabaseName(GOLocaleManager.from(this.context).getLanguage(), version);

            // The stored file is opened directly only when it exists and its version is set and at
            // least 3; otherwise the bundled copies are reinstalled.
            if (this.context.getDatabasePath(filename).exists() && version != GOUpdateService.SCHEDULE_VERSION_NOT_SET && version >= 3) {
                this.database = this.context.openOrCreateDatabase(filename, Context.MODE_PRIVATE, null);
            } else {
                // Every language is copied from assets as version 3, e.g. languages 0 and 1 give
                // goevent_0_3.db and goevent_1_3.db, overwriting existing files.
                for (int i = 0, languageCount = GOLocaleManager.from(this.context).getLangSize(); i < languageCount; ++i) {
                    String destination = this.context.getDatabasePath(Build.getDatabaseName(i, 3)).getAbsolutePath();
                    copyDatabaseFromAssets(destination, i);

                    SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(destination, null);
                    // Stamps the SQLite user_version of each fresh copy with 3.
                    database.setVersion(3);
                    database.close();
                }

                // The previous version is queued for deletion only if one had been set and it is
                // not the bundled version 3 just copied.
                if (version != GOUpdateService.SCHEDULE_VERSION_NOT_SET && version != 3) {
                    this.addDeprecatedDatabase(GOUpdateManager.from(this.context).getCurrentDatabaseVersion());
                }

                GOUpdateService.initialiseDatabaseVersionToBundleVersion(this.context);
                this.database = this.context.openOrCreateDatabase(Build.getDatabaseName(GOLocaleManager.from(this.context).getLanguage(), 3), Context.MODE_PRIVATE, null);
            }
        }

        return this.database;
    }

    /**
     * Copies schedule_<language>.sqlite from assets to pathDestination, truncating any existing
     * file. A failed copy deletes the partial file and throws, so the caller neither stamps nor
     * records it and the next start copies again.
     */
    private void copyDatabaseFromAssets(String pathDestination, int language) {
        InputStream in = null;
        BufferedOutputStream out = null;

        try {
            // Parent folders are created first because FileOutputStream fails when the folder does
            // not exist.
            new File(pathDestination).getParentFile().mkdirs();

            in = this.context.getAssets().open(String.format(Build.ORIGIN_DATABASE, language));

            // exception occurs when folder doesn't exist
            out = new BufferedOutputStream(new FileOutputStream(pathDestination, false));

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the asset; len may be shorter than the buffer on the
            // last pass.
            while (-1 != (len = in.read(buf))) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            new File(pathDestination).delete();
            throw new IllegalStateException("The bundled database " + language + " could not be copied", e);
        } finally {
            // The bytes were flushed above, so closing only releases the streams; the asset is
            // closed first, and a close failure is ignored.
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * <p>Delete the current database version for every language</p>
     */
    public void delete() {
        // The open handle is closed before its files are deleted.
        if (this.database != null && this.database.isOpen()) {
            this.database.close();
        }

        // Only files of the current version are removed, one per language; deprecated versions and
        // journal files are left.
        for (int i = 0, languageCount = GOLocaleManager.from(this.context).getLangSize(), version = GOUpdateManager.from(this.context).getCurrentDatabaseVersion(); i < languageCount; ++i) {
            this.context.getDatabasePath(Build.getDatabaseName(i, version)).delete();
        }

        GOUpdateService.resetCurrentDatabaseVersion(this.context);
    }

    /**
     * Joins the list with commas and commits synchronously, e.g. [2, 5] becomes "2,5" and an empty
     * list becomes "".
     */
    private void saveDeprecatedDatabases() {
        StringBuilder deprecatedDatabases = new StringBuilder();
        for (Integer version : this.deprecatedDatabases) {
            deprecatedDatabases.append(version).append(",");
        }

        if (deprecatedDatabases.length() > 0) {
            // Drops the trailing comma.
            deprecatedDatabases.setLength(deprecatedDatabases.length() - 1);
        }

        context.getSharedPreferences("goevent", Context.MODE_PRIVATE).edit().putString(deprecatedDatabasesKey, deprecatedDatabases.toString()).commit();
    }

    /**
     * <p>Delete the deprecated databases (i.e. the versions before an update</p>
     */
    public void deleteDeprecatedDatabases() {
        // For each language and each deprecated version, removes both the database file and its
        // -journal file. The list is then cleared and persisted.
        for (int i = 0, languageCount = GOLocaleManager.from(this.context).getLangSize(); i < languageCount; ++i) {
            for (Integer version : this.deprecatedDatabases) {
                File database = this.context.getDatabasePath(Build.getDatabaseName(i, version));
                database.delete();

                File journal = new File(database.getAbsolutePath() + "-journal");
                journal.delete();
            }
        }

        this.deprecatedDatabases.clear();
        this.saveDeprecatedDatabases();
    }

    /**
     * <p>Drop the current database reference and open the database again</p>
     */
    public void resetDatabase() {
        // Clearing the reference forces getDatabase to open again; the previous handle is not
        // closed here.
        this.database = null;
        this.getDatabase();
    }

    /**
     * <p>Add new deprecated databases to delete</p>
     * @param deprecatedDatabase version of the database to delete
     */
    public void addDeprecatedDatabase(int deprecatedDatabase) {
        // Duplicates are not checked; the list is persisted at once.
        this.deprecatedDatabases.add(deprecatedDatabase);
        this.saveDeprecatedDatabases();
    }
}
