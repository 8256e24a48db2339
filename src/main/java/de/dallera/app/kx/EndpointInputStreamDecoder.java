/*
 * A one-argument function object whose invoke checks that the InputStream is non-null and then
 * throws, because its body depends on a reified type T. INSTANCE is a shared singleton.
 */
package de.dallera.app.kx;

import java.io.InputStream;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EndpointInputStreamDecoder extends Lambda implements Function1 {
    public static final EndpointInputStreamDecoder INSTANCE = new EndpointInputStreamDecoder();

    public EndpointInputStreamDecoder() {
        // Arity 1 matches the Function1 interface.
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        return invoke((InputStream) p1);
    }

    public final Object invoke(InputStream stream) {
        Intrinsics.checkNotNullParameter(stream, "stream");
        Intrinsics.reifiedOperationMarker(4, "T");
        throw null;
    }
}
