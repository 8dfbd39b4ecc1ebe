/*
 * Tests the beacon wrapper against the real beacon manager singleton under Robolectric. The
 * wrapper's permission flow, the regions it ranges and the JSON it sends for each ranging result
 * are each checked. The setup declares Bluetooth LE before any wrapper is built. The wrapper()
 * helper overrides updateBeacons so that every outgoing JSON string lands in the sent list rather
 * than reaching the engine. Beacons are made by feeding a raw advertisement to the parser the
 * wrapper registered, so identifiers go through the same parsing a scan would.
 */
package io.motive.beacons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BeaconManagerWrapperTest {
    static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    Activity activity;
    BeaconManager manager;
    /**
     * Collects each JSON string the wrapper passes to updateBeacons, in call order.
     */
    List<String> sent = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // The feature is declared before any wrapper is constructed, and the manager is fetched
        // from the same application context the wrapper uses.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        manager = BeaconManager.getInstanceForApplication(activity);
    }

    /**
     * The anonymous subclass overrides only updateBeacons, so the constructor and ranging logic
     * under test stay unchanged.
     */
    BeaconManagerWrapper wrapper() {
        return new BeaconManagerWrapper(activity) {
            @Override
            public void updateBeacons(String beaconInfo) { sent.add(beaconInfo); }
        };
    }

    /** The registered iBeacon parser's reading of an advertisement with this major and minor. */
    Beacon scanned(int major, int minor, int rssi) {
        // Major and minor each fill the low byte of their two-byte field, and the high byte is
        // zero. Values from 0 to 255 parse back unchanged.
        byte[] data = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15, 0x2f, 0x23, 0x44, 0x54, (byte) 0xcf,
                0x6d, 0x4a, 0x0f, (byte) 0xad, (byte) 0xf2, (byte) 0xf4, (byte) 0x91, 0x1b, (byte) 0xa9, (byte) 0xff,
                (byte) 0xa6, 0, (byte) major, 0, (byte) minor, (byte) -59};
        // Uses the last registered parser, the one the wrapper adds. The null third argument is
        // the scanned device.
        return manager.getBeaconParsers().get(manager.getBeaconParsers().size() - 1).fromScanData(data, rssi, null);
    }

    @Test
    public void explainsThenRequestsLocationPermission() {
        // The dialog must be dismissed and the looper idled before the request appears. The
        // request code is 1 and it asks only for coarse location.
        wrapper();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void noDialogOnceGranted() {
        // When the permission is already granted, the constructor skips the explanation, so no
        // dialog is ever shown.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        wrapper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void parsesIBeaconsAndRangesRegions() {
        BeaconManagerWrapper wrapper = wrapper();
        assertEquals(Arrays.asList(Identifier.parse(UUID), Identifier.fromInt(1), Identifier.fromInt(2)),
                scanned(1, 2, -60).getIdentifiers());
        // A zero major or minor is left out of the region. So (0, 3) ranges with the UUID and 3 as
        // the second identifier, and (4, 0) with the UUID and 4.
        wrapper.startRanging("all", UUID, 1, 2);
        wrapper.startRanging("minor", UUID, 0, 3);
        wrapper.startRanging("major", UUID, 4, 0);
        List<String> ranged = new ArrayList<String>();
        for (Region region : manager.getRangedRegions()) {
            ranged.add(region.getUniqueId() + " " + region);
        }
        // Sorting by unique id makes the comparison independent of the order the manager returns
        // regions in.
        Collections.sort(ranged);
        assertEquals(Arrays.asList("all id1: " + UUID + " id2: 1 id3: 2", "major id1: " + UUID + " id2: 4",
                "minor id1: " + UUID + " id2: 3"), ranged);
        wrapper.stopRanging("all", UUID, 1, 2);
        wrapper.stopRanging("minor", UUID, 0, 3);
        wrapper.stopRanging("major", UUID, 4, 0);
        // Stopping with the same arguments used to start removes every region.
        assertTrue(manager.getRangedRegions().isEmpty());
    }

    @Test
    public void sendsEachNonEmptyResultAsJson() {
        wrapper();
        Region region = new Region("hall", Identifier.parse(UUID), null, null);
        Beacon first = scanned(1, 2, -60);
        Beacon second = scanned(1, 3, -72);
        manager.getRangingNotifier().didRangeBeaconsInRegion(Collections.singletonList(first), region);
        // The empty result sits between the two real ones, and the expected list has only two
        // entries, so an empty ranging sends nothing.
        manager.getRangingNotifier().didRangeBeaconsInRegion(Collections.<Beacon>emptyList(), region);
        manager.getRangingNotifier().didRangeBeaconsInRegion(Arrays.asList(first, second), region);
        // Each beacon becomes a JSON object with its UUID, major, minor, distance and RSSI. The
        // beacons are wrapped with the region's unique id under identifierKey.
        String beacon = "{\"proximityUUID\":\"" + UUID + "\",\"major\":1,\"minor\":%d,\"distance\":-1.0,\"rssi\":%d}";
        assertEquals(Arrays.asList(
                "{\"identifierKey\":\"hall\",\"beacons\":[" + String.format(beacon, 2, -60) + "]}",
                "{\"identifierKey\":\"hall\",\"beacons\":[" + String.format(beacon, 2, -60) + "," + String.format(beacon, 3, -72) + "]}"),
                sent);
    }
}
