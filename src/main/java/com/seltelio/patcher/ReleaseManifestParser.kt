/*
 * Turns the raw bytes of a release manifest into a ReleaseManifest, or throws if they break the
 * pack rules. parse decodes the bytes and calls read, which builds the object tree through
 * readModification, readFile, readSourceDiffs and readAsset. Reading checks only the schema,
 * client and process names. validate then checks the finished tree: client match, version formats,
 * installer minimum, id and asset-name uniqueness, target paths, sizes and loader/feature
 * structure. The object keeps no state between calls, because every uniqueness set is local to one
 * validate run.
 */
package com.seltelio.patcher

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses the schema-3 release manifest. Unsupported or malformed manifests
 * fail before any install starts.
 */
object ReleaseManifestParser {
    /**
     * read rejects any schemaVersion other than this one.
     */
    private const val SCHEMA = 3

    /** Largest accepted patch asset: 512 MiB. */
    private const val MAX_ASSET_SIZE = 512L * 1024L * 1024L

    private val VERSION = Regex("^[0-9]+(\\.[0-9]+){1,3}$")

    /** Build ids and modification ids. */
    private val ID = Regex("^[A-Za-z0-9_-]{1,80}$")

    /**
     * Allows no slash, so an asset name cannot reach into a directory; validateAsset also rejects
     * a leading dot.
     */
    private val ASSET_NAME = Regex("^[A-Za-z0-9._-]{1,200}$")

    /**
     * Parse and validate [bytes]. [expectedClient] is the client the caller
     * believes it holds; a pack for another client is rejected here.
     * [installerVersion] is checked against the manifest's minimum installer
     * version.
     */
    fun parse(bytes: ByteArray, expectedClient: GameClient, installerVersion: String): ReleaseManifest {
        val manifest = try {
            // A missing key or a wrong JSON type anywhere in read surfaces as JSONException and is
            // converted below.
            read(JSONObject(String(bytes, Charsets.UTF_8)))
        } catch (error: JSONException) {
            // Only JSONException is wrapped; a SecurityException thrown by read passes through
            // with its own message.
            throw SecurityException("The release manifest is incomplete or not valid JSON.", error)
        }
        // Validation waits for the full read so that checks spanning builds and modifications see
        // the whole manifest.
        validate(manifest, expectedClient, installerVersion)
        return manifest
    }

    private fun read(root: JSONObject): ReleaseManifest {
        if (root.getInt("schemaVersion") != SCHEMA) {
            throw SecurityException("Unsupported release manifest schema.")
        }
        val clientId = root.getString("client")
        val client = GameClient.byId(clientId)
            ?: throw SecurityException("Unsupported release manifest client.")
        // Every process name must be one of the client's packages.
        val processNames = strings(root.getJSONArray("processNames"))
        // An empty list is refused too, since all() on an empty list would otherwise pass.
        if (processNames.isEmpty() || !processNames.all { it in client.packages }) {
            throw SecurityException("The release is not an Android ${client.id} release.")
        }
        // Builds are copied as given here; their ids, names and contents are checked in validate.
        val builds = objects(root.getJSONArray("builds")).map { build ->
            GameBuild(
                id = build.getString("id"),
                displayName = build.getString("displayName"),
                modifications = objects(build.getJSONArray("modifications")).map(::readModification),
            )
        }
        return ReleaseManifest(
            releaseVersion = root.getString("releaseVersion"),
            client = client,
            minimumInstallerVersion = root.getString("minimumInstallerVersion"),
            builds = builds,
        )
    }

    private fun readModification(json: JSONObject): Modification {
        // Absent or null means false, true means true, and an explicit false is rejected, so the
        // only accepted written value is true.
        val hidden = if (json.has("hidden") && !json.isNull("hidden")) {
            if (!json.getBoolean("hidden")) {
                throw SecurityException("A modification's hidden flag is invalid.")
            }
            true
        } else {
            false
        }
        return Modification(
            id = json.getString("id"),
            name = json.getString("name"),
            description = json.optString("description", ""),
            files = objects(json.getJSONArray("files")).map(::readFile),
            hidden = hidden,
            loader = optStringOrNull(json, "loader"),
            statePath = optStringOrNull(json, "statePath"),
            sourceDiffs = json.optJSONArray("sourceDiffs")?.let(::readSourceDiffs).orEmpty(),
        )
    }

    private fun readFile(json: JSONObject): FilePatch {
        // Legacy patch states are not supported in Android packs.
        if (json.optJSONArray("legacyPatchedStates")?.length()?.let { it > 0 } == true) {
            throw SecurityException("Android packs do not support legacy patch states.")
        }
        return FilePatch(
            path = json.getString("path"),
            originalSha256 = ReleaseSecurity.normalizeSha256(json.getString("originalSha256")),
            originalSize = json.getLong("originalSize"),
            patchedSha256 = ReleaseSecurity.normalizeSha256(json.getString("patchedSha256")),
            patchedSize = json.getLong("patchedSize"),
            forward = readAsset(json.getJSONObject("forward")),
            reverse = readAsset(json.getJSONObject("reverse")),
            sourceDiffs = json.optJSONArray("sourceDiffs")?.let(::readSourceDiffs).orEmpty(),
        )
    }

    /**
     * The seen set covers this one array only; the assetName is checked here but not kept, and the
     * diff's own name is checked for uniqueness across the manifest in validate.
     */
    private fun readSourceDiffs(array: JSONArray): List<PatchAsset> {
        val seen = HashSet<String>()
        return objects(array).map { item ->
            val name = item.getString("assetName")
            if (name.isBlank() || !seen.add(name)) {
                throw SecurityException("A source diff asset name is invalid or duplicated.")
            }
            readAsset(item.getJSONObject("diff"))
        }
    }

    private fun readAsset(json: JSONObject): PatchAsset = PatchAsset(
        name = json.getString("name"),
        sha256 = ReleaseSecurity.normalizeSha256(json.getString("sha256")),
        size = json.getLong("size"),
    )

    private fun validate(manifest: ReleaseManifest, expectedClient: GameClient, installerVersion: String) {
        // Checked first, so a pack for another client is reported as such before any version
        // error.
        if (manifest.client != expectedClient) {
            throw SecurityException(
                "The release is for ${manifest.client.id}, not ${expectedClient.id}.",
            )
        }
        if (!VERSION.matches(manifest.releaseVersion) || !VERSION.matches(manifest.minimumInstallerVersion)) {
            throw SecurityException("Unsupported release manifest version.")
        }
        // installerVersion is not matched against VERSION; compareVersions treats its non-numeric
        // parts as zero.
        if (compareVersions(installerVersion, manifest.minimumInstallerVersion) < 0) {
            throw AppTooOldException(manifest.minimumInstallerVersion)
        }
        if (manifest.builds.isEmpty()) {
            throw SecurityException("The release has no builds.")
        }
        // These two sets span the whole manifest, so asset names must be unique across all builds,
        // while modification ids and targets below are unique per build.
        val buildIds = HashSet<String>()
        val assetNames = HashSet<String>()
        manifest.builds.forEach { build ->
            if (!ID.matches(build.id) || !buildIds.add(build.id) ||
                !validText(build.displayName, true) || build.modifications.isEmpty()
            ) {
                throw SecurityException("A release build is invalid or duplicated.")
            }
            val modificationIds = HashSet<String>()
            val targets = HashSet<String>()
            build.modifications.forEach { modification ->
                validateLoaderFields(modification)
                // In the last operand, a feature is invalid when it has files, and any other
                // modification is invalid when it has none.
                if (!ID.matches(modification.id) || !modificationIds.add(modification.id) ||
                    !validText(modification.name, true) || !validText(modification.description, false) ||
                    // Loader features ship no files of their own; every other
                    // modification must ship files.
                    if (modification.isFeature) modification.files.isNotEmpty() else modification.files.isEmpty()
                ) {
                    throw SecurityException("A modification is invalid or duplicated.")
                }
                modification.files.forEach { file ->
                    SignedChannel.requireSafeRelativePath(file.path)
                    // Target paths are compared case-insensitively.
                    if (!targets.add(file.path.lowercase())) {
                        throw SecurityException("Multiple modifications target the same file.")
                    }
                    if (file.originalSize < 0 || file.patchedSize < 0 ||
                        file.originalSha256 == file.patchedSha256
                    ) {
                        throw SecurityException("A release file entry is invalid.")
                    }
                    listOf(file.forward, file.reverse)
                        .plus(file.sourceDiffs)
                        .forEach { validateAsset(it, assetNames) }
                }
                modification.sourceDiffs.forEach { validateAsset(it, assetNames) }
            }
            // Every feature names exactly one hidden loader in this build.
            build.modifications.filter { it.isFeature }.forEach { feature ->
                val matches = build.modifications.filter { it.id == feature.loader }
                // Ids are already unique within the build, so matches holds zero or one entry; the
                // loader must also be hidden.
                if (matches.size != 1 || !matches[0].hidden) {
                    throw SecurityException("A loader feature names a missing loader.")
                }
            }
            // An Android build ships exactly one loader.
            if (build.loaders.size != 1) {
                throw SecurityException("An Android build must have exactly one loader.")
            }
            // Every loader must have at least one feature.
            build.loaders.forEach { loader ->
                if (build.featuresOf(loader).isEmpty()) {
                    throw SecurityException("A hidden loader has no features.")
                }
                loader.statePath?.let { path ->
                    // The selection file has a fixed name and must not clash
                    // with a patched file.
                    if (path != GameClients.STATE_FILE || !targets.add(path.lowercase())) {
                        throw SecurityException("A loader's selection file path is invalid or used twice.")
                    }
                }
            }
        }
    }

    private fun validateLoaderFields(modification: Modification) {
        // A hidden loader may not point to another loader or carry its own source diffs.
        if (modification.hidden && (modification.loader != null || modification.sourceDiffs.isNotEmpty())) {
            throw SecurityException("A hidden loader modification is invalid.")
        }
        if (!modification.hidden && modification.statePath != null) {
            throw SecurityException("Only a hidden loader may name a selection file.")
        }
        if (modification.sourceDiffs.isNotEmpty() && !modification.isFeature) {
            throw SecurityException("Only a loader feature may carry its own source.")
        }
    }

    private fun validateAsset(asset: PatchAsset, names: MutableSet<String>) {
        // The leading-dot rule rejects names like "." and ".." that the regex alone allows.
        if (!ASSET_NAME.matches(asset.name) || asset.name.startsWith(".") ||
            !names.add(asset.name.lowercase())
        ) {
            throw SecurityException("A patch asset name is invalid or duplicated.")
        }
        // Accepted sizes run from 1 to 536870912 bytes inclusive; one byte more is rejected.
        if (asset.size <= 0 || asset.size > MAX_ASSET_SIZE) {
            throw SecurityException("A patch asset size is invalid.")
        }
    }

    /**
     * An optional field may be empty, but a required one must contain a non-blank character.
     */
    private fun validText(value: String, required: Boolean): Boolean {
        if (required && value.isBlank()) return false
        // Length counts UTF-16 units. Rejecting surrogates bars every character outside the Basic
        // Multilingual Plane, and rejecting U+FFFD bars text carrying that replacement character.
        return value.length <= 1_000 &&
            value.none { ch -> Character.isISOControl(ch) || ch == '\uFFFD' || ch.isSurrogate() }
    }

    /** -1, 0, or 1. Components beyond the shorter version count as zero. */
    fun compareVersions(a: String, b: String): Int {
        // Parts that are not integers count as zero, so "2.x" compares as 2.0.
        val left = a.split('.').map { it.toIntOrNull() ?: 0 }
        val right = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = (left.getOrElse(i) { 0 }).compareTo(right.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    /**
     * getJSONObject throws JSONException for a non-object element, which parse turns into a
     * SecurityException.
     */
    private fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).map { array.getJSONObject(it) }

    private fun strings(array: JSONArray): List<String> =
        (0 until array.length()).map { array.getString(it) }

    /**
     * Absent keys and JSON null both give null, so a manifest cannot tell the two apart.
     */
    private fun optStringOrNull(json: JSONObject, key: String): String? =
        if (json.has(key) && !json.isNull(key)) json.getString(key) else null
}
