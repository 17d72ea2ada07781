package com.sollanix.shield

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

// Pengumpul fakta aplikasi terpasang untuk penilai. Tanpa jaringan: metadata paket serta hash APK asal,
// yang disimpan dalam simpanan lokal.
object Pemeriksa {

    // Muat yang perlu saja: izin, serta servis dan penerima untuk indikator aksesibilitas/pentadbir/pendengar.
    private const val FLAG_DASAR = PackageManager.GET_PERMISSIONS
    private const val FLAG_KOMPONEN = PackageManager.GET_RECEIVERS or PackageManager.GET_SERVICES

    fun periksaApp(ctx: Context): List<Temuan> {
        val pm = ctx.packageManager
        val feed = Feed.muat(ctx)
        val simpanan = Simpanan(ctx)
        val hasil = mutableListOf<Temuan>()

        for (asas in pakets(pm, FLAG_DASAR)) {
            val ai = asas.applicationInfo ?: continue
            // System apps and this app itself are never scored.
            if ((ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0) continue
            if (asas.packageName == ctx.packageName) continue

            // If the full lookup fails, the list entry is used instead; it has permissions but no
            // services or receivers, so the three component flags come out false.
            val pkgInfo = runCatching {
                paket(pm, asas.packageName, FLAG_DASAR or FLAG_KOMPONEN)
            }.getOrDefault(asas)

            // Cincang-dan-simpan hanya bila kemas kini terakhir berubah (metadata percuma, baca fail cuma apabila perlu).
            val hash = simpanan.hashApp(asas.packageName, asas.lastUpdateTime) {
                // Cincang sha256 berkas asas; kegagalan voidkan medan supaya paket lain tetap dinilai.
                runCatching { FileInputStream(File(ai.sourceDir)).use { sha256(it) } }.getOrNull()
            }
            val fakta = fakta(pm, pkgInfo, pemasang(pm, asas.packageName), hash, dariBerkas = false)
            hasil += Temuan(fakta, Penilai.nilai(fakta, feed))
        }
        return hasil
    }

    // Analisis APK yang dikongsi/dipilih sebagai berkas, tanpa memasangnya.
    fun periksaBerkas(ctx: Context, uri: Uri): Temuan? {
        val pm = ctx.packageManager
        // nanoTime keeps concurrent checks from sharing a temp file name.
        val tmp = File(ctx.cacheDir, "periksa-${System.nanoTime()}.apk")
        try {
            // The stream is hashed while it is copied to the temp file, so it is read once. A null
            // stream returns null, and finally still deletes the file.
            val hash = ctx.contentResolver.openInputStream(uri)?.use { masuk ->
                tmp.outputStream().use { luar -> sha256(masuk, luar) }
            } ?: return null
            val pi = paketBerkas(pm, tmp.path) ?: return null
            // PackageManager tidak mengisi sourceDir pada fail sementara; label/ikon bergantung padanya.
            pi.applicationInfo?.apply { sourceDir = tmp.path; publicSourceDir = tmp.path }
            val fakta = fakta(pm, pi, pemasang = null, hash = hash, dariBerkas = true)
            return Temuan(fakta, Penilai.nilai(fakta, Feed.muat(ctx)), uri)
        } catch (_: Exception) {
            // Any error, whether parsing, IO or permission, yields null instead of a partial
            // result.
            return null
        } finally {
            tmp.delete()
        }
    }

    // Bina fakta dari objek PackageInfo (terpasang atau arkib) dengan komponennya bila dimuatkan.
    private fun fakta(pm: PackageManager, p: PackageInfo, pemasang: String?, hash: String?, dariBerkas: Boolean): InfoApp {
        // Arrays not loaded are treated as empty, which makes each indicator false rather than
        // failing.
        val izin = p.requestedPermissions?.toSet() ?: emptySet()
        val servis = p.services ?: emptyArray()
        val penerima = p.receivers ?: emptyArray()
        val label = p.applicationInfo?.let {
            runCatching { pm.getApplicationLabel(it).toString() }.getOrNull()
        } ?: p.packageName
        return InfoApp(
            paket = p.packageName,
            nama = label,
            pemasang = pemasang,
            izin = izin,
            aksesibilitas = servis.any {
                it.permission == "android.permission.BIND_ACCESSIBILITY_SERVICE"
            },
            pembacaNotifikasi = servis.any {
                it.permission == "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE"
            },
            adminPerangkat = penerima.any {
                it.permission == "android.permission.BIND_DEVICE_ADMIN"
            },
            // Aplikasi berikon peluncur bukan lapisan tersembunyi; cuma yang tanpa LAUNCHER dan tanpa Leanback ditanda.
            ikonTersembunyi = !dariBerkas && pm.getLaunchIntentForPackage(p.packageName) == null &&
                pm.getLeanbackLaunchIntentForPackage(p.packageName) == null,
            sha256 = hash,
            dariBerkas = dariBerkas,
        )
    }

    // Beza API bagi muat paket, satu tempat sahaja.
    private fun paket(pm: PackageManager, name: String, flags: Int): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.getPackageInfo(name, PackageManager.PackageInfoFlags.of(flags.toLong()))
        else @Suppress("DEPRECATION") pm.getPackageInfo(name, flags)

    private fun paketBerkas(pm: PackageManager, path: String): PackageInfo? {
        val flags = FLAG_DASAR or FLAG_KOMPONEN
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(flags.toLong()))
        else @Suppress("DEPRECATION") pm.getPackageArchiveInfo(path, flags)
    }

    /**
     * The list query loads only FLAG_DASAR; components are fetched per package in periksaApp.
     */
    private fun pakets(pm: PackageManager, flags: Int): List<PackageInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(flags.toLong()))
        else @Suppress("DEPRECATION") pm.getInstalledPackages(flags)

    @Suppress("DEPRECATION")
    private fun pemasang(pm: PackageManager, name: String): String? = runCatching {
        // On API 30 and above the install source API is used. Any failure, such as the package
        // being removed mid-scan, gives a null installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) pm.getInstallSourceInfo(name).installingPackageName
        else pm.getInstallerPackageName(name)
    }.getOrNull()

    // Cincang sha256 sambil membaca (dan pilihan menulis) dalam blok 64 KB yang sama.
    fun sha256(masuk: InputStream, ke: OutputStream? = null): String {
        val dgst = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = masuk.read(buf)
            // read returns -1 only at end of stream; a zero-length read just loops.
            if (n < 0) break
            dgst.update(buf, 0, n)
            ke?.write(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, so the digest is always 64 characters; byte
        // -1 formats as "ff".
        return dgst.digest().joinToString("") { b -> "%02x".format(b) }
    }
}
