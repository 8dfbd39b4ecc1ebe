/*
 * Schedules local notifications through AlarmManager; each alarm broadcasts back to this same
 * class acting as a receiver. SetNotification packs the title, text, id, icon names and the
 * current Unity activity's class name into intent extras, then sets an alarm keyed by the id.
 * onReceive unpacks them, builds the notification, fetches the large icon on a worker thread and
 * posts it under the id. cancelNotification finds the pending alarm by that id and cancels it,
 * while cancelAllNotifications clears notifications already shown.
 */
package io.motive.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class LocalNotificationManager extends BroadcastReceiver {
  /**
   * Set from Unity's current activity when an instance is created, whichever constructor is used;
   * getNotificationManager and vibrate depend on it.
   */
  Activity m_mainActivity = UnityPlayer.currentActivity;  
  NotificationManager m_notificationManager;


  public LocalNotificationManager(Activity activity) {
  }

  /**
   * Public no-argument constructor so the system can instantiate this receiver when an alarm
   * broadcast arrives.
   */
  public LocalNotificationManager() {}

  NotificationManager getNotificationManager() {
      // Looked up once and cached for later calls.
      if (m_notificationManager == null) {
          m_notificationManager = (NotificationManager)m_mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
      }
      return m_notificationManager;
  }

  public void vibrate()
  {
    Vibrator v = (Vibrator) m_mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
    v.vibrate(500);
  }


  public void postNotification(int id, String title, String text, String iconName, String packageName, String largeIcon) {
    // Uses a fixed delay of 700 ms.
    SetNotification( id, title, text, iconName, 700, largeIcon);
  }

  public void postNotification(int id, String title, String text, String iconName, String packageName, long delay, String largeIcon ) {
    SetNotification( id, title, text, iconName, delay, largeIcon);
  }

  /**
   * Runs an ImageLoader on a new thread and joins it, so the caller blocks until the download
   * ends. Returns null if the thread is interrupted or the download fails.
   */
  public static Bitmap drawableFromUrl(String url) throws IOException {
    Bitmap image = null;
    ImageLoader loader = new ImageLoader(url);
    Thread thread = new Thread(loader);
    thread.start();
    try {
        thread.join();
        image = loader.getImage();
    } catch (InterruptedException e) {
        Log.e("NOTIF", "Image Loading was interrupted");
    }
    return image;    
  }  

  public void SetNotification(int id, String title, String text, String iconName, long delayMs, String largeIcon)
  {
    Activity currentActivity = UnityPlayer.currentActivity;
    AlarmManager am = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(currentActivity, LocalNotificationManager.class);

    // A null title is replaced with a fixed default text.
    intent.putExtra("title", (title == null) ? "Mindwar" : title);
    intent.putExtra("text", text);
    intent.putExtra("id", id);
    intent.putExtra("s_icon", iconName);
    intent.putExtra("l_icon", largeIcon);
    // The class name is stored so the receiver can later open the same activity class from a plain
    // Context.
    intent.putExtra("activity", UnityPlayer.currentActivity.getClass().getName());
    Log.e("NOTI ", "Sending notification in " + delayMs );
    // From M on, the exact allow-while-idle alarm still fires in idle modes. Both branches use
    // RTC_WAKEUP, so a delayMs of 700 fires about 0.7 s after the current wall-clock time and
    // wakes the device.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      // The notification id is the PendingIntent request code, so a later call with the same id
      // replaces the pending alarm rather than adding one, and FLAG_UPDATE_CURRENT gives it the new
      // extras.
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, PendingIntent.getBroadcast(currentActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT) );
    }
    else
    {
      am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, PendingIntent.getBroadcast(currentActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT) );
    }

  }

  @Override
  public void onReceive(Context context, Intent intent) 
  {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    String title = intent.getStringExtra("title"); 
    String message = intent.getStringExtra("text");
    String s_icon = intent.getStringExtra("s_icon");
    // A missing id falls back to 0.
    int id   = intent.getIntExtra("id", 0);
    String l_icon = intent.getStringExtra("l_icon");
    String unityClass = intent.getStringExtra("activity");

    Resources res = context.getResources();

    Class<?> unityClassActivity = null;
    try {
    	unityClassActivity = Class.forName(unityClass);
    } catch (ClassNotFoundException e) {
		e.printStackTrace();
	}

    Intent notificationIntent = new Intent(context, unityClassActivity);
    // Every notification's tap intent uses request code 0 and the same flags, so all notifications
    // share one PendingIntent that opens the stored activity class.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);          

    builder.setContentIntent(contentIntent)
        .setAutoCancel(true)
        .setContentTitle(title)
        .setContentText(message)
        .setSound(soundUri)
        .setVibrate(new long[] { 1000, 1000 });
    // The small icon is found by drawable name at runtime; a name that does not exist gives
    // resource id 0.
    builder.setSmallIcon(res.getIdentifier( s_icon, "drawable", context.getPackageName()) );

    // The download and the post run on a worker thread, and goAsync keeps the broadcast open until
    // they are done, so the main thread is not blocked.
    final PendingResult result = goAsync();
    new Thread(new Runnable() {
      @Override
      public void run() {
        try
        {
          // Any failure of the download just leaves the large icon off.
          builder.setLargeIcon(drawableFromUrl(l_icon));
        }
        catch (Exception e) {
          Log.d("NOTIF", e.toString());
        }
        // Posting under the same id replaces a notification already shown with that id.
        nm.notify(id, builder.build() );
        // Releases the broadcast kept open by goAsync; it runs even when the icon download fails,
        // because that exception is caught above.
        result.finish();
      }
    }).start();
  }  
  
  public void cancelAllNotifications() {
      NotificationManager notificationManager =(NotificationManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);      
      Log.e("NOTIF", "Cancelling all notifications...");
      // This clears only notifications already shown; alarms still pending need
      // cancelNotification.
      notificationManager.cancelAll();
  }
  
  public void cancelNotification(int id) {
    Log.e("NOTIFY", "Trying to cancel notification... " + id + " ");
    Activity currentActivity = UnityPlayer.currentActivity;
    AlarmManager am = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(currentActivity, LocalNotificationManager.class);
    // Matching ignores extras, so an intent built with the same class and request code finds the
    // alarm SetNotification created. FLAG_NO_CREATE returns null instead of creating one when
    // nothing is pending.
    PendingIntent sender = PendingIntent.getBroadcast(currentActivity, id, intent, PendingIntent.FLAG_NO_CREATE );
    Log.e("NOTIFY", "Cancelling " + id + " ");
    if( sender != null )
    {
      am.cancel(sender);
      // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups for this id return
      // null.
      sender.cancel();
    }
  }
  
}
