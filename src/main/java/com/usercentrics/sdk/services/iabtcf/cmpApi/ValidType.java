/*
 * Models a value that is either an int or a string, as an abstract base class with two nested
 * subclasses. Both subclasses reach the private constructor through the marker constructor.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi;


import kotlin.jvm.internal.Intrinsics;

public abstract class ValidType {

	public static final class Int extends com.usercentrics.sdk.services.iabtcf.cmpApi.ValidType {
		private final int value;

		public Int(int value) {
			super(null);
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

		/**
		 * Two Int instances are equal when their values match, and the hash is the value itself,
		 * so equal Ints behave as the same key in sets and maps.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj instanceof Int && ((Int) obj).value == this.value;
		}

		@Override
		public int hashCode() {
			return this.value;
		}
	}

	public static final class String extends com.usercentrics.sdk.services.iabtcf.cmpApi.ValidType {
		private final java.lang.String value;

		/**
		 * A null string is rejected before it is stored.
		 */
		public String(java.lang.String value) {
			super(null);
			Intrinsics.checkParameterIsNotNull(value, "value");
			this.value = value;
		}

		public final java.lang.String getValue() {
			return this.value;
		}
	}

	private ValidType() {
	}

	public /* synthetic */ ValidType(Object defaultConstructorMarker) {
		this();
	}
}
