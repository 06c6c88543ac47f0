package com.allevan.android.goevent.goframework.manager;

/**
 * Tutorials shown once; whether one was shown is kept under GOUtils.getTutorialKey(type).
 */
public class GOTutorialManager {

    /**
     * The tutorials. No screen shows one yet.
     */
    public enum Type {
    }
}
