/*
 * Maps each patch asset to root/patches/<name> for a pack and its manifest.
 */
package com.seltelio.patcher

import java.io.File

class VerifiedPack(
    val root: File,
    val manifest: ReleaseManifest,
) {
    fun asset(asset: PatchAsset): File = File(root, "patches/${asset.name}")
}
