/*
 * Fills one language row with a name text and an icon that marks whether the row is selected. The
 * name comes from the entry, from a bundled label for the "auto" code, or else from the locale the
 * code names.
 */
package app.language

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.overlay.lib.R
import logging.LogUtil
import java.util.Locale

class LanguageViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {
    val nameView :TextView?= itemView.findViewById(R.id.lc_language_name)
    val iconView :ImageView?= itemView.findViewById(R.id.lc_language_icon)

    fun bind(language: LcLanguageBean?, selected: Boolean) {
        // Cleared first, so a recycled row bound to no language or code keeps no earlier name or
        // icon.
        nameView?.text = ""
        iconView?.setImageDrawable(null)
        if (language == null) {
            return
        }
        // An entry with a null code returns here, so the row keeps no name and no icon.
        val code: String = language.code ?: return
        if ("auto"  == code) {
            // For "auto", a null or empty name shows the bundled label instead.
            if (language.name.isNullOrEmpty()) {
                nameView?.setText(R.string.ft_auto_language)
            } else {
                nameView?.text = language.name
            }
        } else {
            nameView?.let {
                var languageName: String? = language.name
                // Only a null name falls back to the locale; an empty name is shown as it is.
                if (null == languageName) {
                    val msg = "The device no translate code:" + code + ", name:" +languageName
                    Log.w("Hi-GT_SkyCar",msg)
                    try {
                        // The name is the locale's display name in the device's language, taken
                        // from the code as a language tag.
                        languageName = Locale.forLanguageTag(code).displayName
                    }catch (e: Exception){
                        e.printStackTrace()
                        LogUtil.error("name, code:" + code + ", name:" + languageName)
                        // If the lookup threw, languageName is still null here, so the row shows
                        // an empty name.
                        if (null == languageName) {
                            languageName = ""
                        }
                    }
                }
                it.text = languageName
            }
        }
        // The icon is set only for an entry with a code.
        if (selected) {
            iconView?.setImageResource(R.drawable.ft_language_selected)
        } else {
            iconView?.setImageResource(R.drawable.ft_language_normal)
        }
    }

}
