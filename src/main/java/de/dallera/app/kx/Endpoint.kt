/*
 * Pairs an HTTP method and URL with a function that decodes the response stream into T.
 */
package de.dallera.app.kx

import java.io.InputStream

data class Endpoint<out T : Any>(val method: Method, val url: String, val decode: (InputStream) -> T) {

    enum class Method {

        GET, POST, PUT, DELETE

    }

}
