/*
 * Scan result; tingkat is the highest finding level, or AMAN when there are no findings.
 */
package com.sollanix.shield

data class Laporan(
    val app: List<Temuan>,
    val berkas: List<Temuan>,
    val jumlahApp: Int,
    val jumlahBerkas: Int,
) {
    val semua get() = app + berkas
    /** Tingkat tertinggi di antara semua temuan. */
    val tingkat: Tingkat get() = semua.maxOfOrNull { it.hasil.tingkat } ?: Tingkat.AMAN
}
