/*
 * Release record; Kabar.versiBaru puts only nama into its notification title.
 */
package com.sollanix.shield

data class InfoVersi(
    val kode: Int,
    val nama: String,
    val url: String,
    val sha256: String,
)
