/*
 * Lets another thread abort an HTTPS request: the worker binds its connection, and cancel marks
 * the request stopped and disconnects whatever connection is bound.
 */
package com.telmerel.dctrack

import java.io.IOException
import javax.net.ssl.HttpsURLConnection

class RequestCancellation {
    private val lock = Any()
    private var connection: HttpsURLConnection? = null
    private var stopped = false

    fun bind(value: HttpsURLConnection) {
        synchronized(lock) {
            if (stopped) throw IOException("Request cancelled")
            connection = value
        }
    }

    fun release(value: HttpsURLConnection) {
        synchronized(lock) { if (connection === value) connection = null }
    }

    fun cancel() {
        val value = synchronized(lock) {
            stopped = true
            connection.also { connection = null }
        }
        // Disconnect runs outside the lock, and after cancel any later bind throws.
        value?.disconnect()
    }
}
