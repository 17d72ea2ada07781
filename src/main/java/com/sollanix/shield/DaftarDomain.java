/*
 * Holds a domain blocklist as two sorted string arrays, plus a date label read from the source.
 * One array holds names that match exactly; the other holds parent domains that cover themselves
 * and every subdomain. Companion.dariGzip builds it by gunzipping a byte array, reading it line by
 * line and sorting both arrays. diblokir then looks names up by binary search, walking from the
 * full name up through each shorter suffix, and an allow-set hit at any level overrides a block.
 */
package com.sollanix.shield;

import lines.LineSequence;

import sequences.SequenceIterable;

import kotlin.text.Charsets;
import text.StringExtensions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import kotlin.io.CloseableKt;

/**
 * Daftar domain terblokir, disortir untuk pencarian biner.
 */
public final class DaftarDomain {
    public static final Companion Companion = new Companion();

    /**
     * Must stay in natural String order, because diblokir searches it with Arrays.binarySearch and
     * no comparator.
     */
    private final String[] persis; // domain yang sama persis, disortir
    private final String[] induk;  // domain yang dicakup (*.x → x), disortir
    private final String tanggal;

    /**
     * Shared empty list: no name is ever blocked, getJumlah is 0 and the date is "?".
     */
    private static final DaftarDomain KOSONG =
            new DaftarDomain(new String[0], new String[0], "?");

    public DaftarDomain(final String[] persis, final String[] induk, final String tanggal) {
        this.persis = persis;
        this.induk = induk;
        this.tanggal = tanggal;
    }

    public final String getTanggal() {
        return tanggal;
    }

    /**
     * Nama dinormalkan ke huruf kecil tanpa titik di akhir. Nama atau induknya yang ada
     * di daftar izin tidak pernah diblokir.
     */
    public final boolean diblokir(String nama, final Set<String> izin) {
        // Entries in izin only match when they are likewise lowercase and carry no trailing dot.
        nama = StringExtensions.trimEnd(nama.toLowerCase(Locale.ROOT), '.');
        // The exact list is checked only for the full name, never for its suffixes.
        boolean kena = Arrays.binarySearch(persis, 0, persis.length, nama) >= 0;
        // Trace for "Ads.Example.com.": it becomes "ads.example.com", and induk is searched for
        // "ads.example.com", then "example.com", then "com". With "example.com" in induk, kena
        // turns true, but the loop still checks "com" against izin. An empty name ends after one
        // pass.
        while (!izin.contains(nama)) {
            if (!kena && Arrays.binarySearch(induk, 0, induk.length, nama) >= 0) kena = true;
            final int titik = nama.indexOf('.', 0);
            // No dot left means the top label was just checked, so the block decision stands.
            if (titik < 0) return kena;
            nama = nama.substring(titik + 1);
        }
        return false;
    }

    public final int getJumlah() {
        return persis.length + induk.length;
    }

    public static final class Companion {
        private Companion() {}

        public final DaftarDomain getKOSONG() {
            return KOSONG;
        }

        /**
         * Membaca daftar dari data gzip: satu domain per baris, "*.x" mencakup x beserta
         * subdomainnya, baris yang memuat '#' dilewati dan tanggal YYYY-MM-DD di dalamnya diambil.
         */
        public final DaftarDomain dariGzip(final byte[] gz) throws IOException {
            // The capacities are only initial sizes, and the lists grow past them.
            final ArrayList<String> persis = new ArrayList<>(80_000);
            final ArrayList<String> induk = new ArrayList<>(60_000);
            String tanggal = "?";

            final BufferedReader bacaan =
                    new BufferedReader(
                            new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(gz)), Charsets.UTF_8), 8192);
            try {
                for (final Object item : new SequenceIterable(new LineSequence(0, bacaan))) {
                    // For example, "  *.Example.COM. " becomes "*.example.com", which stores
                    // "example.com" in induk.
                    String baris = StringExtensions.trimEnd(StringExtensions.trim((String) item).toString().toLowerCase(Locale.ROOT), '.');
                    // Any line containing '#' is dropped whole, even if a domain precedes the '#'.
                    // When several such lines hold a date, the last one read wins.
                    if (StringExtensions.contains(baris, "#")) {
                        final Matcher cocoktanggal =
                                Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(baris);
                        if (cocoktanggal.find()) tanggal = cocoktanggal.group();
                        continue;
                    }
                    if (baris.startsWith("*.")) {
                        // A bare "*." has nothing after the prefix and is skipped.
                        if (baris.length() > 2) induk.add(baris.substring(2));
                        continue;
                    }
                    if (baris.length() > 0) persis.add(baris);
                }
            } catch (final Throwable galat) {
                // closeFinally closes the reader without hiding the read error, which is then
                // rethrown.
                CloseableKt.closeFinally(bacaan, galat);
                throw galat;
            }
            bacaan.close();

            // Both arrays are sorted here, which diblokir's binary search relies on. Duplicate
            // lines are kept, so they still count toward getJumlah.
            final String[] persisArr = persis.toArray(new String[0]);
            Arrays.sort(persisArr);
            final String[] indukArr = induk.toArray(new String[0]);
            Arrays.sort(indukArr);
            return new DaftarDomain(persisArr, indukArr, tanggal);
        }
    }
}
