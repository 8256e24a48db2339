/*
 * Lists the CMP display states, each tagged with a lowercase name.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi;

public enum DisplayStatus {
	VISIBLE("visible"),
	HIDDEN("hidden"),
	DISABLED("disabled");

	DisplayStatus(String str) {
	}
}
