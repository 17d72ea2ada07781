/*
 * Runs the main screen. Its buttons start a scan, an APK check through the system file picker, the
 * ad-block toggle and an update, and an APK handed to the app by VIEW or SEND is checked the same
 * way. Every action goes through latar, which runs the work on a new thread and then posts the
 * returned text to hasil and a freshly built status to status. VPN consent and the picked file
 * come back through onActivityResult, told apart by the request codes in the companion.
 */
package com.sollanix.shield

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import perizinan.Izin

/** Layar utama: status feed dan blokir iklan, pindai, periksa berkas APK, perbarui. */
class MainActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var hasil: TextView
    private lateinit var iklan: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.utama)
        status = findViewById(R.id.status)
        hasil = findViewById(R.id.hasil)
        iklan = findViewById(R.id.iklan)
        findViewById<Button>(R.id.pindai).setOnClickListener { pindai() }
        findViewById<Button>(R.id.periksaBerkas).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(JENIS_APK), PILIH_BERKAS)
        }
        iklan.setOnClickListener { aturIklan() }
        findViewById<Button>(R.id.perbarui).setOnClickListener { perbarui() }

        Pekerja.jadwalkan(this)
        Kabar.siapkan(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Izin.cekNotifikasi(this) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), IZIN_NOTIF)
        // Status is shown by onResume, which always follows.
        Thread { Pembaru.bersihkan(this) }.start()
        // An APK in the launching intent is checked here, and intents delivered to a running
        // instance arrive through onNewIntent.
        terimaBerkas(intent)
    }

    override fun onResume() {
        super.onResume()
        // Passing work that returns null keeps hasil as it is and only refreshes the status and
        // the ad-block button label.
        latar { null }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        terimaBerkas(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or refused VPN consent gives a result other than RESULT_OK, and that
        // result is ignored.
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            PILIH_BERKAS -> data?.data?.let { periksa(it) }
            IZIN_VPN -> { PenyaringVpn.nyalakan(this); latar { null } }
        }
    }

    /** APK yang dibagikan (SEND) atau dibuka (VIEW) ke app ini. */
    private fun terimaBerkas(i: Intent?) {
        // VIEW carries the file in data and SEND in EXTRA_STREAM; any other action, such as the
        // launcher's, gives null and returns early.
        @Suppress("DEPRECATION")
        val uri = when (i?.action) {
            Intent.ACTION_VIEW -> i.data
            Intent.ACTION_SEND -> i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            else -> null
        } ?: return
        periksa(uri)
    }

    private fun pindai() {
        hasil.text = "Memindai…"
        // The counts cover every app and APK file looked at, and each finding follows as its own
        // block separated by a blank line, e.g. "Hasil: WASPADA — 40 app dan 2 berkas APK
        // diperiksa" and then the findings.
        latar {
            val laporan = Pemindaian.jalankan(this)
            Kabar.temuanBaru(this, laporan, paksaPush = false)
            "Hasil: ${laporan.tingkat} — ${laporan.jumlahApp} app dan ${laporan.jumlahBerkas} berkas APK diperiksa" +
                laporan.semua.joinToString("") { "\n\n" + teksTemuan(it) }
        }
    }

    private fun periksa(uri: Uri) {
        hasil.text = "Memeriksa berkas…"
        // periksaBerkas gives null for a file it cannot read as an APK, and that null turns into
        // the fallback message.
        latar { Pemeriksa.periksaBerkas(this, uri)?.let { teksTemuan(it) } ?: "Berkas ini tidak bisa dibaca sebagai APK." }
    }

    /**
     * Gives the level, then name and package, then " — family" only when a malware family is
     * known, then one bullet line per reason.
     */
    private fun teksTemuan(t: Temuan) =
        "${t.hasil.tingkat}: ${t.info.nama} (${t.info.paket})" +
            (t.hasil.keluargaMalware?.let { " — $it" } ?: "") +
            t.hasil.alasan.joinToString("") { "\n• $it" }

    private fun aturIklan() {
        // When the filter is off, VpnService.prepare returns an intent only while user consent is
        // still needed. That intent is started and the answer comes back as IZIN_VPN; otherwise
        // the filter starts at once.
        if (PenyaringVpn.berjalan) PenyaringVpn.matikan(this)
        else VpnService.prepare(this)?.let { startActivityForResult(it, IZIN_VPN) } ?: PenyaringVpn.nyalakan(this)
        latar { null }
    }

    private fun perbarui() {
        hasil.text = "Memeriksa versi…"
        latar {
            val info = Pembaru.cek(this) ?: return@latar "Tidak ada versi yang lebih baru."
            // The progress callback runs off the main thread, so the label update is posted with
            // runOnUiThread. An exception from unduh or pasang is caught by latar and shown as a
            // "Gagal:" message.
            val apk = Pembaru.unduh(this, info) { persen -> runOnUiThread { hasil.text = "Mengunduh ${info.nama}: $persen%" } }
            Pembaru.pasang(this, apk)
            "Memasang ${info.nama}…"
        }
    }

    private fun teksStatus(): String {
        val jumlah = Feed.jumlah(this)
        val baru = PenyaringVpn.baruDiblokir().take(5)
        return "Feed malware ${Feed.tanggal}: $jumlah sidik\n" +
            "Blokir iklan ${if (PenyaringVpn.berjalan) "menyala" else "mati"}: " +
            "${PenyaringVpn.diblokir.get()} diblokir, ${PenyaringVpn.diteruskan.get()} diteruskan" +
            (if (baru.isEmpty()) "" else "\nBaru diblokir: ${baru.joinToString()}") +
            (PenyaringVpn.galat?.let { "\n$it" } ?: "") +
            (Pembaru.pesan?.let { "\n$it" } ?: "")
    }

    /**
     * Kerja jaringan, berkas dan PackageManager berjalan di luar thread utama; teks hasilnya
     * (bila ada) dan status terkini ditampilkan setelah selesai.
     */
    private fun latar(kerja: () -> String?) {
        Thread {
            // runCatching turns any exception from the work into "Gagal: " plus its message, so
            // the status and button are still refreshed.
            val teks = runCatching(kerja).getOrElse { "Gagal: ${it.message}" }
            val st = teksStatus()
            runOnUiThread {
                teks?.let { hasil.text = it }
                status.text = st
                iklan.text = if (PenyaringVpn.berjalan) "Matikan blokir iklan" else "Nyalakan blokir iklan"
            }
        }.start()
    }

    companion object {
        private const val JENIS_APK = "application/vnd.android.package-archive"
        private const val PILIH_BERKAS = 1
        private const val IZIN_VPN = 2
        private const val IZIN_NOTIF = 3
    }
}
