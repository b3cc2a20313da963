/*
 * Builds the releases the tests use: manifests, patch assets, pack zips and channel files, all
 * signed with one EC key pair made when the object is first used. release and asset fill a map
 * that the caller owns, and zip then writes that map under patches/. publish combines release, zip
 * and channel on a site folder, and trustTestKey makes ReleaseSecurity accept that key.
 */
package com.seltelio.patcher

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** Test releases signed with a key the tests make; the release key's private half is not here. */
object Packs {
    /**
     * Generated once for the whole test JVM, so every test in the process signs with and trusts
     * the same pair.
     */
    val keys: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /**
     * Base64 of a SHA256withECDSA signature over data. manifest.sig and the envelope's signature
     * field both hold this form.
     */
    fun sign(data: ByteArray, key: KeyPair = keys): String = Base64.getEncoder().encodeToString(
        Signature.getInstance("SHA256withECDSA").run {
            initSign(key.private)
            update(data)
            sign()
        },
    )

    /**
     * The payload travels as Base64 of the exact bytes that were signed, so a verifier can check
     * the signature before parsing any JSON.
     */
    fun envelope(payload: JSONObject, key: KeyPair = keys): ByteArray {
        val bytes = payload.toString().toByteArray()
        return JSONObject()
            .put("schemaVersion", 1)
            .put("payload", Base64.getEncoder().encodeToString(bytes))
            .put("signature", sign(bytes, key))
            .toString().toByteArray()
    }

    /** The HPatch stand-in's delta from old to new. */
    fun delta(old: ByteArray, new: ByteArray): ByteArray = ByteArrayOutputStream().also { out ->
        DataOutputStream(out).writeLong(new.size.toLong())
        // The delta is an 8-byte big-endian length of new, then each new byte XOR the old byte at
        // the same index, or 0 past old's end. For example, old "ab" and new "abc" give length 3
        // and then 0, 0 and 'c'.
        out.write(ByteArray(new.size) { (new[it].toInt() xor (old.getOrNull(it)?.toInt() ?: 0)).toByte() })
    }.toByteArray()

    /**
     * Stores bytes under name in assets and returns the manifest descriptor with their sha256 and
     * size.
     */
    fun asset(name: String, bytes: ByteArray, assets: MutableMap<String, ByteArray>): JSONObject {
        assets[name] = bytes
        return JSONObject().put("name", name).put("sha256", ReleaseSecurity.sha256Hex(bytes)).put("size", bytes.size)
    }

    /**
     * A release whose one build patches each file from its first content to its second: the first
     * file through the base patch, the others through the hidden loader, which has one feature.
     */
    fun release(
        version: String,
        files: Map<String, Pair<ByteArray, ByteArray>>,
        client: GameClient = GameClient.HMT,
        assets: MutableMap<String, ByteArray> = HashMap(),
    ): JSONObject {
        // Every file gets a forward delta (original to patched) and a reverse delta (patched to
        // original). The names come from the version and the path, so "1.2.3" with "b.bin" gives
        // "1.2.3-b.bin.fwd" and "1.2.3-b.bin.rev".
        val patches = files.entries.map { (path, contents) ->
            val (original, patched) = contents
            val name = "$version-${path.replace('/', '_')}"
            JSONObject()
                .put("path", path)
                .put("originalSha256", ReleaseSecurity.sha256Hex(original))
                .put("originalSize", original.size)
                .put("patchedSha256", ReleaseSecurity.sha256Hex(patched))
                .put("patchedSize", patched.size)
                .put("forward", asset("$name.fwd", delta(original, patched), assets))
                .put("reverse", asset("$name.rev", delta(patched, original), assets))
        }
        // The first patch goes to base and the rest to the hidden loader, which names the state
        // file. With a single file the loader's files array is empty. speed names loader as its
        // loader and changes no files.
        val modifications = JSONArray()
            .put(JSONObject().put("id", "base").put("name", "Base").put("files", JSONArray(patches.take(1))))
            .put(
                JSONObject().put("id", "loader").put("name", "Loader").put("hidden", true)
                    .put("statePath", GameClients.STATE_FILE).put("files", JSONArray(patches.drop(1))),
            )
            .put(JSONObject().put("id", "speed").put("name", "Speed").put("loader", "loader").put("files", JSONArray()))
        // There is always one build, b1. processNames are the client's packages, and the minimum
        // installer version is 0.1.0.
        return JSONObject()
            .put("schemaVersion", 3)
            .put("client", client.id)
            .put("processNames", JSONArray(client.packages))
            .put("releaseVersion", version)
            .put("minimumInstallerVersion", "0.1.0")
            .put("builds", JSONArray().put(JSONObject().put("id", "b1").put("displayName", "Build 1").put("modifications", modifications)))
    }

    /** The pack zip of a release: its manifest, signature and patches. */
    fun zip(manifest: JSONObject, assets: Map<String, ByteArray>, target: File, key: KeyPair = keys): File {
        // The signature covers these exact bytes, which are also what manifest.json holds, so the
        // stored manifest and its signature match.
        val json = manifest.toString().toByteArray()
        // Any existing contents of target are replaced.
        ZipOutputStream(target.outputStream()).use { zip ->
            fun put(name: String, bytes: ByteArray) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
            put("manifest.json", json)
            put("manifest.sig", sign(json, key).toByteArray())
            assets.forEach { (name, bytes) -> put("patches/$name", bytes) }
        }
        return target
    }

    /** The channel.json of a client, naming an archive. */
    fun channel(site: File, version: String, path: String, size: Long, sha256: String, client: GameClient = GameClient.HMT) =
        File(site, "android/${client.id.lowercase()}/channel.json").apply { parentFile!!.mkdirs() }.writeBytes(
            envelope(
                JSONObject().put("schemaVersion", 1).put("client", client.id).put("releaseVersion", version)
                    .put("archive", JSONObject().put("path", path).put("size", size).put("sha256", sha256)),
            ),
        )

    /** Puts a release's pack on the site folder and, unless old, points the channel at it. */
    fun publish(site: File, version: String, files: Map<String, Pair<ByteArray, ByteArray>>, old: Boolean = false): File {
        val assets = HashMap<String, ByteArray>()
        // The path is always under android/hmt, so it matches only the default HMT client.
        val path = "android/hmt/v$version/SelteLioPatches-v$version.zip"
        val zip = zip(release(version, files, assets = assets), assets, File(site, path).apply { parentFile!!.mkdirs() })
        // With old set, the channel keeps naming whatever was published before, as PatchJobsTest
        // does with 1.2.1 before 1.2.2.
        if (!old) channel(site, version, path, zip.length(), ReleaseSecurity.sha256Hex(zip))
        return zip
    }

    /** Trusts the tests' key in place of the release key, by the tests alone. */
    fun trustTestKey() {
        // Reads the static field that backs the lazy releaseKey and overwrites its cached _value.
        // Later reads then return the tests' public key for the rest of the JVM.
        val delegate = ReleaseSecurity::class.java.getDeclaredField("releaseKey\$delegate")
            .apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(delegate, keys.public)
    }
}
