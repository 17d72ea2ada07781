package com.sollanix.shield

import java.io.ByteArrayOutputStream

/**
 * Membedah paket IP–UDP–DNS keluar dan merakit paket jawabannya — tanpa socket,
 * murni suntingan bita atas salinan paket.
 */
object PaketDns {
    /** TTL (detik) rekaman jawaban blokir. */
    private const val TTL_BLOKIR = 60

    fun bungkus(q: Kueri, dns: ByteArray, panjang: Int = dns.size): ByteArray {
        val p = q.paket
        val hdrSize = if (q.v6) 40 else 20
        // The whole packet must stay below 65536 bytes because put16 keeps only the low 16 bits.
        // For a 50-byte IPv4 answer, udp is 58 and out is 78 bytes.
        val udp = 8 + panjang
        val out = ByteArray(hdrSize + udp)

        // ── HEADER IP KELUAR (tukar src<->dst) ────────────────────────────────
        if (!q.v6) {
            out[0] = 0x45                                         // versi 4, ihl=5
            put16(out, 2, out.size)                               // total length
            out[8] = 64                                           // TTL
            out[9] = 17                                           // protokol UDP
            p.copyInto(out, 12, 16, 20)                           // dst asal → src keluar
            p.copyInto(out, 16, 12, 16)                           // src asal → dst keluar
            put16(out, 10, checksum(out, 0, 20, 0L))
        } else {
            out[0] = 0x60                                         // versi 6
            put16(out, 4, udp)                                    // payload length
            out[6] = 17                                           // next header UDP
            out[7] = 64                                           // hop limit
            p.copyInto(out, 8, 24, 40)                            // alamat tukar-arah
            p.copyInto(out, 24, 8, 24)
        }

        // ── HEADER UDP ────────────────────────────────────────────────────────
        put16(out, hdrSize, u16(p, q.ipLen + 2))                  // port-tukar
        put16(out, hdrSize + 2, u16(p, q.ipLen))
        put16(out, hdrSize + 4, udp)
        dns.copyInto(out, hdrSize + 8, 0, panjang)

        val cs = checksum(out, hdrSize, udp,
            (if (q.v6) out.jumlah(8, 32) else out.jumlah(12, 8)) + 17 + udp)   // + pseudo-header
        // A UDP checksum of 0 means "none", so a result of 0 is sent as 0xFFFF, which has the same
        // value in one's complement.
        put16(out, hdrSize + 6, if (cs == 0) 0xFFFF else cs)          // 0 = "tanpa checksum"
        return out
    }

    /** Checksum Internet. [awal]: jumlah awal, mis. dari pseudo-header. */
    fun checksum(b: ByteArray, off: Int, len: Int, awal: Long): Int {
        var s = awal + b.jumlah(off, len)
        // This folds carries back into the low 16 bits: 0x12345 becomes 0x2346, and its inverse is
        // 0xDCB9.
        while (s ushr 16 != 0L) s = (s and 0xFFFF) + (s ushr 16)
        return s.inv().toInt() and 0xFFFF
    }

    private fun put16(b: ByteArray, at: Int, v: Int) { b[at] = (v ushr 8).toByte(); b[at + 1] = v.toByte() }
    fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)
    private fun ByteArray.jumlah(off: Int, len: Int): Long {    // jumlah per 16 bit
        var s = 0L
        var i = off
        while (i + 1 < off + len) { s += u16(this, i); i += 2 }
        // An odd trailing byte counts as the high byte of a word padded with zero.
        if (i < off + len) s += (get(i).toInt() and 0xFF) shl 8  // bita ganjil terakhir
        return s
    }

    /**
     * Permintaan UDP→53 yang sah, atau null untuk menjatuhkannya.
     * [dns] adalah salinan muatan DNS dari paket.
     */
    fun urai(p: ByteArray, len: Int): Kueri? {
        if (len < 20) return null
        val v6: Boolean; val ipLen: Int; val udpOff: Int; val udpEnd: Int
        when (p[0].toInt() ushr 4) {
            4 -> {
                ipLen = (p[0].toInt() and 0xF) * 4
                if (ipLen < 20 || p[9].toInt() and 0xFF != 17 ||
                    u16(p, 6) and 0x3FFF != 0) return null                  // fragmen ditolak
                v6 = false; udpEnd = minOf(len, u16(p, 2))
            }
            6 -> {
                // Only a UDP next header is accepted, so any extension header drops the packet.
                if (len < 40 || p[6].toInt() and 0xFF != 17) return null    // header lanjutan ditolak
                v6 = true; ipLen = 40; udpEnd = minOf(len, 40 + u16(p, 4))
            }
            else -> return null
        }
        udpOff = ipLen + 8
        // This rejects anything shorter than the UDP header plus the 12-byte DNS header. Because
        // || stops early, the port is read only once that many bytes exist.
        if (udpEnd < ipLen + 20 || u16(p, ipLen + 2) != 53) return null
        val dnsEnd = minOf(udpEnd, ipLen + u16(p, ipLen + 4))    // dibatasi panjang UDP

        val dns = p.copyOfRange(udpOff, dnsEnd)
        if (dns.size < 12 || dns[2].toInt() and 0x80 != 0 || u16(dns, 4) < 1) return null   // bukan permintaan
        val nama = StringBuilder()
        var i = 12
        while (true) {
            if (i >= dns.size) return null                     // nama melewati akhir
            val n = dns[i].toInt() and 0xFF
            if (n == 0) break
            // The top bits 0xC0 mark a pointer, so names are read only from plain labels.
            if (n and 0xC0 != 0) return null                   // penunjuk kompresi ditolak
            i++
            if (i + n > dns.size) return null
            if (nama.isNotEmpty()) nama.append('.')
            for (j in i until i + n) {
                // dilipat ke huruf kecil
                nama.append((dns[j].toInt() and 0xFF).toChar().lowercaseChar())
            }
            i += n
            if (nama.length > 253) return null                 // melebihi panjang nama maksimum
        }
        // After the loop, i is at the zero byte: QTYPE is at i+1, QCLASS at i+3, and the question
        // ends at i+5. For "a.b", i stops at 16 and the question ends at 21.
        if (i + 5 > dns.size) return null                      // QTYPE/QCLASS terpotong
        return Kueri(p.copyOf(dnsEnd), v6, ipLen, dns, nama.toString(),
            u16(dns, i + 1), i + 5)                          // ... + QTYPE/QCLASS
    }

    fun cocok(q: Kueri, jawab: ByteArray, n: Int): Boolean =
        n >= 12 && u16(jawab, 0) == q.id && jawab[2].toInt() and 0x80 != 0  // respons, id itu juga

    // ── SINKHOLE ──────────────────────────────────────────────────────────────

    const val A = 1; const val AAAA = 28

    /**
     * A/AAAA → satu jawaban beralamat nol (RCODE 0); jenis lain → NXDOMAIN tanpa jawaban.
     */
    fun jawabanBlokir(q: Kueri): ByteArray {
        val rdata = when (q.jenis) {
            A -> ByteArray(4); AAAA -> ByteArray(16); else -> null
        }
        val kepala = q.dns.copyOfRange(0, 12)               // id + hitungan dari permintaan
        // 0x79 keeps opcode and RD, clears AA and TC, and then QR marks the message as a response.
        kepala[2] = ((q.dns[2].toInt() and 0x79) or 0x80).toByte()            // QR + opcode/RD asli
        // RCODE 3 is NXDOMAIN, used for types that get no answer record.
        kepala[3] = ((if (rdata == null) 3 else 0) or 0x80).toByte()          // RA + NOERROR|NXDOMAIN
        // Only the first question is copied, so the count is 1 whatever the request said.
        put16(kepala, 4, 1); put16(kepala, 6, if (rdata == null) 0 else 1)    // qd, an
        put16(kepala, 8, 0); put16(kepala, 10, 0)            // ns, ar
        val jw = ByteArrayOutputStream()
        jw.write(kepala)
        jw.write(q.dns, 12, q.akhirPertanyaan - 12)          // pertanyaan disalin mentah dari permintaan
        if (rdata != null) {
            val rr = ByteArray(12)
            // Offset 12 holds the question name because the question is copied directly after the
            // 12-byte header.
            rr[0] = 0xC0.toByte(); rr[1] = 12                // petunjuk → nama pertanyaan
            // Class 1 is IN. TTL is 32 bits, with the upper half zero and the lower half
            // TTL_BLOKIR.
            put16(rr, 2, q.jenis); put16(rr, 4, 1); put16(rr, 6, 0)
            put16(rr, 8, TTL_BLOKIR); put16(rr, 10, rdata.size)
            jw.write(rr)
            jw.write(rdata)
        }
        return jw.toByteArray()
    }
}
