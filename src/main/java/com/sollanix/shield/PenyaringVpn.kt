/*
 * Runs a local DNS-only VPN that answers lookups for listed domains itself and forwards all other
 * lookups. Start and stop requests arrive as intents in onStartCommand. mulai builds the tunnel,
 * resets the shared counters, starts an eight-thread forwarding pool, watches the default network
 * for DNS changes and launches one reader thread. The reader parses each packet and writes a
 * blocking answer itself for listed domains; other queries go to the pool, which asks network or
 * fallback servers over protected sockets. Companion fields expose status and counts, and hentikan
 * tears everything down, which also ends the reader loop.
 */
package com.sollanix.shield

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import notifikasi.KanalNotif
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Pemblokir iklan tingkat sistem lewat VPN LOKAL berbasis DNS.
 *
 * Cara kerja: DNS di HP diarahkan ke alamat palsu DNS4/DNS6, lalu setiap
 * kueri domain dicek — apakah masuk daftar iklan/pelacak?
 * Kalau iya, dijawab langsung dengan jawaban blokir.
 * Kalau bukan, diteruskan ke DNS jaringan (atau cadangan) lalu jawabannya
 * dikembalikan.
 */
class PenyaringVpn : VpnService() {

    companion object {
        private const val SALURAN = "iklan"
        const val ID_NOTIF = 2
        private const val MULAI = "com.sollanix.shield.IKLAN_MULAI"
        private const val BERHENTI = "com.sollanix.shield.IKLAN_BERHENTI"

        // IP palsu untuk kueri DNS. Hanya hidup di dalam terowongan ini.
        const val DNS4 = "10.111.222.2"
        const val DNS6 = "fd00:5ea::2"
        private const val ALAMAT4 = "10.111.222.1"
        private const val ALAMAT6 = "fd00:5ea::1"

        // DNS cadangan, dicoba setelah DNS jaringan. Properti sistem shield.dns.cadangan (dipisah koma)
        // menggantinya, mis. 127.0.0.1 agar uji dan peluncur tidak menghubungi server luar.
        private val CADANGAN = System.getProperty("shield.dns.cadangan")?.split(",")
            ?: listOf("1.1.1.1", "8.8.8.8")

        /**
         * Volatile so that other threads see changes made by mulai and hentikan without locking.
         */
        @Volatile var berjalan: Boolean = false
            private set
        /**
         * Holds the last start failure message; mulai clears it first and leaves it null when the
         * tunnel comes up.
         */
        @Volatile var galat: String? = null
            private set

        /**
         * Atomic because blocked answers are counted on the reader thread while forwarded ones are
         * counted on pool threads; both reset to zero on every successful start.
         */
        val diblokir = AtomicInteger()
        val diteruskan = AtomicInteger()

        // Domain terakhir yang diblokir.
        private val terakhir = ArrayDeque<String>()
        /**
         * Returns the newest name first, with repeats collapsed to their latest position: a deque
         * holding a, b, c, b becomes b, c, a.
         */
        fun baruDiblokir(): List<String> =
            synchronized(terakhir) {
                terakhir.reversed().distinct()
            }

        fun nyalakan(ctx: Context) {
            ctx.startService(
                Intent(ctx, PenyaringVpn::class.java).setAction(MULAI)
            )
        }

        fun matikan(ctx: Context) {
            ctx.startService(
                Intent(ctx, PenyaringVpn::class.java).setAction(BERHENTI)
            )
        }
    }

    private var antarmuka: ParcelFileDescriptor? = null
    private var penerus: ExecutorService? = null
    private var panggilJaringan: ConnectivityManager.NetworkCallback? = null
    /**
     * Network DNS servers to try before CADANGAN; volatile since the network callback replaces the
     * list while pool threads read it.
     */
    @Volatile private var upstream: List<InetAddress> = emptyList()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop clears the saved flag before teardown, and START_NOT_STICKY keeps the system from
        // recreating the service after this stop.
        if (intent?.action == BERHENTI) {
            Simpanan(this).iklanAktif = false
            hentikan()
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start while a tunnel exists does not build a second one, so no second reader
        // thread or pool is created.
        if (antarmuka == null) mulai()
        return START_STICKY
    }

    /**
     * The system calls this when the tunnel is taken away, for example by another VPN; it is
     * handled like an explicit stop.
     */
    override fun onRevoke() {
        Simpanan(this).iklanAktif = false
        hentikan()
        stopSelf()
    }

    /**
     * hentikan can run twice, from a stop or revoke and then here; everything it releases is
     * nulled, so the second pass finds nothing left to close.
     */
    override fun onDestroy() {
        hentikan()
        super.onDestroy()
    }

    private fun mulai() {
        galat = null
        perbaruiUpstream()

        // Tries IPv4 plus IPv6 first and retries with IPv4 only if building throws. Only the
        // retry's exception is kept, so a successful retry leaves galat null.
        var hasil = runCatching { bangun(adaV6 = true) }
        if (hasil.isFailure) hasil = runCatching { bangun(adaV6 = false) }
        hasil.exceptionOrNull()?.let { galat = "VPN tidak bisa dibuat: ${it.message}" }
        // establish returns null when VPN permission has not been granted, and that case gets the
        // permission message. A thrown failure keeps its own message.
        val sa = hasil.getOrNull() ?: run {
            if (galat == null) galat = "Izin VPN belum diberikan."
            stopSelf()
            return
        }
        antarmuka = sa
        berjalan = true
        Simpanan(this).iklanAktif = true
        diblokir.set(0); diteruskan.set(0)
        synchronized(terakhir) { terakhir.clear() }
        // The pool must exist before the reader starts, because the reader hands forwarding jobs
        // to it.
        penerus = Executors.newFixedThreadPool(8)
        pantauJaringan()
        tampilkanNotif()
        // The reader receives sa itself and keeps looping only while antarmuka still refers to
        // that same descriptor.
        Thread({ baca(sa) }, "penyaring-dns").start()
    }

    private fun bangun(adaV6: Boolean): ParcelFileDescriptor? =
        Builder()
            .setSession("Blokir iklan Seaghost Shield")
            .addAddress(ALAMAT4, 32)
            .addDnsServer(DNS4)
            // Hanya rutekan ke DNS palsu kita, BUKAN seluruh internet:
            // hanya lookup DNS yang lewat VPN.
            .addRoute(DNS4, 32)
            .let { if (adaV6) it.addAddress(ALAMAT6, 128).addDnsServer(DNS6).addRoute(DNS6, 128) else it }
            .setConfigureIntent(bukaApp())
            // Trafik aplikasi ini sendiri tidak dibelokkan ke terowongan.
            .also { runCatching { it.addDisallowedApplication(packageName) } }
            .also { b ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Blocking mode makes the reader's read wait for packets instead of returning
                    // with nothing.
                    b.setBlocking(true)
                    SdkHelper.terapkan(b)
                }
            }
            .establish()

    private fun bukaApp(): PendingIntent = PendingIntent.getActivity(
        this, 1,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * berjalan drops first, then the pool is interrupted and the descriptor is closed; closing
     * makes a pending read throw, which ends baca.
     */
    private fun hentikan() {
        berjalan = false
        panggilJaringan?.let {
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        }
        panggilJaringan = null
        penerus?.shutdownNow()
        penerus = null
        antarmuka?.let { runCatching { it.close() } }
        antarmuka = null
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
    }

    private fun pantauJaringan() {
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = perbaruiUpstream()
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) =
                perbaruiUpstream(lp)
        }
        runCatching {
            val cm = getSystemService(ConnectivityManager::class.java)
            cm.registerDefaultNetworkCallback(cb)
            // Assigned only after registration succeeds, so hentikan only unregisters a callback
            // that was actually registered.
            panggilJaringan = cb
        }
    }

    private fun perbaruiUpstream(lp: LinkProperties? = null) {
        val cm = getSystemService(ConnectivityManager::class.java)
        // Uses the properties passed by the callback when present, otherwise those of the active
        // network. With no network the list is empty, and only the fallbacks are tried.
        val props = lp ?: cm.activeNetwork?.let { cm.getLinkProperties(it) }
        // Drops DNS4 and any fd00:5ea address so that forwarded queries are not sent back to the
        // tunnel's own resolver.
        upstream = props?.dnsServers
            ?.filter { !it.hostAddress.equals(DNS4) && it.hostAddress?.startsWith("fd00:5ea") != true }
            ?: emptyList()
    }

    private fun tampilkanNotif() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ns = getSystemService(NotificationManager::class.java)
            KanalNotif.siapkanGrup()
            val kanal = KanalNotif.buatKanal()
            KanalNotif.aturKanal(kanal)
            ns.createNotificationChannel(kanal)
        }
        val notif = NotificationCompat.Builder(this, SALURAN)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Blokir iklan menyala")
            .setContentText("Domain iklan & pelacak diblokir di HP ini. Ketuk untuk melihat.")
            .setOngoing(true)
            .setContentIntent(bukaApp())
            .build()
        // Foreground start failures are swallowed; the tunnel keeps running either way.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) SdkHelper.tampilkanNotif(this, notif)
            else startForeground(ID_NOTIF, notif)
        }
    }

    // ---------- perulangan utama: baca paket, saring, kirim ----------

    private fun baca(sa: ParcelFileDescriptor) {
        val mIn = FileInputStream(sa.fileDescriptor)
        val mOut = FileOutputStream(sa.fileDescriptor)
        val buf = ByteArray(32767)
        // Identity check against sa: once hentikan clears antarmuka, this thread exits.
        while (antarmuka === sa) {
            val n = try {
                mIn.read(buf)
            } catch (e: IOException) {
                break
            }
            // A read can return nothing when the descriptor is not in blocking mode; the 10 ms
            // sleep avoids a busy loop.
            if (n <= 0) { Thread.sleep(10); continue }
            // Packets that urai cannot parse are dropped without a reply.
            val kueri = PaketDns.urai(buf, n) ?: continue

            // The list and the allow setting are read again for each packet, so changes take
            // effect from the next query.
            val daftar = DaftarIklan.muat(this)
            val izinkanIklan = Simpanan(this).iklanDiizinkan
            if (daftar.diblokir(kueri.nama, izinkanIklan)) {
                // Blocked replies are written directly on the reader thread; only allowed queries
                // need a network round trip.
                tulis(mOut, PaketDns.bungkus(kueri, PaketDns.jawabanBlokir(kueri)))
                diblokir.incrementAndGet()
                synchronized(terakhir) {
                    terakhir.addLast(kueri.nama)
                    // Keeps at most 200 recent names by dropping the oldest.
                    while (terakhir.size > 200) terakhir.removeFirst()
                }
            } else {
                // runCatching absorbs the rejection when the pool has been shut down between
                // packets; with a null pool the query is simply dropped.
                runCatching { penerus?.execute { teruskan(kueri, mOut) } }
            }
        }
    }

    /** Tanyakan ke DNS jaringan atau cadangan, bungkus jawabannya, kirim balik ke aplikasi. */
    private fun teruskan(kueri: Kueri, keluar: FileOutputStream) {
        val tanggapan = ByteArray(8192)
        // Network servers come first, then the fallbacks in property order; for example, two
        // network servers plus the two defaults give four attempts.
        val tujuan = (upstream + CADANGAN.map { InetAddress.getByName(it) })
        for (alamat in tujuan) {
            try {
                DatagramSocket().use { sock ->
                    protect(sock) // agar kueri ini TIDAK balik masuk ke terowongan
                    // Each receive waits up to 4 s, and a timeout is an IOException that moves on
                    // to the next address. Mismatched packets restart the wait, so one address can
                    // take longer.
                    sock.soTimeout = 4000
                    sock.send(DatagramPacket(kueri.dns, kueri.dns.size, alamat, 53))
                    val paket = DatagramPacket(tanggapan, tanggapan.size)
                    // Abaikan paket yang tidak cocok dengan kueri ini:
                    // lanjut menunggu sampai jawaban yang cocok datang atau
                    // batas waktu habis (IOException → coba alamat berikutnya).
                    do {
                        sock.receive(paket)
                    } while (!PaketDns.cocok(kueri, tanggapan, paket.length))
                    // The received length is passed so that only that many bytes of the reused
                    // buffer are wrapped.
                    tulis(keluar, PaketDns.bungkus(kueri, tanggapan, paket.length))
                    diteruskan.incrementAndGet()
                    return
                }
            } catch (_: IOException) {
                // coba alamat berikutnya
            }
        }
        // Semua gagal: kueri dibiarkan tanpa jawaban.
    }

    private fun tulis(keluar: FileOutputStream, dns: ByteArray) {
        // The reader and up to eight pool threads share this stream, and locking on it keeps each
        // reply written whole. Write errors, such as those after close, are ignored.
        synchronized(keluar) {
            runCatching { keluar.write(dns) }
        }
    }
}
