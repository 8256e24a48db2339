/*
 * Receives the outcome of deleting all shipments, either a Boolean result or a REST error carrying
 * validation errors, and ignores both.
 */
package de.dallera.app.fragments.tracking

import de.dallera.app.models.gson.account.HermesValidationError
import de.dallera.app.services.ResultOrErrorCallback
import de.dallera.app.tasks.nextgeneration.RestError

class DeleteAllShipmentsCallback : ResultOrErrorCallback<Boolean, RestError<HermesValidationError>> {
    override fun onResult(result: Boolean?) {
    }

    override fun onError(error: RestError<HermesValidationError>) {
    }
}
