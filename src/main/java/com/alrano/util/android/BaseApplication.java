/*
 * Holds one helper that kills the running process by its own pid.
 */
package com.alrano.util.android;

import android.os.Process;

public class BaseApplication {

    /**
     * Ends the app's process.
     */
    public static void appExit() {
        Process.killProcess(Process.myPid());
    }
}
