/*
 * Holds one manifest asset's name, expected SHA-256 and byte size.
 */
package com.seltelio.patcher

data class PatchAsset(val name: String, val sha256: String, val size: Long)
