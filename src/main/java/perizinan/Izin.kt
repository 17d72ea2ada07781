/*
 * Asks ContextCompat whether POST_NOTIFICATIONS is granted and returns the raw permission result
 * code.
 */
package perizinan

import android.Manifest
import android.content.Context
import androidx.core.content.ContextCompat

object Izin {
    /** PERMISSION_GRANTED (0) bila izin notifikasi dimiliki. */
    fun cekNotifikasi(ctx: Context): Int =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
}
