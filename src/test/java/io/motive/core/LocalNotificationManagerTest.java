package io.motive.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {
    Activity activity = UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
    LocalNotificationManager notifications = new LocalNotificationManager(activity);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    ShadowNotificationManager shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

    Notification fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shown.getAllNotifications().get(shown.size() - 1);
    }

    @Test
    public void schedulesExactWakeupAlarmAfterDelay() {
        long before = System.currentTimeMillis();
        notifications.postNotification(1, "t", "x", "ic_key", activity.getPackageName(), 5000, null);
        notifications.postNotification(2, "t", "x", "ic_key", activity.getPackageName(), null);
        long after = System.currentTimeMillis();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            long delay = shadowOf(alarm.operation).getRequestCode() == 1 ? 5000 : 700;
            assertTrue(before + delay <= alarm.getTriggerAtMs() && alarm.getTriggerAtMs() <= after + delay);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertTrue(alarm.isAllowWhileIdle());
        }
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void postsWhenAlarmFires() throws Exception {
        byte[] png = new byte[1000];
        int length = activity.getResources().openRawResource(R.drawable.ic_call).read(png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, length);
            exchange.getResponseBody().write(png, 0, length);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        notifications.postNotification(5, "Title", "Text", "ic_alert", activity.getPackageName(), 10, url);
        Notification posted = fire();
        server.stop(0);
        assertEquals(posted, shown.getNotification(5));
        assertEquals("Title", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_alert, posted.getSmallIcon().getResId());
        assertEquals(24, posted.getLargeIcon().getBitmap().getWidth());
        assertEquals(Activity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        notifications.postNotification(6, null, "Text", "ic_alert", activity.getPackageName(), 10, url);
        posted = fire();
        assertEquals(activity.getString(R.string.app_name), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(posted.getLargeIcon());
    }

    @Test
    public void cancelsAndVibrates() {
        notifications.postNotification(3, "t", "x", "ic_key", activity.getPackageName(), 10, null);
        notifications.cancelNotification(4);
        notifications.cancelNotification(3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).notify(9, new Notification());
        notifications.cancelAllNotifications();
        assertEquals(0, shown.size());
        notifications.vibrate();
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
