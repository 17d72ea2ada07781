package gaya

import androidx.core.app.NotificationCompat

/** Gaya teks panjang: seluruh [teks] tampil saat notifikasi dibuka. */
class GayaTeksPanjang : NotificationCompat.BigTextStyle() {
    var teks: CharSequence? = null
        set(v) { field = v; bigText(v) }
}
