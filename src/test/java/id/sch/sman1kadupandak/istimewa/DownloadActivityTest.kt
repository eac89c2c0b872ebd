/*
 * Drives DownloadActivity under Robolectric, with a scratch storage folder and the shadow
 * DownloadManager standing in for real storage and downloads. Before each test, setUp wipes that
 * folder and points storage at it. Tests write files with berkas, enqueue requests with unduh,
 * launch the screen with buka, then read back the laid-out rows through baris, teks and nama.
 * Progress changes are set with atur and picked up by advancing the main looper one second with
 * detik. Popups, dialogs, toasts and started intents are read through Robolectric shadows.
 */
package id.sch.sman1kadupandak.istimewa

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadActivityTest {

    // One storage folder for every test: FileProvider keeps the roots it first saw.
    private val penyimpanan = File("target/penyimpanan").absoluteFile
    /**
     * The folder is created only when berkas writes into it; bukaFolder_dibuatBilaBelumAda relies
     * on it being absent after a fresh launch.
     */
    private val folder = File(penyimpanan, "${Environment.DIRECTORY_DOWNLOADS}/i.stimewa")
    private lateinit var dm: DownloadManager
    private lateinit var activity: DownloadActivity

    @Before
    fun setUp() {
        // Wiping first keeps files from an earlier test from showing up as rows in this one.
        penyimpanan.deleteRecursively()
        // Both the storage root and the public directory point at the same root, so the downloads
        // subfolder resolves inside penyimpanan.
        ShadowEnvironment.setExternalStorageDirectory(penyimpanan.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(penyimpanan.toPath())
        // The application-level service is the one the activity sees, so requests enqueued before
        // buka are listed on first load.
        dm = RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java)
    }

    // Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity, with its intent.
    private fun buka() {
        val app = RuntimeEnvironment.getApplication()
        // The non-null assertion fails the test outright if the manifest has no launcher entry.
        val mulai = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(DownloadActivity::class.java.name, mulai.component!!.className)
        // setup() runs create, start, resume and visible, so any polling the screen does on resume
        // is already running.
        activity = Robolectric.buildActivity(DownloadActivity::class.java, mulai).setup().get()
    }

    /**
     * Each file holds "isi " plus its name, so isiDari can prove a content URI reached the right
     * file.
     */
    private fun berkas(nama: String) = File(folder.apply { mkdirs() }, nama).writeText("isi $nama")

    private fun unduh(judul: String, soFar: Long, total: Long): Long {
        // The .invalid host never resolves; the request only lives in the shadow, and its title is
        // the name the row shows.
        val id = dm.enqueue(DownloadManager.Request(Uri.parse("https://contoh.invalid/$judul")).setTitle(judul))
        atur(id, DownloadManager.STATUS_RUNNING, soFar, total)
        return id
    }

    /**
     * The inner shadowOf gets the queued request and the outer one its shadow, whose status and
     * byte counts the activity then reads.
     */
    private fun atur(id: Long, status: Int, soFar: Long, total: Long) = shadowOf(shadowOf(dm).getRequest(id)).run {
        setStatus(status)
        setBytesSoFar(soFar)
        setTotalSize(total)
    }

    /**
     * Advances the clock one second and runs main-thread tasks that fall due in that window.
     */
    private fun detik() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun baris(): List<View> {
        // Pending main-looper work, such as a list update, runs before the rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        // With no item animator, removed rows leave at once instead of lingering as children
        // during an animation.
        val rv = activity.findViewById<RecyclerView>(R.id.rvDownload).apply { itemAnimator = null }
        // Robolectric performs no layout pass, so the list is measured and laid out by hand; 1920
        // pixels is tall enough for every row these tests create.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun teks(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    private fun nama() = baris().map { teks(it, R.id.tvNamaFile) }
    /**
     * first throws NoSuchElementException when no row has that name, which fails the test.
     */
    private fun baris(nama: String) = baris().first { teks(it, R.id.tvNamaFile) == nama }
    private fun toolbar() = activity.findViewById<Toolbar>(R.id.toolbarDownload)
    private fun dimulai(): Intent = shadowOf(activity).nextStartedActivity

    private fun menuBaris(nama: String, judul: String) {
        baris(nama).findViewById<View>(R.id.btnMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The item is matched by its visible title, and its listener is called directly instead of
        // clicking inside the popup.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == judul }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    private fun setujui() {
        // The cast fails unless the latest dialog is an androidx AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work the confirm button queued before the caller asserts on files or
        // rows.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reading through the activity's ContentResolver checks that the URI actually resolves to the
     * file, not just that it is well formed.
     */
    private fun isiDari(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }

    @Test
    fun bukaLayar_mendaftarBerkasDanUnduhan_atauPesanKosong() {
        buka()
        // With nothing in the folder and no requests, the empty message shows and the list hides.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvKosong).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rvDownload).visibility)
        assertEquals("Unduhan", toolbar().title)

        berkas("jadwal.pdf")
        unduh("modul.zip", 512, 2048)
        buka()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvKosong).visibility)
        // Running downloads are listed ahead of files on disk.
        assertEquals(listOf("modul.zip", "jadwal.pdf"), nama())
        // 512 of 2048 bytes is 25%.
        assertEquals("Mengunduh... 25%", teks(baris("modul.zip"), R.id.tvDownloadStatus))
        // A running download has no row menu; a file does.
        assertEquals(View.GONE, baris("modul.zip").findViewById<View>(R.id.btnMenu).visibility)
        assertEquals(View.VISIBLE, baris("jadwal.pdf").findViewById<View>(R.id.btnMenu).visibility)
    }

    @Test
    fun progresDiikuti_laluUnduhanSelesaiDigantiBerkasnya() {
        val id = unduh("modul.zip", 512, 2048)
        buka()
        assertEquals("Mengunduh... 25%", teks(baris("modul.zip"), R.id.tvDownloadStatus))

        atur(id, DownloadManager.STATUS_RUNNING, 40_000_000L, 50_000_000L)
        detik()
        // 40,000,000 of 50,000,000 bytes gives 80%, read after one second of polling.
        assertEquals("Mengunduh... 80%", teks(baris("modul.zip"), R.id.tvDownloadStatus))

        // Robolectric's DownloadManager lists a finished request still, so only the file is checked.
        berkas("modul.zip")
        atur(id, DownloadManager.STATUS_SUCCESSFUL, 50_000_000L, 50_000_000L)
        detik()
        // Once the file exists and the request is marked successful, some row offers a menu, so
        // the finished file is listed.
        assertTrue(baris().any { it.findViewById<View>(R.id.btnMenu).visibility == View.VISIBLE })

        dm.remove(id)
        detik()
        assertEquals(listOf("modul.zip"), nama())
        // After the request is gone, one row named modul.zip is left, and its status line is
        // hidden.
        assertEquals(View.GONE, baris("modul.zip").findViewById<View>(R.id.tvDownloadStatus).visibility)
    }

    @Test
    fun persenSaatDimuat_danUkuranTakDiketahui() {
        unduh("modul.zip", 25_000_000L, 50_000_000L)
        val id = unduh("video.mp4", 100, 0)
        // Only create() runs here, so the rows come from the first listing before any polling.
        val layar = Robolectric.buildActivity(DownloadActivity::class.java).create()
        activity = layar.get()
        // Before polling starts, the percents are the ones the listing computed.
        assertEquals("Mengunduh... 50%", teks(baris("modul.zip"), R.id.tvDownloadStatus))
        // A total of 0 still shows 0% rather than failing on division.
        assertEquals("Mengunduh... 0%", teks(baris("video.mp4"), R.id.tvDownloadStatus))
        layar.start().resume()
        atur(id, DownloadManager.STATUS_RUNNING, 300, 1000)
        detik()
        // A total of -1 means the size is unknown; the previous 300 of 1000, that is 30%, must
        // stay on screen.
        atur(id, DownloadManager.STATUS_RUNNING, 900, -1)
        detik()
        assertEquals("Mengunduh... 30%", teks(baris("video.mp4"), R.id.tvDownloadStatus))
    }

    @Test
    fun batalkanUnduhan() {
        unduh("modul.zip", 0, 100)
        buka()
        baris("modul.zip").findViewById<View>(R.id.btnCancel).performClick()
        // Cancelling removes the request from the download manager, and the list falls back to the
        // empty message.
        assertEquals(0, shadowOf(dm).requestCount)
        assertEquals(emptyList<String>(), nama())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvKosong).visibility)
        assertEquals("Unduhan dibatalkan", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bukaBerkas_lewatFileProviderDenganJenisnya() {
        berkas("Catatan.TXT")
        buka()
        baris("Catatan.TXT").performClick()
        val intent = dimulai()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        // The upper-case .TXT extension still maps to text/plain.
        assertEquals("text/plain", intent.type)
        assertEquals("isi Catatan.TXT", isiDari(intent.data!!))
        // The viewer gets read permission on the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun bagikanBerkas() {
        berkas("tugas.docx")
        buka()
        menuBaris("tugas.docx", "Bagikan")
        val chooser = dimulai()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val kirim = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, kirim.action)
        // The shared stream must be a readable content URI carrying the file's text.
        assertEquals("isi tugas.docx", isiDari(kirim.getParcelableExtra(Intent.EXTRA_STREAM)!!))
    }

    @Test
    fun ubahNamaBerkas_namaKosongAtauTerpakaiTidakMengubah() {
        berkas("lama.txt")
        buka()
        // Surrounding spaces are trimmed, so the file becomes baru.txt.
        ubahNama("lama.txt", " baru.txt ")
        assertFalse(File(folder, "lama.txt").exists())
        assertEquals("isi lama.txt", File(folder, "baru.txt").readText())
        assertEquals(listOf("baru.txt"), nama())
        assertEquals("Nama berhasil diubah", ShadowToast.getTextOfLatestToast())

        // A blank name leaves both the folder and the list unchanged.
        ubahNama("baru.txt", "   ")
        assertEquals(listOf("baru.txt"), folder.list()!!.toList())
        assertEquals(listOf("baru.txt"), nama())

        berkas("lain.txt")
        val id = unduh("modul.zip", 0, 100)
        buka()
        // Renaming onto an existing name keeps both files with their original content.
        ubahNama("baru.txt", "lain.txt")
        assertEquals("isi lama.txt", File(folder, "baru.txt").readText())
        assertEquals("isi lain.txt", File(folder, "lain.txt").readText())

        // The download ends while the dialog is open, so the list is rebuilt under it.
        ubahNama("baru.txt", "tiga.txt") { dm.remove(id); detik() }
        assertEquals(listOf("lain.txt", "tiga.txt"), nama().sorted())
    }

    /**
     * Opens the rename dialog for a row, types the new name, runs sambil while the dialog is still
     * open, then confirms.
     */
    private fun ubahNama(lama: String, baru: String, sambil: () -> Unit = {}) {
        menuBaris(lama, "Ubah Nama")
        cariEditText((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)!!.setText(baru)
        sambil()
        setujui()
    }

    /**
     * Depth-first search of the dialog's view tree for its first EditText, since the test has no
     * id for it.
     */
    private fun cariEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { cariEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun hapusBerkas() {
        berkas("a.txt")
        berkas("b.txt")
        buka()
        menuBaris("a.txt", "Hapus")
        setujui()
        assertFalse(File(folder, "a.txt").exists())
        assertEquals(listOf("b.txt"), nama())
        assertEquals("File dihapus", ShadowToast.getTextOfLatestToast())

        berkas("c.txt")
        val id = unduh("modul.zip", 0, 100)
        buka()
        // The download ends and the list is rebuilt while the delete dialog is open; confirming
        // must still delete b.txt.
        menuBaris("b.txt", "Hapus")
        dm.remove(id)
        detik()
        setujui()
        assertEquals(listOf("c.txt"), nama())
    }

    /**
     * A long click on the first row enters selection mode; plain clicks on the other rows then
     * toggle their marks.
     */
    private fun tandai(vararg nama: String) {
        baris(nama[0]).performLongClick()
        nama.drop(1).forEach { baris(it).performClick() }
    }

    @Test
    fun pilihBeberapa_tandaiLepasDanKeluar() {
        berkas("a.txt")
        berkas("b.txt")
        unduh("modul.zip", 0, 100)
        buka()
        // A long click on a running download is not handled, so no selection mode starts.
        assertFalse(baris("modul.zip").performLongClick())
        tandai("a.txt")
        assertEquals("1 Terpilih", toolbar().title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnOpenSystemFolder).visibility)
        assertEquals(View.VISIBLE, baris("b.txt").findViewById<View>(R.id.cbTandai).visibility)
        baris("b.txt").performClick()
        assertEquals("2 Terpilih", toolbar().title)
        // Two actions appear once something is marked; with nothing marked, the menu is empty.
        assertEquals(2, toolbar().menu.size())
        baris("a.txt").performClick()
        baris("b.txt").performClick()
        assertEquals("0 Terpilih", toolbar().title)
        assertEquals(0, toolbar().menu.size())

        (0 until toolbar().childCount).map { toolbar().getChildAt(it) }.first { it is ImageButton }.performClick()
        assertEquals("Unduhan", toolbar().title)
        assertEquals(View.GONE, baris("a.txt").findViewById<View>(R.id.cbTandai).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnOpenSystemFolder).visibility)
    }

    @Test
    fun bagikanBerkasTerpilih() {
        berkas("a.txt")
        berkas("b.txt")
        berkas("c.txt")
        buka()
        tandai("a.txt", "c.txt")
        // The test shows that item 101 sends the marked files in one ACTION_SEND_MULTIPLE and
        // leaves selection mode.
        toolbar().menu.performIdentifierAction(101, 0)
        val kirim = dimulai().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, kirim.action)
        val isi = kirim.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { isiDari(it) }
        // Sorted because the order of the URIs is not part of what is checked.
        assertEquals(listOf("isi a.txt", "isi c.txt"), isi.sorted())
        assertEquals("Unduhan", toolbar().title)
    }

    @Test
    fun hapusBerkasTerpilih() {
        berkas("a.txt")
        berkas("b.txt")
        berkas("c.txt")
        buka()
        tandai("a.txt", "c.txt")
        // The test shows that item 102 asks for confirmation and then deletes only the marked
        // files.
        toolbar().menu.performIdentifierAction(102, 0)
        setujui()
        assertEquals(listOf("b.txt"), folder.list()!!.toList())
        assertEquals(listOf("b.txt"), nama())
        assertEquals("Unduhan", toolbar().title)
        assertEquals("File dihapus", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bukaFolder_dibuatBilaBelumAda() {
        buka()
        assertFalse(folder.exists())
        activity.findViewById<View>(R.id.btnOpenSystemFolder).performClick()
        // Pressing the button creates the missing folder before the viewer is started.
        assertTrue(folder.isDirectory)
        val intent = dimulai()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The view intent points at the folder by path.
        assertEquals(folder.path, intent.data!!.path)
    }
}
