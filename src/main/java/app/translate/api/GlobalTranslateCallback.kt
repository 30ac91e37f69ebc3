/*
 * Reports a translation outcome back to the translator, advancing its flags counter and restarting
 * translation on failure.
 */
package app.translate.api

import rendania.ResultData
import android.content.Context
import logging.LogUtil

class GlobalTranslateCallback(
    private val translator: ApiImpl,
    private val generation: Int,
    private val appContext: Context,
) : ResultData {

    override fun onTranslateResult(result: Boolean) {
        LogUtil.i("Api", "startGlobalTranslate. ht result success:$result")
        if (result) {
            translator.flags++
        } else {
            // Retries only while flags still equals this callback's generation, so a stale
            // callback whose counter was already advanced does nothing.
            if (generation == translator.flags && !result) {
                translator.flags++
                val context = appContext.applicationContext
                translator.startTranslate(context)
            }
        }
    }
}
