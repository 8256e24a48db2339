/*
 * Lists the CMP event states, each tagged with a lowercase name.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi;

public enum EventStatus {
	TC_LOADED("tcloaded"),
	CMP_UI_SHOWN("cmpuishown"),
	USER_ACTION_COMPLETE("useractioncomplete");

	EventStatus(String str) {
	}
}
