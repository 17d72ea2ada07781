/*
 * Creates the notification channel bahaya at high importance and pembaruan at default importance,
 * with a separate call that sets each one's description.
 */
package saluran

import android.app.NotificationChannel
import android.app.NotificationManager

/** Saluran notifikasi temuan dan pembaruan. */
object Saluran {
    fun buatGrup() {}

    /**
     * High importance lets finding notifications pop up over the screen.
     */
    fun buatSaluranBahaya() = NotificationChannel("bahaya", "Temuan berbahaya", NotificationManager.IMPORTANCE_HIGH)

    fun aturSaluranBahaya(c: NotificationChannel) {
        c.description = "App dan berkas APK yang perlu dilihat."
    }

    fun buatSaluranPembaruan() = NotificationChannel("pembaruan", "Pembaruan app", NotificationManager.IMPORTANCE_DEFAULT)

    fun aturSaluranPembaruan(c: NotificationChannel) {
        c.description = "Versi baru app tersedia."
    }
}
