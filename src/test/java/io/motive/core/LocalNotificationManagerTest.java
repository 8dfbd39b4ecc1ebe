/*
 * Tests the local notification manager under Robolectric. It checks how it schedules alarms, what
 * the alarm receiver posts and how cancelling and vibrating behave. Fields are initialised per
 * test instance, so each test gets a fresh activity that is also published as
 * UnityPlayer.currentActivity before the manager is built. Notifications are posted through a
 * scheduled alarm. fireAlarm fires the next alarm and idles the looper, and the receiver then
 * posts from a worker thread. So the tests poll with waitForNotification rather than checking
 * right away.
 */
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {
    /** An activity in the app's own package, whose local class name drops the package. */
    public static class GameActivity extends Activity {}

    /**
     * The assignment chain publishes the activity before the manager on the next line is
     * constructed with it.
     */
    Activity activity = UnityPlayer.currentActivity = Robolectric.setupActivity(GameActivity.class);
    LocalNotificationManager notifications = new LocalNotificationManager(activity);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    ShadowNotificationManager shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Fires only the earliest scheduled alarm. Idling the main looper lets its receiver run.
     */
    void fireAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the receiver's worker thread to post the notification. */
    Notification waitForNotification(int count) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about five seconds. If fewer notifications than
        // count ever arrive, get(count - 1) throws.
        for (int i = 0; i < 500 && shown.size() < count; i++) Thread.sleep(10);
        return shown.getAllNotifications().get(count - 1);
    }

    @Test
    public void schedulesExactWakeupAlarmAfterDelay() {
        long before = System.currentTimeMillis();
        // The seven-argument form takes an explicit delay, 5000 ms here. The six-argument form
        // schedules with a delay of 700 ms, as the loop below expects.
        notifications.postNotification(1, "t", "x", "ic_key", activity.getPackageName(), 5000, null);
        notifications.postNotification(2, "t", "x", "ic_key", activity.getPackageName(), null);
        long after = System.currentTimeMillis();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Each alarm's request code is the notification id, which tells the two alarms apart.
            // For example, if before is 1000 and after is 1003, alarm 1 must trigger between 6000
            // and 6003.
            long delay = shadowOf(alarm.operation).getRequestCode() == 1 ? 5000 : 700;
            assertTrue(before + delay <= alarm.getTriggerAtMs() && alarm.getTriggerAtMs() <= after + delay);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertTrue(alarm.isAllowWhileIdle());
        }
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void postsWhenAlarmFires() throws Exception {
        // A single read into a 1000-byte buffer, where length is the number of bytes actually
        // read. This assumes the drawable fits in the buffer.
        byte[] png = new byte[1000];
        int length = activity.getResources().openRawResource(R.drawable.ic_call).read(png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch answer = new CountDownLatch(1);
        server.createContext("/", exchange -> {
            try {
                // The handler blocks until the latch is released, so the test can check that
                // nothing is shown while the icon download is still pending.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, length);
            exchange.getResponseBody().write(png, 0, length);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Posting id 5 twice means the second call replaces the first, and the notification that
        // appears carries "Title", not "Old".
        notifications.postNotification(5, "Old", "Old text", "ic_key", activity.getPackageName(), 10, null);
        notifications.postNotification(5, "Title", "Text", "ic_alert", activity.getPackageName(), 10, url);
        fireAlarm();
        // The alarm has fired, but the receiver is still waiting on the held response, so nothing
        // is posted yet. This shows that posting waits for the download.
        assertEquals(0, shown.size());
        answer.countDown();
        Notification posted = waitForNotification(1);
        server.stop(0);
        assertEquals(posted, shown.getNotification(5));
        assertEquals("Title", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_alert, posted.getSmallIcon().getResId());
        assertEquals(24, posted.getLargeIcon().getBitmap().getWidth());
        // Tapping the notification opens the activity class that was current when it was posted.
        assertEquals(GameActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // The server was stopped above, so this download fails. The notification still posts,
        // without a large icon, and the null title falls back to the app name string.
        notifications.postNotification(6, null, "Text", "ic_alert", activity.getPackageName(), 10, url);
        fireAlarm();
        posted = waitForNotification(2);
        assertEquals(activity.getString(R.string.app_name), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(posted.getLargeIcon());
    }

    @Test
    public void cancelsAndVibrates() {
        notifications.postNotification(3, "t", "x", "ic_key", activity.getPackageName(), 10, null);
        // Cancelling an id that was never posted is harmless. Cancelling id 3 removes its pending
        // alarm.
        notifications.cancelNotification(4);
        notifications.cancelNotification(3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).notify(9, new Notification());
        notifications.cancelAllNotifications();
        assertEquals(0, shown.size());
        notifications.vibrate();
        // The vibration lasts 500 ms.
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
