/*
 * Immutable record for one scanned app; Kabar uses dariBerkas, which defaults to false, to word
 * alerts about APK files.
 */
package com.sollanix.shield

data class InfoApp(
    val paket: String,
    val nama: String,
    val pemasang: String?,
    val izin: Set<String>,
    val aksesibilitas: Boolean,
    val pembacaNotifikasi: Boolean,
    val adminPerangkat: Boolean,
    val ikonTersembunyi: Boolean,
    val sha256: String?,
    val dariBerkas: Boolean = false,
)
