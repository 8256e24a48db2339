/*
 * Stores event items under increasing integer ids so a caller can later remove one by its id. exec
 * walks the items in insertion order and builds a GetTCDataCommand from each one's callback,
 * parameter, id and next value.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class EventListenerQueue {

	private Map<Integer, com.usercentrics.sdk.services.iabtcf.cmpApi.EventItem> eventQueue = new LinkedHashMap();

	private int queueNumber;

	public EventListenerQueue() {
	}

	/**
	 * Returns the id just used, then advances the counter. For example, two adds on a fresh queue
	 * return 0 then 1, and a later remove(0) returns true once and false if repeated.
	 */
	public final int add(com.usercentrics.sdk.services.iabtcf.cmpApi.EventItem eventItem) {
		Intrinsics.checkParameterIsNotNull(eventItem, "eventItems");
		this.eventQueue.put(Integer.valueOf(this.queueNumber), eventItem);
		int id = this.queueNumber;
		this.queueNumber = id + 1;
		return id;
	}

	/**
	 * The counter restarts at 0, so ids handed out before clear are reused by later adds.
	 */
	public final void clear() {
		this.queueNumber = 0;
		this.eventQueue.clear();
	}

	public final void exec() {
		for (Map.Entry<Integer, com.usercentrics.sdk.services.iabtcf.cmpApi.EventItem> entry : this.eventQueue.entrySet()) {
			com.usercentrics.sdk.services.iabtcf.cmpApi.EventItem value = entry.getValue();
			new com.usercentrics.sdk.services.iabtcf.cmpApi.command.GetTCDataCommand(value.getCallback(), value.getParam(), entry.getKey().intValue(), value.getNext());
		}
	}

	public final int getSize() {
		return this.eventQueue.size();
	}

	public final boolean remove(int id) {
		return this.eventQueue.remove(Integer.valueOf(id)) != null;
	}
}
