/*
 * Downloads update metadata and files over HTTPS from one fixed download root, with size limits.
 * Each download first goes through resolve, which rejects any path that lands outside the root;
 * then open, which requires an HttpsURLConnection with redirects and caches off; then check, which
 * demands status 200. downloadBytes buffers a response in memory up to a byte cap. downloadFile
 * streams to disk and requires exactly the size the caller passes in, reporting progress as it
 * goes. Limit violations raise SecurityException, and each opened connection is disconnected in a
 * finally block.
 */
package com.seltelio.patcher

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object WebsiteTransport {
    /**
     * Base URI for every relative path; resolve compares scheme, host and path prefix against it.
     */
    val DOWNLOAD_ROOT: URI = URI("https://patch-site.example/downloads/")

    // Only HTTPS URLs on the default port inside the download root, without user info, query or fragment.
    fun resolve(relativePath: String): URL {
        // The relative path is screened first, but the checks below still run on the resolved
        // result.
        SignedChannel.requireSafeRelativePath(relativePath)
        // URI.resolve normalizes dot segments, so "../x" resolves to "/x", which then fails the
        // startsWith test below.
        val resolved = DOWNLOAD_ROOT.resolve(relativePath)
        // The port is -1 when the URI omits it, so -1 and 443 both count as the default HTTPS
        // port.
        val port = resolved.port
        if (resolved.scheme != "https" ||
            (port != -1 && port != 443) ||
            !resolved.host.equals(DOWNLOAD_ROOT.host, ignoreCase = true) ||
            !resolved.rawPath.startsWith(DOWNLOAD_ROOT.rawPath) ||
            resolved.rawUserInfo != null ||
            resolved.rawQuery != null ||
            resolved.rawFragment != null
        ) throw SecurityException("The update URL is outside the trusted download root.")
        return resolved.toURL()
    }

    fun downloadBytes(relativePath: String, maximumBytes: Int, noCache: Boolean): ByteArray {
        // A timestamp query bypasses intermediate caches.
        val url = resolve(relativePath).let {
            // The millisecond timestamp makes each request URL distinct.
            if (noCache) URL("$it?t=${System.currentTimeMillis()}") else it
        }
        val connection = open(url)
        if (noCache) {
            connection.setRequestProperty("Cache-Control", "no-cache, no-store")
        }
        return try {
            check(connection)
            // contentLengthLong is -1 when the server sends no length; that passes this early
            // test, and the loop cap then enforces the limit.
            val length = connection.contentLengthLong
            if (length > maximumBytes) throw SecurityException("Downloaded metadata is too large.")
            connection.inputStream.use { input ->
                val stream = ByteArrayOutputStream()
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The check runs before writing, so the buffer never exceeds maximumBytes;
                    // e.g. with a cap of 100, 90 bytes held and a 20-byte read throws.
                    if (stream.size() + count > maximumBytes) throw SecurityException("Downloaded metadata is too large.")
                    stream.write(buffer, 0, count)
                }
                stream.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }

    fun downloadFile(
        relativePath: String,
        destination: File,
        expectedSize: Long,
        maximumBytes: Long,
        progress: (Long, Long) -> Unit,
    ) {
        // Zero, negative or over-cap sizes are rejected before any network call.
        if (expectedSize !in 1..maximumBytes) {
            throw SecurityException("The expected download size is invalid.")
        }
        val connection = open(resolve(relativePath))
        try {
            check(connection)
            val headerLength = connection.contentLengthLong
            // A missing length header (-1) is tolerated, and the byte count below enforces the
            // size instead.
            if (headerLength >= 0 && headerLength != expectedSize) {
                throw SecurityException("The download size does not match signed metadata.")
            }
            destination.delete()
            connection.inputStream.use { input ->
                FileOutputStream(destination).use { output ->
                    var written = 0L
                    val buffer = ByteArray(128 * 1024)
                    // Progress is reported once at zero before the first read, then after each
                    // chunk as (written, expectedSize).
                    progress(0L, expectedSize)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        written += count
                        // The excess chunk is never written, so the file holds at most
                        // expectedSize bytes.
                        if (written > expectedSize) {
                            throw SecurityException("The download exceeded its signed size.")
                        }
                        output.write(buffer, 0, count)
                        progress(written, expectedSize)
                    }
                    // Forces the written bytes to storage before the final length check.
                    output.fd.sync()
                    // Catches a stream that ended early; e.g. expectedSize 1000 with 800 bytes
                    // received throws here.
                    if (written != expectedSize) {
                        throw SecurityException("The download size does not match signed metadata.")
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun open(url: URL): HttpsURLConnection {
        val connection = url.openConnection() as? HttpsURLConnection
            ?: throw SecurityException("Only HTTPS downloads are allowed.")
        // Redirects are not followed, so a 3xx reply fails in check as a non-200 status.
        connection.instanceFollowRedirects = false
        // Both timeouts are in milliseconds, 90 seconds each.
        connection.connectTimeout = 90_000
        connection.readTimeout = 90_000
        connection.useCaches = false
        connection.setRequestProperty("User-Agent", "SelteLio-Android/0.1.9")
        return connection
    }

    private fun check(connection: HttpURLConnection) {
        val status = connection.responseCode
        // Any status other than 200, including 206 or a redirect, throws.
        if (status != HttpURLConnection.HTTP_OK) throw HttpStatusException(status)
    }
}
