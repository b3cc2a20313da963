/*
 * Checks PackVerifier.verifyArchive and ReleaseManifestParser.parse on releases built by Packs. A
 * good signed pack is parsed into its build, files, loader and feature. Packs signed by another
 * key, with changed, extra or escaping entries, or with a wrong expected digest throw
 * SecurityException. Single edits to a manifest show which release rules refuse it, and then the
 * check of the minimum installer version.
 */
package com.seltelio.patcher

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PackRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * One path is in a subfolder, so asset names turn '/' into '_' ("1.2.3-Catalog_a.bin.fwd").
     */
    private val files = mapOf(
        "Catalog/a.bin" to ("original a".toByteArray() to "patched a!".toByteArray()),
        "b.bin" to ("original b".toByteArray() to "patched bb".toByteArray()),
    )

    /**
     * Passes the archive's real digest and length, expects release 1.2.3 for HMT, and gives
     * installer version 0.1.9.
     */
    private fun verify(zip: File) = PackVerifier.verifyArchive(
        zip, ReleaseSecurity.sha256Hex(zip), zip.length(), File(tmp.root, "pack"), GameClient.HMT, "1.2.3", "0.1.9", Packs.keys.public,
    )

    @Test
    fun signedPackIsVerifiedAndParsed() {
        val assets = HashMap<String, ByteArray>()
        val zip = Packs.zip(Packs.release("1.2.3", files, assets = assets), assets, tmp.newFile())
        val pack = verify(zip)
        val build = pack.manifest.builds.single()
        assertEquals("1.2.3", pack.manifest.releaseVersion)
        // Build files follow the manifest order: Catalog/a.bin from the base module, then b.bin
        // from the loader.
        assertEquals(files.keys.toList(), build.files.map { it.path })
        assertEquals("loader", build.loaders.single().id)
        // featuresOf returns the modules that name the given loader, which here is only speed.
        assertEquals(listOf("speed"), build.featuresOf(build.loaders.single()).map { it.id })
        // asset resolves a manifest asset to its extracted file.
        assertTrue(pack.asset(build.files[0].forward).isFile)
    }

    @Test
    fun tamperedOrForeignPacksAreRefused() {
        val assets = HashMap<String, ByteArray>()
        val release = Packs.release("1.2.3", files, assets = assets)
        // A fresh P-256 pair whose public half is not the one passed to verify.
        val foreignKey = java.security.KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        assertThrows(SecurityException::class.java) { verify(Packs.zip(release, assets, tmp.newFile(), foreignKey)) }
        // Appending one zero byte to every asset makes each size and sha256 differ from the
        // manifest.
        val tampered = assets.mapValues { (_, bytes) -> bytes + 0 }
        assertThrows(SecurityException::class.java) { verify(Packs.zip(release, tampered, tmp.newFile())) }
        // An entry the manifest does not name.
        assertThrows(SecurityException::class.java) { verify(Packs.zip(release, assets + ("extra.bin" to byteArrayOf(1)), tmp.newFile())) }
        val zip = Packs.zip(release, assets, tmp.newFile())
        assertThrows(SecurityException::class.java) {
            PackVerifier.verifyArchive(zip, "00".repeat(32), zip.length(), File(tmp.root, "p"), GameClient.HMT, null, "0.1.9", Packs.keys.public)
        }
        val unexpected = tmp.newFile()
        // An archive with one entry whose name starts with "../" and no manifest.
        ZipOutputStream(unexpected.outputStream()).use { it.putNextEntry(ZipEntry("../evil")); it.closeEntry() }
        assertThrows(SecurityException::class.java) { verify(unexpected) }
    }

    private fun parse(change: (JSONObject) -> Unit): ReleaseManifest {
        val manifest = Packs.release("1.2.3", files)
        change(manifest)
        // Only the manifest bytes are parsed, with no signature, for HMT and installer version
        // 0.1.9.
        return ReleaseManifestParser.parse(manifest.toString().toByteArray(), GameClient.HMT, "0.1.9")
    }

    /**
     * Packs.release puts base at index 0, the hidden loader at 1 and the speed feature at 2.
     */
    private fun JSONObject.mod(index: Int) = getJSONArray("builds").getJSONObject(0).getJSONArray("modifications").getJSONObject(index)

    private fun JSONObject.file(mod: Int) = mod(mod).getJSONArray("files").getJSONObject(0)

    @Test
    fun manifestRulesRefuseBadReleases() {
        // Each case makes one edit to a fresh manifest, and its key is the assertion message. The
        // duplicate cases differ from existing names only in letter case, so a refusal shows that
        // targets and asset names are compared without regard to case. The huge size is one byte
        // over 512 MiB.
        val refused = mapOf<String, (JSONObject) -> Unit>(
            "another client" to { it.put("client", "SEA") },
            "foreign process" to { it.put("processNames", org.json.JSONArray().put("com.other")) },
            "no process" to { it.put("processNames", org.json.JSONArray()) },
            "feature without loader" to { it.mod(2).put("loader", "base") },
            "feature with files" to { it.mod(2).put("files", it.mod(0).getJSONArray("files")) },
            "loader not hidden" to { it.mod(1).put("hidden", false) },
            "two loaders" to { it.mod(0).put("hidden", true) },
            "loader without feature" to { it.getJSONArray("builds").getJSONObject(0).getJSONArray("modifications").remove(2) },
            "state file elsewhere" to { it.mod(1).put("statePath", "other.txt") },
            "duplicate target" to { it.file(1).put("path", "CATALOG/A.BIN") },
            "duplicate asset" to { it.file(1).getJSONObject("reverse").put("name", "1.2.3-Catalog_a.bin.FWD") },
            "empty asset" to { it.file(0).getJSONObject("forward").put("size", 0) },
            "huge asset" to { it.file(0).getJSONObject("forward").put("size", 512L * 1024 * 1024 + 1) },
            "unchanged file" to { it.file(0).put("patchedSha256", it.file(0).getString("originalSha256")) },
            "unsafe path" to { it.file(0).put("path", "../a.bin") },
            "bad version" to { it.put("releaseVersion", "1.2.3-beta") },
            "duplicate build" to { it.getJSONArray("builds").put(it.getJSONArray("builds").getJSONObject(0)) },
            "missing field" to { it.remove("builds") },
        )
        for ((case, change) in refused) {
            assertThrows(case, SecurityException::class.java) { parse(change) }
        }
        // A minimum above the installer's 0.1.9 throws AppTooOldException carrying that minimum; a
        // minimum equal to it is accepted.
        val tooOld = assertThrows(AppTooOldException::class.java) { parse { it.put("minimumInstallerVersion", "0.2.0") } }
        assertEquals("0.2.0", tooOld.minimumVersion)
        assertEquals("1.2.3", parse { it.put("minimumInstallerVersion", "0.1.9") }.releaseVersion)
    }
}
