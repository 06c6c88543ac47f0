/*
 * Static helpers that report version and environment details: the package version code and name
 * from PackageManager, the framework version from Build, texts from GOTextManager, a cached
 * location-permission check, and a data-version summary that combines schedule, image and map
 * versions.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.GOUpdateManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;

public class GOAppInfo {

    /**
     * Cache for hasPermissionToLocation: MIN_VALUE means not checked yet, 0 means granted and -1
     * means denied. Once set, the value is kept for the life of the process.
     */
    private static int locationPermissionState = Integer.MIN_VALUE;

	private GOAppInfo() {
        // no instance
    }

	/**
	 * Any failure of the package lookup leaves defaultValue as the result.
	 */
	public static int getApplicationVersionCode(final Context context, final int defaultValue) {
		int versionCode = defaultValue;

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (Exception e){
		}

		return versionCode;
	}

	/**
	 * Returns null when the package lookup fails.
	 */
	public static String getProjectVersionName(final Context context) {
    	String projectVersionName = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			projectVersionName = pInfo.versionName;
		} catch (Exception e){
		}

		return projectVersionName;
    }

    public static String getProductVersionName() {
        return Build.GOEVENT_VERSION;
    }

	public static String getApplicationUrl(final Context context) {
        return getApplicationUrl(context, false);
	}

	public static String getApplicationUrl(final Context context, final boolean escape) {
        return GOTextManager.from(context).getString(2);
    }

	public static String getApplicationMarketAppUrl(final Context context) {
        return "market://details?id=" + context.getPackageName();
    }

	public static boolean hasPermissionToLocation(final Context context) {

		// A null context returns false without filling the cache.
		if (context == null) {
            return false;
		}

        if (locationPermissionState == Integer.MIN_VALUE) {
			if (context.getPackageManager()
					.checkPermission("android.permission.ACCESS_FINE_LOCATION", context.getPackageName())
					== PackageManager.PERMISSION_GRANTED) {
				locationPermissionState = 0;
			} else {
				locationPermissionState = -1;
			}
		}

		return locationPermissionState == 0;
	}

	public static String getDataVersion(final Context context) {
		// Builds an HTML fragment for the support mail. With schedule version 5 and images version
		// 2 it gives "S:5 - I:2<br />M:", followed by the map credit info and a closing <br />.
		return "S:" + GOUpdateManager.from(context).getCurrentDatabaseVersion()
				+ " - I:" + GOUpdateManager.from(context).getCurrentImagesVersion() + "<br />"
				+ "M:" + GOMapManager.from(context).getMapInfoForCredits() + "<br />";
	}
}
