package com.estimote.coresdk.common.exception;

import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.RetrofitError;

/**
 * A failed cloud request. {@link #errorCode} is the HTTP status, 0 when there was no response.
 */
public class EstimoteCloudException extends Exception {

  public final int errorCode;

  public EstimoteCloudException(RetrofitError error) {
    super(error.getMessage(), error);
    // Retrofit hands on the error handler's exception as the cause of an error without a response.
    this.errorCode = error.getResponse() != null ? error.getResponse().getStatus()
        : error.getCause() instanceof EstimoteCloudException ? ((EstimoteCloudException) error.getCause()).errorCode : 0;
  }

  public EstimoteCloudException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }
}
