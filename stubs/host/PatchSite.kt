// Stand-in for the project's patch website: a small HTTPS file server on port 443 of this machine
// that serves a folder under the path of WebsiteTransport.DOWNLOAD_ROOT. The build makes its
// certificate (target/site.p12), a trust store that holds it (target/trust.p12) and a hosts file
// that points the root's name at 127.0.0.1 (target/hosts); the test and start runs are set to use
// those.
package stubs

import com.seltelio.patcher.WebsiteTransport
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class PatchSite(private val folder: File) : AutoCloseable {
    /** The paths asked for, in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext(WebsiteTransport.DOWNLOAD_ROOT.path) { exchange ->
            exchange.use {
                val path = it.requestURI.path.removePrefix(WebsiteTransport.DOWNLOAD_ROOT.path)
                requests += path
                val file = File(folder, path)
                if (it.requestMethod != "GET" || !file.isFile ||
                    !file.canonicalPath.startsWith(folder.canonicalPath + File.separator)
                ) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    it.sendResponseHeaders(200, file.length())
                    file.inputStream().use { input -> input.copyTo(it.responseBody) }
                }
            }
        }
        start()
    }

    override fun close() = server.stop(0)

    private fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12").apply {
            File("target/site.p12").inputStream().use { load(it, PASSWORD) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    private companion object {
        val PASSWORD = "changeit".toCharArray()
    }
}
