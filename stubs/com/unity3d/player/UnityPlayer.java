// Stands in for the Unity engine's UnityPlayer, which only Unity provides and which is not rebuilt:
// it holds the activity that the Unity side sets and keeps every message sent to Unity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * What Unity received, in order: {gameObject, method, message} each.
     */
    public static final List<String[]> receivedMessages = new CopyOnWriteArrayList<>();

    /**
     * Only logs and records the message, unlike Unity, which calls the named GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage: " + gameObject + "." + method + "(" + message + ")");
        receivedMessages.add(new String[]{gameObject, method, message});
    }
}
