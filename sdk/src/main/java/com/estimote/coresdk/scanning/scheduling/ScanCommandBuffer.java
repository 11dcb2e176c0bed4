package com.estimote.coresdk.scanning.scheduling;

import com.estimote.coresdk.scanning.internal.ThreadedHandler;

/**
 * Allows delaying of arbitral commands invoked on a handler. The constructor takes a delay in millis and every call to
 * {@link #delayExecution(ScanCommand)} delays the execution of the provided command by that amount of time.
 * <p>
 * IMPORTANT: Of the commands given while a delayed run is pending, only the last one is executed.
 * If the provided {@link ScanCommand} is null, nothing is executed.
 */
public class ScanCommandBuffer {

  public static final long NO_DELAY = 0L;

  private ThreadedHandler handler;
  /**
   * True from the first buffered command until its delayed run starts. While it is set, new
   * commands only replace lastScanCommand.
   */
  private boolean hasDelayedCommands;
  private ScanCommand lastScanCommand;
  private long delayMillis;

  public ScanCommandBuffer(ThreadedHandler handler, long delayMillis) {
    this.handler = handler;
    this.delayMillis = delayMillis;
  }

  /**
   * Puts the provided scanCommand on the queue in a last-in-wins fashion. If the scanCommand is null then nothing
   * is executed.
   */
  public synchronized void delayExecution(ScanCommand scanCommand) {
    // if no delay, post it immediately
    if (delayMillis == NO_DELAY) {
      // With no delay each command gets its own run, so nothing is dropped.
      post(scanCommand);
    } else {
      // if nothing is pending, assign to lastScanCommand and post a delayed run of it
      if (!hasDelayedCommands) {
        lastScanCommand = scanCommand;
        hasDelayedCommands = true;
        postDelayed();
      } else { // if a run is already pending, we only replace lastScanCommand.
        lastScanCommand = scanCommand;
      }
    }
  }

  private void post(final ScanCommand scanCommand) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (scanCommand != null) {
          scanCommand.execute();
        }
      }
    });
  }

  /**
   * If null is assigned to lastScanCommand then no command is executed.
   */
  private void postDelayed() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Taken and cleared under the lock first, so the next delayExecution call, even one from
        // inside execute, posts a new delayed run of its own command.
        final ScanCommand scanCommand;
        synchronized (ScanCommandBuffer.this) {
          hasDelayedCommands = false;
          scanCommand = lastScanCommand;
          lastScanCommand = null;
        }
        if (scanCommand != null) {
          scanCommand.execute();
        }
      }
    }, delayMillis);
  }

  public void destroy() {
    // Only the pending command is dropped; a run already posted still fires and finds null.
    lastScanCommand = null;
  }

  public void setScanRequestDelay(long scanRequestDelay) {
    // Takes effect for the next delayed run; a run already posted keeps the old delay.
    delayMillis = scanRequestDelay;
  }

}
