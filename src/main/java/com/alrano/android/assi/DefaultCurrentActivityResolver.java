/*
 * Resolves the current activity from a static field that callers set before use; one shared
 * instance serves every caller.
 */
package com.alrano.android.assi;

import android.app.Activity;

public class DefaultCurrentActivityResolver implements ICurrentActivityResolver {
    public static DefaultCurrentActivityResolver instance = new DefaultCurrentActivityResolver();
    public  static Activity currentActivity =null;
 
    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
