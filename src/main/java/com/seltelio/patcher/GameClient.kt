/*
 * Game regions, each with an id looked up by byId and its package names.
 */
package com.seltelio.patcher

enum class GameClient(val id: String, val packages: List<String>) {
    HMT("HMT", listOf("com.ggv.roworld.aos")),
    SEA("SEA", listOf("com.ggv.roworldsea.aos", "com.ggv.roworldsea.website"));

    companion object {
        fun byId(id: String): GameClient? = entries.firstOrNull { it.id == id }
    }
}
