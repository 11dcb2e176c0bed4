/*
 * Whether a scan runs as a foreground or a background scan.
 */
package com.estimote.coresdk.scanning.internal;

public enum ScanType {
  BACKGROUND, FOREGROUND
}
