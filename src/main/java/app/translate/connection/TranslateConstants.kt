/*
 * serviceName is null until load is called. After that it holds FullTranslateService's fully
 * qualified class name.
 */
package app.translate.connection

import com.cylerex.inner.overlay.aidl.FullTranslateService

/** The exported service a translator app must declare for bindTranslateService to use it. */
object TranslateConstants {
    var serviceName: String? = null

    fun load() {
        serviceName = FullTranslateService::class.java.name
    }
}
