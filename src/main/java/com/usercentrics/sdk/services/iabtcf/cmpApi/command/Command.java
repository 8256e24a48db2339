/*
 * Base for CMP API commands: a subclass implements getResponse, and respond() runs it with a
 * handler that packs the produced CommandRespType into a list for the stored callback. Callback,
 * parameter, listener id, optional next function and success flag are mutable state that
 * subclasses read and replace through the getters and setters.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.command;

import java.util.List;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Command {
    private Integer listenerId;
    private Object param;
    private boolean success;

    @NotNull
    private Function1<? super List<? extends Object>, Unit> callback;

    @Nullable
    private Function1<? super List<? extends Object>, Unit> next;

    public Command(@NotNull Function1<? super List<? extends Object>, Unit> callback, Object param, Integer listenerId, Function1<? super List<? extends Object>, Unit> next) {
        this.callback = callback;
        this.listenerId = listenerId;
        this.next = next;
        this.param = param;
        this.success = true;
    }

    // Default-argument constructor: bits set in mask leave the matching parameter at null.
    public Command(Function1 callback, Object param, Integer listenerId, Function1 next, int mask, Object marker) {
        // The value-1 bit is never tested, so callback is always passed as given; for example mask
        // 6 (2|4) sends param and listenerId as null while next is kept, and marker is ignored.
        this(callback, (mask & 2) != 0 ? null : param, (mask & 4) != 0 ? null : listenerId, (mask & 8) != 0 ? null : next);
    }

    /**
     * Any Throwable from getResponse propagates to the caller; the callback fires only when, and
     * as often as, the subclass invokes onFinish.
     */
    public final void respond() throws Throwable {
        final class RespondCallback extends Lambda<Unit> implements Function1<CommandRespType, Unit> {
            RespondCallback() {
                super(1);
            }

            @Override
            public Unit invoke(CommandRespType response) {
                onResponse(response);
                return Unit.INSTANCE;
            }

            public final void onResponse(@Nullable CommandRespType response) {
                // A null response still reaches the callback; the Boolean flag tells the receiver
                // whether a result was produced.
                boolean hasResponse = response != null;
                // A null next fails instanceof, so the list is [next, response, hasResponse] only
                // when next is set and [response, hasResponse] otherwise; receivers must check the
                // size or first element to know which shape arrived.
                if (Command.this.getNext() instanceof Function) {
                    Command.this.getCallback().invoke(CollectionsKt.listOf(Command.this.getNext(), response, Boolean.valueOf(hasResponse)));
                } else {
                    Command.this.getCallback().invoke(CollectionsKt.listOf(response, Boolean.valueOf(hasResponse)));
                }
            }
        }
        getResponse(new RespondCallback());
    }

    @NotNull
    public final Function1<List<? extends Object>, Unit> getCallback() {
        // The unchecked double cast only widens the wildcard type; the same function object is
        // returned.
        return (Function1<List<? extends Object>, Unit>) (Function1) this.callback;
    }

    public final Integer getListenerId() {
        return this.listenerId;
    }

    @Nullable
    public final Function1<List<? extends Object>, Unit> getNext() {
        return (Function1<List<? extends Object>, Unit>) (Function1) this.next;
    }

    public final Object getParam() {
        return this.param;
    }

    public abstract void getResponse(@NotNull Function1<? super CommandRespType, Unit> onFinish) throws Throwable;

    public final boolean getSuccess() {
        return this.success;
    }

    public final void setCallback(@NotNull Function1<? super List<? extends Object>, Unit> callback) {
        this.callback = callback;
    }

    public final void setListenerId(Integer listenerId) {
        this.listenerId = listenerId;
    }

    public final void setNext(@Nullable Function1<? super List<? extends Object>, Unit> next) {
        this.next = next;
    }

    public final void setParam(Object param) {
        this.param = param;
    }

    public final void setSuccess(boolean success) {
        this.success = success;
    }
}
