/*
 * Each supported package, tied to its region and a key; GameClients accepts only these packages.
 */
package com.seltelio.patcher

enum class GameInstall(
    val client: GameClient,
    val packageName: String,
    val key: String,
) {
    HMT(GameClient.HMT, "com.ggv.roworld.aos", "HMT"),
    SEA(GameClient.SEA, "com.ggv.roworldsea.aos", "SEA"),
    SEA_WEBSITE(GameClient.SEA, "com.ggv.roworldsea.website", "SEA-website"),
}
