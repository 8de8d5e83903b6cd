/*
 * Robolectric tests for push messaging: getting a notification token through the bridge and
 * handling an incoming message. A message is delivered by building and starting
 * MessageListenerService with from and message extras. While the activity is in the foreground the
 * message becomes a banner call on the page; after a pause and stop it becomes a single system
 * notification, which the bridge can then clear.
 */
package com.valdanex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.trane.pivot.R;
import com.valdanex.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushMessagingTest extends AppTestBase {

    @Test
    public void obtainPushNotificationTokenStoresTokenAndReusesIt() throws Exception {
        startReadyApp();
        bridge().obtainPushNotificationToken();
        String first = awaitJavascript("triggerNotificationTokenObtained");
        // The token must be word characters only, and a second request must produce the identical
        // call, so the stored token is reused rather than fetched again.
        assertTrue(first, first.matches("PlatformInterface\\.triggerNotificationTokenObtained\\('\\w+'\\);"));

        bridge().obtainPushNotificationToken();
        assertEquals(first, awaitJavascript("triggerNotificationTokenObtained"));
    }

    private void receive(String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageListenerService.class)
                .putExtra("from", "sender").putExtra("message", message);
        // Starts the service with the message in its intent extras, using start id 1, as a real
        // delivery would.
        Robolectric.buildService(MessageListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void messageIsBannerInForegroundAndSystemNotificationOtherwise() throws Exception {
        startReadyApp();
        receive("Door open & alarm");
        // The banner text is percent-encoded: each space becomes %20 and the ampersand becomes
        // %26.
        assertEquals("PlatformInterface.bannerMessage(\"Door%20open%20%26%20alarm\");", awaitJavascript("bannerMessage"));

        // Once paused and stopped, the next message must be shown as one notification with the app
        // icon and the message text, rather than as a banner.
        controller.pause().stop();
        receive("Temperature low");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shadowManager = shadowOf(manager);
        assertEquals(1, shadowManager.getAllNotifications().size());
        android.app.Notification shown = shadowManager.getAllNotifications().get(0);
        assertEquals(R.drawable.pivot, shown.getSmallIcon().getResId());
        assertEquals("Temperature low", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        bridge().clearNotifications();
        assertEquals(0, shadowManager.getAllNotifications().size());
        assertFalse(bridge().isNotificationSoundConfigurable());
    }
}
