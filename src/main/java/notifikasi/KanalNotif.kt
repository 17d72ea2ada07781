/*
 * Creates the low-importance notification channel iklan for the ad blocker, then sets its
 * description and hides its badge.
 */
package notifikasi

import android.app.NotificationChannel
import android.app.NotificationManager

/** Saluran notifikasi tetap blokir iklan. */
object KanalNotif {
    fun siapkanGrup() {}

    fun buatKanal() = NotificationChannel("iklan", "Blokir iklan", NotificationManager.IMPORTANCE_LOW)

    fun aturKanal(kanal: NotificationChannel) {
        kanal.description = "Pemberitahuan tetap selama blokir iklan menyala."
        kanal.setShowBadge(false)
    }
}
