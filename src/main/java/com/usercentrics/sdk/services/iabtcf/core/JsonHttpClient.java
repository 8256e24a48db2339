/*
 * Callback-style HTTP contract: get and post deliver the response body as a string to onSuccess or
 * a Throwable to onError, either of which may be null, and post also sends the given string body.
 */
package com.usercentrics.sdk.services.iabtcf.core;

import com.usercentrics.sdk.models.api.OptionalOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JsonHttpClient {
    void get(@NotNull String url, @NotNull OptionalOptions options, @Nullable Function1<? super String, Unit> onSuccess, @Nullable Function1<? super Throwable, Unit> onError);

    void post(@NotNull String url, @NotNull String body, @NotNull OptionalOptions options, @Nullable Function1<? super String, Unit> onSuccess, @Nullable Function1<? super Throwable, Unit> onError);
}
