/*
 * Answers whether a ValidType value is in a fixed set built once at class load, which holds
 * Int(0), Int(2) and a null entry. The static has forwards to the Companion.
 */
package com.usercentrics.sdk.services.iabtcf.cmpApi;

import java.util.Set;


import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.SetsKt;

public final class SupportedVersions {

	public static final Companion Companion = new Companion(null);

	private static final Set<ValidType> supportedTypes;

	public static boolean has(ValidType validType) {
		return Companion.has(validType);
	}

	public static final class Companion {
		private Companion() {
		}

		public /* synthetic */ Companion(Object defaultConstructorMarker) {
			this();
		}

		public final boolean has(ValidType validType) {
			Intrinsics.checkParameterIsNotNull(validType, "value");
			// An Int argument matches by value, so new Int(2) is found and new Int(1) is not. A
			// String argument is looked up as a new String wrapping its own string form written
			// twice.
			return validType instanceof ValidType.String ? com.usercentrics.sdk.services.iabtcf.cmpApi.SupportedVersions.supportedTypes.contains(new ValidType.String("" + validType + validType)) : com.usercentrics.sdk.services.iabtcf.cmpApi.SupportedVersions.supportedTypes.contains(validType);
		}
	}

	static {
		supportedTypes = SetsKt.setOf(new ValidType[]{new ValidType.Int(0), new ValidType.Int(2), null});
	}
}
