package com.usercentrics.sdk.services.ccpa;

import ccpa.core.storage.CCPAStorage;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adapts DeviceStorage to the CCPAStorage contract. putValue is forwarded to setValue, and the
 * other calls keep their names.
 */
public final class CCPAStorageProxy implements CCPAStorage {

	private final com.usercentrics.sdk.services.deviceStorage.DeviceStorage storage;

	public CCPAStorageProxy(com.usercentrics.sdk.services.deviceStorage.DeviceStorage deviceStorage) {
		Intrinsics.checkParameterIsNotNull(deviceStorage, "storage");
		this.storage = deviceStorage;
	}

	@Override
	public void deleteKey(String str) {
		Intrinsics.checkParameterIsNotNull(str, "key");
		this.storage.deleteKey(str);
	}

	public final com.usercentrics.sdk.services.deviceStorage.DeviceStorage getStorage() {
		return this.storage;
	}

	@Override
	public String getValue(String str, String str2) {
		// Only the key is checked. The second argument goes straight to storage.getValue
		// unchecked.
		Intrinsics.checkParameterIsNotNull(str, "key");
		return this.storage.getValue(str, str2);
	}

	@Override
	public void putValue(String str, String str2) {
		Intrinsics.checkParameterIsNotNull(str, "key");
		Intrinsics.checkParameterIsNotNull(str2, "value");
		this.storage.setValue(str, str2);
	}
}
