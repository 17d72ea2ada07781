package com.sollanix.shield

/** Menilai fakta satu app atau berkas APK terhadap feed malware. */
object Penilai {
    private val IZIN_SMS = setOf(
        "android.permission.READ_SMS", "android.permission.RECEIVE_SMS", "android.permission.SEND_SMS")

    /** [feed]: SHA-256 APK -> nama keluarga malware (boleh kosong). */
    fun nilai(info: InfoApp, feed: Map<String, String>): Hasil {
        val keluarga = info.sha256?.let { feed[it] }
        if (keluarga != null) {
            val alasan = if (keluarga.isEmpty()) "Sidik APK cocok dengan feed malware."
            else "Sidik APK cocok dengan feed malware: $keluarga."
            return Hasil(Tingkat.BAHAYA, listOf(alasan), keluarga.ifEmpty { null })
        }
        val alasan = buildList {
            if (info.aksesibilitas) add("Memakai layanan aksesibilitas: bisa membaca dan mengendalikan layar.")
            if (info.pembacaNotifikasi) add("Bisa membaca semua notifikasi, termasuk kode OTP.")
            if (info.adminPerangkat) add("Meminta hak admin perangkat: sulit dicopot.")
            if (info.ikonTersembunyi) add("Tidak punya ikon peluncur: tersembunyi dari layar utama.")
            if (info.izin.any { it in IZIN_SMS }) add("Meminta izin membaca atau mengirim SMS.")
        }
        // Berkas dari penyimpanan tidak punya pemasang, jadi ikut dinilai WASPADA.
        val tingkat = if (alasan.isNotEmpty() && info.pemasang != "com.android.vending") Tingkat.WASPADA else Tingkat.AMAN
        return Hasil(tingkat, alasan)
    }
}
