/*
 * Checks the update channel: a JSON envelope with schemaVersion 1 carries a Base64 payload and a
 * Base64 signature, and the payload is parsed only after ReleaseSecurity has verified it.
 * decodePackChannel then reads the signed JSON into a PackChannel after checking its client,
 * version, archive path, size and hash. Every rejection, JSON errors included, is thrown as a
 * SecurityException.
 */
package com.seltelio.patcher

import java.security.PublicKey
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

object SignedChannel {
    /**
     * The 128 KiB envelope and 64 KiB decoded payload limits are checked before any parsing or
     * signature work.
     */
    const val MAXIMUM_ENVELOPE_BYTES = 128 * 1024

    private const val MAXIMUM_PAYLOAD_BYTES = 64 * 1024

    private val VERSION = Regex("""^[0-9]+\.[0-9]+\.[0-9]+$""")

    fun decodeAndVerify(
        envelopeBytes: ByteArray,
        key: PublicKey = ReleaseSecurity.releaseKey,
    ): JSONObject {
        if (envelopeBytes.isEmpty() || envelopeBytes.size > MAXIMUM_ENVELOPE_BYTES) {
            throw SecurityException("The update channel has an invalid size.")
        }
        val envelope = parse(envelopeBytes, "update channel")
        if (envelope.optInt("schemaVersion", -1) != 1) {
            throw SecurityException("The update channel envelope is unsupported.")
        }
        val payload = try {
            // Catches Exception so that a missing field (JSONException) and bad Base64
            // (IllegalArgumentException) both end as the same malformed-payload error.
            Base64.getDecoder().decode(envelope.getString("payload"))
        } catch (error: Exception) {
            throw SecurityException("The update channel payload is malformed.", error)
        }
        if (payload.isEmpty() || payload.size > MAXIMUM_PAYLOAD_BYTES) {
            throw SecurityException("The update channel payload has an invalid size.")
        }
        val signature = try {
            envelope.getString("signature")
        } catch (error: JSONException) {
            throw SecurityException("The update channel has no signature.", error)
        }
        // Throws on a mismatch, so unsigned or altered payload bytes never reach the JSON parser.
        ReleaseSecurity.verifySignature(payload, signature, key)
        return parse(payload, "signed update channel")
    }

    fun decodePackChannel(
        envelopeBytes: ByteArray,
        expectedClient: String,
        key: PublicKey = ReleaseSecurity.releaseKey,
    ): PackChannel {
        val document = decodeAndVerify(envelopeBytes, key)
        try {
            // The signed payload's own schemaVersion, separate from the envelope's.
            if (document.getInt("schemaVersion") != 1) {
                throw SecurityException("The patch channel schema is unsupported.")
            }
            val client = document.getString("client")
            if (client != expectedClient) {
                throw SecurityException(
                    "The patch channel is for $client, not $expectedClient.",
                )
            }
            val version = document.getString("releaseVersion")
            // Needs exactly three dot-separated digit groups: 1.2.10 passes, while 1.2 or
            // 1.2.3-beta fails.
            if (!version.matches(VERSION)) {
                throw SecurityException("The patch channel has an invalid version.")
            }
            val artifact = document.getJSONObject("archive")
            val path = artifact.getString("path")
            requireSafeRelativePath(path)
            val size = artifact.getLong("size")
            if (size <= 0L) {
                throw SecurityException("The patch channel archive has an invalid size.")
            }
            val sha256 = ReleaseSecurity.normalizeSha256(artifact.getString("sha256"))
            return PackChannel(
                client = client,
                releaseVersion = version,
                archive = ChannelArchive(path = path, sha256 = sha256, size = size),
            )
        } catch (error: JSONException) {
            // The get calls throw JSONException for missing or mistyped fields, and every such
            // error is rewrapped here.
            throw SecurityException("The signed patch channel is incomplete.", error)
        }
    }

    /**
     * Accepts only relative paths made of non-empty '/'-separated segments: patches/a.zip passes,
     * while /x, a//b, ./a, a/../b, C:x and a\b all throw.
     */
    fun requireSafeRelativePath(path: String) {
        val parts = path.split('/')
        if (
            path.isEmpty() ||
            path.startsWith("/") ||
            path.contains('\\') ||
            path.contains(':') ||
            parts.any { it.isEmpty() || it == "." || it == ".." }
        ) {
            throw SecurityException("The update channel contains an unsafe path.")
        }
    }

    private fun parse(bytes: ByteArray, label: String): JSONObject {
        return try {
            // The bytes must decode to a top-level JSON object; an array or a bare value throws
            // JSONException, which is reported as invalid JSON.
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (error: JSONException) {
            throw SecurityException("The $label is not valid JSON.", error)
        }
    }
}
