/*
 * Keeps one DaftarDomain in memory, built on the first muat from the file saved in filesDir, else
 * from the bundled asset, else from domain.getKOSONG(). perbarui fetches URL_FEED with
 * If-Modified-Since. It replaces the saved file, the stored Last-Modified and the cache only when
 * the reply is 200 and the new list is big enough.
 */
package com.sollanix.shield

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Unduh + cache daftar domain iklan. */
object DaftarIklan {
    const val URL_FEED = "https://feeds.example/feed/iklan.txt.gz"
    private const val BERKAS = "iklan.txt.gz"
    private const val ASET = "iklan.feed"

    /**
     * Volatile so sudahDimuat can read it without the lock, while every write happens under this
     * object's monitor.
     */
    @Volatile private var cache: DaftarDomain? = null
    // Companion milik kelas Java DaftarDomain; sebagai kualifikasi Kotlin membacanya sebagai kelas bersarang.
    private val domain: DaftarDomain.Companion = DaftarDomain.Companion

    private fun berkas(ctx: Context) = File(ctx.filesDir, BERKAS)

    @Synchronized
    fun muat(ctx: Context): DaftarDomain {
        cache?.let { return it }
        val f = berkas(ctx)
        // A missing file gives null, and any read or dariGzip exception also becomes null, so the
        // asset is tried next.
        val dari = runCatching { if (f.exists()) domain.dariGzip(f.readBytes()) else null }.getOrNull()
        val hasil = dari ?: runCatching {
            domain.dariGzip(ctx.assets.open(ASET).use { it.readBytes() })
        }.getOrNull() ?: domain.getKOSONG()
        cache = hasil
        return hasil
    }

    fun perbarui(ctx: Context): Boolean {
        val sp = Simpanan(ctx)
        val conn = URL(URL_FEED).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        sp.iklanLastModified?.let { conn.setRequestProperty("If-Modified-Since", it) }
        try {
            // A 304 reply means the saved copy stands, so only the check time is recorded.
            if (conn.responseCode == 304) { sp.iklanDicek = System.currentTimeMillis(); return false }
            if (conn.responseCode != 200) return false
            val bytes = conn.inputStream.use { it.readBytes() }
            val baru = domain.dariGzip(bytes)
            // With 1000 entries loaded, the limit is 1000*9/10 = 900, so 899 is refused and 900 is
            // accepted. Calling muat here also fills the cache if it was still empty.
            if (baru.jumlah == 0 || baru.jumlah < muat(ctx).jumlah * 9 / 10) return false
            val tmp = File(ctx.filesDir, "$BERKAS.baru"); tmp.writeBytes(bytes); tmp.renameTo(berkas(ctx))
            sp.iklanLastModified = conn.getHeaderField("Last-Modified")
            sp.iklanDicek = System.currentTimeMillis()
            // Set under the same monitor that muat holds, so a muat call never sees a half-done
            // swap.
            synchronized(this) { cache = baru }
            return true
        } finally { conn.disconnect() }
    }

    fun sudahDimuat(): DaftarDomain? = cache
}
