package com.seltelio.patcher

/** One game build and its modifications. */
data class GameBuild(
    val id: String,
    val displayName: String,
    val modifications: List<Modification>,
) {
    /**
     * Loaders are the hidden mods. featuresOf matches a feature's loader field to a loader's id.
     */
    val loaders: List<Modification> get() = modifications.filter { it.hidden }

    /** The features a loader carries. */
    fun featuresOf(loader: Modification): List<Modification> =
        modifications.filter { it.loader == loader.id }

    /** Every file every mod patches, in mod order. */
    val files: List<FilePatch> get() = modifications.flatMap { it.files }
}
