/*
 * Builds the Retrofit implementations of the cloud interfaces and wraps each pair in a
 * CompositeInternalEstimoteApi. Each build method creates one proxy for BaseInternalEstimoteApi
 * and one for SecureUuidResolverApi, each backed by its own RestAdapter with the same Gson
 * converter, header interceptor and error handler. The interceptor sends a stored auth cookie if
 * one exists and otherwise falls back to Basic auth from the SDK's app id and token. The error
 * handler turns an error body with a message field into an EstimoteCloudException.
 */
package com.estimote.coresdk.cloud.internal;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.Gson;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.reflect.TypeToken;
import com.estimote.coresdk.repackaged.okio_v1_3_0.okio.ByteString;
import com.estimote.coresdk.repackaged.okio_v1_3_0.okio.Okio;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.ErrorHandler;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.RequestInterceptor;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.RestAdapter;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.RetrofitError;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.converter.GsonConverter;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.Executors;

public class InternalEstimoteApiFactory {
    private static final String ESTIMOTE_CLOUD_ENDPOINT = "https://cloud.estimote.com";

    /**
     * Shared by every adapter built here, so the models are parsed the same way in every request.
     */
    private final Gson gson;

    /**
     * Queried on every request, so a cookie saved after construction is used from then on.
     */
    private final SharedPreferences prefs;

    /**
     * Read once in the constructor; each interceptor captures this value.
     */
    private final String userAgent;

    public InternalEstimoteApiFactory(Gson gson) {
        this.gson = gson;
        prefs = ApiUtils.getSharedPreferences(EstimoteSDK.getApplicationContext());
        userAgent = ApiUtils.userAgent(EstimoteSDK.getApplicationContext());
    }

    public InternalEstimoteApi buildRestAdapter() {
        return new CompositeInternalEstimoteApi(buildRestEndpointApi(ESTIMOTE_CLOUD_ENDPOINT,
                BaseInternalEstimoteApi.class), buildRestEndpointApi(ESTIMOTE_CLOUD_ENDPOINT,
                SecureUuidResolverApi.class));
    }

    /**
     * Only the resolver interface goes to the given endpoint; the base calls still use the fixed
     * cloud endpoint.
     */
    public InternalEstimoteApi buildRestAdapterWithCustomUuidResolverEndpoint(String uuidResolverEndpoint) {
        return new CompositeInternalEstimoteApi(buildRestEndpointApi(ESTIMOTE_CLOUD_ENDPOINT,
                BaseInternalEstimoteApi.class), buildRestEndpointApi(uuidResolverEndpoint,
                SecureUuidResolverApi.class));
    }

    /**
     * Same pairing as buildRestAdapter, but with adapters that run requests on their own
     * five-thread pool.
     */
    public InternalEstimoteApi buildBeaconColorsRestAdapter() {
        return new CompositeInternalEstimoteApi(buildColorsRestEndpointApi(ESTIMOTE_CLOUD_ENDPOINT,
                BaseInternalEstimoteApi.class), buildColorsRestEndpointApi(ESTIMOTE_CLOUD_ENDPOINT,
                SecureUuidResolverApi.class));
    }


    /**
     * Always NONE, so no request or response is logged.
     */
    private static RestAdapter.LogLevel logLevel() {
        return RestAdapter.LogLevel.NONE;
    }

    private RequestInterceptor createCommonRequestInterceptor(final String userAgent, final SharedPreferences prefs) {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Accept", "application/json");
                request.addHeader("User-Agent", userAgent);
                // The cookie takes precedence over Basic auth; when neither a cookie nor an app id
                // is present, no auth header is sent.
                if (prefs.contains("auth_cookie")) {
                    request.addHeader("Cookie", prefs.getString("auth_cookie", "-"));
                } else if (!TextUtils.isEmpty(EstimoteSDK.getAppId())) {
                    String creds = EstimoteSDK.getAppId() + ":" + EstimoteSDK.getAppToken();
                    // Example: app id "a" and token "b" give "a:b", which encodes to the header
                    // value "Basic YTpi".
                    String base64 = ByteString.encodeUtf8(creds).base64();
                    request.addHeader("Authorization", "Basic " + base64);
                }
            }
        };
    }

    private ErrorHandler createErrorHandler() {
        return new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError cause) {
                try {
                    // A failure to read the body ends in the catch block, which hands back the
                    // original RetrofitError.
                    String json = Okio.buffer(Okio.source(cause.getResponse().getBody().in())).readUtf8();
                    Type type = new TypeToken<Map<String, String>>() { }.getType();
                    // Values must be JSON strings; a nested object or array fails to parse and
                    // again falls back to the original error.
                    Map<String, String> errorMap = new Gson().fromJson(json, type);
                    // Stays 0 when there is no response.
                    int statusCode = 0;
                    if (cause.getResponse() != null) {
                        statusCode = cause.getResponse().getStatus();
                    }
                    // Example: a 404 with body {"message":"Not found"} becomes
                    // EstimoteCloudException(404, "Not found").
                    if (errorMap.containsKey("message")) {
                        return new EstimoteCloudException(statusCode, errorMap.get("message"));
                    } else {
                        return cause;
                    }
                } catch (Exception e) {
                    return cause;
                }
            }
        };
    }

    private <T> T buildRestEndpointApi(String estimoteCloudEndpoint, Class<T> restApiInterface) {
        return new RestAdapter.Builder()
            .setLogLevel(logLevel())
            .setConverter(new GsonConverter(gson))
            .setRequestInterceptor(createCommonRequestInterceptor(userAgent, prefs))
            .setErrorHandler(createErrorHandler())
            .setEndpoint(estimoteCloudEndpoint)
            .build()
            .create(restApiInterface);
    }

    /**
     * Each call makes a new fixed pool of five threads, so each colors adapter can run up to five
     * requests at once; the null callback executor leaves Retrofit's callback delivery to its own
     * default.
     */
    private <T> T buildColorsRestEndpointApi(String estimoteCloudEndpoint, Class<T> restApiInterface)
    {
        return new RestAdapter.Builder()
                .setLogLevel(logLevel())
                .setExecutors(Executors.newFixedThreadPool(5), null)
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(createCommonRequestInterceptor(userAgent, prefs))
                .setErrorHandler(createErrorHandler())
                .setEndpoint(estimoteCloudEndpoint)
                .build()
                .create(restApiInterface);
    }
}
