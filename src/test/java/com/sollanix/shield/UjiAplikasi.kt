/*
 * Robolectric tests, run through Pelari, for the app's crash handler and for opening the main
 * screen from the launcher.
 */
package com.sollanix.shield

import android.Manifest
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import peluncur.Pelari
import java.io.File

@RunWith(Pelari::class)
class UjiAplikasi {
    private val awal = Thread.getDefaultUncaughtExceptionHandler()

    @Before fun mulai() = setelUlang()
    @After fun akhir() = Thread.setDefaultUncaughtExceptionHandler(awal)

    @Test
    fun galatDitulisLaluDiteruskan() {
        val diterima = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> diterima += e }
        // The recording handler is set first, so the handler the app installs in onCreate passes
        // each error on to it.
        ctx.onCreate()
        for (pesan in listOf("pertama", "kedua"))
            // join makes sure the handler has finished before the file is read; the file keeps
            // only the latest error.
            Thread({ throw IllegalStateException(pesan) }, "pekerja-uji").apply { start(); join() }
        val isi = File(ctx.filesDir, "galat-terakhir.txt").readText()
        assertTrue(isi.startsWith("Aplikasi Contoh 1.5.2 (9)\nAndroid "))
        assertTrue("Thread: pekerja-uji\n\njava.lang.IllegalStateException: kedua" in isi)
        assertFalse("pertama" in isi)
        assertEquals(listOf("pertama", "kedua"), diterima.map { it.message })
    }

    @Test
    fun layarUtamaDariPeluncur() {
        val lama = File(ctx.cacheDir, "pembaruan").apply { mkdirs() }.resolve("app-5.apk").apply { writeText("x") }
        Pembaru.pesan = "Pembaruan dibatalkan."
        val layar = buka()
        val status = teks(layar, R.id.status)
        assertTrue(status, status.startsWith("Feed malware 2026-12-01: 0 sidik\nBlokir iklan mati: 0 diblokir, 0 diteruskan"))
        assertTrue(status.endsWith("\nPembaruan dibatalkan."))
        // The older update APK is expected to be gone, removed by the cleanup thread started from
        // onCreate.
        assertFalse(lama.exists())
        // The unique work periksa is expected to be enqueued exactly once.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("periksa").get().size)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(layar).lastRequestedPermission.requestedPermissions[0])
    }
}
