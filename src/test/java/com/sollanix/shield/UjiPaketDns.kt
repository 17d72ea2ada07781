/*
 * Checks PaketDns against hand-built IPv4 and IPv6 UDP queries. urai parses a raw packet into a
 * query, and jawabanBlokir builds the blocking DNS reply. bungkus wraps that reply in an IP/UDP
 * packet with addresses and ports swapped, and cocok decides whether a reply answers a given
 * query. Offsets follow the 20-byte IPv4, 40-byte IPv6 and 8-byte UDP headers, so the DNS header
 * starts at 28 or 48. A last test checks the checksum routine on a fixed example.
 */
package com.sollanix.shield

import org.junit.Assert.*
import org.junit.Test

class UjiPaketDns {
    @Test
    fun kueriV4DijawabBlokirDenganAlamatDanPortTertukar() {
        // The mixed-case name comes back lower-cased in q.nama. The query carries ID 0x1234, UDP
        // destination port 53 and source port 40000, as the swapped ports below show.
        val p = kueri("Iklan.Contoh.COM")
        val q = PaketDns.urai(p, p.size)!!
        assertEquals("iklan.contoh.com", q.nama)
        assertEquals(PaketDns.A, q.jenis)
        assertEquals(0x1234, q.id)
        val jawab = PaketDns.jawabanBlokir(q)
        val out = PaketDns.bungkus(q, jawab)
        // The IPv4 source address sits at bytes 12–16 and the destination at 16–20, and the
        // wrapped reply must carry them crossed over.
        assertArrayEquals(p.copyOfRange(16, 20), out.copyOfRange(12, 16))
        assertArrayEquals(p.copyOfRange(12, 16), out.copyOfRange(16, 20))
        assertEquals(53, PaketDns.u16(out, 20))
        assertEquals(40000, PaketDns.u16(out, 22))
        assertTrue(checksumSah(out))
        assertTrue(PaketDns.cocok(q, jawab, jawab.size))
        assertEquals(0x8180, PaketDns.u16(jawab, 2))          // QR, RD, RA, NOERROR
        assertEquals(1, PaketDns.u16(jawab, 6))               // satu jawaban
        assertArrayEquals(q.dns.copyOfRange(12, q.akhirPertanyaan), jawab.copyOfRange(12, q.akhirPertanyaan))
        // An A answer ends with its 4-byte address, which for a blocked name is all zeros.
        assertArrayEquals(ByteArray(4), jawab.copyOfRange(jawab.size - 4, jawab.size))
        assertFalse(PaketDns.cocok(q, q.dns, q.dns.size))      // permintaan, bukan respons
        // A reply to a query with a different ID, cut to 20 bytes, must not be accepted as the
        // answer to q.
        assertFalse(PaketDns.cocok(q, PaketDns.jawabanBlokir(PaketDns.urai(kueri("a.b", id = 9), 99)!!), 20))
    }

    @Test
    fun aaaaNolDanJenisLainNxdomain() {
        val aaaa = PaketDns.jawabanBlokir(PaketDns.urai(kueri("a.b", PaketDns.AAAA), 200)!!)
        assertArrayEquals(ByteArray(16), aaaa.copyOfRange(aaaa.size - 16, aaaa.size))
        val mx = PaketDns.jawabanBlokir(PaketDns.urai(kueri("a.b", 15), 200)!!)
        // Type 15 (MX) gets no zero address: the low four bits of header byte 3 hold RCODE 3, and
        // the answer count is 0.
        assertEquals(3, mx[3].toInt() and 0xF)
        assertEquals(0, PaketDns.u16(mx, 6))
    }

    @Test
    fun kueriV6() {
        val p = kueri("a.b", PaketDns.AAAA, v6 = true)
        val q = PaketDns.urai(p, p.size)!!
        assertTrue(q.v6)
        val out = PaketDns.bungkus(q, PaketDns.jawabanBlokir(q))
        // The IPv6 source is bytes 8–24 and the destination 24–40, and the reply swaps them.
        assertArrayEquals(p.copyOfRange(24, 40), out.copyOfRange(8, 24))
        assertArrayEquals(p.copyOfRange(8, 24), out.copyOfRange(24, 40))
        assertTrue(checksumSah(out))
    }

    @Test
    fun paketYangDitolak() {
        // Each case starts from a fresh query unless one is passed, mutates it in place and
        // returns it.
        fun ubah(p: ByteArray = kueri("a.b"), f: (ByteArray) -> Unit) = p.also(f)
        val tolak = listOf(
            ubah { it[6] = 0x20 },                                  // fragmen (MF)
            ubah { it[9] = 6 },                                     // bukan UDP
            ubah { it[23] = 54 },                                   // bukan port 53
            ubah { it[30] = 0x81.toByte() },                        // respons
            ubah { it[40] = 0xC0.toByte() },                        // penunjuk kompresi
            ubah(kueri("a.b", v6 = true)) { it[6] = 0 },            // header lanjutan IPv6
            kueri("a.b").let { it.copyOf(it.size - 2) },            // QTYPE/QCLASS terpotong
            kueri(List(5) { "x".repeat(60) }.joinToString(".")),    // nama > 253
            ByteArray(19))
        // Every malformed or unsupported packet must yield null rather than a parsed query.
        for (p in tolak) assertNull(PaketDns.urai(p, p.size))
        // 40 bytes is 20 IPv4 + 8 UDP + 12 DNS header, so the question name is missing entirely.
        assertNull(PaketDns.urai(kueri("a.b").copyOf(40), 40))     // tanpa nama utuh
    }

    @Test
    fun checksumInternet() {
        // RFC 1071: 0001 f203 f4f5 f6f7 berjumlah 0x2ddf0 -> 0xddf2, dibalik 0x220d.
        val b = byteArrayOf(0, 1, 0xf2.toByte(), 3, 0xf4.toByte(), 0xf5.toByte(), 0xf6.toByte(), 0xf7.toByte())
        assertEquals(0x220d, PaketDns.checksum(b, 0, b.size, 0))
    }
}
