package com.seltelio.patcher

/**
 * One optional modification as declared by the Android pack's manifest.
 * Entries WITHOUT [loader] are the base patches; entries WITH a [loader]
 * are **features**.
 */
data class Modification(
    val id: String,
    val name: String,
    val description: String,
    /** The pack's files to patch for this modification, in order. */
    val files: List<FilePatch>,
    val hidden: Boolean,
    /** Which loader consumes this (e.g. `"sora"`); null for a base patch. */
    val loader: String?,
    /** Where in the extracted game the mod's on/off state is kept; null where
     * the feature has no single on/off file. */
    val statePath: String?,
    /** Diff assets for this modification's sources. */
    val sourceDiffs: List<PatchAsset>,
) {
    /**
     * A modification counts as a feature exactly when it names a loader; base patches leave loader
     * null.
     */
    val isFeature get() = loader != null
}
