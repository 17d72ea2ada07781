/*
 * Shared helpers for the Robolectric tests: resetting static state, waiting while the main looper
 * runs, opening the main screen, and building and checking raw DNS query packets.
 */
package com.sollanix.shield

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tiruan.PelayanBerkas
import java.io.ByteArrayOutputStream
import java.io.File

val ctx get() = RuntimeEnvironment.getApplication()
val contohApk get() = File(System.getProperty("shield.contoh"))

/** Cache dan status statis bertahan antar-uji dalam satu sandbox. */
fun setelUlang() {
    // Clears the private cache field of Feed and DaftarIklan by reflection, so the next read loads
    // from disk again.
    for (o in listOf(Feed, DaftarIklan)) o.javaClass.getDeclaredField("cache").apply { isAccessible = true }.set(o, null)
    Pembaru.pesan = null
    Pembaru.jalurUji = false
    PelayanBerkas.mulai().deleteRecursively()
}

fun tunggu(batasMs: Long = 15_000, kondisi: () -> Boolean) {
    val akhir = System.currentTimeMillis() + batasMs
    // Each round idles the main looper so that runOnUiThread posts get to run. check throws
    // IllegalStateException once batasMs has passed.
    while (!kondisi()) {
        check(System.currentTimeMillis() < akhir) { "kondisi tidak tercapai" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Layar utama dibuka seperti peluncur (atau dengan [intent]), setelah status pertama tampil. */
fun buka(intent: Intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        .also { a -> tunggu { teks(a, R.id.status).isNotEmpty() } }

fun teks(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

/** Paket IPv4 10.111.222.1 -> 10.111.222.2 (atau IPv6 fd00:5ea::9 -> fd00:5ea::2), UDP 40000 -> 53, satu pertanyaan. */
fun kueri(nama: String, jenis: Int = PaketDns.A, v6: Boolean = false, id: Int = 0x1234): ByteArray {
    val dns = ByteArrayOutputStream().apply {
        // DNS header: the id, flags with recursion desired, one question, and zero answer,
        // authority and additional counts.
        write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // Each label is length-prefixed, e.g. "ads.a" becomes 3 a d s 1 a. The 0 on the next line
        // ends the name and is followed by the type and class 1.
        nama.split('.').forEach { write(it.length); write(it.toByteArray()) }
        write(byteArrayOf(0, (jenis shr 8).toByte(), jenis.toByte(), 0, 1))
    }.toByteArray()
    val ip = if (v6) 40 else 20
    val p = ByteArray(ip + 8 + dns.size)
    fun put16(at: Int, v: Int) { p[at] = (v shr 8).toByte(); p[at + 1] = v.toByte() }
    if (v6) {
        p[0] = 0x60; put16(4, 8 + dns.size); p[6] = 17; p[7] = 64
        for (a in listOf(8, 24)) { put16(a, 0xfd00); put16(a + 2, 0x05ea) }
        p[23] = 9; p[39] = 2
    } else {
        // IPv4 header: version 4 with a five-word header, total length, TTL 64 and protocol 17
        // (UDP). Both checksums are left at zero.
        p[0] = 0x45; put16(2, p.size); p[8] = 64; p[9] = 17
        byteArrayOf(10, 111, 222.toByte(), 1, 10, 111, 222.toByte(), 2).copyInto(p, 12)
    }
    put16(ip, 40000); put16(ip + 2, 53); put16(ip + 4, 8 + dns.size)
    dns.copyInto(p, ip + 8)
    return p
}

/** Checksum UDP (dengan pseudo-header) dan, untuk IPv4, checksum header IP benar. */
fun checksumSah(p: ByteArray): Boolean {
    val v6 = p[0].toInt() ushr 4 == 6
    val ip = if (v6) 40 else 20
    val alamat = if (v6) p.copyOfRange(8, 40) else p.copyOfRange(12, 20)
    val udp = p.copyOfRange(ip, p.size)
    // Builds the pseudo-header as 16-bit words: the addresses, protocol 17 and the UDP length. For
    // IPv6 this sums to the same value as the protocol's longer layout.
    val semu = alamat + byteArrayOf(0, 17, (udp.size shr 8).toByte(), udp.size.toByte()) + udp
    return PaketDns.checksum(semu, 0, semu.size, 0) == 0 && (v6 || PaketDns.checksum(p, 0, 20, 0) == 0)
}
