/*
 * Shows the app's downloads as one list in fileList, rendered by DownloadAdapter. In-progress
 * DownloadManager entries come first, followed by the files in the "i.stimewa" folder under the
 * public Downloads directory. While the activity is resumed, a main-thread runnable polls once a
 * second: it updates the progress of running entries and rebuilds the whole list when a download
 * ends or disappears. A long press enters selection mode, where the toolbar is rebuilt with a
 * count and share and delete actions for the marked files. Per-file menu actions open, rename,
 * share or delete one file, using FileProvider URIs and confirmation dialogs.
 */
package id.sch.sman1kadupandak.istimewa

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

class DownloadActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var btnOpenSystemFolder: ImageView
    private lateinit var rvDownload: RecyclerView
    private lateinit var tvKosong: TextView
    private lateinit var adapter: DownloadAdapter
    private lateinit var downloadManager: DownloadManager

    /**
     * Downloading entries have a null file and a real downloadId; folder entries have a File and
     * downloadId -1. Each method that changes this list follows up with an adapter notify call.
     */
    private val fileList = mutableListOf<FileModel>()
    /**
     * Bound to the main looper, so the polling runnable touches fileList and the adapter on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reposts itself after each pass, so one chain keeps polling every second until onPause
     * removes the pending callback.
     */
    private val runnable = object : Runnable {
        override fun run() {
            cekProgressUnduhan()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)

        // Must be set before muatDataFile below, which queries it.
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        toolbar = findViewById(R.id.toolbarDownload)
        btnOpenSystemFolder = findViewById(R.id.btnOpenSystemFolder)

        // Runs before the adapter exists, so it takes the non-selection branch; toolbar and
        // btnOpenSystemFolder must already be found because that branch uses both.
        updateToolbarUI()

        btnOpenSystemFolder.setOnClickListener {
            bukaFolderDirektori()
        }

        rvDownload = findViewById(R.id.rvDownload)
        tvKosong = findViewById(R.id.tvKosong)

        rvDownload.layoutManager = LinearLayoutManager(this)
        // Row events are routed back to this activity; onSelectionChanged only refreshes the
        // toolbar so the marked count stays current.
        adapter = DownloadAdapter(
            fileList,
            onFileClick = { file -> bukaFile(file) },
            onCancelAction = { dlId, pos -> onCancelAction(dlId, pos) },
            onFileLongClick = { pos -> onFileLongClick(pos) },
            onMenuAction = { file, action, pos -> onMenuAction(file, action, pos) },
            onSelectionChanged = { updateToolbarUI() }
        )
        rvDownload.adapter = adapter

        // Called after the adapter is assigned, because a non-empty list ends in
        // adapter.notifyDataSetChanged, which would fail on an uninitialized lateinit.
        muatDataFile()
    }

    override fun onResume() {
        super.onResume()
        // Polling starts at once on resume and is paired with the removal in onPause, so no poll
        // runs while the activity is paused.
        handler.post(runnable)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnable)
    }

    // Membuka Folder Unduhan langsung dari sistem Android
    private fun bukaFolderDirektori() {
        // The folder is created when missing, so the intents below point at an existing directory.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "i.stimewa")
        if (!folder.exists()) {
            folder.mkdirs()
        }

        try {
            // Mencoba membuka lewat URI file langsung
            val uri = Uri.parse(folder.path)
            
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "*/*")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } catch (e: Exception) {
            // Reached only if starting the first intent throws; the second attempt uses a provider
            // content URI with a read grant, and a failure there ends in a toast.
            try {
                // Cara Alternatif: Menggunakan FileProvider
                val uri = FileProvider.getUriForFile(this, "${packageName}.provider", folder)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, "*/*")
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivity(intent)
            } catch (e2: Exception) {
                Toast.makeText(this, "Tidak dapat membuka folder secara langsung", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun updateToolbarUI() {
        // The menu is cleared on every call, so repeated calls while selection changes never stack
        // duplicate items.
        toolbar.menu.clear()
        // Dipanggil juga sebelum adapter dibuat di onCreate
        if (::adapter.isInitialized && adapter.isSelectionMode) {
            // The title is recomputed from the flags on each call, for example three marked rows
            // give "3 Terpilih".
            val count = fileList.count { it.isMarked }
            toolbar.title = "$count Terpilih"
            toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel)
            toolbar.setNavigationOnClickListener { keluarModeSeleksi() }
            
            btnOpenSystemFolder.visibility = View.GONE

            // With zero rows marked, selection mode stays active but shows only the close icon and
            // no actions.
            if (count > 0) {
                toolbar.menu.add(Menu.NONE, 101, Menu.NONE, "Bagikan").apply {
                    setIcon(android.R.drawable.ic_menu_share)
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
                toolbar.menu.add(Menu.NONE, 102, Menu.NONE, "Hapus").apply {
                    setIcon(android.R.drawable.ic_menu_delete)
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }
            // The ids 101 and 102 must match the items added above; returning true consumes every
            // click.
            toolbar.setOnMenuItemClickListener {
                when (it.itemId) {
                    101 -> bagikanFileTerpilih()
                    102 -> hapusFileTerpilih()
                }
                true
            }
        } else {
            toolbar.title = "Unduhan"
            toolbar.setNavigationIcon(android.R.drawable.ic_menu_revert)
            toolbar.setNavigationOnClickListener { finish() }
            // Outside selection mode the listener is removed, so stale ids from an earlier menu do
            // nothing.
            toolbar.setOnMenuItemClickListener(null)
            
            btnOpenSystemFolder.visibility = View.VISIBLE
        }
    }

    fun onFileLongClick(position: Int) {
        // Marks the pressed row and refreshes every row, not just one, so all rows can rebind in
        // the selection state.
        adapter.isSelectionMode = true
        fileList[position].isMarked = true
        updateToolbarUI()
        adapter.notifyDataSetChanged()
    }

    private fun keluarModeSeleksi() {
        adapter.isSelectionMode = false
        // All marks are cleared, so the next long press starts a fresh selection.
        fileList.forEach { it.isMarked = false }
        updateToolbarUI()
        adapter.notifyDataSetChanged()
    }

    private fun bagikanFileTerpilih() {
        // Downloading entries have no file, so they are left out even when marked.
        val selected = fileList.filter { it.isMarked && it.file != null }
        if (selected.isEmpty()) return

        try {
            val uris = ArrayList<Uri>()
            selected.forEach {
                // The filter above guarantees a non-null file here.
                uris.add(FileProvider.getUriForFile(this, "${packageName}.provider", it.file!!))
            }

            val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "*/*"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Bagikan file lewat:"))
            // Selection ends only after the chooser starts; if building the URIs throws, the marks
            // are kept.
            keluarModeSeleksi()
        } catch (e: Exception) {
            Toast.makeText(this, "Gagal membagikan file", Toast.LENGTH_SHORT).show()
        }
    }

    private fun hapusFileTerpilih() {
        val selected = fileList.filter { it.isMarked && it.file != null }
        if (selected.isEmpty()) return

        MaterialAlertDialogBuilder(this)
            .setTitle("Hapus File")
            .setMessage("Yakin ingin menghapus ${selected.size} file yang dipilih?")
            .setPositiveButton("Hapus") { _, _ ->
                selected.forEach { it.file?.delete() }
                // The list is reloaded from disk rather than edited, so it shows whatever actually
                // remains, whether or not each delete succeeded.
                keluarModeSeleksi()
                muatDataFile()
                Toast.makeText(this, "File dihapus", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun muatDataFile() {
        // The list is rebuilt from scratch, so all marks and earlier progress values are dropped.
        fileList.clear()

        val query = DownloadManager.Query()
        // The status constants are bit flags, so OR-ing them matches any unfinished download.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING or DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PAUSED)
        val cursor = downloadManager.query(query)

        while (cursor != null && cursor.moveToNext()) {
            val dlId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
            val title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE))
            val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // Multiplying before dividing keeps the integer percent precise, for example 512 of
            // 2048 bytes gives 51200 / 2048 = 25; an unknown total of zero or below gives 0.
            val progress = if (total > 0) (downloaded * 100 / total).toInt() else 0

            fileList.add(FileModel(
                file = null,
                nama = title,
                isMarked = false,
                isDownloading = true,
                downloadId = dlId,
                progress = progress
            ))
        }
        cursor?.close()

        val folderUnduhan = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "i.stimewa"
        )
        if (folderUnduhan.exists() && folderUnduhan.isDirectory) {
            // listFiles returns null if the folder cannot be read, and the safe call then adds
            // nothing; subdirectories are skipped.
            folderUnduhan.listFiles()?.forEach { file ->
                if (file.isFile) fileList.add(FileModel(file, file.name, false, false, -1L, 0))
            }
        }

        if (fileList.isEmpty()) {
            tvKosong.visibility = View.VISIBLE
            rvDownload.visibility = View.GONE
        } else {
            tvKosong.visibility = View.GONE
            rvDownload.visibility = View.VISIBLE
            // In selection mode, keluarModeSeleksi issues the notify itself, so it takes the place
            // of the direct call.
            if (::adapter.isInitialized && adapter.isSelectionMode) keluarModeSeleksi() else adapter.notifyDataSetChanged()
        }
    }

    private fun cekProgressUnduhan() {
        for ((index, item) in fileList.withIndex()) {
            if (item.isDownloading) {
                val query = DownloadManager.Query().setFilterById(item.downloadId)
                val cursor = downloadManager.query(query)

                if (cursor != null && cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    // A finished or failed download is handled by a full reload, which drops its
                    // entry because that query keeps only pending, running or paused downloads.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        muatDataFile()
                        cursor.close()
                        return
                    } else {
                        val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        // With an unknown total the previous progress is kept; otherwise only this
                        // row is rebound.
                        if (total > 0) {
                            item.progress = (downloaded * 100 / total).toInt()
                            adapter.notifyItemChanged(index)
                        }
                    }
                } else {
                    // Daftar dimuat ulang, jadi perulangan tidak boleh dilanjutkan
                    muatDataFile()
                    cursor?.close()
                    return
                }
                cursor.close()
            }
        }
    }

    fun onCancelAction(downloadId: Long, position: Int) {
        // Cancels the download and removes its record, then drops the row at the position the
        // adapter reported.
        downloadManager.remove(downloadId)
        fileList.removeAt(position)
        adapter.notifyItemRemoved(position)
        if (fileList.isEmpty()) {
            tvKosong.visibility = View.VISIBLE
            rvDownload.visibility = View.GONE
        }
        Toast.makeText(this, "Unduhan dibatalkan", Toast.LENGTH_SHORT).show()
    }

    fun onMenuAction(fileModel: FileModel, action: String, position: Int) {
        // In-progress entries have no file, so their menu actions return here; unknown action
        // strings fall through the when without effect.
        val file = fileModel.file ?: return
        when (action) {
            "delete" -> hapusFile(file)
            "rename" -> renameFile(file)
            "share" -> bagikanFile(file)
        }
    }

    private fun bagikanFile(file: File) {
        try {
            // getUriForFile throws if the file lies outside the provider's configured paths, which
            // the catch reports as a sharing failure.
            val uri = FileProvider.getUriForFile(this, "${packageName}.provider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "*/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Bagikan file lewat:"))
        } catch (e: Exception) {
            Toast.makeText(this, "Gagal membagikan file", Toast.LENGTH_SHORT).show()
        }
    }

    private fun hapusFile(file: File) {
        // Nothing happens unless the user confirms with "Hapus".
        MaterialAlertDialogBuilder(this)
            .setTitle("Hapus File")
            .setMessage("Yakin ingin menghapus ${file.name}?")
            .setPositiveButton("Hapus") { _, _ ->
                if (file.delete()) {
                    // The list changes only when the delete succeeded. The entry is looked up
                    // again, as a poll may have rebuilt the list while the dialog was open.
                    val index = fileList.indexOfFirst { it.file == file }
                    fileList.removeAt(index)
                    adapter.notifyItemRemoved(index)
                    // Only the empty-state text is shown here; the list view keeps its visibility.
                    if (fileList.isEmpty()) tvKosong.visibility = View.VISIBLE
                    Toast.makeText(this, "File dihapus", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun renameFile(file: File) {
        val input = EditText(this).apply {
            // Prefilled with the full current name, extension included, so the user edits it in
            // place.
            setText(file.name)
            setPadding(48, 24, 48, 24)
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("Ubah Nama File")
            .setView(input)
            .setPositiveButton("Simpan") { _, _ ->
                val newName = input.text.toString().trim()
                if (newName.isNotEmpty()) {
                    // The new name is placed in the same directory. Blank names are ignored, and
                    // if the name is taken or renameTo fails nothing changes.
                    val newFile = File(file.parent, newName)
                    if (!newFile.exists() && file.renameTo(newFile)) {
                        // copy keeps every other field of the entry, found again as in hapusFile.
                        val index = fileList.indexOfFirst { it.file == file }
                        fileList[index] = fileList[index].copy(file = newFile, nama = newName)
                        adapter.notifyItemChanged(index)
                        Toast.makeText(this, "Nama berhasil diubah", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    fun bukaFile(file: File) {
        try {
            val uri = FileProvider.getUriForFile(this, "${packageName}.provider", file)
            val ext = MimeTypeMap.getFileExtensionFromUrl(file.absolutePath)
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext?.lowercase()) ?: "*/*"
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // If no app can handle the intent, startActivity throws and the catch shows the toast.
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Tidak ada aplikasi untuk membuka file ini", Toast.LENGTH_SHORT).show()
        }
    }
}
