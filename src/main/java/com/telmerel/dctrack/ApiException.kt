/*
 * Carries an HTTP status code as an IOException with a short message.
 */
package com.telmerel.dctrack

import java.io.IOException

class ApiException(val status: Int) : IOException("Server $status")
