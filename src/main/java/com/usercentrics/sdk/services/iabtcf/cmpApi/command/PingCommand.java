/*
 * Answers a ping synchronously: getResponse passes a CommandRespType.Response wrapping a new Ping
 * straight to onFinish, so Command.respond delivers it to the callback before returning. The param
 * and listener id play no part in the answer.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi.command;

import com.usercentrics.sdk.services.iabtcf.cmpApi.response.Ping;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class PingCommand extends Command {
    public PingCommand(@NotNull Function1<? super List<? extends Object>, Unit> callback, Object param, Integer listenerId, Function1<? super List<? extends Object>, Unit> next) {
        super(callback, param, listenerId, next);
    }

    @Override
    public void getResponse(@NotNull Function1<? super CommandRespType, Unit> onFinish) {
        onFinish.invoke(new CommandRespType.Response(new Ping()));
    }
}
