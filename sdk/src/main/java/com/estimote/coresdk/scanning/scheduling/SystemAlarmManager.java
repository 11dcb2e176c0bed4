/*
 * Schedules one wake-up alarm at a time on the platform alarm service, timed against the timer's
 * elapsed realtime. When it fires, the alarm broadcasts to AlarmBroadcastReceiver, which starts
 * BeaconService. The PendingIntent is built on the first setAlarm and reused after that, so each
 * new alarm replaces the one still pending, and cancelAlarm removes that alarm.
 */
package com.estimote.coresdk.scanning.scheduling;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.service.BeaconService;

public class SystemAlarmManager implements AlarmManager {

  private Context context;
  private PendingIntent pendingIntent;
  private SystemTime timer;

  public SystemAlarmManager(Context context, SystemTime timer) {
    this.context = context;
    this.timer = timer;
  }

  @Override
  public void setAlarm(long delay) {
    if (pendingIntent == null) {
      Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
      // Request code 0 with FLAG_UPDATE_CURRENT yields the same broadcast intent on every build,
      // which keeps a single alarm slot.
      pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    android.app.AlarmManager systemAlarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The trigger lies delay ms past the timer's current elapsed realtime, and
    // ELAPSED_REALTIME_WAKEUP wakes a sleeping device for it.
    systemAlarmManager.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, timer.getElapsedRealtime() + delay, pendingIntent);
  }

  @Override
  public void cancelAlarm() {
    // Before the first setAlarm there is no PendingIntent, so there is nothing to cancel.
    if (pendingIntent != null) {
      android.app.AlarmManager systemAlarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      systemAlarmManager.cancel(pendingIntent);
    }
  }

  // Starts the beacon service when the alarm fires.
  public static class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // If BeaconService is already running, startService delivers another start request to it
      // rather than creating a second instance.
      context.startService(new Intent(context, BeaconService.class));
    }
  }

}
