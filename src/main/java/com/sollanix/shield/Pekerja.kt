/*
 * Runs as hourly periodic background work. Each run refreshes Feed, refreshes DaftarIklan when ad
 * blocking is on, and checks for a new version, each only if its last check was over 20 hours ago.
 * It then scans and reports findings through Kabar.
 */
package com.sollanix.shield

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class Pekerja(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        val s = Simpanan(applicationContext)
        // 20 × 60 × 60 × 1000 = 72,000,000 ms.
        val lama = 20L * 60 * 60 * 1000                        // 20 jam
        // feed diperbarui dulu agar pemindaian berikutnya memakai data terbaru; kegagalan diabaikan
        if (System.currentTimeMillis() - s.feedDicek > lama) runCatching { Feed.perbarui(applicationContext) }
        // daftar iklan hanya bila pemblokiran iklan aktif
        if (s.iklanAktif && System.currentTimeMillis() - s.iklanDicek > lama)
            runCatching { DaftarIklan.perbarui(applicationContext) }
        // versi baru dikabarkan sekali per versi
        if (System.currentTimeMillis() - s.versiDicek > lama) {
            // Pembaru.cek sets versiDicek only after a 200 response, so a failed check is retried
            // on the next hourly run.
            runCatching { Pembaru.cek(applicationContext) }.getOrNull()?.let {
                if (it.kode != s.versiDikabari) { Kabar.versiBaru(applicationContext, it); s.versiDikabari = it.kode }
            }
        }
        val laporan = Pemindaian.jalankan(applicationContext)
        Kabar.temuanBaru(applicationContext, laporan)
        // Update failures were swallowed by runCatching, so only the scan or Kabar can throw out
        // of doWork.
        return Result.success()
    }

    companion object {
        fun jadwalkan(ctx: Context) {
            val b = PeriodicWorkRequestBuilder<Pekerja>(1, TimeUnit.HOURS).build()
            // KEEP leaves an existing "periksa" schedule untouched, so repeated calls don't
            // restart the period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "periksa", ExistingPeriodicWorkPolicy.KEEP, b)
        }
    }
}
