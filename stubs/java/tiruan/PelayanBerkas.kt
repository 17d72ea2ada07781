/*
 * STAND-IN for the feed and update servers (https://feeds.example, https://pembaruan.example),
 * which can't be had here. A small HTTPS static-file server on 127.0.0.1:443 serving one folder
 * (system property shield.laman): a file by its path, with Content-Length and Last-Modified from
 * the file; 304 when If-Modified-Since is not older than the file; 404 for a missing file.
 * The two host names reach it through the JVM's hosts file (jdk.net.hosts.file) and its key
 * (system property shield.tls) is trusted through javax.net.ssl.trustStore; the build makes both.
 */
package tiruan

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object PelayanBerkas {
    private const val SANDI = "rahasia"
    private var pelayan: HttpsServer? = null

    /** The served folder; the server is started once (a server of an earlier sandbox serves the same folder). */
    val folder: File get() = File(System.getProperty("shield.laman")).apply { mkdirs() }

    @Synchronized
    fun mulai(): File {
        if (pelayan != null) return folder
        val kunci = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("shield.tls")).inputStream().use { load(it, SANDI.toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(kunci, SANDI.toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        } catch (_: BindException) {
            return folder
        }
        s.httpsConfigurator = HttpsConfigurator(tls)
        s.createContext("/") { layani(it) }
        s.start()
        pelayan = s
        return folder
    }

    private fun layani(ex: HttpExchange) = ex.use {
        val f = File(folder, ex.requestURI.path)
        if (!f.isFile) return@use ex.sendResponseHeaders(404, -1)
        val diubah = f.lastModified() / 1000 * 1000
        ex.responseHeaders.add("Last-Modified",
            DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(diubah).atZone(ZoneOffset.UTC)))
        val sejak = ex.requestHeaders.getFirst("If-Modified-Since")?.let {
            runCatching { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrNull()
        }
        if (sejak != null && sejak >= diubah) return@use ex.sendResponseHeaders(304, -1)
        val isi = f.readBytes()
        ex.sendResponseHeaders(200, isi.size.toLong())
        ex.responseBody.write(isi)
    }
}
