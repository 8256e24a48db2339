/*
 * Keeps a map from event name to listener callbacks. register appends a callback under a name, and
 * notify runs every callback stored under the event's name, in the order they were registered.
 */
package com.usercentrics.sdk.services.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EventManager {

	private final Map<String, List<Function1<Event, Unit>>> listeners = new HashMap();

	public EventManager() {
	}

	public final void notify(Event event) {
		Intrinsics.checkParameterIsNotNull(event, "event");
		// An event whose name has no registered listeners is ignored.
		List<Function1<Event, Unit>> list = this.listeners.get(event.getName());
		if (list != null) {
			for (Function1<Event, Unit> function1 : list) {
				function1.invoke(event);
			}
		}
	}

	public final void register(String str, Function1<? super Event, Unit> function1) {
		Intrinsics.checkParameterIsNotNull(str, "eventName");
		Intrinsics.checkParameterIsNotNull(function1, "action");
		Map<String, List<Function1<Event, Unit>>> map = this.listeners;
		// The list for a name is created on its first registration. Registering the same callback
		// twice stores it twice, so it runs twice.
		List arrayList = map.get(str);
		if (arrayList == null) {
			arrayList = new ArrayList<>();
			map.put(str, arrayList);
		}
		arrayList.add(function1);
	}
}
