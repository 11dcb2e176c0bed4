package com.estimote.coresdk.cloud.api;

import com.estimote.coresdk.common.exception.EstimoteCloudException;

/**
 * Answer of an asynchronous cloud request.
 */
public interface CloudCallback<T> {
  void success(T result);

  void failure(EstimoteCloudException serverException);
}
