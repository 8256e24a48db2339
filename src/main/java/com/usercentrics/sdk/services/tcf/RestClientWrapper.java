/*
 * Adapts an HttpRequests client to the JsonHttpClient interface. Each get or post call is checked
 * for null arguments and then passed on unchanged, with the same callbacks, so all response and
 * error handling stays in the wrapped client. The request options are the one argument not
 * checked, so a null options value reaches the wrapped client as is.
 */
package com.usercentrics.sdk.services.tcf;

import com.usercentrics.sdk.models.api.OptionalOptions;
import com.usercentrics.sdk.services.api.HttpRequests;
import com.usercentrics.sdk.services.iabtcf.core.JsonHttpClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RestClientWrapper implements JsonHttpClient {
    /**
     * Every request is delegated here; the wrapper keeps no state of its own.
     */
    private final HttpRequests restClient;

    public RestClientWrapper(HttpRequests restClient) {
        Intrinsics.checkParameterIsNotNull(restClient, "restClient");
        this.restClient = restClient;
    }

    /**
     * Calls onSuccess or onError only through the wrapped client, because the body and callbacks
     * are handed over untouched.
     */
    @Override // com.usercentrics.sdk.services.iabtcf.core.JsonHttpClient
    public void post(String url, String bodyData, OptionalOptions options, Function1<? super String, Unit> onSuccess, Function1<? super Throwable, Unit> onError) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(bodyData, "bodyData");
        Intrinsics.checkParameterIsNotNull(onSuccess, "onSuccess");
        Intrinsics.checkParameterIsNotNull(onError, "onError");
        this.restClient.post(url, bodyData, options, onSuccess, onError);
    }

    /**
     * Same delegation as post, without a body; a null url or callback fails before any request is
     * made.
     */
    @Override // com.usercentrics.sdk.services.iabtcf.core.JsonHttpClient
    public void get(String url, OptionalOptions options, Function1<? super String, Unit> onSuccess, Function1<? super Throwable, Unit> onError) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(onSuccess, "onSuccess");
        Intrinsics.checkParameterIsNotNull(onError, "onError");
        this.restClient.get(url, options, onSuccess, onError);
    }
}
