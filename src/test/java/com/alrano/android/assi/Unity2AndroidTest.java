/*
 * Checks Unity2Android both ways on one activity. callUnity sends to a fixed receiver and method
 * with the id and message joined by a comma. fromUnity raises EVENT_MESSAGE_FROM_UNITY with the id
 * and message. showToast and showAlert appear on UnityPlayer.currentActivity.
 */
package com.alrano.android.assi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Unity2AndroidTest {

    @Test
    public void callsUnityTakesItsMessagesAndShowsOnItsActivity() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // receivedMessages is static and survives between tests, so it is cleared to make index 0
        // this call's message.
        UnityPlayer.receivedMessages.clear();
        Unity2Android unity2Android = new Unity2Android();

        unity2Android.callUnity("ID", "hello");
        // The expected array is the receiver class name, the method fromAndroid, and then
        // "ID,hello" built from the two arguments.
        assertArrayEquals(new String[]{"com.alrano.android.interop.UnityAndroidInterOpMessageReceiver", "fromAndroid",
                "ID,hello"}, UnityPlayer.receivedMessages.get(0));

        List<String[]> fromUnity = new ArrayList<>();
        unity2Android.EVENT_MESSAGE_FROM_UNITY.add((sender, message) -> fromUnity.add(message));
        unity2Android.fromUnity("ID", "from unity");
        assertArrayEquals(new String[]{"ID", "from unity"}, fromUnity.get(0));

        unity2Android.showToast("toast");
        assertEquals("toast", ShadowToast.getTextOfLatestToast());
        unity2Android.showAlert("alert");
        // The alert's text is expected as the dialog title, not as its message.
        assertEquals("alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
