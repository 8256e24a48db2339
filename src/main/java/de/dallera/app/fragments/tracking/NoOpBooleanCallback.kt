/*
 * Boolean callback whose accept ignores its argument, including null.
 */
package de.dallera.app.fragments.tracking

import de.dallera.app.services.Callback

class NoOpBooleanCallback : Callback<Boolean> {
    override fun accept(result: Boolean?) {
    }
}
