package com.sollanix.shield

import android.app.Activity
import android.app.Notification
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.widget.Button
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import peluncur.Pelari
import tiruan.TerowonganTiruan
import java.net.InetAddress

@RunWith(Pelari::class)
class UjiVpn {
    companion object {
        /**
         * Runs for the whole class and is stopped after the last test.
         */
        private lateinit var dnsmasq: Process

        /** DNS jaringan: dnsmasq di 127.0.0.1:53 dengan jawabannya sendiri. */
        @BeforeClass @JvmStatic
        fun dns() {
            dnsmasq = ProcessBuilder("/usr/sbin/dnsmasq", "-k", "--conf-file=/dev/null", "--no-resolv", "--no-hosts",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--port=53", "--user=root",
                "--address=/nyata.example/192.0.2.7", "--address=/doubleclick.net/192.0.2.8").inheritIO().start()
            // Gives dnsmasq time to bind its port before the first query.
            Thread.sleep(500)
        }

        @AfterClass @JvmStatic
        fun henti() = dnsmasq.destroy()
    }

    @Before
    fun mulai() {
        setelUlang()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addDnsServer(InetAddress.getByName("127.0.0.1")) })
    }

    /** Sistem menjalankan layanan atas startService dari app. */
    private fun jalankan(): ServiceController<PenyaringVpn> =
        Robolectric.buildService(PenyaringVpn::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 1)

    @Test
    fun tombolMintaIzinLaluMenyalakanDanMematikan() {
        val layar = buka()
        val tombol = layar.findViewById<Button>(R.id.iklan)
        tombol.performClick()
        // The click first opens the system VPN consent screen, and no service starts until it
        // returns RESULT_OK.
        val izin = shadowOf(layar).nextStartedActivityForResult.intent
        assertNull(shadowOf(ctx).peekNextStartedService())
        shadowOf(layar).receiveResult(izin, Activity.RESULT_OK, null)
        // Once running, the service is in the foreground with its own notification, and the on
        // state is saved in Simpanan.
        val layanan = jalankan()
        assertTrue(PenyaringVpn.berjalan)
        assertTrue(Simpanan(ctx).iklanAktif)
        val notif = shadowOf(layanan.get()).lastForegroundNotification
        assertEquals("Blokir iklan menyala", notif.extras.getString(Notification.EXTRA_TITLE))
        tombol.performClick()
        // The second click sends another start intent, delivered with start ID 2. It turns the
        // filter off, leaves the foreground and stops the service.
        layanan.withIntent(shadowOf(ctx).nextStartedService).startCommand(0, 2)
        assertFalse(PenyaringVpn.berjalan)
        assertFalse(Simpanan(ctx).iklanAktif)
        assertTrue(shadowOf(layanan.get()).isForegroundStopped)
        assertTrue(shadowOf(layanan.get()).isStoppedBySelf)
    }

    @Test
    fun dicabutAtauTerowonganGagal() {
        // A null prepare result means VPN permission is already held, so nyalakan starts the
        // service without asking.
        ShadowVpnService.setPrepareResult(null)
        PenyaringVpn.nyalakan(ctx)
        val layanan = jalankan().get()
        // Revocation by the system stops the service and clears the saved on state.
        layanan.onRevoke()
        assertFalse(PenyaringVpn.berjalan)
        assertFalse(Simpanan(ctx).iklanAktif)
        assertTrue(shadowOf(layanan).isForegroundStopped)
        // Makes establish() fail, after which the error text appears in galat and the service
        // stops itself. The flag is reset in finally so later tests get a tunnel.
        TerowonganTiruan.rusak = true
        try {
            PenyaringVpn.nyalakan(ctx)
            val gagal = jalankan().get()
            assertEquals("VPN tidak bisa dibuat: perangkat TUN tidak tersedia", PenyaringVpn.galat)
            assertFalse(PenyaringVpn.berjalan)
            assertTrue(shadowOf(gagal).isStoppedBySelf)
        } finally {
            TerowonganTiruan.rusak = false
        }
    }

    /**
     * Writes one IP packet into the tunnel and waits up to 10 s for the service's reply; the !!
     * fails the test when none comes.
     */
    private fun tanya(p: ByteArray): ByteArray = TerowonganTiruan.kirim(p).let { TerowonganTiruan.terima()!! }
    private fun ujung(b: ByteArray, n: Int) = b.copyOfRange(b.size - n, b.size)

    @Test
    fun kueriDiblokirDiteruskanDanDiizinkan() {
        PenyaringVpn.nyalakan(ctx)
        val layanan = jalankan()
        // The cases are A over IPv4 with a 4-byte zero answer, then AAAA over IPv4 and over IPv6,
        // each with a 16-byte zero answer.
        for ((jenis, v6, n) in listOf(Triple(PaketDns.A, false, 4), Triple(PaketDns.AAAA, false, 16), Triple(PaketDns.AAAA, true, 16))) {
            val p = kueri("Ads.DoubleClick.net", jenis, v6)
            val r = tanya(p)
            // ip is the IP header length, 20 or 40, where the UDP header begins.
            val ip = if (v6) 40 else 20
            val alamat = if (v6) 8 until 40 else 12 until 20
            val tengah = if (v6) 16 else 4
            // The address block holds source then destination, each 4 or 16 bytes. Rotating it by
            // one address gives the swapped pair the reply must carry.
            assertArrayEquals(p.sliceArray(alamat).let { it.copyOfRange(tengah, it.size) + it.copyOfRange(0, tengah) }, r.sliceArray(alamat))
            assertEquals(53, PaketDns.u16(r, ip))
            assertEquals(40000, PaketDns.u16(r, ip + 2))
            assertEquals(0x1234, PaketDns.u16(r, ip + 8))
            // From ip + 20 (8 UDP + 12 DNS header bytes), the query's question reappears unchanged
            // in the reply.
            assertArrayEquals(p.copyOfRange(ip + 20, p.size), r.copyOfRange(ip + 20, p.size))   // pertanyaan
            assertArrayEquals(ByteArray(n), ujung(r, n))
            assertTrue(checksumSah(r))
        }
        // An MX query for a blocked name gets NXDOMAIN, read from the low nibble of byte 31 (28 +
        // 3).
        assertEquals(3, tanya(kueri("ads.doubleclick.net", 15))[31].toInt() and 0xF)   // NXDOMAIN
        // Four blocked so far: the three address queries plus the MX one, with the name recorded
        // lower-cased.
        assertEquals(4, PenyaringVpn.diblokir.get())
        assertEquals("ads.doubleclick.net", PenyaringVpn.baruDiblokir().first())

        // An unlisted name is forwarded to dnsmasq, and the reply keeps ID 7 at byte 28 and
        // carries dnsmasq's address.
        val nyata = tanya(kueri("nyata.example", id = 7))
        assertEquals(7, PaketDns.u16(nyata, 28))
        assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 7), ujung(nyata, 4))
        assertTrue(checksumSah(nyata))
        // Putting doubleclick.net in the allow set lets its subdomain through to dnsmasq's answer
        // 192.0.2.8.
        ctx.getSharedPreferences("simpanan", 0).edit().putStringSet("iklanDiizinkan", setOf("doubleclick.net")).commit()
        assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 8), ujung(tanya(kueri("ads.doubleclick.net")), 4))
        // Two queries have been forwarded, nyata.example and the allowed name, while the blocked
        // count stays at 4.
        assertEquals(2, PenyaringVpn.diteruskan.get())
        assertEquals(4, PenyaringVpn.diblokir.get())

        layanan.destroy()
        // Destroying the service must end its penyaring-dns thread; waiting for that keeps the
        // thread from running into the next test.
        tunggu { Thread.getAllStackTraces().keys.none { it.name == "penyaring-dns" } }
    }
}
