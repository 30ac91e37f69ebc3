/*
 * Parcelable OCR result carrying a status code, a message and the recognized blocks.
 */
package com.cylerex.inner.overlay.ocr

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Contextual

@Keep
@Parcelize
data class VisionRecognizeResult(
    var code: Int,
    var msg: String,
    var blocks: List<Block>
) : Parcelable{
    /**
     * Left out of the parcel, so a received copy has isSuccess true and throws null, whatever the
     * sender set.
     */
    @IgnoredOnParcel
    var isSuccess = true

    @IgnoredOnParcel
    @Contextual
    var throws: Exception?= null
}
