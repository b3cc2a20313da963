package com.seltelio.patcher

import java.io.File

object GameClients {
    /**
     * Shared external storage for the primary user, where each app's data folder sits.
     */
    private const val STORAGE_ROOT = "/storage/emulated/0/Android/data"

    /** The only file that may be created in the game folder. */
    const val STATE_FILE = "SelteLio_features.txt"

    fun isKnownPackage(packageName: String): Boolean =
        GameInstall.entries.any { it.packageName == packageName }

    /** The folder the game reads/writes. */
    fun filesDir(packageName: String): File {
        // Rejecting unknown packages keeps every path built here inside a supported game's folder.
        require(isKnownPackage(packageName)) { "not a supported game package: $packageName" }
        return File(STORAGE_ROOT, "$packageName/files")
    }
}
