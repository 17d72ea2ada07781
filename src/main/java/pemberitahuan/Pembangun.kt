/*
 * Builds one notification on a given channel. Each property setter forwards its value straight to
 * a NotificationCompat.Builder, while a plain Notification collects the small icon and extra
 * flags, which bangun copies onto the built result.
 */
package pemberitahuan

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import gaya.GayaTeksPanjang

/** Membangun satu notifikasi di [saluran]. */
class Pembangun(ctx: Context, saluran: String) {
    private val b = NotificationCompat.Builder(ctx, saluran)

    /** Ikon dan flag yang diatur pemanggil; diterapkan oleh [bangun]. */
    val notifikasi = Notification()

    var judul: CharSequence? = null
        set(v) { field = v; b.setContentTitle(v) }
    var isi: CharSequence? = null
        set(v) { field = v; b.setContentText(v) }
    var prioritas: Int = NotificationCompat.PRIORITY_DEFAULT
        set(v) { field = v; b.setPriority(v) }
    var warna: Int = 0
        set(v) { field = v; b.setColor(v) }
    var intentKlik: PendingIntent? = null
        set(v) { field = v; b.setContentIntent(v) }

    fun aturGaya(gaya: GayaTeksPanjang) {
        b.setStyle(gaya)
    }

    /**
     * Flags are OR-ed in, so they accumulate and cannot be cleared here.
     */
    fun aturFlag(flag: Int) {
        notifikasi.flags = notifikasi.flags or flag
    }

    fun bangun(): Notification =
        b.setSmallIcon(notifikasi.icon).build().also { it.flags = it.flags or notifikasi.flags }

    companion object {
        /**
         * 5 * 1024 = 5120 characters. batasiTeks cuts a 6000-character text to its first 5120
         * characters, and returns null or shorter text unchanged.
         */
        private const val PANJANG_MAKS = 5 * 1024

        /** Memotong teks sepanjang yang ditampilkan notifikasi. */
        fun batasiTeks(teks: CharSequence?): CharSequence? =
            if (teks != null && teks.length > PANJANG_MAKS) teks.subSequence(0, PANJANG_MAKS) else teks
    }
}
