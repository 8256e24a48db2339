/*
 * Holds the CMP API state as process-wide static fields, read and written through the Companion's
 * getters and setters, so every caller shares one copy. The status fields start at LOADING and
 * HIDDEN, and the nullable fields start as null. reset returns all of these to their starting
 * values and empties the shared event queue. apiVersion can be changed only by assigning the field
 * directly, and tcfPolicyVersion has no setter, so reset leaves both untouched.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi;

import com.usercentrics.sdk.services.iabtcf.core.TCModel;


import kotlin.jvm.internal.Intrinsics;

public final class CmpApiModel {

	public static final Companion Companion = new Companion(null);

	public static String apiVersion = "2";

	public static Integer cmpId = null;

	public static Integer cmpVersion = null;

	public static boolean disabled = false;

	/**
	 * The queue instance is final and never replaced; reset only clears its entries and restarts
	 * its id counter at 0.
	 */
	public static final EventListenerQueue eventQueue = new EventListenerQueue();

	public static Boolean gdprApplies = null;

	private static int tcfPolicyVersion = 2;

	public static CmpStatus cmpStatus = CmpStatus.LOADING;

	public static DisplayStatus displayStatus = DisplayStatus.HIDDEN;

	/**
	 * Has no default state and stays null until a setter assigns it.
	 */
	public static EventStatus eventStatus = null;

	public static TCModel tcModel = null;

	public static String tcString = null;

	public static final class Companion {
		private Companion() {
		}

		public /* synthetic */ Companion(Object defaultConstructorMarker) {
			this();
		}

		public final String getApiVersion() {
			return com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.apiVersion;
		}

		public final Integer getCmpId() {
			return com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.cmpId;
		}

		public final CmpStatus getCmpStatus() {
			return com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.cmpStatus;
		}

		public final Integer getCmpVersion() {
			return com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.cmpVersion;
		}

		public final boolean getDisabled() {
			return com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.disabled;
		}

		public final DisplayStatus getDisplayStatus() {
			return com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.displayStatus;
		}

		public final EventListenerQueue getEventQueue() {
			return com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.eventQueue;
		}

		public final EventStatus getEventStatus() {
			return com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.eventStatus;
		}

		public final Boolean getGdprApplies() {
			return com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.gdprApplies;
		}

		public final com.usercentrics.sdk.services.iabtcf.core.TCModel getTcModel() {
			return com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.tcModel;
		}

		public final String getTcString() {
			return com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.tcString;
		}

		public final int getTcfPolicyVersion() {
			return com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.tcfPolicyVersion;
		}

		/**
		 * Nullable fields go back to null and the two status fields back to their initial values.
		 * Each setter writes one independent field, so the order of these calls has no effect on
		 * the result.
		 */
		public final void reset() {
			setCmpId(null);
			setCmpVersion(null);
			setEventStatus(null);
			setGdprApplies(null);
			setTcModel(null);
			setTcString(null);
			setCmpStatus(CmpStatus.LOADING);
			setDisabled(false);
			setDisplayStatus(DisplayStatus.HIDDEN);
			getEventQueue().clear();
		}

		public final void setCmpId(Integer num) {
			com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.cmpId = num;
		}

		/**
		 * This setter and setDisplayStatus reject null. The other setters accept null, which is
		 * also the value reset gives them.
		 */
		public final void setCmpStatus(CmpStatus cmpStatus) {
			Intrinsics.checkParameterIsNotNull(cmpStatus, "<set-?>");
			com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.cmpStatus = cmpStatus;
		}

		public final void setCmpVersion(Integer num) {
			com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.cmpVersion = num;
		}

		public final void setDisabled(boolean z) {
			com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.disabled = z;
		}

		public final void setDisplayStatus(DisplayStatus displayStatus) {
			Intrinsics.checkParameterIsNotNull(displayStatus, "<set-?>");
			com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.displayStatus = displayStatus;
		}

		public final void setEventStatus(EventStatus eventStatus) {
			com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.eventStatus = eventStatus;
		}

		public final void setGdprApplies(Boolean bool) {
			com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.gdprApplies = bool;
		}

		public final void setTcModel(com.usercentrics.sdk.services.iabtcf.core.TCModel tCModel) {
			com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.tcModel = tCModel;
		}

		public final void setTcString(String str) {
			com.usercentrics.sdk.services.iabtcf.cmpApi.CmpApiModel.tcString = str;
		}
	}
}
