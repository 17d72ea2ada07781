/*
 * Parses a gzip text feed into a map from the text before the first tab to the text after it, and
 * keeps a date found in comment lines in tanggal. muat builds the in-memory cache once from the
 * saved file in filesDir, else from the bundled asset, else from an empty map, and jumlah reports
 * its size. perbarui downloads URL_FEED conditionally and parses it. It replaces the file, the
 * stored Last-Modified and the cache only when the result is big enough.
 */
package com.sollanix.shield

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

object Feed {

    const val URL_FEED = "https://feeds.example/feed/android.txt.gz"
    private const val BERKAS = "android.txt.gz"
    private const val ASET = "android.feed"

    /** cache: kolom pertama -> kolom setelah tab (mungkin kosong) */
    @Volatile private var cache: Map<String, String>? = null
    /**
     * Written only by urai and restored by perbarui. It stays "?" until a comment line holding a
     * yyyy-mm-dd style match is parsed.
     */
    @Volatile var tanggal: String = "?"
        private set

    private fun berkas(ctx: Context) = File(ctx.filesDir, BERKAS)

    private fun urai(bytes: ByteArray): Map<String, String> {
        val m = HashMap<String, String>(16384)
        GZIPInputStream(bytes.inputStream()).bufferedReader().useLines { seq ->
            seq.forEach { line ->
                if (line.startsWith("#")) {
                    // Each comment line with a date overwrites tanggal, so the last one in the
                    // feed wins. Comment lines never enter the map.
                    Regex("\\d{4}-\\d{2}-\\d{2}").find(line)?.let { tanggal = it.value }
                    return@forEach
                }
                // Lines shorter than 64 characters, blank ones included, are skipped.
                if (line.length < 64) return@forEach
                val tab = line.indexOf('\t')
                // tab > 0 requires a non-empty key. A line that starts with a tab is stored whole
                // with an empty value, just like a line with no tab. A later duplicate key
                // replaces the earlier value.
                if (tab > 0) {
                    m[line.substring(0, tab)] = line.substring(tab + 1)
                } else {
                    m[line] = ""
                }
            }
        }
        return m
    }

    fun jumlah(ctx: Context): Int = muat(ctx).size

    @Synchronized
    fun muat(ctx: Context): Map<String, String> {
        cache?.let { return it }
        val f = berkas(ctx)
        // A missing file or any read or parse exception gives null. The empty map is used only
        // when the asset also fails.
        val dari = runCatching { if (f.exists()) urai(f.readBytes()) else null }.getOrNull()
        val hasil = dari ?: runCatching {
            urai(ctx.assets.open(ASET).use { it.readBytes() })
        }.getOrNull() ?: emptyMap()
        cache = hasil
        return hasil
    }

    fun perbarui(ctx: Context): Boolean {
        val sp = Simpanan(ctx)
        val conn = URL(URL_FEED).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        sp.feedLastModified?.let { conn.setRequestProperty("If-Modified-Since", it) }
        try {
            // 304 keeps the current file and cache and only records the check time.
            if (conn.responseCode == 304) { sp.feedDicek = System.currentTimeMillis(); return false }
            if (conn.responseCode != 200) return false
            val bytes = conn.inputStream.use { it.readBytes() }
            // The old feed is loaded first and its date kept, since urai sets tanggal.
            val lama = muat(ctx)
            val tanggalLama = tanggal
            val baru = urai(bytes)
            // jaga dari feed terpotong/kosong
            if (baru.isEmpty() || baru.size < lama.size * 9 / 10) { tanggal = tanggalLama; return false }
            val tmp = File(ctx.filesDir, "$BERKAS.baru")
            tmp.writeBytes(bytes)
            tmp.renameTo(berkas(ctx))
            sp.feedLastModified = conn.getHeaderField("Last-Modified")
            sp.feedDicek = System.currentTimeMillis()
            synchronized(this) {
                cache = baru
            }
            return true
        } finally {
            conn.disconnect()
        }
    }
}
