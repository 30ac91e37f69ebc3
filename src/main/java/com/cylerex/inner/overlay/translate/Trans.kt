package com.cylerex.inner.overlay.translate

import androidx.annotation.Keep

/**
 * Trans constructor
 * @param from the source language, e.g. "en"
 * @param to the target language, e.g. "zh"
 * @param text the text to translate
 */
@Keep
data class Trans(
    val from: String? = null,
    val to: String,
    val text: String,
) {
    companion object {
        //successful
        const val SUCCESS = 0

        //failure
        const val FAILURE = -1
    }

    /**
     * code defaults to FAILURE, so a result built without arguments reads as failed until code is
     * set to SUCCESS.
     */
    data class TransResult(

        val code: Int = FAILURE,


        val errorMessage: String? = null,


        val translatedText: String? = null,


        val detectedLanguage: String? = null,


        var finished: Boolean = false,


        val rawResponse: String? = null
    ) {
        override fun toString(): String {
            return super.toString()
        }
    }


    /**
     * Null until a result is attached to this request.
     */
    var result: TransResult? = null

}
