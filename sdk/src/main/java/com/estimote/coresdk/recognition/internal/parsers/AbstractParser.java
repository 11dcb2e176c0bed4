/*
 * Base class for scan-record parsers. parse delegates to the subclass's tryParse and hands any
 * non-null result, with the scan's timestamp, to the listener. Both listener and rssiCache are
 * public, settable fields that subclasses read.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;

public abstract class AbstractParser<T> implements Parser {

  public interface Listener<T> {
    void onParsed(T packet, long timestamp);
  }

  public Listener<T> listener;
  public RssiCache rssiCache;

  /**
   * Returns true only when a packet was built and a listener received it. Any exception thrown by
   * tryParse or by the listener is logged and yields false.
   */
  @Override public boolean parse(UnparsedScanRecord scan) {
    try {
      T packet = tryParse(scan);
      if (packet != null && listener != null) {
        listener.onParsed(packet, scan.timestamp);
        return true;
      }
    } catch (Exception e) {
      L.e("Unable to parse scan record: " + e.getMessage());
    }
    return false;
  }

  protected abstract T tryParse(UnparsedScanRecord scan);

  public void setListener(Listener<T> listener) {
    this.listener = listener;
  }

  public void setRssiCache(RssiCache rssiCache) {
    this.rssiCache = rssiCache;
  }

  public AbstractParser(RssiCache rssiCache, Listener<T> listener) {
    this.rssiCache = rssiCache;
    this.listener = listener;
  }
}
