/*
 * Supplies the activity that UI and SDK code should use right now.
 */
package com.alrano.android.assi;

import android.app.Activity;

public interface ICurrentActivityResolver {
    Activity getCurrentActivity();
}
