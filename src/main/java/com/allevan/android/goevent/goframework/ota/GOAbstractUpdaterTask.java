/*
 * Defines the contract of one update step. Subclasses implement run() to decide whether to call
 * fetch() and then apply(), and report the outcome with the codes below. getOTAType() and
 * getLogTag() supply the broadcast type and the log tag.
 */
package com.allevan.android.goevent.goframework.ota;

/**
 * One task of the update run performed by GOUpdateService: it fetches new files from the update
 * server and applies them.
 */
public abstract class GOAbstractUpdaterTask {

    /**
     * Runs the task.
     *
     * @return -2 when the whole update run must stop, 1 when the data changed, anything else
     * (0 nothing to do, -1 failed) to go on with the next task.
     */
    public abstract int run();

    /**
     * Downloads the new files into a temporary folder.
     *
     * @return 1 when done.
     */
    protected abstract int fetch() throws Exception;

    /**
     * Installs the fetched files and records their version.
     *
     * @return 1 when done, -1 when the files could not be installed.
     */
    protected abstract int apply() throws Exception;

    /**
     * @return The OTA type sent with the broadcast after the task changed the data.
     */
    protected abstract int getOTAType();

    /**
     * Tag used for this task's log messages.
     */
    protected abstract String getLogTag();
}
