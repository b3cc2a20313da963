package com.seltelio.patcher

/**
 * One combat log file of a game install.
 */
data class CombatLog(
    val install: GameInstall,
    /** Relative path; logs under `logs/<content>/` report that content. */
    val path: String,
    val size: Long,
    val modified: Long,
) {
    val fileName: String
        get() = path.substringAfterLast('/')

    /**
     * For example, logs/raid/a.txt gives raid; logs/a.txt gives an empty string.
     */
    val content: String
        get() = path.split('/').let {
            if (it.size >= 3 && it[0] == "logs") it[1] else ""
        }
}
