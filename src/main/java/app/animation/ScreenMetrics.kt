/*
 * Reads the default display's full pixel size, system bars included, through WindowManager. Each
 * call fills a fresh DisplayMetrics, so width and height swap after the screen rotates.
 */
package app.animation

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

/** The real size of the default display, system bars included. */
object ScreenMetrics {
    private fun metrics(context: Context) = DisplayMetrics().also {
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(it)
    }

    fun screenWidth(context: Context) = metrics(context).widthPixels

    fun screenHeight(context: Context) = metrics(context).heightPixels
}
