/*
 * Fills one language row with the name text and an icon that shows whether the row is selected.
 * The bean's name is used when it is given. For the code "auto" the fallback is a string resource.
 * For any other code the fallback is the Locale display name, or an empty string.
 */
package app.language.picker

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.overlay.lib.R
import app.log.LogConfig
import java.util.Locale

class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val nameView: TextView? = itemView.findViewById(R.id.lc_language_name)
    val iconView: ImageView? = itemView.findViewById(R.id.lc_language_icon)

    fun bind(language: LcLanguageBean?, select: Boolean) {
        // A null language, or a null code below, returns without setting anything, so a recycled
        // row keeps what it showed last.
        if (language != null) {
            val code = language.code ?: return  //如果code==null，我们无法做翻译,也不允许null的存在

            if (code == "auto") { // 自动检测
                // Here an empty name counts as missing. In the other branch only null triggers the
                // fallback, so an empty name is shown as it is.
                if (language.name.isNullOrEmpty()) {
                    nameView?.setText(R.string.ft_auto_language)
                } else {
                    nameView?.text = language.name //如果有自定义的语言名请使用自定义
                }
            } else {

                nameView?.apply {
                    var languageName = language.name
                    if (languageName == null) { //为空的情况使用java 提供的方式获取
                        LogConfig.Logger.warn("The device no translate code:$code, name:$languageName")
                        try {
                            // forLanguageTag parses a BCP 47 tag. For example, "fr" gives a name
                            // in the default locale, such as "French" on an English device.
                            languageName = Locale.forLanguageTag(code).displayName
                        } catch (e: Exception) {
                            e.printStackTrace()
                            LogConfig.Logger.error("name, code:$code, name:$languageName")
                        }
                        if (languageName == null) {
                            languageName = ""
                        }
                    }
                    text = languageName
                }
            }

            if (select) {
                iconView?.setImageResource(R.drawable.ft_language_selected)
            } else {
                iconView?.setImageResource(R.drawable.ft_language_normal)
            }
        }
    }
}
