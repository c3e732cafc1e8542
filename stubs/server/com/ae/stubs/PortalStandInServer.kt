// Stand-in for the servers that the app talks to (the config hosts, the domain-list host, the
// portal domains and DNS-over-HTTPS), played by one MockWebServer over TLS on loopback. Requests
// are told apart by their Host header; stubs/hosts maps the host names to 127.0.0.1. Its
// certificate authority is made at start and put into the JVM's trust store.
package com.ae.stubs

import android.os.Looper
import com.ae.portal.AeApplication
import com.ae.portal.service.DNSService
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.Protocol
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.robolectric.Shadows.shadowOf

class PortalStandInServer : Closeable {

    private val server = MockWebServer()

    /** Responses by "host/path" (path without the query). */
    val routes = ConcurrentHashMap<String, () -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val port: Int get() = server.port

    fun url(host: String, path: String = "/") = "https://$host:$port$path"

    fun route(host: String, path: String, response: () -> MockResponse) {
        routes["$host$path"] = response
    }

    fun start(): PortalStandInServer {
        server.protocols = listOf(Protocol.HTTP_1_1) // requests are told apart by their Host header
        server.useHttps(Trust.serverCertificates.sslSocketFactory(), false)
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val host = request.getHeader("Host")!!.substringBefore(':')
                val path = request.requestUrl!!.encodedPath
                return routes["$host$path"]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** The sample servers: config-a fails, config-b serves the config, portal-a answers first. */
    fun serveSample(): PortalStandInServer {
        val zip = sampleZip()
        route("config-a.test", "/vl6prod/appH5.json") { MockResponse().setResponseCode(503) }
        route("config-b.test", "/vl6prod/appH5.json") { json(sample("appH5.json")) }
        route("domains.test", "/vl6prod.json") { json(sample("vl6prod.json")) }
        for (host in listOf("www.portal-a.test", "www.portal-b.test", "www.portal-c.test")) {
            val delay = if (host == "www.portal-a.test") 0L else 300L
            route(host, "/") { MockResponse().setHeadersDelay(delay, TimeUnit.MILLISECONDS).setBody(sample("home.html")) }
            route(host, "/ec.cs") { MockResponse().setBody(checksum(zip)) }
            route(host, "/ec.zip") { MockResponse().setBody(Buffer().write(zip)) }
        }
        return this
    }

    /** Points the app's config and domain-list providers and the DoH setting at this server. */
    fun pointApp(app: AeApplication) {
        app.configUrlProvider.get().apply {
            urlList.clear()
            urlList.addAll(listOf(url("config-a.test"), url("config-b.test")))
            baseUrl = url("config-a.test", "/vl6prod/")
        }
        app.dwjtUrlProvider.get().apply {
            urlList.clear()
            urlList.add(url("domains.test"))
            baseUrl = url("domains.test")
        }
        DNSService.dohUrl = url("dns.test")
    }

    fun sample(name: String) = File(SAMPLES, name).readText().replace("\${port}", port.toString())

    override fun close() = server.shutdown()

    private object Trust {
        /** One authority for the whole run: clients made once keep trusting every server. */
        val serverCertificates: HandshakeCertificates by lazy {
            val root = HeldCertificate.Builder().certificateAuthority(0).build()
            val cert = HeldCertificate.Builder().signedBy(root).apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
            trust(root)
            HandshakeCertificates.Builder().heldCertificate(cert, root.certificate).build()
        }

        fun trust(root: HeldCertificate) {
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("stand-in", root.certificate)
            }
            val file = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, PASSWORD) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }

    companion object {
        val HOSTS = listOf(
            "config-a.test", "config-b.test", "domains.test", "dns.test",
            "www.portal-a.test", "www.portal-b.test", "www.portal-c.test",
        )
        val SAMPLES = File(System.getProperty("user.dir"), "stubs/sample")
        private val PASSWORD = "stand-in".toCharArray()

        fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

        fun checksum(bytes: ByteArray) =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

        /** ec.zip of the sample: the home page's stylesheet and script. */
        fun sampleZip(vararg extra: Pair<String, String>): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                (listOf("static/app.css" to "h1 { color: #0d47a1; }", "static/app.js" to "console.log('local copy');") + extra)
                    .forEach { (name, text) ->
                        zip.putNextEntry(ZipEntry(name).apply { time = 0L }) // the same bytes, and checksum, each time
                        zip.write(text.toByteArray())
                        zip.closeEntry()
                    }
            }
            return out.toByteArray()
        }

        /** Runs the main looper until value gives non-null, for at most timeoutMillis. */
        fun <T> idleUntil(timeoutMillis: Long = 15_000, value: () -> T?): T {
            val end = System.currentTimeMillis() + timeoutMillis
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                value()?.let { return it }
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
        }
    }
}
