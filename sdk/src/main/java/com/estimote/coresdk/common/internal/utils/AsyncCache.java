package com.estimote.coresdk.common.internal.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches values that are loaded asynchronously. A key is loaded once: callers asking while the
 * load runs wait for it. A success is kept, even when its value is null; a failure is not, so
 * the next request loads again.
 */
public class AsyncCache<K, V> {

  public interface Loader<K, V> {
    void load(K key, CacheCallback<V> callback);
  }

  public interface CacheCallback<V> {
    void onSuccess(V value);

    void onFailure();
  }

  private final Loader<K, V> loader;
  private final Map<K, V> values = new HashMap<>();
  private final Map<K, List<CacheCallback<V>>> pending = new HashMap<>();

  public AsyncCache(Loader<K, V> loader) {
    this.loader = Preconditions.checkNotNull(loader, "loader == null");
  }

  public void get(final K key, CacheCallback<V> callback) {
    synchronized (this) {
      if (values.containsKey(key)) {
        V value = values.get(key);
        callback.onSuccess(value);
        return;
      }
      List<CacheCallback<V>> waiting = pending.get(key);
      if (waiting != null) {
        waiting.add(callback);
        return;
      }
      waiting = new ArrayList<>();
      waiting.add(callback);
      pending.put(key, waiting);
    }
    loader.load(key, new CacheCallback<V>() {
      @Override
      public void onSuccess(V value) {
        List<CacheCallback<V>> waiting;
        synchronized (AsyncCache.this) {
          values.put(key, value);
          waiting = pending.remove(key);
        }
        for (CacheCallback<V> callback : waiting) {
          callback.onSuccess(value);
        }
      }

      @Override
      public void onFailure() {
        List<CacheCallback<V>> waiting;
        synchronized (AsyncCache.this) {
          waiting = pending.remove(key);
        }
        for (CacheCallback<V> callback : waiting) {
          callback.onFailure();
        }
      }
    });
  }
}
