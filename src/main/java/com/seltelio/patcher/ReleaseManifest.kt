package com.seltelio.patcher

/**
 * A pack release for one client. Packs belong to their client explicitly and
 * are rejected for any other client.
 */
data class ReleaseManifest(
    val releaseVersion: String,
    val client: GameClient,
    val minimumInstallerVersion: String,
    val builds: List<GameBuild>,
) {
    /**
     * Flattens every forward, reverse and source-diff asset in all builds, in declaration order,
     * with file-level source diffs before the modification's own.
     */
    val assets: List<PatchAsset>
        get() = builds.flatMap { build ->
            build.modifications.flatMap { modification ->
                modification.files.flatMap { patch ->
                    listOf(patch.forward, patch.reverse) + patch.sourceDiffs
                } + modification.sourceDiffs
            }
        }
}
