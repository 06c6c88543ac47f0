package com.allevan.android.goevent.goframework.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/** Simple util which provides easy access to resources folders
 */
public class GOFileUtils {

	public static final String IMAGES = "Images";
	public static final String DESIGN = "Design";
	public static final String PUBS = "Pubs";
	public static final String MAPS = "Maps";
	public static final String MAPS_TO_APPLY = "waiting_for_merge";
	public static final String SCHEDULE = "Schedule";

	private GOFileUtils() {
		// no instance
	}

 	/**
 	 * Get the path to the resources directory.
 	 * This directory is secured in read/write (no visibility from other application)
 	 */
	public static File getResourcesDir(final Context context) {
        // getDir creates the private directory when it is missing.
        return context.getDir("resources", Context.MODE_PRIVATE);
    }
	
	
	/**
	 * Get the path to the resources directory.
	 * This directory is secured in read/write (no visibility from other application)
	 */
	public static String getResourcesPath(final Context context) {
		return getResourcesDir(context).getAbsolutePath();
	}

	/**
	 * Get the path to the specific temporary resources directory.
	 * This directory is secured in read/write (no visibility from other application)
	 */
	private static File getTempDir(final Context context, final String resourceKey) {
		// The key is embedded in the name, e.g. "Schedule" gives the directory temp_Schedule.
		return context.getDir(String.format(Locale.US, "temp_%s", resourceKey), Context.MODE_PRIVATE);
	}

	/**
	 * Get the path to the temporary schedule directory.
	 * This directory is secured in read/write (no visibility from other application)
	 */
	public static String getTempSchedulePath(final Context context) {
        return getTempDir(context, SCHEDULE).getAbsolutePath();
    }

	public static String getTempImagesPath(final Context context) {
		return getTempDir(context, IMAGES).getAbsolutePath();
	}

	public static String getTempDesignPath(final Context context) {
		return getTempDir(context, DESIGN).getAbsolutePath();
	}


	/**
     * Get the Directory of The path which contains all the temporary map resources.
     * This directory is secured in read/write (no visibility from other application)
     */
	public static File getTempMapDir(final Context context) {
        return context.getDir("temp_map", Context.MODE_PRIVATE);
    }


    /**
     * Get the path which contains all the temporary map resources.
     * This directory is secured in read/write (no visibility from other application)
     */
	public static String getTempMapPath(final Context context) {
        return getTempMapDir(context).getAbsolutePath();
    }

	/**
	 * Get the path of image resources.
	 */
	public static String getImagesPath(final Context context) {
		return getResourcesPath(context) + File.separator + IMAGES;
	}

    /**
     * Get the path which contains all the map resources.
     */
	public static String getMapPath(final Context context) {
        // Unlike the other resource paths, this one has a project folder between resources and
        // Maps: resources/hamburgcruisedays2017_3db468cb/Maps.
        return getResourcesPath(context)
            + File.separator
            + "hamburgcruisedays2017_3db468cb"
            + File.separator
            + MAPS;
    }


	/**
	 * Get the path which contains all the map resources to apply.
	 */
	public static String getMapPathToApply(final Context context) {
		// This path sits under resources/Maps, not under the project folder used by getMapPath.
		return getResourcesPath(context)
				+ File.separator
				+ MAPS
				+ File.separator
				+ MAPS_TO_APPLY;
	}

	/**
	 * Get the path which contains all the design files.
	 */
	public static String getDesignPath(final Context context) {
		return getResourcesPath(context) + File.separator + DESIGN;
	}

    /**
     * Get the path of the Pub resources.
     */
	public static String getPubResPath(final Context context) {
        return getResourcesPath(context) + File.separator + PUBS;
    }

    /**
     * Get the path of the XML Pub file.
     */
	public static String getPubXmlResPath(final Context context) {
        return getResourcesPath(context) + File.separator + PUBS + File.separator + "pubs.xml";
    }

    /**
     * Get the path of the XML Pub file in assets.
     */
	public static String getPubXmlAssetsPath() {
        // Asset paths are relative, with no leading separator.
        return PUBS + File.separator + "pubs.xml";
    }

    /**
     * Get the path of the Pub resources in assets.
     */
	public static String getPubResAssetsPath() {
        return PUBS;
    }

    /**
     * Empties the directory but keeps the root.
     */
    public static boolean deleteHierarchy(final File hierarchyRoot) {
        return deleteHierarchy(hierarchyRoot, false);
    }
    
    /**
     * Returns false for null or non-directories. &= keeps going after a failed delete, so the
     * remaining entries are still tried. A null listFiles counts as success.
     */
    public static boolean deleteHierarchy(final File hierarchyRoot, final boolean deleteRoot) {
        boolean result = false;
        if (hierarchyRoot != null && hierarchyRoot.isDirectory()) {
        	final File[] files = hierarchyRoot.listFiles();
            if (files != null) {
            	result = true;
            	for (final File file : files) {
                    result &= file.isDirectory() ? deleteHierarchy(file, true) : file.delete();
                }
            } else {
            	result = true;
            }
            
            if (deleteRoot) {
            	result &= hierarchyRoot.delete();
            }
        }
        return result;
    }

	public static boolean moveFiles(final File source, final File target) {
		// Neither argument may be a plain file. A missing target passes this check, and a missing
		// source returns true with nothing moved.
		if (source != null && target != null && !source.isFile() && !target.isFile()) {
			boolean result = true;
			final File[] files = source.listFiles();
			if (files != null) {
				for (final File file : files) {
					// The relative layout is kept, e.g. source/a/b.png goes to target/a/b.png.
					// Emptied source directories stay in place.
					final File targetFile = new File(target.getAbsolutePath() + File.separator + file.getName());
					if (file.isDirectory()) {
						result &= moveFiles(file, targetFile);
					} else {
						targetFile.getParentFile().mkdirs();
						// An existing target file is removed first so the rename replaces it.
						if (targetFile.exists()) {
							targetFile.delete();
						}
						// A failed rename makes the result false, but the loop carries on.
						result &= file.renameTo(targetFile);
					}
				}
			}
			return result;
		} else {
			return false;
		}
	}

	public static boolean moveFile(final File file, final File target) {
		// target is a directory; the file keeps its own name inside it.
		if (file != null && target != null && file.isFile() && !target.isFile()) {
			final File targetFile = new File(target.getAbsolutePath() + File.separator + file.getName());
			targetFile.getParentFile().mkdirs();
			if (targetFile.exists()) {
				targetFile.delete();
			}
			return file.renameTo(targetFile);
		} else {
			return false;
		}
	}

	/**
	 * newFile is the full destination path, unlike moveFile.
	 */
	public static boolean renameFile(final File file, final File newFile) {
		if (file != null && newFile != null && file.isFile() && file.exists()) {
			newFile.getParentFile().mkdirs();
			if (newFile.exists()) {
				newFile.delete();
			}
			return file.renameTo(newFile);
		}
		return false;
	}

}
