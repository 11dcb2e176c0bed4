package com.estimote.coresdk.scanning.internal;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Handler running its messages on its own background thread. The thread ends with
 * getLooper().quit().
 */
public class ThreadedHandler extends Handler {

  public ThreadedHandler() {
    super(startThread().getLooper());
  }

  private static HandlerThread startThread() {
    HandlerThread thread = new HandlerThread(ThreadedHandler.class.getSimpleName());
    thread.start();
    return thread;
  }
}
