/*
 * Wraps the AltBeacon BeaconManager for one activity and forwards ranging results to native code.
 * The constructor asks for coarse location permission on Android M and later, gets the shared
 * manager, registers one extra parser layout and binds to the beacon service. Once binding
 * completes, onBeaconServiceConnect installs a range notifier, so sightings only arrive after that
 * callback. The notifier turns each non-empty batch into a JSON string and passes it to the native
 * updateBeacons. startRanging and stopRanging build a Region from the caller's identifiers. The
 * service-binding callbacks run through the activity.
 */
package io.motive.beacons;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconManagerWrapper implements BeaconConsumer {
	/**
	 * Log tag shared by every debug message in this class.
	 */
	private static final String Tag = "BeaconManagerWrapper";

    // Owning activity
    final Activity m_mainActivity;

	// BeaconManager to actually do the work
    BeaconManager m_beaconManager;

    // Permission requests
	private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Lets the M-only permission calls compile; the SDK_INT check below keeps them from running on
     * older devices.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public BeaconManagerWrapper(Activity activity) {
        Log.d(Tag, String.format("<init>: activity is null=%b", activity == null));
        m_mainActivity = activity;

        // Make sure we have permission to access location
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (m_mainActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The dialog is built only when permission is missing, so it never appears once
                // access has been granted.
                final AlertDialog.Builder builder = new AlertDialog.Builder(m_mainActivity);
                builder.setTitle("This app needs location access");
                builder.setMessage("Please grant location access so this app can detect beacons.");
                // OK has no listener of its own; tapping it closes the dialog, which fires the
                // dismiss listener below.
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The permission request starts only after the explanation is dismissed.
                        // Request code 1 comes back to the activity, because this class has no
                        // result callback.
                        m_mainActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                // show() does not wait for the user, so construction and the bind below go ahead
                // before any permission answer arrives.
                builder.show();
            }
        }

		// One manager per application, so every wrapper shares the same parser list and ranged
		// regions.
		m_beaconManager = BeaconManager.getInstanceForApplication(m_mainActivity);
        Log.d(Tag, String.format("<init>: beacon manager is null=%b", m_beaconManager == null));
		// Each construction adds this layout to the shared manager's parser list.
		m_beaconManager.getBeaconParsers().add(
			new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Attempt to bind the service (will call onBeaconServiceConnect() once it finishes binding)
		m_beaconManager.bind(this);
	}

	/**
	 * Zero for identifier2 or identifier3 leaves it out of the region, which widens the match. For
	 * example, ("k", uuid, 5, 0) ranges every beacon with that UUID and major 5, whatever its
	 * minor.
	 */
	public void startRanging(String identifierKey, String identifier1, int identifier2, int identifier3) {
		try {
            Log.d(Tag, String.format("startRanging: %s %d %d", identifier1, identifier2, identifier3));
			List<Identifier> identifiers = new ArrayList<Identifier>();
            identifiers.add(Identifier.parse(identifier1));
            if (identifier2 != 0) {
                identifiers.add(Identifier.fromInt(identifier2));
            }
            if (identifier3 != 0) {
                identifiers.add(Identifier.fromInt(identifier3));
            }
			// identifierKey becomes the region's unique id, and the notifier returns it to native
			// code as "identifierKey". A RemoteException is only printed, so the caller gets no
			// signal of failure.
			m_beaconManager.startRangingBeaconsInRegion(new Region(identifierKey, identifiers));
        } catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the region exactly as startRanging does, so passing the same arguments describes the
	 * same region.
	 */
	public void stopRanging(String identifierKey, String identifier1, int identifier2, int identifier3) {
		try {
            Log.d(Tag, String.format("stopRanging: %s %d %d", identifier1, identifier2, identifier3));
			List<Identifier> identifiers = new ArrayList<Identifier>();
            identifiers.add(Identifier.parse(identifier1));
            if (identifier2 != 0) {
                identifiers.add(Identifier.fromInt(identifier2));
            }
            if (identifier3 != 0) {
                identifiers.add(Identifier.fromInt(identifier3));
            }
			m_beaconManager.stopRangingBeaconsInRegion(new Region(identifierKey, identifiers));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Implemented in the native library loaded by the static block; it receives one JSON object
	 * per ranging batch.
	 */
	public native void updateBeacons(String beaconInfo);

    /**
     * Writes val between double quotes with no escaping, so any quote or backslash in val passes
     * into the JSON as is.
     */
    StringBuilder appendQuoted(StringBuilder json, String val) { return json.append("\"").append(val).append("\""); }
    /**
     * Each overload writes "param":value and returns the builder for chaining. Strings are quoted,
     * while ints and doubles are written bare.
     */
    StringBuilder appendParam(StringBuilder json, String param, String value) {
        appendQuoted(json, param).append(":"); appendQuoted(json, value);
        return json;
    }
    StringBuilder appendParam(StringBuilder json, String param, int value) {
        appendQuoted(json, param).append(":").append(value);
        return json;
    }
    StringBuilder appendParam(StringBuilder json, String param, double value) {
        appendQuoted(json, param).append(":").append(value);
        return json;
    }

	@Override
	public void onBeaconServiceConnect() {
        Log.d(Tag, "onBeaconServiceConnect");
		// Installed only after the service connects; setting it again replaces the earlier
		// notifier.
		m_beaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons,
												Region beaconRegion) {
                // An empty batch sends nothing, so native code hears of a region only while at
                // least one beacon is seen.
                if (beacons.size() > 0) {
                    // Send up updates about the beacons we see
                    StringBuilder beacon_json = new StringBuilder();
                    // A batch with one beacon gives
                    // {"identifierKey":"k","beacons":[{"proximityUUID":"…","major":5,"minor":7,"distance":1.2,"rssi":-60}]}.
                    beacon_json.append("{");
                    appendParam(beacon_json, "identifierKey", beaconRegion.getUniqueId()).append(",");
                    appendQuoted(beacon_json, "beacons").append(":");
                    beacon_json.append("[");

                    // The first flag puts commas only between beacon objects, never before the
                    // first one.
                    boolean first = true;
                    for (Beacon beacon : beacons) {
                        if (!first) {
                            beacon_json.append(",");
                        }
                        first = false;
                        beacon_json.append("{");
                        appendParam(beacon_json, "proximityUUID", beacon.getId1().toString()).append(",");
                        appendParam(beacon_json, "major", beacon.getId2().toInt()).append(",");
                        appendParam(beacon_json, "minor", beacon.getId3().toInt()).append(",");
                        appendParam(beacon_json, "distance", beacon.getDistance()).append(",");
                        appendParam(beacon_json, "rssi", beacon.getRssi());
                        beacon_json.append("}");
                    }

                    beacon_json.append("]");
                    beacon_json.append("}");

					updateBeacons(beacon_json.toString());
                }
			}
		});
	}

	@Override
	public Context getApplicationContext() {
        Log.d(Tag, "getApplicationContext");
		return m_mainActivity;
	}

	@Override
	public void unbindService(ServiceConnection connection) {
        Log.d(Tag, "unbindService");
		// Unbinding goes through the same activity that bound the service.
		m_mainActivity.unbindService(connection);
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Log.d(Tag, "bindService");
		// Binding goes through the activity, so the service connection belongs to that activity.
		return m_mainActivity.bindService(intent, connection, flags);
	}

    static {
        // Runs when the class is first loaded, before any instance exists, so the native
        // updateBeacons can be resolved when the notifier calls it.
        System.loadLibrary("motive-beacons");
    }
}
