/*
 * Verifies release material against one built-in elliptic-curve public key: it parses a PEM key,
 * checks Base64 SHA256withECDSA signatures over raw bytes, and computes and compares uppercase hex
 * SHA-256 digests. Each failure, from bad encoding to a wrong key type, a failed signature or a
 * digest mismatch, surfaces as a SecurityException, so callers handle a single exception type.
 */
package com.seltelio.patcher

import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object ReleaseSecurity {
    /**
     * Parsed on first access and then reused; if parsing throws, the exception leaves this
     * initializer and the next access tries again.
     */
    val releaseKey: PublicKey by lazy {
        parsePublicKey(
            "-----BEGIN PUBLIC KEY-----\n" +
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE5F6en9ai2fTLOwtTwFm18xA1NJ0R\n" +
                "UO/67AIC94RPn9xH0B/jy9t8fYKrHY0R4UqcljyPR61erAvdjG2Av33Nhg==\n" +
                "-----END PUBLIC KEY-----",
        )
    }

    fun parsePublicKey(pem: String): PublicKey {
        if (pem.contains("UNCONFIGURED")) {
            throw SecurityException("This build does not contain a configured release key.")
        }
        // Drops the BEGIN/END armor and blank lines and joins the rest, so the Base64 body may be
        // split across any number of lines.
        val body = pem.lineSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() && !it.startsWith("-----") }
            .joinToString("")
        val encoded = try {
            Base64.getDecoder().decode(body)
        } catch (error: IllegalArgumentException) {
            throw SecurityException("The release key is malformed.", error)
        }
        return KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(encoded))
            .also { key ->
                if (key.algorithm != "EC") throw SecurityException("The release key is not an EC key.")
            }
    }

    fun verifySignature(
        data: ByteArray,
        base64Signature: String,
        key: PublicKey = releaseKey,
    ) {
        val signature = try {
            Base64.getDecoder().decode(base64Signature.trim())
        } catch (error: IllegalArgumentException) {
            throw SecurityException("Release signature is malformed.", error)
        }
        // A SignatureException, such as one from a badly encoded signature, is treated like a
        // mismatch, so both end in the same failure; the method returns normally only when verify
        // is true.
        val valid = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(data)
                verify(signature)
            }
        } catch (_: SignatureException) {
            false
        }
        if (!valid) throw SecurityException("Release signature verification failed.")
    }

    fun sha256Hex(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /**
     * Streams the file in 128 KiB chunks so large files are hashed without loading them whole;
     * read returns -1 at end of stream.
     */
    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return hex(digest.digest())
    }

    /**
     * Accepts hex in any case with surrounding whitespace and returns it uppercase to match hex();
     * 64 digits in lowercase pass, while 63 digits or a 'g' throw.
     */
    fun normalizeSha256(value: String): String {
        val normalized = value.trim().uppercase()
        if (normalized.length != 64 || normalized.any { it !in '0'..'9' && it !in 'A'..'F' }) {
            throw SecurityException("A release contains an invalid SHA-256 value.")
        }
        return normalized
    }

    fun verifyHash(bytes: ByteArray, expected: String, label: String) {
        if (sha256Hex(bytes) != normalizeSha256(expected)) {
            throw SecurityException("$label failed SHA-256 verification.")
        }
    }

    /**
     * Two uppercase digits per byte, so a 32-byte digest gives the 64 characters normalizeSha256
     * requires; a byte of -1 prints as FF.
     */
    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02X".format(it) }
}
