/*
 * Relays translation progress to MultiTranslateActivity after a target language change, carrying
 * the chosen language code for the follow-up retranslation.
 */
package com.cylerex.inner.media.projection.ui

import app.translate.flow.TextNode

class TranslateCallback(private val activity: MultiTranslateActivity, val language: String) {

    fun retry() {
        activity.startTranslateJob()
    }

    fun onResult(success: Boolean, nodes: ArrayList<TextNode>?) {
        activity.translateNodes(success, nodes, language)
    }

    fun onCancel() {
        if (!activity.isFinishing) {
            activity.finish()
        }
    }

}
