/*
 * Tests Installer on the HMT game folder, which starts with two small files, using packs that are
 * zipped and verified with the tests' key. Each test builds a release through files and pack, can
 * edit its manifest and assets before zipping, then installs, restores or prunes. It then checks
 * the game files, the receipt state and the backups folder under the app files folder. The last
 * test checks the size and folder limits of PackSource downloads served by PatchSite. The game
 * folder is deleted after each test; the app folders live in the temporary folder.
 */
package com.seltelio.patcher

import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PatchSite

/** The branches that install, restore and the downloads rest on. */
@RunWith(RobolectricTestRunner::class)
class InstallerRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The originals are written when the test instance is built, so every test starts from the
     * first half of each pair in files().
     */
    private val game = GameClients.filesDir(GameInstall.HMT.packageName).apply { mkdirs() }
    private val a = File(game, "a.bin").apply { writeText("original a") }
    private val b = File(game, "b.bin").apply { writeText("original b") }
    /**
     * This is lazy because field initializers run before the TemporaryFolder rule has created its
     * root, so newFolder can only be called once a test is running.
     */
    private val appFiles by lazy { tmp.newFolder() }
    /**
     * This is lazy for the same reason. The installer keeps its backups (backups/HMT) and its
     * receipt under appFiles.
     */
    private val installer by lazy { Installer(FileService(), GameInstall.HMT, appFiles, tmp.newFolder()) }

    private fun files(version: String) = mapOf(
        "a.bin" to ("original a".toByteArray() to "a $version".toByteArray()),
        "b.bin" to ("original b".toByteArray() to "b $version".toByteArray()),
    )

    private fun pack(release: JSONObject, assets: Map<String, ByteArray>): VerifiedPack {
        val zip = Packs.zip(release, assets, tmp.newFile())
        // Passes null for the expected digest, size and release version, and the tests' public key
        // as the signing key. PackRulesTest passes real values in the same positions.
        return PackVerifier.verifyArchive(zip, null, null, tmp.newFolder(), GameClient.HMT, null, "0.1.9", Packs.keys.public)
    }

    private fun pack(version: String, change: (JSONObject, MutableMap<String, ByteArray>) -> Unit = { _, _ -> }): VerifiedPack {
        val assets = HashMap<String, ByteArray>()
        // release puts every patch asset it names into assets, so change can edit the manifest and
        // the very bytes that are zipped.
        val release = Packs.release(version, files(version), assets = assets)
        change(release, assets)
        return pack(release, assets)
    }

    /**
     * Names of the entries in this client's backup folder; !! fails the test if the folder does
     * not exist.
     */
    private fun backups() = File(appFiles, "backups/HMT").list()!!.toList()

    @After
    fun tearDown() {
        game.deleteRecursively()
    }

    @Test
    fun integrityFailuresRollBack() {
        // Module 1 is the hidden loader, whose only file is b.bin.
        val broken = pack("1.2.3") { release, assets ->
            val loaderFile = release.getJSONArray("builds").getJSONObject(0).getJSONArray("modifications")
                .getJSONObject(1).getJSONArray("files").getJSONObject(0)
            // The new forward delta turns "original b" into "not b", which does not match the
            // patchedSha256 the manifest keeps for b.bin.
            loaderFile.put("forward", Packs.asset("bad.fwd", Packs.delta("original b".toByteArray(), "not b".toByteArray()), assets))
            // The old forward asset is dropped so the zip holds only names the manifest uses.
            // PackRulesTest shows that an extra entry makes verification refuse the pack. Its name
            // is the version, a dash and the path.
            assets.remove("1.2.3-b.bin.fwd")
        }
        val failure = assertThrows(InstallException::class.java) { installer.install(broken) }
        // A bad result is reported as an integrity error, both files are back to their originals,
        // and the receipt records the rollback.
        assertEquals(R.string.err_integrity, failure.msg.id)
        assertEquals("original a", a.readText())
        assertEquals("original b", b.readText())
        assertEquals(Installer.STATE_ROLLED_BACK, installer.readReceipt()!!.state)
    }

    @Test
    fun backupsAreReusedOnUpdateAndPruned() {
        installer.install(pack("1.2.3"))
        val first = backups()
        assertEquals(1, first.size)
        // The update to 1.2.4 is applied over the installed 1.2.3. It still leaves one backup set,
        // but under a different name than before.
        assertEquals(R.string.msg_installed, installer.install(pack("1.2.4")).id)
        assertEquals("a 1.2.4", a.readText())
        assertEquals(1, backups().size)
        assertNotEquals(first, backups())

        // A folder that no receipt entry refers to.
        File(appFiles, "backups/HMT/stale").mkdirs()
        // pruneBackups gets the backup root and the backup files the receipt still uses; the stale
        // folder is removed and the current set is kept.
        Installer.pruneBackups(File(appFiles, "backups/HMT"), installer.readReceipt()!!.entries.map { File(it.backup) })
        assertEquals(1, backups().size)
        // Restoring after the update brings back the original text, not 1.2.3's, so the backups
        // still hold the pre-install files.
        assertEquals(R.string.msg_restored, installer.restore().id)
        assertEquals("original a", a.readText())
    }

    @Test
    fun ambiguousAndUnknownBuildsAreRefused() {
        val ambiguous = pack("1.2.3") { release, assets ->
            val builds = release.getJSONArray("builds")
            // A deep copy of build b1 made through its JSON text, so changing the copy leaves b1
            // untouched.
            val copy = JSONObject(builds.getJSONObject(0).toString()).put("id", "b2")
            // The copy patches the same files with assets of its own names.
            copy.getJSONArray("modifications").let { mods ->
                for (i in 0 until 2) {
                    val file = mods.getJSONObject(i).getJSONArray("files").getJSONObject(0)
                    for (side in listOf("forward", "reverse")) {
                        val asset = file.getJSONObject(side)
                        // The same bytes are stored under the new key before the name is changed.
                        // For example, "1.2.3-a.bin.fwd" also becomes "b2-1.2.3-a.bin.fwd".
                        assets["b2-" + asset.getString("name")] = assets.getValue(asset.getString("name"))
                        asset.put("name", "b2-" + asset.getString("name"))
                    }
                }
            }
            builds.put(copy)
        }
        // Two builds now match the same originals, so the install is refused as an integrity error
        // and a.bin is untouched.
        assertEquals(R.string.err_integrity, assertThrows(InstallException::class.java) { installer.install(ambiguous) }.msg.id)
        assertEquals("original a", a.readText())
        // With b.bin changed, no build's originalSha256 matches, so the install reports an
        // unsupported game version and restoreFromPack returns null.
        b.writeText("another game version")
        val unknown = assertThrows(InstallException::class.java) { installer.install(pack("1.2.3")) }
        assertEquals(R.string.err_game_version_unsupported, unknown.msg.id)
        assertEquals(null, installer.restoreFromPack(pack("1.2.3")))
    }

    @Test
    fun downloadsStayInTheirFolderAndSize() {
        // Channel envelopes and packs on the site are signed with Packs.keys, so the release key
        // is swapped for it first.
        Packs.trustTestKey()
        val folder = tmp.newFolder()
        val source = PackSource(appFiles, tmp.newFolder())
        PatchSite(folder).use {
            val zip = Packs.publish(folder, "1.2.3", files("1.2.3"))
            val sha = ReleaseSecurity.sha256Hex(zip)
            // The channel for HMT names an archive under the SEA folder, and the download is
            // refused with a message that mentions "outside".
            Packs.channel(folder, "1.2.3", "android/sea/v1.2.3/SelteLioPatches-v1.2.3.zip", zip.length(), sha)
            assertTrue(assertThrows(SecurityException::class.java) { source.downloadLatest(GameClient.HMT, null) { _, _ -> } }.message!!.contains("outside"))
            // The digest is right but the declared size is one byte short, one byte over, or above
            // MAX_ARCHIVE; each case is refused.
            for (size in listOf(zip.length() - 1, zip.length() + 1, PackVerifier.MAX_ARCHIVE + 1)) {
                Packs.channel(folder, "1.2.3", "android/hmt/v1.2.3/SelteLioPatches-v1.2.3.zip", size, sha)
                assertThrows(SecurityException::class.java) { source.downloadLatest(GameClient.HMT, null) { _, _ -> } }
            }
            // A channel file one byte over 128 KiB makes latestVersion throw SecurityException.
            File(folder, "android/hmt/channel.json").writeBytes(ByteArray(128 * 1024 + 1))
            assertThrows(SecurityException::class.java) { source.latestVersion(GameClient.HMT) }
        }
    }
}
