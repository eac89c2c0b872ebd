/*
 * Holds one row's file, name, mark, and download progress state.
 */
package id.sch.sman1kadupandak.istimewa

import java.io.File

data class FileModel(val file: File?, val nama: String, var isMarked: Boolean, val isDownloading: Boolean, val downloadId: Long, var progress: Int)
