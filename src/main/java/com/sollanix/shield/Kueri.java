/*
 * Immutable record of one DNS query parsed from an IP packet. It holds the raw packet, whether it
 * is IPv6, the IP header length, the DNS bytes, the queried name and type, and the end position of
 * the question section. The constructor stores the array references as given without copying, so
 * they stay shared with the caller. getId is the only value derived rather than stored.
 */
package com.sollanix.shield;

/** Kueri DNS hasil parse satu paket IP. */
public final class Kueri {
    private final byte[] paket;
    private final boolean v6;
    private final int ipLen;
    private final byte[] dns;     // mulai header DNS
    private final String nama;
    private final int jenis;
    private final int akhirPertanyaan;

    public Kueri(final byte[] paket, final boolean v6, final int ipLen, final byte[] dns,
                 final String nama, final int jenis, final int akhirPertanyaan) {
        this.paket = paket;
        this.v6 = v6;
        this.ipLen = ipLen;
        this.dns = dns;
        this.nama = nama;
        this.jenis = jenis;
        this.akhirPertanyaan = akhirPertanyaan;
    }

    public final byte[] getPaket() {
        return paket;
    }

    public final boolean getV6() {
        return v6;
    }

    public final int getIpLen() {
        return ipLen;
    }

    public final byte[] getDns() {
        return dns;
    }

    public final String getNama() {
        return nama;
    }

    public final int getJenis() {
        return jenis;
    }

    public final int getAkhirPertanyaan() {
        return akhirPertanyaan;
    }

    /** ID DNS (bytes 0-1 pada header DNS). */
    public final int getId() {
        return PaketDns.INSTANCE.u16(dns, 0);
    }
}
