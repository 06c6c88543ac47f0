package com.allevan.android.goevent.goframework.map;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Service that runs the map file synchronisation job.
 */
public class MapSyncingService extends IntentService {

    /**
     * The key of the extra for the job type of the IntentService.
     */
    public static final String EXTRA_JOB_TYPE = "com.allevan.android.goevent.extra.JOB_TYPE";

    /**
     * Job type value for fetching maps.
     */
    public static final int JOB_TYPE_FETCH = 0x201;

    /**
     * Job type value for downloading maps.
     */
    public static final int JOB_TYPE_DOWNLOAD = 0x202;

    /**
     * The name of the Log tag.
     */
    private static final String logTag = MapSyncingService.class.getSimpleName();

    /**
     * Constructor.
     */
    public MapSyncingService() {
        super(logTag);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService already runs this on a worker thread; the lower priority keeps downloading
        // and unzipping from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        this.syncMaps();
    }

    /**
     * Sync the maps.
     */
    private void syncMaps() {
        boolean error = false;

        GOMapManager manager = GOMapManager.from(this);
        // FETCHING is set before any work. Every failure path below ends in ERROR, and a
        // successful merge ends in SUCCESS.
        manager.setState(GOMapManager.MAP_OTA_STATE_FETCHING);

        try {
            // Create a temporary folder.
            String tempMapPath = GOFileUtils.getTempMapPath(this);
            File mapFolder = new File(tempMapPath);
            // Clearing the temp folder first keeps leftovers from an earlier run out of this
            // merge.
            GOFileUtils.deleteHierarchy(mapFolder);

            // Download and unzip files.
            String urlStr;
            ZipInputStream zis;
            ZipEntry ze = null;

            String filename;
            byte[] buffer = new byte[1024];
            int len;
            URL url;
            InputStream in;
            OutputStream out;

            ArrayList<Integer> ids = manager.getMapsIdsToUpdate();
            // With nothing to update, the state goes back to SUCCESS. The method returns before the
            // flush at the end and leaves the map folder untouched.
            if (ids.size() == 0) {
                manager.setState(GOMapManager.MAP_OTA_STATE_SUCCESS);
                return;
            }
            for (Integer id : ids) {
                // Locale.US keeps the formatted id free of locale-specific digits.
                urlStr = String.format(Locale.US, GOWebServiceUtils.MAP_PATH_FILE_DATA_ZIP_FORMAT, id);
                try {
                    // Set up url connection
                    url = new URL(urlStr);
                    URLConnection c = url.openConnection();
                    c.connect();

                    in = url.openStream();
                    zis = new ZipInputStream(in);
                    ze = zis.getNextEntry();
                    while (ze != null) {
                        filename = ze.getName();
                        // Entries whose canonical path falls outside the temp folder, such as
                        // "../x", are skipped and never written.
                        if (!isInsideFolder(mapFolder, new File(tempMapPath + File.separator + filename))) {
                            zis.closeEntry();
                            ze = zis.getNextEntry();
                            continue;
                        }
                        // Anything already extracted into the folder holding the thumbnail is
                        // removed, including entries listed before the thumbnail in the same
                        // archive.
                        if (filename.endsWith("thumbnail.png")) {
                            File f = new File(tempMapPath + File.separator + filename);
                            f = f.getParentFile();
                            if (f.exists()) {
                                GOFileUtils.deleteHierarchy(f, true);
                            }
                        }
                        // Only the start of the full entry name is tested, so "__x/a.png" is
                        // skipped but "a/.b" is written.
                        if (!filename.startsWith("__") && !filename.startsWith(".")) {
                            if (!ze.isDirectory()) {
                                File f = new File(tempMapPath + File.separator + filename);
                                File parent = f.getParentFile();
                                if (parent != null) {
                                    parent.mkdirs();
                                }

                                if (f.exists()) {
                                    f.delete();
                                }
                                out = new BufferedOutputStream(new FileOutputStream(f), 8192);

                                // read returns -1 at the end of the current entry, not at the end
                                // of the whole archive.
                                while ((len = zis.read(buffer)) >= 0) {
                                    out.write(buffer, 0, len);
                                }
                                out.close();
                            } else {
                                File f = new File(tempMapPath + File.separator + filename);

                                // An existing tiles folder is emptied when its directory entry
                                // appears. Tile files listed after it in the archive then refill
                                // it.
                                if (filename.endsWith("tiles/")) {
                                    if (f.exists()) {
                                        GOFileUtils.deleteHierarchy(f);
                                    }
                                }
                                if (!f.exists()) {
                                    f.mkdir();
                                }
                            }
                        }
                        zis.closeEntry();
                        ze = zis.getNextEntry();
                    }

                    in.close();
                    zis.close();
                } catch (Exception e) {
                    Log.e(logTag, "An error occured while retrieving data file", e);

                    // The map folder (first path segment) of the entry being read when the failure
                    // happened is removed, so that partly written map is not merged; the maps
                    // already unzipped beside it stay.
                    if (ze != null && ze.getName() != null
                            && isInsideFolder(mapFolder, new File(tempMapPath + File.separator + ze.getName()))) {
                        File f = new File(tempMapPath + File.separator + ze.getName().split("/")[0]);
                        if (f.exists()) {
                            GOFileUtils.deleteHierarchy(f, true);
                        }
                    }

                    // Mark the error but go on with the remaining maps.
                    manager.setState(GOMapManager.MAP_OTA_STATE_ERROR);
                }
            }
        } catch (Exception e) {
            error = true;
        }

        if (error) {
            manager.setState(GOMapManager.MAP_OTA_STATE_ERROR);
            return;
        }

        try {
            // Failures of single maps do not stop this step; the maps that did unzip are still
            // merged.
            String tempPath = GOFileUtils.getTempMapPath(this);
            String mapPath = GOFileUtils.getMapPathToApply(this);

            File tempFolder = new File(tempPath);
            File mapFolder = new File(mapPath);

            // Copy all new files
            GOFileUtils.moveFiles(tempFolder, mapFolder);

            // Delete temp folder
            GOFileUtils.deleteHierarchy(new File(GOFileUtils.getTempMapPath(this)));

            manager.setState(GOMapManager.MAP_OTA_STATE_SUCCESS);
        } catch (Exception e) {
            Log.e(logTag, "An error occured while merging the new map", e);

            // The temp folder is removed on failure too, so no partial merge source is kept.
            GOFileUtils.deleteHierarchy(new File(GOFileUtils.getTempMapPath(this)));

            manager.setState(GOMapManager.MAP_OTA_STATE_ERROR);
        } finally {
            // This runs after both merge outcomes, but not after the early returns above.
            GOMapManager.from(this).flush(this);
        }
    }

    /**
     * True when file is folder itself or lies beneath it once "..", "." and links are resolved.
     * The separator is appended so that "/data/maps2/x" is not counted as inside "/data/maps".
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base)
                    || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
