/*
 * Turns a consent snapshot into one "uc_consent_status" event and hands it to the shared
 * EventManager, which runs whatever listeners were registered under that name. dispatch rejects a
 * null snapshot, dispatchEvents builds the event and notifies, and createConsentStatusObject does
 * the mapping. Separately, init fills the data-layer and window-event name lists from
 * data-exchange settings, and resetInstance empties them again.
 */
package com.usercentrics.sdk.services.eventDispatcher;

import com.usercentrics.sdk.models.dataFacade.DataTransferObject;
import com.usercentrics.sdk.models.dataFacade.DataTransferObjectService;
import com.usercentrics.sdk.models.settings.DataExchangeSetting;
import com.usercentrics.sdk.models.settings.DataExchangeType;
import com.usercentrics.sdk.services.events.ConsentStatusObject;
import com.usercentrics.sdk.services.events.Event;
import com.usercentrics.sdk.services.events.EventManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class EventDispatcher {

	private List<String> dataLayerNames;

	private List<String> eventNames;

	private EventManager eventManager;

	public EventDispatcher(EventManager eventManager) {
		Intrinsics.checkParameterIsNotNull(eventManager, "eventManager");
		this.eventManager = eventManager;
		this.dataLayerNames = CollectionsKt.emptyList();
		this.eventNames = CollectionsKt.emptyList();
	}

	/**
	 * Builds one ConsentStatusObject per service in list order, boxing its status, and tags the
	 * event with the consent type. For example, services A (true) and B (false) give an event
	 * listing A→true then B→false. An empty service list yields an event with an empty list.
	 */
	private final Event createConsentStatusObject(DataTransferObject dataTransferObject) {
		List<ConsentStatusObject> arrayList = new ArrayList<>();
		for (DataTransferObjectService dataTransferObjectService : dataTransferObject.getServices()) {
			arrayList.add(new ConsentStatusObject(dataTransferObjectService.getName(), Boolean.valueOf(dataTransferObjectService.getStatus())));
		}
		return new Event("uc_consent_status", dataTransferObject.getConsent().getType(), arrayList);
	}

	private final void dispatchEvents(com.usercentrics.sdk.models.dataFacade.DataTransferObject dataTransferObject) {
		Event eventCreateConsentStatusObject = createConsentStatusObject(dataTransferObject);
		this.eventManager.notify(eventCreateConsentStatusObject);
	}

	public final void dispatch(com.usercentrics.sdk.models.dataFacade.DataTransferObject dataTransferObject) {
		Intrinsics.checkParameterIsNotNull(dataTransferObject, "dataTransferObject");
		dispatchEvents(dataTransferObject);
	}

	/**
	 * Each setting's integer type is compared with the enum ordinals. If several settings share a
	 * type, the last one in the list wins. A type matching neither ordinal leaves both lists as
	 * they were.
	 */
	public final void init(List<DataExchangeSetting> dataExchangeSettings) {
		Intrinsics.checkParameterIsNotNull(dataExchangeSettings, "dataExchangeSettings");
		for (DataExchangeSetting dataExchangeSetting : dataExchangeSettings) {
			if (dataExchangeSetting.getType() == DataExchangeType.DATA_LAYER.ordinal()) {
				this.dataLayerNames = dataExchangeSetting.getNames();
			}
			if (dataExchangeSetting.getType() == DataExchangeType.WINDOW_EVENT.ordinal()) {
				this.eventNames = dataExchangeSetting.getNames();
			}
		}
	}

	/**
	 * Restores the empty lists set by the constructor, so a later init starts from nothing.
	 */
	public final void resetInstance() {
		this.dataLayerNames = CollectionsKt.emptyList();
		this.eventNames = CollectionsKt.emptyList();
	}
}
