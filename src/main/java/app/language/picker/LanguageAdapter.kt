/*
 * Shows a list of languages in a RecyclerView and keeps one row marked as selected by its
 * position. Each bound row gets a click handler. The handler moves the selection, rebinds all rows
 * so the old and new icons swap, and then passes the chosen language to the listener.
 */
package app.language.picker

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.overlay.lib.R

class LanguageAdapter(
    languages: ArrayList<LcLanguageBean>?,
    private var listener: LanguageSelectListener?,
    private var selectedPosition: Int  //选中位置
) : RecyclerView.Adapter<LanguageViewHolder>() {

    private var languages: List<LcLanguageBean>? = languages

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.ft_item_language, parent, false)
        return LanguageViewHolder(v)
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val language = if (position in 0..itemCount) languages?.get(position) else null
        val isSelected = selectedPosition == position
        holder.bind(language, isSelected)

        holder.itemView.setOnClickListener {
            // The handler reads holder.adapterPosition when the click happens, not the position
            // used at bind time, so it follows the row if items shift. A click on the row that is
            // already selected does nothing.
            if (selectedPosition != holder.adapterPosition) {
                selectedPosition = holder.adapterPosition
                // Rebinds every row, so both the previously selected row and the new one redraw
                // their icons.
                notifyDataSetChanged()
                listener?.onLanguageSelected(
                    if (selectedPosition in 0..itemCount) languages?.get(selectedPosition) else null
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return languages?.size ?: 0
    }

}
