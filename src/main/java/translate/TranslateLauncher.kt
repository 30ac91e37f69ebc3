package translate

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity

fun Context.isPortrait(): Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}

fun Context.start(nodes: ArrayList<MultiViewItem>, clipStatusBar: Boolean, fromSf: Boolean) {
    startActivity(Intent(this, MultiTranslateActivity::class.java).apply {
        putExtra("nodes", nodes)
        putExtra("isCropStatusBar", clipStatusBar)
        putExtra("is_accessibility_from", fromSf)
        // This records the orientation at launch time, not at the time the activity reads it.
        putExtra("orientation_portrait", this@start.isPortrait())
        // A non-Activity context, such as a service, can only start an activity with this flag.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    })
}
