/*
 * Registers the command as an event listener, then answers exactly as GetTCDataCommand does.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.command;

import com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel;
import com.usercentrics.sdk.services.iabtcf.cmpApi.EventItem;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class AddEventListenerCommand extends GetTCDataCommand {
    public AddEventListenerCommand(@NotNull Function1<? super List<? extends Object>, Unit> callback, Object param, Integer listenerId, Function1<? super List<? extends Object>, Unit> next) {
        super(callback, param, listenerId, next);
    }

    @Override
    public void getResponse(@NotNull Function1<? super CommandRespType, Unit> onFinish) throws Throwable {
        // The id returned by the queue's add replaces the constructor's listener id before
        // super.getResponse runs, so anything the parent reads through getListenerId sees the id
        // of the EventItem just queued.
        setListenerId(CmpApiModel.Companion.getEventQueue().add(new EventItem(getCallback(), getParam(), getNext())));
        super.getResponse(onFinish);
    }
}
