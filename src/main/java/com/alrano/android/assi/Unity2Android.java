/*
 * Bridges a Unity player and Android code. Outgoing calls go through UnityPlayer.UnitySendMessage,
 * and calls coming in from Unity are raised again as an event. Toasts and alerts are shown on
 * Unity's current activity.
 */
package com.alrano.android.assi;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.alrano.event.EventHandler;
import com.unity3d.player.UnityPlayer;

public class Unity2Android implements ICurrentActivityResolver {

    public EventHandler<String[]> EVENT_MESSAGE_FROM_UNITY = new EventHandler<>();
    static final String UNITY_RECEVEI_MESSAGE_OBJECT= "com.alrano.android.interop.UnityAndroidInterOpMessageReceiver";
    static final String UNITY_RECEVEI_MESSAGE_METHOD ="fromAndroid";

    public Activity getCurrentActivity() {

        return UnityPlayer.currentActivity;
    }

    /**
     * Packs both parts into one comma-joined string and sends it to the fixed receiver object and
     * method above. For example, messageID "7" and message "ok" become "7,ok".
     */
    public void callUnity(String messageID, String message) {
        String content = messageID + "," + message;
        callUnity(UNITY_RECEVEI_MESSAGE_OBJECT, UNITY_RECEVEI_MESSAGE_METHOD, content);

    }

    public void callUnity(String gameObjectName, String functionName, String content) {
        UnityPlayer.UnitySendMessage(gameObjectName, functionName, content);
    }

    /**
     * Listeners get this bridge as the sender and a two-element array {messageID, message} as
     * args.
     */
    public void fromUnity(String messageID, String message) {

        EVENT_MESSAGE_FROM_UNITY.execute(this, new String[]{messageID, message});
    }

    public void showToast(String content) {

        Toast.makeText(getCurrentActivity(), content, Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog has only a title and no buttons.
     */
    public void showAlert(String content) {

        Activity context = getCurrentActivity();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set title
        alertDialogBuilder.setTitle(content);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }
}
