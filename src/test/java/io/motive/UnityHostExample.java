/*
 * Runs the plug-in end to end under Robolectric the way its host would, and prints each observed
 * result with an "example:" prefix instead of asserting anything. A single test method loads the
 * native engine and publishes one activity through UnityPlayer.currentActivity. It then drives the
 * beacon wrapper through its permission dialog, ranging and a simulated scan. Next it feeds the
 * location wrapper two GPS fixes. Last, it drives the notification manager through a scheduled
 * alarm whose receiver downloads the large icon from a local HTTP server. Every stage shares that
 * one activity and the main looper, which is idled after each action whose effects are posted to
 * it.
 */
package io.motive;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import io.motive.beacons.BeaconManagerWrapper;
import io.motive.core.LocalNotificationManager;
import io.motive.core.LocationManagerWrapper;
import io.motive.core.R;
import io.motive.core.ReflectionHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the hosts under Robolectric: Unity's scripts (which build and call the plug-in's classes),
 * the Bluetooth scanner (raw iBeacon advertisements), the GPS (two fixes) and the alarm service
 * (firing the scheduled alarm). The engine is stubs/native/motive-beacons.c, which prints what it
 * receives. Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The proximity UUID used both for the ranged region and inside the built advertisements, so
     * the parsed beacons match the region being ranged.
     */
    static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    /**
     * Prefixes every line so the example's output can be told apart from the engine's own prints
     * in the test log.
     */
    static void print(String what, Object value) {
        System.out.println("example: " + what + ": " + value);
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data with UUID, major, minor and power. */
    static byte[] advertisement(int major, int minor) {
        // Nine header bytes come first, and the copy pads the array with 21 zeros to 30 bytes.
        // Indices 9 to 24 take the UUID, 25 to 26 the major, 27 to 28 the minor and 29 the power.
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        byte[] data = Arrays.copyOf(head, head.length + 21);
        // The dashes are dropped so that each byte is exactly two hex characters: byte i is parsed
        // from characters 2i and 2i+1 of the 32-character string.
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            data[head.length + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are written big-endian in two bytes, high byte first. For example, major
        // 1 gives data[25]=0 and data[26]=1. Only the low 16 bits of each value survive.
        data[25] = (byte) (major >> 8); data[26] = (byte) major;
        data[27] = (byte) (minor >> 8); data[28] = (byte) minor;
        // The last byte is the advertised power, stored as a signed byte.
        data[29] = (byte) -59;
        return data;
    }

    /**
     * All stages run in one method because later stages reuse the activity, its shadows and the
     * wrapper objects created earlier.
     */
    @Test
    public void run() throws Exception {
        // Unity: load the engine, publish the activity; the device has Bluetooth LE.
        System.loadLibrary("motive-beacons");
        // UnityPlayer.currentActivity must be set before any wrapper is built, and the Bluetooth
        // LE feature must be declared before the beacon wrapper's constructor runs.
        Activity activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // Beacons: the explanation, then the permission request once it is dismissed.
        BeaconManagerWrapper beacons = new BeaconManagerWrapper(activity);
        // The wrapper's constructor shows an explanation dialog first. The permission request
        // appears only after this dialog is dismissed and the looper has run the queued work.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        print("dialog title", shadowOf(dialog).getTitle());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        print("permission requested", Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Starts ranging a region with major 1 and minor 2, which the first built advertisement
        // matches.
        beacons.startRanging("hall", UUID, 1, 2);
        BeaconManager manager = BeaconManager.getInstanceForApplication(activity);
        print("ranging", manager.getRangedRegions());

        // The scanner: two advertisements read by the registered parser, handed to the notifier.
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(activity, null));
        // Takes the last parser in the manager's list, the one the tests treat as the iBeacon
        // parser the wrapper registered.
        List<BeaconParser> parsers = manager.getBeaconParsers();
        BeaconParser parser = parsers.get(parsers.size() - 1);
        List<Beacon> seen = new ArrayList<Beacon>();
        // The RSSI values -60 and -72 are passed the way a scanner would report them alongside the
        // raw bytes. The null third argument is the scanned device.
        seen.add(parser.fromScanData(advertisement(1, 2), -60, null));
        seen.add(parser.fromScanData(advertisement(1, 3), -72, null));
        // Calls the notifier the wrapper installed directly, as the scanner would, with the first
        // ranged region, so the engine receives both beacons in one result.
        manager.getRangingNotifier().didRangeBeaconsInRegion(seen, manager.getRangedRegions().iterator().next());
        beacons.stopRanging("hall", UUID, 1, 2);
        // Stopping with the same arguments as startRanging removes the region, so this prints an
        // empty collection.
        print("ranging after stop", manager.getRangedRegions());

        // Location: two GPS fixes while running.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Both location permissions are granted beforehand, so starting the wrapper is not held up
        // by a permission request.
        LocationManagerWrapper location = new LocationManagerWrapper(activity);
        location.setAccuracy(50);
        location.start();
        LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Each row holds latitude, longitude, altitude in metres and accuracy in metres.
        double[][] fixes = {{45.5017, -73.5673, 30.0, 8.0}, {45.5020, -73.5680, 31.5, 5.0}};
        for (double[] fix : fixes) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(fix[0]); l.setLongitude(fix[1]); l.setAltitude(fix[2]); l.setAccuracy((float) fix[3]);
            l.setTime(System.currentTimeMillis());
            // Sets both wall-clock time and elapsed-realtime time so the fix carries a current
            // timestamp on both clocks.
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(gps).simulateLocation(l);
            // Advancing the looper by two seconds delivers the simulated fix to the wrapper's
            // listener before the next fix is sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // Stops updates so no further fixes reach the engine after this stage.
        location.stop();

        // Notifications: the large icon is served over HTTP from a drawable.
        InputStream png = activity.getResources().openRawResource(R.drawable.ic_message);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies the drawable byte by byte into memory, so the HTTP handler can answer with a
        // known length on every request.
        for (int b; (b = png.read()) != -1; ) bytes.write(b);
        // Port 0 lets the system pick a free port on the loopback address, and a backlog of 0
        // leaves the default queue size.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        server.start();
        // The URL is built from the port actually bound, which is only known after the server has
        // been created.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
        LocalNotificationManager notifications = new LocalNotificationManager(activity);
        // Schedules notification 7 to appear 5000 ms from now, with its large icon to be fetched
        // from the local URL.
        notifications.postNotification(7, "Beacon found", "The hall beacon is near", "ic_alert",
                activity.getPackageName(), 5000, url);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Prints the remaining delay, which should come out close to the 5000 ms requested.
        print("alarm in ms", alarm.getTriggerAtMs() - System.currentTimeMillis());
        // Firing the alarm and idling the looper runs the receiver, which starts the download and
        // posts the notification from another thread.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager shown = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The receiver downloads the icon and posts on a worker thread.
        for (int i = 0; i < 500 && shadowOf(shown).getNotification(7) == null; i++) Thread.sleep(10);
        // The server is stopped only after the polling loop, because the receiver's download needs
        // it until the notification appears.
        server.stop(0);
        Notification posted = shadowOf(shown).getNotification(7);
        print("title", posted.extras.getCharSequence(Notification.EXTRA_TITLE));
        print("text", posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Converts the small icon's resource id back to its entry name, which shows which named
        // drawable was used.
        print("small icon", activity.getResources().getResourceEntryName(posted.getSmallIcon().getResId()));
        print("large icon", posted.getLargeIcon().getBitmap().getWidth() + "x" + posted.getLargeIcon().getBitmap().getHeight());
        // The overload without a delay argument still schedules an alarm, so the pending count
        // printed next includes it.
        notifications.postNotification(8, null, "Come back", "ic_call", activity.getPackageName(), url);
        print("pending alarms", shadowOf(alarms).getScheduledAlarms().size());
        // Cancelling by id also removes the alarm scheduled for it, so the count printed next
        // drops.
        notifications.cancelNotification(8);
        print("pending alarms after cancel", shadowOf(alarms).getScheduledAlarms().size());
        // Removes every notification on display, including notification 7 posted earlier.
        notifications.cancelAllNotifications();
        print("shown after cancel all", shadowOf(shown).size());
        notifications.vibrate();
        // Reads back the duration the wrapper asked the vibrator for.
        print("vibrated ms", shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Unity's script reflection.
        print("field type", ReflectionHelper.GetFieldType("android.app.Notification", "actions"));
    }
}
