/*
 * Shows two kinds of notification: alerts about scan findings and notices about a new version.
 * temuanBaru builds a "paket:sha256" key for each finding and compares the keys with the set kept
 * in Simpanan. It saves the current keys and alerts only on findings whose keys were not in that
 * set. Before building the alert it calls siapkan, so the "bahaya" channel exists on Android O and
 * later. versiBaru creates its own "pembaruan" channel and passes id 3 to Pengirim.kirim, while
 * the findings alert uses id 1.
 */
package com.sollanix.shield

import gaya.GayaTeksPanjang
import perizinan.Izin
import pemberitahuan.Pembangun
import pemberitahuan.Pengirim
import saluran.Saluran

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/**
 * Penampil notifikasi app.
 */
object Kabar {
    /**
     * Channel id given to Pembangun in temuanBaru; versiBaru uses "pembaruan" instead.
     */
    private const val SALURAN = "bahaya"

    /** Buat saluran notifikasi. Wajib sebelum notifikasi muncul. */
    fun siapkan(ctx: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Saluran.buatGrup()
            val saluranBahaya = Saluran.buatSaluranBahaya()
            Saluran.aturSaluranBahaya(saluranBahaya)
            
            // Creating a channel whose id already exists does not duplicate it, so siapkan can run
            // before every alert.
            ctx.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(saluranBahaya)
        }
    }

    /**
     * Notifikasi alert ke bar lagi HANYA untuk temuan yg BELUM pernah di-push
     * (hindari spam), dan catat semua ke set "sudah dikabari".
     *
     * @param paksaPush false → hanya catat, tanpa menampilkan notifikasi.
     */
    fun temuanBaru(ctx: Context, laporan: Laporan, paksaPush: Boolean = true) {
        val s = Simpanan(ctx)
        val dulu = s.sudahDikabari
        val semua = laporan.semua
        // A null sha256 becomes the text "null" in the key. Example: dulu={"a:x"}, findings a:x
        // and b:y give baru=[b:y].
        val baru = semua.filter { "${it.info.paket}:${it.info.sha256}" !in dulu }
        val sekarangKeys = semua.map { "${it.info.paket}:${it.info.sha256}" }.toSet()

        // Replaces the stored set instead of merging into it, so a finding that drops out and
        // later returns is alerted again.
        s.sudahDikabari = sekarangKeys

        if (baru.isEmpty()) return
        // Runs after the save, so paksaPush=false marks current findings as seen without showing
        // anything.
        if (!paksaPush) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Izin.cekNotifikasi(ctx) != PackageManager.PERMISSION_GRANTED) return // izin belum diberi

        siapkan(ctx)
        
        val intent = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every findings
        // alert; versiBaru uses 3.
        val piKlik = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Kabari alert paling parah (kalau ada yg BAHAYA, itu yg di-highlight).
        var teratas = baru.first()
        // baru is non-empty here, so first() cannot throw; the strict < keeps the earliest of
        // equally severe findings.
        for (i in 1 until baru.size) {
            if (teratas.hasil.tingkat < baru[i].hasil.tingkat) {
                teratas = baru[i]
            }
        }
        val berbahaya = teratas.hasil.tingkat == Tingkat.BAHAYA
        // Several new findings give only a count, e.g. 3 gives "3 temuan baru perlu kamu lihat"; a
        // single one is worded by dariBerkas and berbahaya.
        val judul = if (baru.size > 1) {
            "${baru.size} temuan baru perlu kamu lihat"
        } else if (teratas.info.dariBerkas) {
            if (berbahaya) "Berkas APK berbahaya: ${teratas.info.nama}" else "Berkas APK perlu dicek: ${teratas.info.nama}"
        } else {
            if (berbahaya) "App berbahaya: ${teratas.info.nama}" else "App perlu dicek: ${teratas.info.nama}"
        }
        
        // An empty reason list gives an empty body instead of failing.
        val alasanPertama = teratas.hasil.alasan.firstOrNull() ?: ""

        val pembangun = Pembangun(ctx, SALURAN)
        pembangun.notifikasi.icon = R.drawable.ic_notif
        pembangun.judul = Pembangun.batasiTeks(judul)
        pembangun.isi = Pembangun.batasiTeks(alasanPertama)
        val gaya = GayaTeksPanjang()
        // The expanded text lists every reason of the top finding, one per line.
        gaya.teks = Pembangun.batasiTeks(teratas.hasil.alasan.joinToString("\n"))
        pembangun.aturGaya(gaya)
        pembangun.prioritas = Notification.PRIORITY_HIGH
        pembangun.warna = if (berbahaya) 0xFFFF5252.toInt() else 0xFFFFC861.toInt()
        pembangun.intentKlik = piKlik
        pembangun.aturFlag(Notification.FLAG_AUTO_CANCEL)
        val n = pembangun.bangun()
            
        // Any failure while sending is swallowed; the keys were already saved, so these findings
        // are not retried.
        runCatching { Pengirim(ctx).kirim(1, n) }
    }

    /**
     * Kabari pengguna bahwa ada VERSI BARU tersedia.
     */
    fun versiBaru(ctx: Context, info: InfoVersi) {
        // The same permission gate as temuanBaru, but nothing is recorded, so a notice skipped
        // here can still appear on a later call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Izin.cekNotifikasi(ctx) != PackageManager.PERMISSION_GRANTED) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val m = ctx.getSystemService(NotificationManager::class.java)
            Saluran.buatGrup()
            val c = Saluran.buatSaluranPembaruan()
            Saluran.aturSaluranPembaruan(c)
            m.createNotificationChannel(c)
        }
        val intent = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pi = PendingIntent.getActivity(ctx, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val pembangun = Pembangun(ctx, "pembaruan")
        pembangun.notifikasi.icon = R.drawable.ic_notif
        pembangun.judul = Pembangun.batasiTeks("Perisai Contoh ${info.nama} tersedia")
        pembangun.isi = Pembangun.batasiTeks("Buka app lalu ketuk \"Perbarui sekarang\".")
        pembangun.intentKlik = pi
        pembangun.aturFlag(Notification.FLAG_AUTO_CANCEL)
        val n = pembangun.bangun()
        runCatching { Pengirim(ctx).kirim(3, n) }
    }
}
