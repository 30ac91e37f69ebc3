/*
 * Sets a TextView's text colour from a colour resource id.
 */
package app.access

import android.widget.TextView

fun TextView.setTextColorRes(colorRes: Int) {
    setTextColor(context.resources.getColor(colorRes))
}
