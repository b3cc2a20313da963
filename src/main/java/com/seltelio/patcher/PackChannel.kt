package com.seltelio.patcher

/**
 * The current Android pack as named by one client's signed `channel.json`.
 */
data class PackChannel(
    val client: String,
    val releaseVersion: String,
    val archive: ChannelArchive,
)
