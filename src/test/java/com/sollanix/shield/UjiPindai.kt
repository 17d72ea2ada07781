/*
 * Robolectric tests of the malware scan. Installed apps and downloaded APK files are matched by
 * hash against a gzipped feed, rated by Penilai as AMAN, WASPADA or BAHAYA, and listed in the main
 * screen's result text. Kabar turns new findings and new versions into notifications and remembers
 * in Simpanan what it already announced, so repeats stay silent. Pekerja schedules the periodic
 * job that refreshes the feed, DaftarIklan and the version info before notifying. Each test starts
 * from the state setelUlang leaves.
 */
package com.sollanix.shield

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Environment
import android.widget.Button
import androidx.work.WorkManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import peluncur.Pelari
import peluncur.Peluncur.Companion.gz
import peluncur.Peluncur.Companion.siapkanLaman
import java.io.File

@RunWith(Pelari::class)
class UjiPindai {
    @Before fun mulai() = setelUlang()

    /**
     * Shadow of the system NotificationManager, used to inspect what Kabar posted.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * Returns the title of the notification with the given ID, or null when none was posted. The
     * tests use 1 for findings and 3 for new-version notices.
     */
    private fun judul(id: Int = 1) = nm.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /** Paket terpasang tanpa ikon peluncur, dengan layanan aksesibilitas. */
    private fun pasang(paket: String, pemasang: String?, apk: File = contohApk) {
        // sourceDir points at the APK whose bytes are matched against the feed. The service
        // requires the accessibility bind permission, which the results report as an accessibility
        // service.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = paket
            applicationInfo = ApplicationInfo().apply { packageName = paket; sourceDir = apk.path }
            services = arrayOf(ServiceInfo().apply { name = "$paket.L"; packageName = paket; permission = "android.permission.BIND_ACCESSIBILITY_SERVICE" })
        })
        // With no installer recorded the app is treated as side-loaded; app.toko's recorded
        // installer keeps it out of the listed results.
        pemasang?.let { shadowOf(ctx.packageManager).setInstallSourceInfo(paket, it, it) }
    }

    @Test
    fun pindaiDariTombol() {
        val sidik = Pembaruan.sha256(contohApk)
        // The feed holds a header comment line and then one entry: the hash, a tab, and the family
        // name.
        File(ctx.filesDir, "android.txt.gz").writeBytes(gz("# Feed 2026-12-09\n$sidik\tContoh.SMS\n"))
        // The APK named by the shield.apk property has a hash absent from the feed, so apps
        // installed from it can only be flagged for what they request.
        val lain = File(System.getProperty("shield.apk"))
        pasang("app.samping", null, lain)
        pasang("app.toko", "com.android.vending", lain)
        pasang("app.jahat", null)
        // Copied into Downloads, this APK is the one file counted in the summary, and it is
        // reported under its own package contoh.sms.
        contohApk.copyTo(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "unduhan.apk"))
        val layar = buka()
        layar.findViewById<Button>(R.id.pindai).performClick()
        tunggu { teks(layar, R.id.hasil).startsWith("Hasil") }
        val h = teks(layar, R.id.hasil)
        // The three apps are the ones installed here. app.toko is counted, but as it is not
        // flagged it is not listed.
        assertTrue(h, h.startsWith("Hasil: BAHAYA — 3 app dan 1 berkas APK diperiksa\n\n"))
        assertTrue(h, "BAHAYA: app.jahat (app.jahat) — Contoh.SMS\n• Sidik APK cocok dengan feed malware: Contoh.SMS." in h)
        assertTrue(h, "WASPADA: app.samping (app.samping)\n• Memakai layanan aksesibilitas" in h)
        assertTrue(h, "BAHAYA: Contoh SMS (contoh.sms) — Contoh.SMS" in h)
        assertFalse(h, "app.toko" in h)
        // Every flagged package is recorded as notified, keyed by the package before the colon.
        // Nothing is posted, because this test never grants POST_NOTIFICATIONS.
        assertEquals(setOf("app.samping", "app.jahat", "contoh.sms"), Simpanan(ctx).sudahDikabari.map { it.substringBefore(':') }.toSet())
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun periksaBerkasDipilihAtauDibagikan() {
        val uri = Uri.fromFile(contohApk)
        // No feed is written in this test, so the file gets only WASPADA reasons from what it
        // requests, not a hash match.
        val harap = "WASPADA: Contoh SMS (contoh.sms)\n• Memakai layanan aksesibilitas: bisa membaca dan mengendalikan layar.\n" +
            "• Meminta izin membaca atau mengirim SMS."
        val layar = buka()
        layar.findViewById<Button>(R.id.periksaBerkas).performClick()
        // The button opens the system document picker, and the result is fed back as if the user
        // had chosen the APK.
        val pilih = shadowOf(layar).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pilih.action)
        shadowOf(layar).receiveResult(pilih, Activity.RESULT_OK, Intent().setData(uri))
        tunggu { teks(layar, R.id.hasil) == harap }
        val bukanApk = Uri.fromFile(File(ctx.filesDir, "catatan.apk").apply { writeText("bukan apk") })
        // The same file arriving through a share or view intent must give the same text. A file
        // whose content is not an APK must give the read error.
        for ((i, teksHarap) in listOf(
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri) to harap,
            Intent(Intent.ACTION_VIEW, uri) to harap,
            Intent(Intent.ACTION_VIEW, bukanApk) to "Berkas ini tidak bisa dibaca sebagai APK.")) {
            val l = buka(i.setClass(ctx, MainActivity::class.java))
            tunggu { teks(l, R.id.hasil) == teksHarap }
        }
        // Checking a file only reads it; the package does not end up installed.
        assertTrue(ctx.packageManager.getInstalledPackages(0).none { it.packageName == "contoh.sms" })
    }

    @Test
    fun aturanPenilai() {
        // All four boolean flags of InfoApp are set from one switch, tanda.
        fun info(pemasang: String? = null, sha: String? = "a", izin: Set<String> = emptySet(), tanda: Boolean = false) =
            InfoApp("p", "n", pemasang, izin, tanda, tanda, tanda, tanda, sha)
        // Hash b has an empty family name, which yields a reason without a name and a null family.
        val feed = mapOf("a" to "Keluarga", "b" to "")
        assertEquals(Hasil(Tingkat.BAHAYA, listOf("Sidik APK cocok dengan feed malware: Keluarga."), "Keluarga"), Penilai.nilai(info(), feed))
        assertEquals(Hasil(Tingkat.BAHAYA, listOf("Sidik APK cocok dengan feed malware."), null), Penilai.nilai(info(sha = "b"), feed))
        val waspada = Penilai.nilai(info(izin = setOf("android.permission.RECEIVE_SMS"), sha = null, tanda = true), feed)
        assertEquals(Tingkat.WASPADA, waspada.tingkat)
        // Reasons come in a fixed order. Taking each reason's second word, "Memakai layanan
        // aksesibilitas…" gives "layanan".
        assertEquals(listOf("layanan", "membaca", "hak", "punya", "izin"), waspada.alasan.map { it.split(" ")[1] })
        // The same flags with that installer and no hash still rate AMAN.
        assertEquals(Tingkat.AMAN, Penilai.nilai(info("com.android.vending", sha = null, tanda = true), feed).tingkat)
        // A hash missing from the feed with no flags gives AMAN and no reasons.
        assertEquals(Hasil(Tingkat.AMAN, emptyList()), Penilai.nilai(info(sha = "c"), feed))
    }

    /**
     * hash and berkas shape what counts as new and how it is worded: a changed hash makes a
     * finding new again, and berkas switches the title from app to APK file.
     */
    private fun temuan(paket: String, t: Tingkat, hash: String = "h", berkas: Boolean = false) =
        Temuan(InfoApp(paket, "Nama $paket", null, emptySet(), false, false, false, false, hash, berkas), Hasil(t, listOf("alasan $paket", "lain")))
    private fun lapor(vararg t: Temuan) = Kabar.temuanBaru(ctx, Laporan(t.toList(), emptyList(), t.size, 0))

    @Test
    fun kabarHanyaTemuanBaru() {
        // Without the notification permission nothing is posted.
        lapor(temuan("tanpa.izin", Tingkat.BAHAYA))
        assertTrue(nm.allNotifications.isEmpty())
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val tiga = arrayOf(temuan("a", Tingkat.WASPADA), temuan("b", Tingkat.BAHAYA), temuan("c", Tingkat.BAHAYA))
        lapor(*tiga)
        val n = nm.getNotification(1)
        // Several new findings collapse into one notification titled with their count.
        assertEquals("3 temuan baru perlu kamu lihat", judul())
        // The body shows b's reasons joined by newlines, not those of a, which comes first but is
        // only WASPADA.
        assertEquals("alasan b\nlain", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals("bahaya", n.channelId)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        // Cancelling the notifications does not reset the record, so the same three findings post
        // nothing the second time.
        lapor(*tiga)
        assertTrue(nm.allNotifications.isEmpty())
        for ((t, harap) in listOf(
            temuan("a", Tingkat.WASPADA, hash = "h2") to "App perlu dicek: Nama a",
            temuan("d", Tingkat.BAHAYA) to "App berbahaya: Nama d",
            temuan("e", Tingkat.WASPADA, berkas = true) to "Berkas APK perlu dicek: Nama e",
            temuan("f", Tingkat.BAHAYA, berkas = true) to "Berkas APK berbahaya: Nama f")) {
            lapor(t)
            assertEquals(harap, judul())
        }
        // A new version posts separately under ID 3 on the pembaruan channel.
        Kabar.versiBaru(ctx, InfoVersi(10, "1.5.3", "/u", "s"))
        assertEquals("Perisai Contoh 1.5.3 tersedia", judul(3))
        assertEquals("pembaruan", nm.getNotification(3).channelId)
    }

    private fun jalankanPekerja(versiDikabari: Int) {
        siapkanLaman()
        Simpanan(ctx).apply { iklanAktif = true; this.versiDikabari = versiDikabari }
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pasang("app.jahat", null)
        // Scheduling twice must still leave exactly one unique work named periksa.
        Pekerja.jadwalkan(ctx)
        Pekerja.jadwalkan(ctx)
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("periksa").get().size)
        // The run is asynchronous, so this waits up to 30 s for the findings notification.
        tunggu(30_000) { judul() != null }
    }

    @Test
    fun pekerjaBerkalaMemperbaruiLaluMengabari() {
        jalankanPekerja(0)
        assertEquals("App berbahaya: app.jahat", judul())
        // After the run the feed holds one entry and DaftarIklan has loaded 8. The announced
        // version 10 is stored so it is not announced again.
        assertEquals(1, Feed.jumlah(ctx))
        assertEquals(8, DaftarIklan.sudahDimuat()!!.jumlah)
        assertEquals(10, Simpanan(ctx).versiDikabari)
        assertEquals("Perisai Contoh 1.5.3 tersedia", judul(3))
    }

    @Test
    fun versiYangSudahDikabarkanTidakDiulang() {
        // With version 10 already announced, the run must post no ID 3 notice.
        jalankanPekerja(10)
        assertNull(judul(3))
    }
}
