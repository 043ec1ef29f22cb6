/*
 * Static helpers that each act only on the activity or context passed in: screen metrics, keeping
 * the window on and shown over the lock screen, an OK/Cancel alert, and a check of the default
 * locale's language. None of them keeps any state.
 */
package com.alrano.util.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

public class AndroidUtil {

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        return activity.getResources().getDisplayMetrics();
    }

    /**
     * While keep is true the activity's screen stays on and is shown over the lock screen.
     */
    public static void setKeepUnLockScreen(Activity activity, boolean keep) {
        // The same mask is used to add and to clear, so turning keep off undoes exactly the flags
        // that turning it on set.
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        if (keep) {
            activity.getWindow().addFlags(flags);
        } else {
            activity.getWindow().clearFlags(flags);
        }
    }

    /**
     * The AppCompat theme lets the dialog open on a host activity that has no AppCompat theme.
     */
    public static AlertDialog showDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener ok,
                                         DialogInterface.OnClickListener cancel) {
        // show() both builds and displays the dialog and returns it. A null ok or cancel listener
        // makes that button only dismiss the dialog.
        return new AlertDialog.Builder(context, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, cancel)
                .show();
    }

    /**
     * Only the language code is compared, so both zh_CN and zh_TW count as Chinese.
     */
    public static boolean isLanguageChinese() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
