package com.allevan.android.goevent.goframework.ota;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.gcframework.ImageCache;
import com.allevan.android.goevent.goframework.util.GOFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GOImagesUpdaterTask extends GOVersionUpdaterChecker {

    private static Pattern imageNamePattern = Pattern.compile("([^@]*)(@2x)?\\.(jpg|jpeg|png|gif)");

    public GOImagesUpdaterTask(Context context,
                               String checkUrl,
                               String fetchUrl,
                               String key) {
        super(context, checkUrl, fetchUrl, key);
    }

    @Override
    protected int fetch()
            throws Exception {
        // Create a temporary folder.
        String tempImagesPath = GOFileUtils.getTempImagesPath(mContext);
        File folder = new File(tempImagesPath);
        GOFileUtils.deleteHierarchy(folder);

        // Download and unzip files.
        int version = getLocalVersion() + 1;
        int serverVersion = getServerVersion();
        int length;
        String filename;
        String urlString;
        byte[] buffer = new byte[1024];
        URL url;
        InputStream inputStream;
        OutputStream outputStream;
        ZipEntry zipEntry;
        ZipInputStream zipInputStream;
        HttpURLConnection connection;
        while (version <= serverVersion) {
            urlString = String.format(Locale.US, getFetchUrl(), version);
            try {
                url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // Caches are bypassed so each version archive is read fresh from the server.
                connection.setUseCaches(false);
                inputStream = connection.getInputStream();
                zipInputStream = new ZipInputStream(inputStream);
                zipEntry = zipInputStream.getNextEntry();

                while (zipEntry != null) {
                    filename = zipEntry.getName();
                    if (!filename.startsWith("__") && !filename.startsWith(".")
                            && isInsideFolder(folder, new File(tempImagesPath + File.separator + filename))) {
                        if (!zipEntry.isDirectory()) {
                            File f = new File(tempImagesPath + File.separator + filename);

                            File parent = f.getParentFile();
                            if (parent != null) {
                                parent.mkdirs();
                            }

                            outputStream = new BufferedOutputStream(new FileOutputStream(f), 8192);

                            while ((length = zipInputStream.read(buffer)) >= 0) {
                                outputStream.write(buffer, 0, length);
                            }

                            outputStream.close();
                        } else {
                            File f = new File(tempImagesPath + File.separator + filename);
                            // mkdir creates only the last level, whereas files above use mkdirs.
                            f.mkdir();
                        }
                    }
                    zipInputStream.closeEntry();
                    zipEntry = zipInputStream.getNextEntry();
                }

                inputStream.close();
                zipInputStream.close();
            } catch (FileNotFoundException fnfe) {
                //File doesn't exist, so don't download it.
            } catch (Exception e) {
                Log.e(getLogTag(), "An error occured while retrieving data file", e);
                return -1;
            }

            // A missing version (HttpURLConnection raises FileNotFoundException for a 404) moves on
            // to the next version. Any other failure ends the fetch with -1, so no version is
            // recorded and the next run fetches that archive again.
            version++;
        }

        // Ensures that only retina images are kept, remove duplicates.
        resolveRetinaDuplicates(tempImagesPath);

        return 1;
    }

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

    private void resolveRetinaDuplicates(String imagesPath) {
        // Only the top level of Design is examined. listFiles gives no order, so the 1x and 2x
        // files of an image may come in either order, and both cases are handled.
        File folder = new File(imagesPath + File.separator + "Design");
        ArrayList<File> needToDelete = new ArrayList<>();
        ArrayList<File> needToRename = new ArrayList<>();

        HashMap<String, File> alreadyProcessed = new HashMap<>();
        Matcher matcher;
        String filename;
        String originalPattern;

        if (folder.exists() && folder.isDirectory()) {

            for (File file : folder.listFiles()) {
                filename = file.getName();
                matcher = imageNamePattern.matcher(filename);

                if (matcher.find()) {

                    // Original pattern is the filename without the density indication.
                    originalPattern = matcher.group(1);
                    // Group 1 ignores the extension, so "logo.jpg" and "logo.png" count as the
                    // same image and only one of them survives.
                    boolean is2xDensity = !TextUtils.isEmpty(matcher.group(2));

                    // If the filename already exists, we have a duplicate that needs to be resolved.
                    if (alreadyProcessed.containsKey(originalPattern)) {

                        // We keep the highest resolution version of the image.
                        if (is2xDensity) {
                            // This version is to be kept, we mark the one already encountered
                            // for deletion and modify the already processed map accordingly.
                            needToDelete.add(alreadyProcessed.get(originalPattern));
                            needToRename.add(file);
                            alreadyProcessed.put(originalPattern, file);
                        } else {
                            // This version is to be deleted, the one already saved
                            // will be kept.
                            needToDelete.add(file);
                        }
                    } else {
                        if (is2xDensity) {
                            // This version is most likely to be kept,
                            // but this is not certain as a version of highest
                            // density for that image might appear later.
                            needToRename.add(file);
                        }
                        alreadyProcessed.put(originalPattern, file);
                    }
                } else {
                    // If file does not match the pattern, it must be deleted.
                    needToDelete.add(file);
                }
            }
        }

        // Delete unwanted files.
        for (File file : needToDelete) {
            // Deletes run before renames, so the 1x file is gone before the 2x file takes its
            // name.
            file.delete();
        }

        // Rename all files in need of renaming.
        for (File file : needToRename) {
            // Every "@2x" in the absolute path is removed, not just the one in the file name.
            GOFileUtils.renameFile(file, new File(file.getAbsolutePath().replace("@2x", "")));
        }
    }

    @Override
    protected int apply()
            throws Exception {

        // Copy all new files from a temporary folder to the files folder.
        String tempImagesPath = GOFileUtils.getTempImagesPath(mContext);
        String resourcesPath = GOFileUtils.getResourcesPath(mContext);

        File sourceFolder = new File(tempImagesPath);
        File destinationFolder = new File(resourcesPath);

        // Both the move and the cleanup must succeed. Otherwise -1 is returned and the stored
        // version stays unchanged, so the next run fetches the same versions again.
        boolean ok = GOFileUtils.moveFiles(sourceFolder, destinationFolder);

        sourceFolder = new File(tempImagesPath);
        ok &= GOFileUtils.deleteHierarchy(sourceFolder);

        if (!ok) {
            Log.e(getLogTag(), "Copying resources failed");
            return -1;
        }

        // Reset the cache.
        ImageCache.from(mContext).flush();

        // Save the version to preferences.
        SharedPreferences preferences = mContext.getSharedPreferences("goevent", Context.MODE_PRIVATE);
        // The version is stored last, after the files are in place and the cache is flushed, so
        // any earlier failure leaves the old version recorded.
        preferences.edit().putInt(getKey(), getServerVersion()).commit();

        return 1;
    }

    @Override
    protected int getOTAType() {
        // This value is sent as the OTA type extra in the broadcast GOUpdateService sends after a
        // task returns 1.
        return 1;
    }

    @Override
    protected String getLogTag() {
        return GOImagesUpdaterTask.class.getSimpleName();
    }
}
