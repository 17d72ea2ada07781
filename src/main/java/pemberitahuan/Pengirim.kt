/*
 * Posts a notification through NotificationManager; posting again with the same id replaces the
 * earlier notification.
 */
package pemberitahuan

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

/** Menampilkan notifikasi di bar. */
class Pengirim(private val ctx: Context) {
    fun kirim(id: Int, notifikasi: Notification) {
        ctx.getSystemService(NotificationManager::class.java).notify(id, notifikasi)
    }
}
