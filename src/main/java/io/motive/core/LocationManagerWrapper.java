package io.motive.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Forwards location fixes and the asset manager to the native engine.
 */
public class LocationManagerWrapper implements LocationListener {

  // Hands the activity's asset manager to the native engine.
  public native void instantiateAssetManager(AssetManager assetManager);

  // Passes a location update on to the native engine.
  public native void updateLocation(double latitude, double longitude, double altitude, double accuracy, double course, long time);

  // The activity used to access the assetManager and LocationManager
  Activity m_activity;

  // Asset manager handed to the native engine
  AssetManager m_assetManager;

  // Manages the GPS info
  LocationManager m_locationManager;

  // Will not return locations more often than this
  long m_updatePeriod;

  // Approximate location accuracy we want
  double m_accuracy;

  // Keep track of whether we're running so we can fix accuracy / time if needed
  boolean m_isRunning;
  
  public LocationManagerWrapper(Activity owningActivity) {
  
    m_activity = owningActivity;
    // The asset manager is handed over once, here, with failures only logged.
    m_assetManager = m_activity.getAssets();
    
    try { 
      Log.e("M_NULL", m_assetManager != null ? "Is not null" : "Is null");
      instantiateAssetManager( m_assetManager );
    }
    catch( Exception e ) {
      Log.e("MGR", e.toString());
    }

    m_updatePeriod = 1000;
    m_locationManager = (LocationManager)m_activity.getSystemService(Context.LOCATION_SERVICE);
  }

  public void start() {
      final LocationManagerWrapper wrapper = this;
          m_isRunning = true;
          // requestLocationUpdates with a null looper needs a looper thread, hence the UI thread.
          m_activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  // A stop that came before this ran leaves nothing to register.
                  if (!m_isRunning) return;
                  // Accuracy in metres picks the criteria tier: above 500 is low, above 100 is
                  // medium, otherwise high; the default 0 requests high.
                  Criteria criteria = new Criteria();
                  if (m_accuracy > 500.0) {
                      criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
                  } else if (m_accuracy > 100.0) {
                      criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
                  } else {
                      criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                  }
                  // m_accuracy also serves as the minimum distance between updates, so 0 delivers
                  // every fix the period allows.
                  m_locationManager.requestLocationUpdates( m_updatePeriod, (float)m_accuracy, criteria, wrapper, null);
              }
          });
  }
  
  public void stop() {
    m_locationManager.removeUpdates(this);
    m_isRunning = false;
  }

  public void setUpdatePeriod(long updatePeriod) {
    // A running listener is restarted to apply the new value; a stopped one picks it up at the
    // next start.
    m_updatePeriod = updatePeriod;
    if (m_isRunning) {
      stop();
      start();
    }
  }

  public void setAccuracy(double accuracy) {
    m_accuracy = accuracy;
    if (m_isRunning) {
      stop();
      start();
    }
  }

  public double getAccuracy() { return m_accuracy; }

  public void onLocationChanged(Location location) {
      // Course is always sent as 0.0; location time is milliseconds since epoch.
      updateLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(), 0.0, location.getTime());
  }
  
  public void onStatusChanged(String provider, int status, Bundle extras) { }

  public void onProviderEnabled(String provider) { }
  
  public void onProviderDisabled(String provider) { }
  
}
