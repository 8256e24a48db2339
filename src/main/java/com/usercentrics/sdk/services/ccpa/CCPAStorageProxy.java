/*
 * Adapts the SDK's DeviceStorage to the CCPAStorage interface, so CCPA code reads, writes and
 * deletes keys in the same device store. Each call is passed straight through after its null
 * checks.
 */
package com.usercentrics.sdk.services.ccpa;

import ccpa.core.storage.CCPAStorage;

import kotlin.jvm.internal.Intrinsics;

public final class CCPAStorageProxy implements CCPAStorage {

	private final com.usercentrics.sdk.services.deviceStorage.DeviceStorage storage;

	public CCPAStorageProxy(com.usercentrics.sdk.services.deviceStorage.DeviceStorage deviceStorage) {
		Intrinsics.checkParameterIsNotNull(deviceStorage, "storage");
		this.storage = deviceStorage;
	}

	@Override
	public void deleteKey(String key) {
		Intrinsics.checkParameterIsNotNull(key, "key");
		this.storage.deleteKey(key);
	}

	public final com.usercentrics.sdk.services.deviceStorage.DeviceStorage getStorage() {
		return this.storage;
	}

	@Override
	public String getValue(String key, String defaultValue) {
		Intrinsics.checkParameterIsNotNull(key, "key");
		return this.storage.getValue(key, defaultValue);
	}

	/**
	 * Writes are mapped onto DeviceStorage.setValue. Here both key and value must be non-null,
	 * while getValue checks only the key and passes the default through unchecked.
	 */
	@Override
	public void putValue(String key, String value) {
		Intrinsics.checkParameterIsNotNull(key, "key");
		Intrinsics.checkParameterIsNotNull(value, "value");
		this.storage.setValue(key, value);
	}
}
