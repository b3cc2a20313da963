/*
 * Checks the path and package rules of FileService on a real folder under the SEA game package's
 * files directory. The folder is created for each test instance and removed after each test. Bad
 * paths must throw SecurityException, another package IllegalArgumentException, and creating a
 * file other than the state file IllegalStateException.
 */
package com.seltelio.patcher

import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileServiceTest {
    private val pkg = GameInstall.SEA.packageName
    private val game = GameClients.filesDir(pkg).apply { mkdirs() }
    private val service = FileService()

    @After
    fun tearDown() {
        game.deleteRecursively()
    }

    @Test
    fun pathsStayInsideTheGameFolder() {
        File(game, "a.bin").writeText("a")
        // This file sits beside the game folder, not inside it, so the link made next points out
        // of the folder. It is deleted at the end because tearDown removes only the game folder.
        val outside = File(game.parentFile, "outside.bin").apply { writeText("secret") }
        Files.createSymbolicLink(File(game, "link.bin").toPath(), outside.toPath())
        // Each path leaves the folder or is malformed: a parent step, an absolute path, a link
        // whose target is outside, and a doubled separator. The path is the assertion message, so
        // a failure names its case.
        for (path in listOf("../outside.bin", "/etc/passwd", "link.bin", "a//b", "")) {
            assertThrows(path, SecurityException::class.java) { service.openRead(pkg, path) }
        }
        assertThrows(IllegalArgumentException::class.java) { service.openRead("com.other", "a.bin") }
        assertThrows(IllegalArgumentException::class.java) { service.isRunning("com.other") }
        // Game files are overwritten, never created; the state file alone may be.
        assertThrows(IllegalStateException::class.java) { service.openWrite(pkg, "new.bin") }
        // The state file already has its name, so writing through the returned descriptor is
        // allowed, and the next line reads the bytes back.
        ParcelFileDescriptor.AutoCloseOutputStream(service.openWrite(pkg, GameClients.STATE_FILE)).use { it.write("x=1\n".toByteArray()) }
        assertEquals("x=1\n", File(game, GameClients.STATE_FILE).readText())
        assertEquals(1L, service.fileSize(pkg, "a.bin"))
        // A missing file reports -1 rather than throwing.
        assertEquals(-1L, service.fileSize(pkg, "missing.bin"))
        outside.delete()
    }
}
