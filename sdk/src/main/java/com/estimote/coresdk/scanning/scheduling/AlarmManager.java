/*
 * Sets and cancels the alarm whose ticks move a scheduler between scanning and waiting.
 */
package com.estimote.coresdk.scanning.scheduling;

public interface AlarmManager {

  void setAlarm(long timeFromNow);

  void cancelAlarm();
}
