package com.sollanix.shield

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.net.VpnService

/** Panggilan yang hanya ada di API baru; pemanggil memeriksa SDK_INT. */
object SdkHelper {
    /** Q+: terowongan hanya membawa DNS, jadi jaringan tidak dianggap berkuota. */
    fun terapkan(b: VpnService.Builder) {
        b.setMetered(false)
    }

    /** API 34+: latar depan dengan jenis layanan yang dinyatakan manifest (systemExempted). */
    fun tampilkanNotif(s: Service, n: Notification) {
        s.startForeground(PenyaringVpn.ID_NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
    }
}
