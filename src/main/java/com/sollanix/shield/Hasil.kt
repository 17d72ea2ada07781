/*
 * Bundles a Tingkat, a list of alasan strings and an optional keluargaMalware.
 */
package com.sollanix.shield

data class Hasil(val tingkat: Tingkat, val alasan: List<String>, val keluargaMalware: String? = null)
