package translate

import android.graphics.Rect
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code, so lists can travel as Intent extras.
 */
@Parcelize
data class MultiViewItem(
    val text: String,
    var translation: String?,
    val translateStatus: Int,
    val rect: Rect
) : Parcelable
