/*
 * A single action that ScanCommandBuffer runs later from a handler runnable.
 */
package com.estimote.coresdk.scanning.scheduling;

public interface ScanCommand {

  void execute();
}
