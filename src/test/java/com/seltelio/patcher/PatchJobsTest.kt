/*
 * Runs whole jobs from the screen. Before each test it trusts the tests' key, serves a fresh site
 * folder through PatchSite, writes the HMT originals and connects a Screen; after each test it
 * closes both and deletes the game folder. Tests publish releases to the folder, press install or
 * restore with screen.run, and check the message returned, the game files, the state file and the
 * receipt.
 */
package com.seltelio.patcher

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PatchSite

/** Install, restore, undo and recovery, run from MainActivity against the patch site stand-in. */
@RunWith(RobolectricTestRunner::class)
class PatchJobsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val game = GameClients.filesDir(GameInstall.HMT.packageName)
    private val a = File(game, "Catalog/a.bin")
    private val b = File(game, "b.bin")
    private lateinit var folder: File
    private lateinit var site: PatchSite
    private lateinit var screen: Screen

    private fun files(version: String) = mapOf(
        "Catalog/a.bin" to ("original a".toByteArray() to "a patched by $version".toByteArray()),
        "b.bin" to ("original b, longer".toByteArray() to "b $version".toByteArray()),
    )

    /**
     * The receipt is read from the activity's files folder, where the job keeps receipts/HMT.json.
     */
    private fun receipt() = Installer.readReceipt(screen.activity.filesDir, GameInstall.HMT)

    @Before
    fun setUp() {
        // This must come before any download, because channels and packs are signed with the
        // tests' key.
        Packs.trustTestKey()
        folder = tmp.newFolder()
        site = PatchSite(folder)
        a.parentFile!!.mkdirs()
        a.writeText("original a")
        b.writeText("original b, longer")
        screen = Screen()
        screen.connect()
    }

    @After
    fun tearDown() {
        screen.close()
        site.close()
        game.deleteRecursively()
    }

    @Test
    fun installPatchesTheGameAndKeepsAReceipt() {
        Packs.publish(folder, "1.2.3", files("1.2.3"))
        // Starts a process whose argv[0] is the game's package name, so the running check finds
        // the game. The sleep gives the process time to start, and finally destroys it even if the
        // assertion fails.
        val running = ProcessBuilder("bash", "-c", "exec -a ${GameInstall.HMT.packageName} sleep 30").start()
        try {
            Thread.sleep(300)
            assertEquals("Close the game first.", screen.run(R.id.install))
        } finally {
            running.destroy()
        }
        // A refused install leaves the game files untouched.
        assertEquals("original a", a.readText())

        assertEquals("Release 1.2.3 installed.", screen.run(R.id.install))
        assertEquals("a patched by 1.2.3", a.readText())
        assertEquals("b 1.2.3", b.readText())
        assertEquals("speed=1\n", File(game, GameClients.STATE_FILE).readText())
        assertEquals(Installer.STATE_INSTALLED, receipt()!!.state)
        // The backups hold the pre-install contents, in the manifest's file order.
        assertEquals(listOf("original a", "original b, longer"), receipt()!!.entries.map { File(it.backup).readText() })
        assertEquals(100, screen.activity.findViewById<android.widget.ProgressBar>(R.id.progress)!!.progress)
        // The versions line is filled in later, so the test waits until the newest version is
        // known.
        screen.until { !screen.text(R.id.versions).endsWith("unknown") }
        assertEquals("Installed: 1.2.3 · newest: 1.2.3", screen.text(R.id.versions))

        assertEquals("Release 1.2.3 is already installed.", screen.run(R.id.install))
        // Publishing 1.2.2 points the channel at a release older than the installed one, so the
        // install is refused.
        Packs.publish(folder, "1.2.2", files("1.2.2"))
        assertEquals("Release 1.2.2 is older than the installed 1.2.3: not installed.", screen.run(R.id.install))
    }

    @Test
    fun restorePutsTheOriginalsBackAndSkipsForeignChanges() {
        Packs.publish(folder, "1.2.3", files("1.2.3"))
        screen.run(R.id.install)
        assertEquals("The original files are restored.", screen.run(R.id.restore))
        assertEquals("original a", a.readText())
        assertEquals("original b, longer", b.readText())
        // Restore also removes the state file that the install wrote with the speed feature on.
        assertFalse(File(game, GameClients.STATE_FILE).exists())

        screen.run(R.id.install)
        // After the install, b.bin no longer has its patched content, so restore puts back only
        // a.bin and counts b.bin as skipped.
        b.writeText("changed by something else")
        assertEquals("Restored; 1 files changed by something else were skipped.", screen.run(R.id.restore))
        assertEquals("original a", a.readText())
        assertEquals("changed by something else", b.readText())
    }

    @Test
    fun withoutAReceiptRestoreUndoesThePublishedPacksNewestFirst() {
        Packs.publish(folder, "1.2.1", files("1.2.1"), old = true)
        Packs.publish(folder, "1.2.2", files("1.2.2"))
        // The game files are set to 1.2.1's patched content, with no receipt. The channel names
        // 1.2.2, so restoring has to reach the 1.2.1 pack.
        a.writeText("a patched by 1.2.1")
        b.writeText("b 1.2.1")
        assertEquals("The original files are restored.", screen.run(R.id.restore))
        assertEquals("original a", a.readText())
        assertEquals("original b, longer", b.readText())
        // The 1.2.1 pack is fetched and restores the files, and nothing older is requested.
        assertTrue(site.requests.contains("android/hmt/v1.2.1/SelteLioPatches-v1.2.1.zip"))
        assertFalse(site.requests.contains("android/hmt/v1.2.0/SelteLioPatches-v1.2.0.zip"))
    }

    @Test
    fun aReceiptLeftPendingIsRolledBackBeforeTheNextOperation() {
        Packs.publish(folder, "1.2.3", files("1.2.3"))
        screen.run(R.id.install)
        val file = File(screen.activity.filesDir, "receipts/HMT.json")
        // Setting the state back to pending makes the next job roll back first. The restore then
        // finds nothing installed and the receipt shows the rollback.
        file.writeText(JSONObject(file.readText()).put("state", Installer.STATE_PENDING).toString())
        assertEquals("No patches are installed.", screen.run(R.id.restore))
        assertEquals("original a", a.readText())
        assertEquals("original b, longer", b.readText())
        assertEquals(Installer.STATE_ROLLED_BACK, receipt()!!.state)
    }
}
