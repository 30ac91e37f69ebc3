/*
 * Lists language entries in a RecyclerView and keeps one selected row by its position.
 * onCreateViewHolder inflates each row through createItemHolder. onBindViewHolder passes each
 * entry and its selected flag to the holder. A click on a row moves the selection, redraws the
 * list and reports the new entry to the listener.
 */
package app.language

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.overlay.lib.R

class LanguageAdapter(
    var items: List<LcLanguageBean>?,
    var listener: LanguageSelectListener?,
    var selectedPosition: Int
) :
    RecyclerView.Adapter<LanguageViewHolder>() {
    fun createItemHolder(group: ViewGroup): LanguageViewHolder {
        val layout = LayoutInflater.from(group.context)
            .inflate(R.layout.ft_item_language, group, false)
        return LanguageViewHolder(layout)
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val data = getItem(position)
        val selected = selectedPosition ==position
        holder.bind(data, selected)
        holder.itemView.setOnClickListener {
            // A click on the row that is already selected does nothing, so the listener hears only
            // of changes.
            if (selectedPosition != holder.adapterPosition) {
                selectedPosition = holder.adapterPosition
                // The whole list is redrawn so that the row selected before loses its selected
                // icon.
                notifyDataSetChanged()
                listener?.onLanguageSelected(getItem(selectedPosition))
            }
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        return createItemHolder(parent)
    }

    fun getItem(position: Int): LcLanguageBean? {
        // A position outside the list, such as -1, gives null instead of throwing.
        return if (position < 0 || position >= itemCount) {
            null
        } else {
            items?.get(position)
        }
    }
}
