package com.allevan.android.goevent.goframework.util;

import java.util.Locale;

/**
 * Values are used internaly.
 */
public class Build {

	public static final String COMPILE_GOEVENT_VERSION = "6.23.14";
	public static final String GOEVENT_VERSION = COMPILE_GOEVENT_VERSION;

    /** Set to true if the application built for local test */
    public static final boolean IS_DEBUG_MODE = false;

    /** Set to true to switch on error logs */
	public static final boolean ERROR_LOGS_ENABLED = true;
    /** Set to true to switch on warning logs */
	public static final boolean WARNING_LOGS_ENABLED = false;
    /** Set to true to switch on info logs */
	public static final boolean INFO_LOGS_ENABLED = false;

    /** Database name stored in assets */
    public static final String ORIGIN_DATABASE = "schedule_%d.sqlite";
    /** Name of temporary database while copying */
    public static final String TEMP_DATABASE_TEMPLATE = "goevent_%d_%d.db.tmp";

    /**
     * Holds constants only; no instance.
     */
    private Build() {}

    public static boolean isProjectReleaseMode() {
        return true;
    }

    public static boolean isServerProductionMode() {
        return true;
    }

	/**
	 * Returns a name such as goevent_1_3.db for language 1 and version 3. Locale.US keeps the
	 * digits ASCII on any device locale.
	 */
	public static final String getDatabaseName(final int languageCode, final int otaVersion) {
        return String.format(Locale.US, "goevent_%d_%d.db", languageCode, otaVersion);
    }

}
