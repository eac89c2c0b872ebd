/*
 * Binds a list of FileModel entries to RecyclerView rows. A row that is downloading shows a
 * progress bar, a status line and a cancel button. A finished row shows either a menu button or,
 * in selection mode, a checkbox. The caller owns both the list and isSelectionMode, and the
 * adapter reads them when it binds a row. The only writes go to an item's isMarked, made by row
 * taps and checkbox changes before onSelectionChanged is called. Long presses, cancels, file taps
 * and menu choices go out through the constructor callbacks, along with the row's current adapter
 * position.
 */
package id.sch.sman1kadupandak.istimewa

import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File

class DownloadAdapter(
    private val files: List<FileModel>,
    private val onMenuAction: (FileModel, String, Int) -> Unit,
    private val onCancelAction: (Long, Int) -> Unit,
    private val onFileClick: (File) -> Unit,
    private val onFileLongClick: (Int) -> Unit,
    private val onSelectionChanged: () -> Unit
) : RecyclerView.Adapter<DownloadAdapter.ViewHolder>() {

    /**
     * This flag is only read while binding, so rows must be rebound for the checkbox and menu
     * visibility to follow a change.
     */
    var isSelectionMode = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cbTandai: CheckBox = view.findViewById(R.id.cbTandai)
        val tvNama: TextView = view.findViewById(R.id.tvNamaFile)
        val btnCancel: ImageView = view.findViewById(R.id.btnCancel)
        val btnMenu: ImageView = view.findViewById(R.id.btnMenu)
        val pbDownload: ProgressBar = view.findViewById(R.id.pbDownloadItem)
        val tvStatus: TextView = view.findViewById(R.id.tvDownloadStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = files[position]
        holder.tvNama.text = item.nama
        
        // Reset CheckBox listener to avoid triggering logic when recycling views
        holder.cbTandai.setOnCheckedChangeListener(null)
        holder.cbTandai.isChecked = item.isMarked

        // Downloading rows hide both the checkbox and the menu whatever the mode, so they cannot
        // be marked or acted on from here.
        if (item.isDownloading) {
            holder.cbTandai.visibility = View.GONE
            holder.btnMenu.visibility = View.GONE
            holder.btnCancel.visibility = View.VISIBLE
            holder.pbDownload.visibility = View.VISIBLE
            holder.tvStatus.visibility = View.VISIBLE
            holder.pbDownload.progress = item.progress
            holder.tvStatus.text = "Mengunduh... ${item.progress}%"
        } else {
            holder.btnCancel.visibility = View.GONE
            holder.pbDownload.visibility = View.GONE
            holder.tvStatus.visibility = View.GONE
            
            if (isSelectionMode) {
                holder.cbTandai.visibility = View.VISIBLE
                holder.btnMenu.visibility = View.GONE
            } else {
                holder.cbTandai.visibility = View.GONE
                holder.btnMenu.visibility = View.VISIBLE
            }
        }

        holder.itemView.setOnLongClickListener {
            // A long press only reacts on a finished row in normal mode. Returning false otherwise
            // leaves the press unconsumed.
            if (!item.isDownloading && !isSelectionMode) {
                // The position is read when the press happens, not captured at bind time, so it
                // follows rows that have moved since binding.
                onFileLongClick(holder.adapterPosition)
                return@setOnLongClickListener true
            }
            false
        }

        // In selection mode a tap toggles the mark. Otherwise it opens the file only if one exists
        // and is not still downloading.
        holder.itemView.setOnClickListener {
            if (isSelectionMode && !item.isDownloading) {
                item.isMarked = !item.isMarked
                holder.cbTandai.isChecked = item.isMarked
                onSelectionChanged()
            } else if (!item.isDownloading && item.file != null) {
                onFileClick(item.file)
            }
        }

        // This listener is attached after the initial isChecked is set, so only later changes
        // update the item.
        holder.cbTandai.setOnCheckedChangeListener { _, isChecked ->
            item.isMarked = isChecked
            onSelectionChanged()
        }

        // The download is identified by its downloadId, and the position is passed along so the
        // caller can update that row.
        holder.btnCancel.setOnClickListener { onCancelAction(item.downloadId, holder.adapterPosition) }
        
        holder.btnMenu.setOnClickListener { view ->
            val popup = PopupMenu(view.context, holder.btnMenu)
            
            // The item ids 1, 2 and 3 here are what the when block below maps to "share", "rename"
            // and "delete".
            popup.menu.add(Menu.NONE, 1, Menu.NONE, "Bagikan")
            popup.menu.add(Menu.NONE, 2, Menu.NONE, "Ubah Nama")
            popup.menu.add(Menu.NONE, 3, Menu.NONE, "Hapus")
            
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    1 -> onMenuAction(item, "share", holder.adapterPosition)
                    2 -> onMenuAction(item, "rename", holder.adapterPosition)
                    3 -> onMenuAction(item, "delete", holder.adapterPosition)
                }
                // Returning true marks every menu click as handled, including ids not matched
                // above.
                true
            }
            popup.show()
        }
    }
    override fun getItemCount() = files.size
}
