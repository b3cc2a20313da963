package com.seltelio.patcher

/**
 * One game file that a modification patches: its original and patched content, and the deltas
 * that lead from one to the other.
 */
data class FilePatch(
    val path: String,
    val originalSha256: String,
    val originalSize: Long,
    val patchedSha256: String,
    val patchedSize: Long,
    val forward: PatchAsset,
    val reverse: PatchAsset,
    val sourceDiffs: List<PatchAsset>,
)
