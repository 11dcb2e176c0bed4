/*
 * Single-method contract that ParsersChain calls once per scan record.
 */
package com.estimote.coresdk.recognition.internal.parsers;

public interface Parser {
  boolean parse(UnparsedScanRecord result);
}
