/*
 * Robolectric tests for feed and ad-list updates, the domain-matching rules, and the update path
 * of check, download, install result and cleanup. Server files are written with tulis into
 * PelayanBerkas's folder. setelUlang runs before each test and clears the caches, the update state
 * and that folder.
 */
package com.sollanix.shield

import android.content.Intent
import android.content.IntentSender
import android.os.Looper
import android.content.pm.PackageInstaller
import android.widget.Button
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import peluncur.Pelari
import peluncur.Peluncur.Companion.gz
import peluncur.Peluncur.Companion.siapkanLaman
import peluncur.Peluncur.Companion.tulis
import tiruan.PelayanBerkas
import java.io.File

@RunWith(Pelari::class)
class UjiFeed {
    @Before fun mulai() = setelUlang()

    /**
     * Each served file gets a last-modified time 60 000 ms after the previous one, starting at 1
     * 700 000 000 000, so a re-served file never looks unchanged.
     */
    private var detik = 1_700_000_000_000L
    private fun sajikan(jalur: String, isi: ByteArray) = tulis(jalur, isi).setLastModified(detik.also { detik += 60_000 })
    /**
     * Builds n lines, each a 64-digit hex id followed by the family Kel; e.g. n = 2 gives ids
     * ending in 1 and 2.
     */
    private fun feed(n: Int, tanggal: String) = gz("# Feed $tanggal\n" + (1..n).joinToString("") { "%064x\tKel\n".format(it) })
    private fun daftar(n: Int) = gz("# Iklan 2026-12-10\n" + (1..n).joinToString("") { "iklan$it.example\n" })

    @Test
    fun feedDiperbaruiLaluDijaga() {
        sajikan("feed/android.txt.gz", feed(10, "2026-12-10"))
        assertTrue(Feed.perbarui(ctx))
        assertEquals(10, Feed.jumlah(ctx))
        assertEquals("2026-12-10", Feed.tanggal)
        assertArrayEquals(File(PelayanBerkas.folder, "feed/android.txt.gz").readBytes(), File(ctx.filesDir, "android.txt.gz").readBytes())
        assertNotNull(Simpanan(ctx).feedLastModified)
        assertFalse(Feed.perbarui(ctx))                                     // 304
        // A feed with fewer entries than the stored 10, or with none, is refused, and the stored
        // feed stays.
        for (isi in listOf(feed(8, "2026-12-11"), feed(0, "2026-12-11"))) {  // terpotong, kosong
            sajikan("feed/android.txt.gz", isi)
            assertFalse(Feed.perbarui(ctx))
        }
        File(PelayanBerkas.folder, "feed/android.txt.gz").delete()
        assertFalse(Feed.perbarui(ctx))                                     // 404
        assertEquals(10, Feed.jumlah(ctx))
        assertEquals("2026-12-10", Feed.tanggal)
        // Once the cache is cleared, a corrupt stored file reads as zero entries with the default
        // date.
        File(ctx.filesDir, "android.txt.gz").writeText("rusak")
        setelUlang()
        assertEquals(0, Feed.jumlah(ctx))
        assertEquals("2026-12-01", Feed.tanggal)
    }

    @Test
    fun daftarIklanDiperbaruiLaluDijaga() {
        sajikan("feed/iklan.txt.gz", daftar(10))
        assertTrue(DaftarIklan.perbarui(ctx))
        assertEquals(10, DaftarIklan.muat(ctx).jumlah)
        assertNotNull(Simpanan(ctx).iklanLastModified)
        assertFalse(DaftarIklan.perbarui(ctx))
        sajikan("feed/iklan.txt.gz", daftar(8))
        // A shorter list is refused, just like a shorter feed.
        assertFalse(DaftarIklan.perbarui(ctx))
        assertEquals(10, DaftarIklan.muat(ctx).jumlah)
        File(ctx.filesDir, "iklan.txt.gz").writeText("rusak")
        setelUlang()
        // A corrupt stored list falls back to a list of 7 entries.
        assertEquals(7, DaftarIklan.muat(ctx).jumlah)
    }

    @Test
    fun aturanDaftarDomain() {
        // Spaces, case, a trailing dot and a leading "*." are normalized, the blank line is
        // skipped and the header gives the date, which leaves 2 domains.
        File(ctx.filesDir, "iklan.txt.gz").writeBytes(gz("# daftar 2026-12-02\n  Iklan.Contoh.COM. \n*.Pelacak.net\n\n"))
        val d = DaftarIklan.muat(ctx)
        assertEquals("2026-12-02", d.tanggal)
        assertEquals(2, d.jumlah)
        val kosong = emptySet<String>()
        // A plain entry does not cover its subdomains. "*.pelacak.net" covers the domain and every
        // subdomain, but not a longer suffix such as pelacak.net.id.
        for (nama in listOf("iklan.contoh.com", "IKLAN.contoh.com.", "pelacak.net", "a.b.pelacak.net"))
            assertTrue(nama, d.diblokir(nama, kosong))
        for (nama in listOf("sub.iklan.contoh.com", "contoh.com", "pelacak.net.id"))
            assertFalse(nama, d.diblokir(nama, kosong))
        // An allowed domain wins over a block, and this also holds for its subdomains.
        assertFalse(d.diblokir("a.pelacak.net", setOf("pelacak.net")))
        assertFalse(d.diblokir("iklan.contoh.com", setOf("iklan.contoh.com")))
    }

    @Test
    fun perbaruiSekarangDariLayar() {
        siapkanLaman()
        val layar = buka()
        layar.findViewById<Button>(R.id.perbarui).performClick()
        // Waits until the flow has downloaded and checked the APK and handed it to the installer.
        tunggu { teks(layar, R.id.hasil) == "Memasang 1.5.3…" }
        assertEquals(1, ctx.packageManager.packageInstaller.allSessions.size)
        assertTrue(File(ctx.cacheDir, "pembaruan/app-10.apk").exists())
    }

    @Test
    fun cekHanyaVersiLebihBaru() {
        // Each triple is (served code, test path, expected). Code 10 is returned, 9 gives null as
        // not newer, and 11 is read from the uji- file while jalurUji is set.
        for ((kode, jalurUji, harap) in listOf(Triple(10, false, 10), Triple(9, false, null), Triple(11, true, 11))) {
            Pembaru.jalurUji = jalurUji
            val berkas = if (jalurUji) "uji-versi-android.json" else "versi-android.json"
            tulis("unduh/$berkas", """{"kode":$kode,"nama":"x","url":"/u","sha256":"s"}""".toByteArray())
            assertEquals(harap, Pembaru.cek(ctx)?.kode)
        }
        Pembaru.jalurUji = false
        File(PelayanBerkas.folder, "unduh/versi-android.json").delete()
        // Without a version file, cek gives null instead of throwing.
        assertNull(Pembaru.cek(ctx))
    }

    @Test
    fun unduhMelaporkanKemajuanDanMemeriksaSidik() {
        siapkanLaman()
        val info = Pembaru.cek(ctx)!!
        val kemajuan = mutableListOf<Int>()
        val apk = Pembaru.unduh(ctx, info) { kemajuan += it }
        assertEquals("app-10.apk", apk.name)
        assertEquals(100, kemajuan.last())
        // Progress ends at 100 and rises strictly, with no repeated percent.
        assertEquals(kemajuan.sorted().distinct(), kemajuan)
        apk.delete()
        // A wrong sha256 throws IllegalStateException and leaves the pembaruan folder empty.
        assertThrows(IllegalStateException::class.java) { Pembaru.unduh(ctx, info.copy(sha256 = "0".repeat(64))) {} }
        assertEquals(emptyList<String>(), File(ctx.cacheDir, "pembaruan").list()!!.toList())
    }

    @Test
    fun hasilPasangSampaiDiHasilPasang() {
        val pi = ctx.packageManager.packageInstaller
        Pembaru.pesan = "lama"
        // Sistem melapor lewat penerima status sesi yang di-commit (Robolectric mengirimnya tanpa status).
        fun lapor(status: Int) {
            Pembaru.pasang(ctx, contohApk)
            // Reads the session's status receiver from Robolectric's shadow by reflection, then
            // sends it the status the system would report.
            val sesi = Shadow.extract<Any>(pi.openSession(pi.allSessions.last().sessionId))
            val penerima = sesi.javaClass.getDeclaredField("statusReceiver").apply { isAccessible = true }.get(sesi) as IntentSender
            penerima.sendIntent(ctx, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "tanda tangan beda"), null, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        lapor(PackageInstaller.STATUS_SUCCESS)
        // Success clears the earlier message.
        assertNull(Pembaru.pesan)
        lapor(PackageInstaller.STATUS_FAILURE)
        assertEquals("Pembaruan gagal: tanda tangan beda", Pembaru.pesan)
        assertEquals(Pembaru.pesan, ShadowToast.getTextOfLatestToast())
        HasilPasang().onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        // An aborted install leaves a message that starts with the cancel text.
        assertTrue(Pembaru.pesan!!.startsWith("Pembaruan dibatalkan."))
        val konfirmasi = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending user action starts the confirmation intent carried in EXTRA_INTENT.
        HasilPasang().onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, konfirmasi))
        assertEquals(konfirmasi.action, shadowOf(ctx).nextStartedActivity.action)
    }

    @Test
    fun bersihkanHanyaMenyisakanVersiBaru() {
        val folder = File(ctx.cacheDir, "pembaruan").apply { mkdirs() }
        for (n in listOf("app-9.apk", "app-10.apk", "unduhan.part", "lain.txt", "app-99999999999.apk")) File(folder, n).writeText("x")
        // Only app-10.apk is expected to remain. The older version, the partial download, the
        // other file and the 11-digit version name are all removed.
        Pembaru.bersihkan(ctx)
        assertEquals(listOf("app-10.apk"), folder.list()!!.toList())
    }
}
