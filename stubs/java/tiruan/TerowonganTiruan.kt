/*
 * STAND-IN for the VPN's TUN device, which Robolectric lacks (its Builder.establish() returns null,
 * and the Builder's String overloads and protect(DatagramSocket) call Android-only java.net members).
 * Robolectric shadows of VpnService.Builder and VpnService.protect: establish() opens a fresh file
 * as the tunnel's descriptor. The device side writes IP packets into it with [kirim] and reads the
 * service's replies with [terima]; the service reads and writes the same descriptor, as on a TUN.
 */
package tiruan

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.DatagramSocket

@Implements(VpnService.Builder::class)
class TerowonganTiruan {
    @RealObject private lateinit var asli: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = asli

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = asli

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = asli

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        check(!rusak) { "perangkat TUN tidak tersedia" }
        val f = File.createTempFile("tun", ".bin").apply { deleteOnExit() }
        synchronized(Companion) { berkas = f; posisi = 0 }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** true: the device can't be had, establish() fails. */
        @Volatile var rusak = false
        private var berkas: File? = null
        private var posisi = 0L

        /** An app's IP packet enters the tunnel. */
        @Synchronized
        fun kirim(paket: ByteArray) {
            val f = berkas!!
            FileOutputStream(f, true).use { it.write(paket) }
            posisi = f.length()
        }

        /** The packet the service wrote back into the tunnel, or null when none comes within [batasMs]. */
        @Synchronized
        fun terima(batasMs: Long = 10_000): ByteArray? {
            val f = berkas!!
            val akhir = System.currentTimeMillis() + batasMs
            while (f.length() <= posisi) {
                if (System.currentTimeMillis() > akhir) return null
                Thread.sleep(10)
            }
            Thread.sleep(20)
            return RandomAccessFile(f, "r").use { r ->
                r.seek(posisi)
                ByteArray((r.length() - posisi).toInt()).also { r.readFully(it); posisi += it.size }
            }
        }
    }
}

/** protect() keeps a forwarding socket out of the tunnel; the stand-in tunnel routes nothing else. */
@Implements(VpnService::class)
class LayananVpnTiruan : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}
