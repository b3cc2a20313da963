// Stand-in for HDiffPatch's JNI library (com.github.sisong.HPatch), which no registry serves here.
// It applies a plain delta format of its own, not HDiffPatch's: the new file's length as an
// 8-byte big-endian number, then each new byte XOR the old byte at the same offset (0 past the
// old file's end).
package com.github.sisong

import java.io.DataInputStream
import java.io.File

object HPatch {
    /** Writes outPath from oldPath and diffPath; 0 when it wrote the new file, non-zero if not. */
    fun patch(oldPath: String, diffPath: String, outPath: String): Int = try {
        val old = File(oldPath).readBytes()
        DataInputStream(File(diffPath).inputStream().buffered()).use { diff ->
            val length = diff.readLong()
            if (length < 0 || length > Int.MAX_VALUE) return 2
            val new = ByteArray(length.toInt())
            diff.readFully(new)
            if (diff.read() != -1) return 3
            for (i in new.indices) new[i] = (new[i].toInt() xor (old.getOrNull(i)?.toInt() ?: 0)).toByte()
            File(outPath).writeBytes(new)
        }
        0
    } catch (_: java.io.IOException) {
        1
    }
}
