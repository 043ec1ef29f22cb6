/*
 * Shows one exit-game confirmation dialog at a time and closes the game if the player confirms.
 */
package com.alrano.android.h5;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.alrano.android.mgsdk.MgAndroidSdkProcessor;
import com.alrano.util.android.AndroidUtil;
import com.alrano.util.android.BaseApplication;

public class H5UIManager {
    /**
     * Cached dialog; null means none has been built yet or a button has closed it.
     */
    AlertDialog gameExitdialog = null;

    /**
     * Returns true when a dialog is on screen after the call. A cached dialog is shown again if
     * hidden. Otherwise a new one is built only after a successful SDK login, so before login Back
     * shows nothing and false comes back.
     */
    public boolean showExitGameDialog(Context context) {
        if (gameExitdialog != null) {
            if (!gameExitdialog.isShowing())
                gameExitdialog.show();
            return true;
        } else {
            if (MgAndroidSdkProcessor.getInstance() != null ) {
                if (MgAndroidSdkProcessor.getInstance().getIsLoginSuccess()) {
                    // Both buttons clear the cache, so the next Back builds a fresh dialog; OK
                    // exits the app through BaseApplication.
                    gameExitdialog = AndroidUtil.showDialog(
                            context,
                            "Exit Game",
                            "Do you want to exit the game\uff1f",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d("H5UIManager", "Button ok pressed");
                                    gameExitdialog = null;
                                    BaseApplication.appExit();

                                }
                            },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d("H5UIManager", "Button cancel pressed");
                                    gameExitdialog = null;
                                    dialog.cancel();
                                }
                            });
                    return true;
                }else{
                    Log.i("H5UIManager","MgAndroidSdkProcessor.getInstance().getIsLoginSuccess==false");
                }
            }else{
                Log.i("H5UIManager","MgAndroidSdkProcessor.getInstance()==null");
            }
        }
        return false;
    }
    /**
     * Called from H5AppManager.destroy; dismisses and forgets the cached dialog.
     */
    public void dispose()
    {
        if(gameExitdialog!=null)
        {
            gameExitdialog.dismiss();
            gameExitdialog = null;
        }
    }
}
