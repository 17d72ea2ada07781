package com.sollanix.shield

/** Tingkat hasil penilaian, dari yang teraman. */
enum class Tingkat { AMAN, WASPADA, BAHAYA }
