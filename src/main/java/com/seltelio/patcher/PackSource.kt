package com.seltelio.patcher

import java.io.File

/**
 * Locates, downloads and verifies the Android pack for the chosen game client,
 * and enumerates every version we have published for it (for "undo").
 */
class PackSource(
    private val appFiles: File,
    /** Scratch directory for downloaded archives. */
    private val cacheDir: File,
) {
    /**
     * 32 MiB (32 × 1024 × 1024), the size cap for each older release's zip, which is held in
     * memory.
     */
    private companion object {
        /** Largest older pack archive downloaded when listing past releases. */
        const val MAX_OLD_PACK = 33554432
    }

    /**
     * The newest pack release's version (from the website's signed Android
     * channel), to compare against what's installed. Throws on any transport error.
     */
    fun latestVersion(client: GameClient): String = channel(client).releaseVersion

    /** Download the current channel's full pack ZIP and verify it into the
     * client's pack directory. The [progress] callback reports
     * (downloaded, total bytes) for a determinate bar. */
    fun downloadLatest(client: GameClient, installedVersion: String?, progress: (Long, Long) -> Unit): VerifiedPack {
        val clientId = client.id.lowercase()
        val root = "android/$clientId"
        val channel = channel(client)
        // The archive must sit under this client's folder for the advertised version, e.g.
        // "android/x/v1.2.3/…".
        if (!channel.archive.path.startsWith("$root/v${channel.releaseVersion}/")) {
            // Treat that like tampering instead of following the server to a
            // foreign path.
            throw SecurityException("The Android patch channel points outside its own folder.")
        }
        // Only a strictly older channel release is refused, so an equal version can be
        // reinstalled.
        if (installedVersion != null &&
            ReleaseManifestParser.compareVersions(channel.releaseVersion, installedVersion) < 0
        ) {
            // Refuse to move an installed build back to an older release.
            throw DowngradeException(channel.releaseVersion, installedVersion)
        }
        // A fixed scratch name; the finally block deletes it whether the download or verification
        // succeeds or throws.
        val zip = File(cacheDir, "pack-download.zip")
        try {
            // The last size argument is a 512 MiB cap on the download.
            WebsiteTransport.downloadFile(
                channel.archive.path,
                zip, channel.archive.size, PackVerifier.MAX_ARCHIVE, progress,
            )
            // Verified into a per-client store under the app's files dir (not
            // the cache).
            return PackVerifier.verifyArchive(zip, channel.archive.sha256, channel.archive.size, packDir(client), client, channel.releaseVersion, "0.1.9")
        } finally {
            zip.delete()
        }
    }

    // ---- internals ----

    private fun packDir(client: GameClient) =
        File(appFiles, "packs/${client.id}")

    /** Fetch and decode the client's signed channel pointer. */
    private fun channel(client: GameClient): PackChannel {
        val clientId = client.id.lowercase()
        // Paths use the lowercased id, while the decoder gets the id as given.
        return SignedChannel.decodePackChannel(
            WebsiteTransport.downloadBytes("android/$clientId/channel.json", SignedChannel.MAXIMUM_ENVELOPE_BYTES, true),
            client.id,
        )
    }

    /** Every published pack version for the client, newest first — for the
     * "undo" screen. The current release is downloaded and verified first;
     * each prior release's full zip on the site is then verified as well. */
    fun publishedNewestFirst(client: GameClient): Sequence<VerifiedPack> {
        return sequence {
            val clientId = client.id.lowercase()
            val root = "android/$clientId"
            val channel = channel(client)
            // A null installed version skips the downgrade check here.
            yield(downloadLatest(client, null) { _, _ -> })
            // Walk the patch numbers below the current one and ask for each
            // release's zip by name; missing releases (404) are skipped.
            val (major, minor, patch) = channel.releaseVersion.split('.').map(String::toInt)
            for (n in (patch - 1) downTo 0) {
                val past = "$major.$minor.$n"
                val archive = try {
                    WebsiteTransport.downloadBytes(
                        "$root/v$past/SelteLioPatches-v$past.zip",
                        MAX_OLD_PACK, false,
                    )
                } catch (e: HttpStatusException) {
                    // Any status other than 404 propagates and ends the sequence.
                    if (e.code == 404) continue
                    throw e
                }
                val zip = File(cacheDir, "pack-old.zip")
                try {
                    zip.writeBytes(archive)
                    // No expected hash or size is known for an old release.
                    val verified = PackVerifier.verifyArchive(
                        zip, null, null, File(appFiles, "packs/${client.id}-v$past"),
                        client, past, "0.1.9",
                    )
                    // The lazy sequence pauses here, so the scratch zip is deleted only when the
                    // consumer asks for the next item.
                    yield(verified)
                } finally {
                    zip.delete()
                }
            }
        }
    }

}
