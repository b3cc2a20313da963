/*
 * Extracts a signed patch pack zip into a fresh directory, then checks the extracted tree against
 * its signed manifest. verifyArchive screens the archive file and unpacks only the allowed layout,
 * with a byte cap on each entry. It then hands off to verifyDirectory, which can also be called
 * alone on a tree that is already extracted. verifyDirectory checks the manifest signature before
 * parsing, then matches each patch file to a manifest asset by name, length and SHA-256.
 */
package com.seltelio.patcher

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.util.zip.ZipFile

/** Extracts and verifies the signed patch pack. Assets are individually
  * length- and SHA-256-bound by the signed manifest. */
object PackVerifier {
    const val MAX_ARCHIVE = 512L * 1024 * 1024
    private const val MAX_MANIFEST = 8 * 1024 * 1024
    private const val MAX_SIGNATURE = 64 * 1024

    fun verifyArchive(
        archive: File, expectedSha256: String?, expectedSize: Long?, destination: File,
        client: GameClient, releaseVersion: String?, installerVersion: String,
        key: PublicKey = ReleaseSecurity.releaseKey,
    ): VerifiedPack {
        // The optional size and hash pins are checked against the whole archive file before
        // anything is extracted, and a null pin skips its check.
        if (expectedSize != null && archive.length() != expectedSize) throw SecurityException("The patch pack has the wrong size.")
        if (expectedSha256 != null && ReleaseSecurity.sha256Hex(archive) != ReleaseSecurity.normalizeSha256(expectedSha256))
            throw SecurityException("The patch pack failed SHA-256 verification.")
        if (archive.length() > MAX_ARCHIVE) throw SecurityException("The patch pack is too large.")
        // Wiping the destination first means that only this archive's entries exist there, which
        // the repeated-entry check below relies on.
        if (destination.exists()) destination.deleteRecursively()
        check(destination.mkdirs()) { "cannot create ${destination.path}" }
        ZipFile(archive).use { zip ->
            for (entry in zip.entries()) {
                val name = entry.name
                if (entry.isDirectory) {
                    if (name != "patches/") throw SecurityException("The patch pack has an invalid directory layout.")
                    continue
                }
                val allowed = name == "manifest.json" || name == "manifest.sig" ||
                    (name.startsWith("patches/") && name.count { it == '/' } == 1 && name.length > "patches/".length)
                if (!allowed) throw SecurityException("The patch pack contains an unexpected entry: $name")
                SignedChannel.requireSafeRelativePath(name)
                val output = File(destination, name)
                // The added separator stops a sibling directory whose name merely starts with the
                // destination's name from passing the prefix test.
                if (!output.canonicalPath.startsWith(destination.canonicalPath + File.separator)) throw SecurityException("unsafe pack entry")
                output.parentFile!!.mkdirs()
                // Because the destination started empty, an existing file means this name already
                // appeared earlier in the zip.
                if (output.exists()) throw SecurityException("The patch pack repeats an entry: $name")
                val limit = when (name) { "manifest.json" -> MAX_MANIFEST.toLong(); "manifest.sig" -> MAX_SIGNATURE.toLong(); else -> MAX_ARCHIVE }
                var total = 0L
                zip.getInputStream(entry).use { input -> output.outputStream().use { out ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break
                        // Bytes are counted as they are decompressed, so the cap holds whatever
                        // size the entry header claims.
                        total += read; if (total > limit) throw SecurityException("A patch-pack entry is too large: $name")
                        out.write(buffer, 0, read)
                    }
                } }
            }
        }
        return verifyDirectory(destination, client, releaseVersion, installerVersion, key)
    }

    @Throws(AppTooOldException::class, IOException::class, NoSuchAlgorithmException::class)
    fun verifyDirectory(
        root: File, client: GameClient, releaseVersion: String?, installerVersion: String,
        key: PublicKey = ReleaseSecurity.releaseKey,
    ): VerifiedPack {
        val entries = root.listFiles()?.map { it.name }?.toSet() ?: throw SecurityException("The patch pack is missing.")
        // The root must hold exactly these three names, so any extra or missing item fails.
        if (entries != setOf("manifest.json", "manifest.sig", "patches")) throw SecurityException("The patch pack has invalid root contents.")
        val json = File(root, "manifest.json").readBytes()
        val sig = File(root, "manifest.sig").readBytes().toString(Charsets.US_ASCII)
        // The signature covers the raw manifest bytes and is checked before any parsing.
        ReleaseSecurity.verifySignature(json, sig, key)
        val manifest = ReleaseManifestParser.parse(json, client, installerVersion)
        if (releaseVersion != null && manifest.releaseVersion != releaseVersion) throw SecurityException("The signed manifest does not match its patch channel.")
        val expected = manifest.assets.associateBy { it.name }
        val assets = File(root, "patches").listFiles() ?: throw SecurityException("The patch pack has no patches folder.")
        if (assets.any { it.isDirectory }) throw SecurityException("The patch directory contains nested directories.")
        // Equal counts, together with every file name being found in the map, give a one-to-one
        // match between files and assets.
        if (assets.size != expected.size) throw SecurityException("The patch pack does not contain the expected assets.")
        for (asset in assets) {
            val metadata = expected[asset.name] ?: throw SecurityException("The patch pack contains an unknown asset: ${asset.name}")
            if (asset.length() != metadata.size || ReleaseSecurity.sha256Hex(asset) != metadata.sha256)
                throw SecurityException("Patch asset ${asset.name} failed verification.")
        }
        return VerifiedPack(root, manifest)
    }
}
