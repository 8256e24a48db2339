/*
 * Create callback used by Promise.then2. When the derived promise is built, it connects a
 * PromiseThen2Handler to the source's signal and gives it the derived promise's resolve function.
 */
package de.dallera.app.kx;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PromiseThen2Create extends Lambda implements Function1 {
    final Function1 transform;
    final Promise source;

    PromiseThen2Create(Promise source, Function1 transform) {
        super(1);
        this.source = source;
        this.transform = transform;
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Function1) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Function1 resolve) {
        this.source.signal.connect(new PromiseThen2Handler(this, resolve));
    }
}
