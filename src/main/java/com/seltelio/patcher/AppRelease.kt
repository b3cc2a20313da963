/*
 * Holds one release read from the channel: its version name, version code and archive.
 */
package com.seltelio.patcher

data class AppRelease(
    val versionName: String,
    val versionCode: Int,
    val archive: ChannelArchive,
)
