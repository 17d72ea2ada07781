package com.sollanix.shield

import org.json.JSONObject
import java.io.File

/** Berkas versi di server pembaruan dan sidik APK unduhan. */
object Pembaruan {
    /** {"kode", "nama", "url", "sha256"}; null bila rusak atau ada yang kurang. */
    fun urai(teks: String): InfoVersi? = runCatching {
        val o = JSONObject(teks)
        InfoVersi(o.getInt("kode"), o.getString("nama"), o.getString("url"), o.getString("sha256"))
    }.getOrNull()

    fun lebihBaru(info: InfoVersi, kode: Int) = info.kode > kode

    fun sha256(f: File): String = f.inputStream().use { Pemeriksa.sha256(it) }
}
