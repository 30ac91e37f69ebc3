/*
 * Relays translation progress to MultiTranslateActivity after a source language change, and
 * retranslates into GlobalTranslateApi's current target, or "en" when none is set.
 */
package com.cylerex.inner.media.projection.ui

import com.cylerex.open.global.GlobalTranslateApi
import app.translate.flow.TextNode

class RetryCallback(private val activity: MultiTranslateActivity) {
    fun retry() {
        activity.startTranslateJob()
    }

    fun onResult(success: Boolean, nodes: ArrayList<TextNode>?) {
        activity.translateNodes(
            success,
            nodes,
            GlobalTranslateApi.targetLanguage ?: "en"
        )
    }

    fun onCancel() {
        if (!activity.isFinishing) {
            activity.finish()
        }
    }

}
