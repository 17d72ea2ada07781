package peluncur

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.sollanix.shield.MainActivity
import com.sollanix.shield.Pembaruan
import com.sollanix.shield.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tiruan.PelayanBerkas
import java.io.File
import java.time.LocalDate
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Starts the app in Robolectric as a device would (Aplikasi, WorkManager through its manifest
 * provider, MainActivity from its launcher intent) and prints what the main screen shows.
 * The stand-in server serves a feed, an ad list, a version file naming a newer version and
 * that version's APK; then "Perbarui sekarang" is pressed. Asserts nothing.
 * Run: mvn -q test -Dtest=Peluncur
 */
@RunWith(Pelari::class)
class Peluncur {
    @Test
    fun mulai() {
        siapkanLaman()
        val app = RuntimeEnvironment.getApplication()
        val buka = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val layar = Robolectric.buildActivity(MainActivity::class.java, buka).setup().get()
        tunggu()
        cetak("Layar utama", layar)
        layar.findViewById<Button>(R.id.perbarui).performClick()
        tunggu()
        cetak("Setelah \"Perbarui sekarang\"", layar)
        println("Sesi PackageInstaller: " + app.packageManager.packageInstaller.allSessions.size)
    }

    private fun tunggu() = repeat(40) {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun cetak(judul: String, layar: Activity) {
        println("===== $judul =====")
        fun telusuri(v: View) {
            if (v is Button) println("[ ${v.text} ]") else if (v is TextView) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) telusuri(v.getChildAt(i))
        }
        telusuri(layar.window.decorView.findViewById(android.R.id.content))
    }

    companion object {
        fun tulis(jalur: String, isi: ByteArray) =
            File(PelayanBerkas.mulai(), jalur).apply { parentFile.mkdirs(); writeBytes(isi) }

        fun gz(teks: String): ByteArray =
            java.io.ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(teks.toByteArray()) } }.toByteArray()

        /** Feed, ad list (the bundled one and a name more), version file and the newer version's APK on the stand-in server. */
        fun siapkanLaman() {
            val contoh = File(System.getProperty("shield.contoh"))
            val sidik = Pembaruan.sha256(contoh)
            tulis("feed/android.txt.gz", gz("# Feed malware Android ${LocalDate.now()}\n$sidik\tContoh.SMS\n"))
            val bawaan = GZIPInputStream(RuntimeEnvironment.getApplication().assets.open("iklan.feed")).reader().readText()
            tulis("feed/iklan.txt.gz", gz(bawaan.replace(Regex("\\d{4}-\\d{2}-\\d{2}"), "${LocalDate.now()}") + "ads.example.com\n"))
            val apk = tulis("unduh/app-10.apk", File(System.getProperty("shield.apk")).readBytes())
            val sidikApk = Pembaruan.sha256(apk)
            tulis("unduh/versi-android.json",
                """{"kode":10,"nama":"1.5.3","url":"/unduh/app-10.apk","sha256":"$sidikApk"}""".toByteArray())
        }
    }
}
