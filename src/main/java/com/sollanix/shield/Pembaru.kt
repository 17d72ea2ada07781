package com.sollanix.shield

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cek → unduh → sidik → pasang.
 */
object Pembaru {

    /** Folder unduhan pembaruan di cache. */
    private fun folder(ctx: Context) = File(ctx.cacheDir, "pembaruan").apply { mkdirs() }

    /** Hapus isi folder unduhan kecuali APK dengan kode versi di atas versi ini. */
    fun bersihkan(ctx: Context) {
        folder(ctx).listFiles()?.forEach {
            // Only app-<digits>.apk files with a code above this version's are kept. The .part file,
            // other names and codes too long for an Int are deleted.
            if (Regex("""app-(\d+)\.apk""").matchEntire(it.name)?.groupValues?.get(1)?.toIntOrNull()?.let { k -> k > BuildConfig.VERSION_CODE } != true) it.delete()
        }
    }

    /** Apakah ada yang lebih baru? null = tak ada yang lebih baru atau server tak menjawab 200. */
    fun cek(ctx: Context): InfoVersi? {
        val berkas = if (jalurUji) "uji-versi-android.json" else "versi-android.json"
        // The time parameter makes each request URL distinct, so no cached copy is reused.
        val cx = URL("https://pembaruan.example/unduh/$berkas?t=${System.currentTimeMillis()}")
            .openConnection() as HttpURLConnection
        cx.connectTimeout = 15000; cx.readTimeout = 30000
        return try {
            // The check time is stored on any 200 reply, even when urai returns null.
            if (cx.responseCode != 200) null
            else Pembaruan.urai(cx.inputStream.bufferedReader().use { it.readText() })
                .also { Simpanan(ctx).versiDicek = System.currentTimeMillis() }
                ?.takeIf { Pembaruan.lebihBaru(it, BuildConfig.VERSION_CODE) }
        } finally { cx.disconnect() }
    }

    /**
     * Unduh APK ke folder cache, lalu cocokkan sidik SHA-256-nya dengan [InfoVersi.sha256].
     */
    fun unduh(ctx: Context, info: InfoVersi, kemajuan: (Int) -> Unit): File {
        val tujuan = File(folder(ctx), "app-${info.kode}.apk")
        // Data goes to a .part file and becomes app-<kode>.apk only after the hash matches, so a
        // file with that name has passed the check.
        val sementara = File(folder(ctx), "unduhan.part")
        val cx = URL("https://pembaruan.example${info.url}").openConnection() as HttpURLConnection
        cx.connectTimeout = 15000; cx.readTimeout = 60000
        try {
            if (cx.responseCode != 200) error("Server menjawab ${cx.responseCode}.")
            val panjang = cx.contentLengthLong
            var terakhir = -1
            var total = 0L
            cx.inputStream.use { masuk ->
                sementara.outputStream().use { keluar ->
                    val bita = ByteArray(65536)
                    while (true) {
                        val n = masuk.read(bita); if (n < 0) break
                        keluar.write(bita, 0, n); total += n
                        if (panjang > 0) {
                            // Long math avoids overflow: 5 MB of 20 MB reports 25. Each percent is
                            // reported once, and none is reported when the server sends no length.
                            val persen = (total * 100 / panjang).toInt()
                            if (persen != terakhir) { terakhir = persen; kemajuan(persen) }
                        }
                    }
                }
            }
        } finally { cx.disconnect() }
        // berkas hanya dipakai bila sidiknya cocok
        if (Pembaruan.sha256(sementara) != info.sha256) { sementara.delete(); error("Berkas unduhan tidak cocok dengan sidiknya (rusak di jalan). Coba lagi.") }
        // Any earlier file with the same code is removed before the rename.
        tujuan.delete(); sementara.renameTo(tujuan)
        return tujuan
    }

    /**
     * Pasang APK lewat sesi [PackageInstaller]; hasilnya dikirim ke [HasilPasang].
     */
    fun pasang(ctx: Context, apk: File) {
        val pi = ctx.packageManager.packageInstaller
        val id = pi.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .also { it.setAppPackageName(ctx.packageName) })
        val sesi = pi.openSession(id)
        sesi.use {
            apk.inputStream().use { masuk -> sesi.openWrite("app.apk", 0, apk.length()).use { keluar ->
                masuk.copyTo(keluar); sesi.fsync(keluar)
            } }
            // Using the session id as the request code keeps each session's PendingIntent
            // separate.
            it.commit(PendingIntent.getBroadcast(ctx, id,
                Intent(ctx, HasilPasang::class.java),
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                    PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
        }
    }

    /** Memakai berkas versi jalur uji. */
    @Volatile var jalurUji = false
    @Volatile var pesan: String? = null
}
