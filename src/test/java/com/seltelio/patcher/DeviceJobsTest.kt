/*
 * Robolectric tests that press MainActivity's buttons through Screen and compare the output text.
 * They use a game files folder, a PatchSite serving a temporary folder, and Robolectric's shadow
 * package manager to set signers and version codes. Two tests call AppUpdate.decode and
 * FileService.installOwnUpdate directly.
 */
package com.seltelio.patcher

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import stubs.PatchSite

/** App update, combat logs and the access check, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The game folder is wiped when the test instance is created and again in tearDown, so each
     * test starts without it.
     */
    private val game = GameClients.filesDir(GameInstall.HMT.packageName).apply { deleteRecursively() }
    private val screen = Screen().apply { connect() }
    /**
     * Checked after updates to show that no staged copy of the APK is left behind.
     */
    private val staging = File("/data/local/tmp").apply { mkdirs() }

    @After
    fun tearDown() {
        screen.close()
        game.deleteRecursively()
    }

    /**
     * Keys in the given archive overwrite the base archive's, so passing only size and sha256
     * keeps the path; versionCode defaults to 11.
     */
    private fun channel(archive: JSONObject = JSONObject(), versionCode: Int = 11) = JSONObject()
        .put("schemaVersion", 1).put("releaseVersion", "0.2.0").put("versionCode", versionCode)
        .put("archive", JSONObject().put("path", "android/app/v0.2.0/SelteLio-Android.apk").put("size", 10).put("sha256", "ab".repeat(32)).also { base -> archive.keys().forEach { base.put(it, archive.get(it)) } })

    /** The phone's part: what its package manager reads of a package's signer. */
    private fun signedBy(info: PackageInfo, certificate: String) = info.apply {
        // The certificate string becomes the only signature that the package manager reports for
        // that package.
        signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate))) }
    }

    @Test
    fun updateInstallsASignedNewerRelease() {
        Packs.trustTestKey()
        val folder = tmp.newFolder()
        val apk = File(folder, "android/app/v0.2.0/SelteLio-Android.apk").apply { parentFile!!.mkdirs() }
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(1) }
        val archive = JSONObject().put("size", apk.length()).put("sha256", ReleaseSecurity.sha256Hex(apk))
        val publish = { channel: JSONObject -> File(folder, "android/app/channel.json").writeBytes(Packs.envelope(channel)) }
        val packageManager = shadowOf(screen.activity.packageManager)
        val staged = File(screen.activity.cacheDir, "update.apk")
        // The running app is signed by 0102; the update must carry the same signer.
        signedBy(packageManager.getInternalMutablePackageInfo(screen.activity.packageName), "0102")
        val update = PackageInfo().apply {
            packageName = screen.activity.packageName
            longVersionCode = 11
        }
        PatchSite(folder).use {
            // A channel with version code 10 makes the job report that the app is up to date.
            publish(channel(archive, versionCode = 10))
            assertEquals("The app is up to date.", screen.run(R.id.update))
            publish(channel(archive))
            // The package info for the file downloaded into cacheDir; with signer 0102 it matches
            // the app and the install succeeds.
            packageManager.setPackageArchiveInfo(staged.path, signedBy(update, "0102"))
            assertEquals("Success", screen.run(R.id.update))
            // Download progress reached the full bar.
            assertEquals(100, screen.activity.findViewById<android.widget.ProgressBar>(R.id.progress)!!.progress)
            assertFalse(File(staging, "seltelio-update.apk").exists())

            packageManager.setPackageArchiveInfo(staged.path, signedBy(update, "0304"))
            // A different signer is refused, and the staged download is deleted.
            assertEquals("Failed: The update is not signed with this app's key.", screen.run(R.id.update))
            assertFalse(staged.exists())
            publish(channel(JSONObject(archive.toString()).put("sha256", "00".repeat(32))))
            // A published hash that differs from the file is refused before any signature check,
            // and again nothing stays staged.
            assertEquals("Failed: The update failed SHA-256 verification.", screen.run(R.id.update))
            assertFalse(staged.exists())
            // Once the app runs the channel's release, it is up to date.
            packageManager.getInternalMutablePackageInfo(screen.activity.packageName).longVersionCode = 11
            publish(channel(archive))
            assertEquals("The app is up to date.", screen.run(R.id.update))
        }
    }

    @Test
    fun combatLogsAreListedNewestFirst() {
        // A newer 3-byte log under logs/raid, an older 2-byte log in the root, and a .txt file
        // that must not be listed.
        File(game, "logs/raid").mkdirs()
        File(game, "a.jsonl").apply { writeText("{}") }.setLastModified(1_000_000)
        File(game, "logs/raid/b.jsonl").apply { writeText("{}\n") }.setLastModified(2_000_000)
        File(game, "logs/notes.txt").writeText("not a log")
        assertEquals("raid / b.jsonl, 3 bytes\na.jsonl, 2 bytes", screen.run(R.id.logs))
    }

    @Test
    fun checkAccessShowsTheProbe() {
        // Without the game folder the probe ends with no_game_folder; once it exists the write
        // test passes.
        assertTrue(screen.run(R.id.probe).endsWith("result=no_game_folder"))
        game.mkdirs()
        assertTrue(screen.run(R.id.probe).endsWith("write_test=ok\nresult=ok"))
    }

    @Test
    fun appChannelRefusals() {
        assertEquals(11, AppUpdate.decode(Packs.envelope(channel()), Packs.keys.public).versionCode)
        // Refused: wrong schema, a two-part release, version code 0 or missing, a path for another
        // release or with a parent step, size 0 or one byte over 128 MiB, and a malformed hash.
        val refused = listOf<(JSONObject) -> Unit>(
            { it.put("schemaVersion", 2) },
            { it.put("releaseVersion", "0.2") },
            { it.put("versionCode", 0) },
            { it.remove("versionCode") },
            { it.getJSONObject("archive").put("path", "android/app/v0.1.0/SelteLio-Android.apk") },
            { it.getJSONObject("archive").put("path", "android/app/v0.2.0/../x.apk") },
            { it.getJSONObject("archive").put("size", 0) },
            { it.getJSONObject("archive").put("size", 128L * 1024 * 1024 + 1) },
            { it.getJSONObject("archive").put("sha256", "zz") },
        )
        for (change in refused) {
            assertThrows(SecurityException::class.java) { AppUpdate.decode(Packs.envelope(channel().also(change)), Packs.keys.public) }
        }
    }

    @Test
    fun installOwnUpdateAnswersWithPmsFailure() {
        val notApk = tmp.newFile().apply { writeText("not an apk") }
        // A file that is not an APK reaches the package manager, whose parse failure comes back as
        // text with the exit code, and no staged copy is left.
        val answer = FileService().installOwnUpdate(ParcelFileDescriptor.open(notApk, ParcelFileDescriptor.MODE_READ_ONLY))
        assertTrue(answer, answer.startsWith("pm install exit 1: Failure [INSTALL_PARSE_FAILED_NOT_APK"))
        assertFalse(File(staging, "seltelio-update.apk").exists())
    }
}
