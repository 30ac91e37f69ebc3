/*
 * One method with an integer code and a nullable message, so a lambda can implement it.
 */
package com.cylerex.open.global

import androidx.annotation.Keep

/** The host app's callback for the library's results and errors. */
@Keep
fun interface ICallback {
    fun callback(code: Int, message: String?)
}
