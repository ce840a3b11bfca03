/*
 * Feeds FcmService hand-built RemoteMessages and checks what it keeps: the message read back by
 * FcmMessage.loadStored, and the notification posted on Channel_FCM. Under the Italian qualifier
 * the title keyed with -it is preferred, and a message past its time to live leaves nothing
 * stored.
 */
package com.selrovio.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

	/** The extras the messaging host hands the service: data keys, sent time and time to live. */
	private static RemoteMessage message(long sentTime, String... data) {
		Bundle extras = new Bundle();
		extras.putString("from", "/topics/installed");
		// RemoteMessage takes its sent time and time to live from these extras; the one-hour ttl
		// is what the expiry case measures against.
		extras.putLong("google.sent_time", sentTime);
		extras.putInt("google.ttl", 3600);
		// data holds keys and values in turn, so an odd length would throw
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < data.length; i += 2) {
			extras.putString(data[i], data[i + 1]);
		}
		return new RemoteMessage(extras);
	}

	@Test
	public void messageIsStoredAndNotified() {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The channel exists from the app's start, before any service has run.
		assertNotNull(manager.getNotificationChannel("Channel_FCM"));

		FcmService service = Robolectric.buildService(FcmService.class).create().get();
		service.onMessageReceived(message(System.currentTimeMillis(), "title", "Storm", "body", "Pressure falling fast"));

		FcmService.FcmMessage stored = FcmService.FcmMessage.loadStored();
		assertEquals("Storm", stored.title);
		assertEquals("Pressure falling fast", stored.notification);
		// The service posts the message under notification id 3.
		Notification notification = shadowOf(manager).getNotification(3);
		assertEquals("Channel_FCM", notification.getChannelId());
		assertEquals("Storm", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Pressure falling fast", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	@Config(qualifiers = "it")
	public void deviceLanguageIsPreferredAndExpiredMessageIsDropped() {
		FcmService service = Robolectric.buildService(FcmService.class).create().get();
		// Both title and title-it are sent, and under the it locale the -it one is stored; the
		// body here comes from the notification key.
		service.onMessageReceived(message(System.currentTimeMillis(), "title", "Storm", "title-it", "Tempesta", "notification", "Rain"));
		FcmService.FcmMessage stored = FcmService.FcmMessage.loadStored();
		assertEquals("Tempesta", stored.title);
		assertEquals("Rain", stored.body);

		// Sent two hours ago with a one-hour ttl, the message is expired. loadStored returning
		// null shows that the earlier stored message is gone as well.
		service.onMessageReceived(message(System.currentTimeMillis() - 2 * 3600 * 1000L, "title", "Old"));
		assertNull(FcmService.FcmMessage.loadStored());
	}
}
