/*
 * Describes one release file by its relative path, SHA-256 and byte size.
 */
package com.seltelio.patcher

data class ChannelArchive(val path: String, val sha256: String, val size: Long)
