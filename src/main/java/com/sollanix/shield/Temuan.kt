package com.sollanix.shield

import android.net.Uri

/** Temuan untuk satu aplikasi beserta hasilnya. */
data class Temuan(
    val info: InfoApp,
    val hasil: Hasil,
    val uri: Uri? = null,
)
