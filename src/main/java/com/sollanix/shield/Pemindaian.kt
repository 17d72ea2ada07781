/*
 * Runs one full scan over the installed apps and every .apk file directly inside the public
 * Download folder, and keeps only findings ranked above AMAN in the report.
 */
package com.sollanix.shield

import android.content.Context
import android.net.Uri
import android.os.Environment

/** Satu pemindaian penuh: app terpasang dan berkas APK di folder Download. */
object Pemindaian {
    fun jalankan(ctx: Context): Laporan {
        val app = Pemeriksa.periksaApp(ctx)
        // listFiles gives null for a missing or unreadable folder, and orEmpty turns that into no
        // files.
        val apk = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .listFiles { f -> f.isFile && f.name.endsWith(".apk", ignoreCase = true) }.orEmpty()
        val berkas = apk.mapNotNull { Pemeriksa.periksaBerkas(ctx, Uri.fromFile(it)) }
        return Laporan(
            app.filter { it.hasil.tingkat > Tingkat.AMAN },
            berkas.filter { it.hasil.tingkat > Tingkat.AMAN },
            app.size, apk.size)
    }
}
