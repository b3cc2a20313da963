/*
 * Checks that SignedChannel.decodePackChannel accepts an envelope signed with the test key and
 * maps it to a release and an archive. Every broken envelope, and every channel with one bad
 * field, must throw SecurityException. A further test shows that WebsiteTransport.resolve keeps
 * each path under the download root.
 */
package com.seltelio.patcher

import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ChannelRulesTest {
    /**
     * A valid channel; each refusal below changes exactly one part of a fresh copy.
     */
    private fun channel() = JSONObject()
        .put("schemaVersion", 1)
        .put("client", "HMT")
        .put("releaseVersion", "1.2.3")
        .put("archive", JSONObject().put("path", "android/hmt/v1.2.3/SelteLioPatches-v1.2.3.zip").put("size", 10).put("sha256", "ab".repeat(32)))

    private fun decode(envelope: ByteArray) = SignedChannel.decodePackChannel(envelope, "HMT", Packs.keys.public)

    @Test
    fun signedChannelIsDecoded() {
        val decoded = decode(Packs.envelope(channel()))
        assertEquals("1.2.3", decoded.releaseVersion)
        // The archive's hash comes back in upper case from lower-case input.
        assertEquals("AB".repeat(32), decoded.archive.sha256)
    }

    @Test
    fun envelopeRefusals() {
        val payload = channel().toString().toByteArray()
        val good = JSONObject(String(Packs.envelope(channel())))
        val other = java.security.KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        // Refused in order: empty, one byte over the size cap, not JSON, wrong schema, payload not
        // Base64, empty payload, no signature, malformed signature, signed by another key, and a
        // payload with one extra byte that the signature does not cover.
        val refused = listOf(
            ByteArray(0),
            ByteArray(SignedChannel.MAXIMUM_ENVELOPE_BYTES + 1) { ' '.code.toByte() },
            "not json".toByteArray(),
            JSONObject(good.toString()).put("schemaVersion", 2).toString().toByteArray(),
            JSONObject(good.toString()).put("payload", "%%%").toString().toByteArray(),
            JSONObject(good.toString()).put("payload", "").toString().toByteArray(),
            JSONObject(good.toString()).apply { remove("signature") }.toString().toByteArray(),
            JSONObject(good.toString()).put("signature", "AAAA").toString().toByteArray(),
            Packs.envelope(channel(), other),
            JSONObject(good.toString()).put("payload", Base64.getEncoder().encodeToString(payload + ' '.code.toByte())).toString().toByteArray(),
        )
        // Each envelope is decoded on its own, so one refusal cannot hide another.
        for (envelope in refused) {
            assertThrows(SecurityException::class.java) { decode(envelope) }
        }
    }

    @Test
    fun channelRefusals() {
        val refused = listOf<(JSONObject) -> Unit>(
            { it.put("schemaVersion", 2) },
            { it.put("client", "SEA") },
            { it.put("releaseVersion", "1.2") },
            { it.put("releaseVersion", "v1.2.3") },
            { it.getJSONObject("archive").put("path", "android/../x.zip") },
            { it.getJSONObject("archive").put("size", 0) },
            { it.getJSONObject("archive").put("sha256", "xyz") },
            { it.remove("archive") },
        )
        // Every change is applied to a new channel before it is signed, so only the signature
        // check on good bytes is passed and the field rules must refuse.
        for (change in refused) {
            assertThrows(SecurityException::class.java) { decode(Packs.envelope(channel().also(change))) }
        }
    }

    @Test
    fun resolveStaysInTheDownloadRoot() {
        assertEquals(
            "https://patch-site.example/downloads/android/hmt/channel.json",
            WebsiteTransport.resolve("android/hmt/channel.json").toString(),
        )
        // An empty path, an absolute path, a parent step, a doubled slash, a dot step, a
        // backslash, a drive prefix, a full URL, a query and a fragment must each be refused.
        for (path in listOf("", "/etc/passwd", "../x", "a//b", "./a", "a\\b", "C:a", "https://evil.example/x", "a?x=1", "a#top")) {
            assertThrows(path, SecurityException::class.java) { WebsiteTransport.resolve(path) }
        }
    }
}
