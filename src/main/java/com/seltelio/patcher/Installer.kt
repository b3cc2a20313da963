package com.seltelio.patcher

import android.os.ParcelFileDescriptor
import com.github.sisong.HPatch
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Patches game files through the file service. Every change is journaled in a
// receipt together with backups of the original files, so an install can be
// rolled back after an interruption or restored later.
class Installer(
    private val service: IFileService,
    private val install: GameInstall,
    private val appFiles: File,
    private val cacheDir: File,
) {
    private val client = install.client
    private val receiptFile = File(appFiles, "receipts/${install.key}.json")
    private val pkg = install.packageName

    fun readReceipt(): Receipt? = Receipts.readReceipt(appFiles, install)

    private fun writeReceipt(receipt: Receipt) {
        val json = JSONObject()
            .put("client", client.id)
            .put("package", pkg)
            .put("releaseVersion", receipt.releaseVersion)
            .put("buildId", receipt.buildId)
            .put("state", receipt.state)
            .put("entries", JSONArray(receipt.entries.map { e ->
                JSONObject()
                    .put("path", e.path)
                    .put("beforeSha256", e.beforeSha256)
                    .put("afterSha256", e.afterSha256)
                    .put("backup", e.backup)
            }))
        receiptFile.parentFile!!.mkdirs()
        // The receipt goes to a temporary file that is synced and then renamed over the old one,
        // so an interruption leaves either the old receipt or the new one, never a half-written
        // file.
        val tmp = File("${receiptFile.path}.tmp")
        tmp.outputStream().use {
            it.write(json.toString(2).toByteArray())
            it.fd.sync()
        }
        if (!tmp.renameTo(receiptFile)) {
            error("cannot write the install receipt")
        }
        // While a receipt is pending, every backup stays on disk until the
        // outcome is recorded; afterwards only the directories it references
        // are kept.
        if (receipt.state != STATE_PENDING) {
            // Pruning runs only after the rename has succeeded, so a failed write never deletes
            // backups that the old receipt still points to.
            pruneBackups(
                File(appFiles, "backups/${install.key}"),
                receipt.entries.map { File(it.backup) },
            )
        }
    }

    // ---- Lifecycle -----------------------------------------------------------

    // Rolls back an install or restore that was interrupted while its receipt
    // was pending, using only the backups and hashes recorded in the receipt.
    fun recoverIfNeeded(): Boolean {
        val receipt = readReceipt() ?: return false
        // Only a pending receipt means an operation was cut off. Every other state is final.
        if (receipt.state != STATE_PENDING) return false
        requireGameClosed()
        for (entry in receipt.entries) {
            // A file that already has its original content is not rewritten,
            // so repeating the recovery is harmless.
            if (remoteSha256OrNull(entry.path) != entry.beforeSha256) putBackup(entry)
        }
        service.deleteStateFile(pkg)
        writeReceipt(receipt.copy(state = STATE_ROLLED_BACK))
        return true
    }

    // ---- Install -------------------------------------------------------------

    fun install(pack: VerifiedPack): Msg {
        // An interrupted operation is rolled back first, so the hashes below see the originals.
        recoverIfNeeded()
        requireGameClosed()
        val manifest = pack.manifest
        // Only an installed receipt counts. A rolled-back or restored one describes files that are
        // no longer patched.
        val receipt = readReceipt()?.takeIf { it.state == STATE_INSTALLED }
        val hashCache = HashMap<String, String?>()
        fun hashOf(path: String): String? =
            hashCache.getOrPut(path) { remoteSha256OrNull(path) }

        val candidates = manifest.builds.filter { build ->
            build.files.all { f ->
                val h = hashOf(f.path)
                // A file fits if it is original, already patched, or carries the patched content
                // of the previous receipt whose verified backup holds this build's original.
                h == f.originalSha256 || h == f.patchedSha256 ||
                    previousBackupFits(receipt, f, h)
            }
        }
        // Exactly one build must match the files on disk. None means the game version is
        // unsupported; more than one is ambiguous and treated as an integrity error.
        if (candidates.size != 1) {
            throw InstallException(
                if (candidates.isEmpty()) {
                    Msg(R.string.err_game_version_unsupported, manifest.releaseVersion)
                } else {
                    Msg(R.string.err_integrity, "build")
                },
            )
        }
        val build = candidates.single()

        // Every file already has the patched content: only the receipt and the
        // state file are written. Backups of the previous receipt are reused
        // where they still fit, the others are rebuilt from the reverse deltas.
        if (build.files.all { f -> hashOf(f.path) == f.patchedSha256 }) {
            val previousEntries = receipt?.entries.orEmpty()
            var rebuiltDir: File? = null
            // The index keeps backup names in build file order, for example the third file becomes
            // "002.bin".
            val kept = build.files.mapIndexed { i, f ->
                previousEntries.firstOrNull {
                    it.path == f.path && previousBackupFits(receipt, f, f.patchedSha256)
                } ?: run {
                    // The directory is created only when the first backup has to be rebuilt.
                    val dir = rebuiltDir ?: newBackupDir().also { rebuiltDir = it }
                    val backup = File(dir, "%03d.bin".format(i))
                    rebuildOriginal(pack, f, backup)
                    Entry(f.path, f.originalSha256, f.patchedSha256, backup.path)
                }
            }
            writeStateFile(build)
            writeReceipt(Receipt(manifest.releaseVersion, build.id, STATE_INSTALLED, kept))
            return Msg(R.string.msg_already_installed, manifest.releaseVersion)
        }

        // Back up the original of every file that still needs patching, taken
        // either from the game itself or from the previous receipt's backup.
        val backupDir = newBackupDir()
        val entries = ArrayList<Entry>()
        val resolved = HashMap<String, File>()
        for ((i, f) in build.files.withIndex()) {
            val current = hashOf(f.path)
            // A file that is already patched has no entry and is skipped by the patch loop,
            // because it is missing from resolved.
            if (current == f.patchedSha256) continue
            val b = File(backupDir, "%03d.bin".format(i))
            when (current) {
                f.originalSha256 -> copyRemoteTo(f.path, b)
                else -> File(receipt!!.entries.single { it.path == f.path }.backup).copyTo(b)
            }
            // The copied backup is checked against the original hash before the pending receipt
            // can refer to it.
            if (ReleaseSecurity.sha256Hex(b) != f.originalSha256) {
                throw InstallException(Msg(R.string.err_integrity, f.path))
            }
            resolved[f.path] = b
            entries += Entry(f.path, f.originalSha256, f.patchedSha256, b.path)
        }
        // Entries of the previous receipt for files that are not touched now
        // stay in the journal, so one receipt covers every patched file.
        val previous = receipt?.entries.orEmpty().filterNot { old ->
            entries.any { it.path == old.path }
        }
        // The pending receipt is on disk before any game file is overwritten, so recoverIfNeeded
        // can put every original back if the process dies during the loop below.
        writeReceipt(Receipt(manifest.releaseVersion, build.id, STATE_PENDING, entries + previous))

        try {
            for (f in build.files) {
                val source = resolved[f.path] ?: continue
                // The fixed cache file is deleted first so that no leftover from an earlier run is
                // taken for HPatch output.
                val patched = File(cacheDir, "brtnw_patched.bin").apply { delete() }
                val rc = HPatch.patch(source.path, pack.asset(f.forward).path, patched.path)
                if (rc != 0) {
                    throw InstallException(Msg(R.string.err_integrity, "${f.path} hpatch=$rc"))
                }
                if (patched.length() != f.patchedSize ||
                    ReleaseSecurity.sha256Hex(patched) != f.patchedSha256
                ) {
                    throw InstallException(Msg(R.string.err_integrity, f.path))
                }
                // The game is checked again right before each write, since it may have been
                // started during patching.
                requireGameClosed()
                writeRemote(f.path, patched)
                patched.delete()
                // The file is re-read from the game side, so a short or failed write is caught
                // before the receipt says installed.
                if (remoteSha256(f.path) != f.patchedSha256) {
                    throw InstallException(Msg(R.string.err_integrity, f.path))
                }
            }
        } catch (e: Exception) {
            // Only the entries of this run are rolled back. Files covered only by the previous
            // receipt were not touched and keep their patched content.
            for (entry in entries) {
                if (remoteSha256OrNull(entry.path) != entry.beforeSha256) putBackup(entry)
            }
            // The previous entries stay in the receipt, so pruning keeps their backup directories
            // on disk.
            writeReceipt(Receipt(manifest.releaseVersion, build.id, STATE_ROLLED_BACK, entries + previous))
            throw e
        }
        writeStateFile(build)
        writeReceipt(Receipt(manifest.releaseVersion, build.id, STATE_INSTALLED, entries + previous))
        return Msg(R.string.msg_installed, manifest.releaseVersion)
    }

    // ---- Restore -------------------------------------------------------------

    fun restore(): Msg {
        recoverIfNeeded()
        val receipt = readReceipt()?.takeIf { it.state == STATE_INSTALLED }
            ?: return Msg(R.string.msg_not_installed)
        requireGameClosed()
        val skipped = ArrayList<String>()
        for (entry in receipt.entries) {
            when (remoteSha256OrNull(entry.path)) {
                // A file that is neither original nor patched was changed by something else. It is
                // left untouched and only counted.
                entry.beforeSha256 -> continue
                entry.afterSha256 -> putBackup(entry)
                else -> skipped += entry.path
            }
        }
        service.deleteStateFile(pkg)
        writeReceipt(receipt.copy(state = STATE_RESTORED))
        return if (skipped.isEmpty()) Msg(R.string.msg_restored)
        else Msg(R.string.msg_restored_skipped, skipped.size)
    }

    // Restores the originals without a receipt by reversing the pack's patches
    // on the files that carry patched content. Returns null when no file of
    // any build is patched.
    fun restoreFromPack(pack: VerifiedPack): Msg? {
        recoverIfNeeded()
        requireGameClosed()
        val manifest = pack.manifest
        val candidates = manifest.builds.mapNotNull { build ->
            val patched = build.files.filter {
                remoteSha256OrNull(it.path) == it.patchedSha256
            }
            if (patched.isEmpty()) null else build to patched
        }
        // Null means no file of any build carries patched content.
        if (candidates.isEmpty()) return null
        // If patched files match more than one build, the build cannot be chosen.
        if (candidates.size != 1) {
            throw InstallException(Msg(R.string.err_integrity, "build"))
        }
        val (build, files) = candidates.single()
        val backupDir = newBackupDir()
        val entries = files.mapIndexed { i, f ->
            val backup = File(backupDir, "%03d.bin".format(i))
            rebuildOriginal(pack, f, backup)
            Entry(f.path, f.originalSha256, f.patchedSha256, backup.path)
        }
        writeReceipt(Receipt(manifest.releaseVersion, build.id, STATE_PENDING, entries))
        try {
            requireGameClosed()
            entries.forEach(::putBackup)
        } catch (e: Exception) {
            // On failure the receipt returns to installed with the rebuilt backups. A later
            // restore() skips files already back at their original hash and puts back the rest.
            writeReceipt(Receipt(manifest.releaseVersion, build.id, STATE_INSTALLED, entries))
            throw e
        }
        service.deleteStateFile(pkg)
        writeReceipt(Receipt(manifest.releaseVersion, build.id, STATE_RESTORED, entries))
        return Msg(R.string.msg_restored)
    }

    // Rebuilds the original of a patched game file by applying the reverse
    // delta to a verified copy of it.
    private fun rebuildOriginal(pack: VerifiedPack, f: FilePatch, destination: File) {
        val current = File(cacheDir, "brtnw_current.bin").apply { delete() }
        try {
            copyRemoteTo(f.path, current)
            if (ReleaseSecurity.sha256Hex(current) != f.patchedSha256) {
                throw InstallException(Msg(R.string.err_integrity, f.path))
            }
            val rc = HPatch.patch(current.path, pack.asset(f.reverse).path, destination.path)
            if (rc != 0 || destination.length() != f.originalSize ||
                ReleaseSecurity.sha256Hex(destination) != f.originalSha256
            ) {
                destination.delete()
                throw InstallException(Msg(R.string.err_integrity, "${f.path} reverse"))
            }
        } finally {
            current.delete()
        }
    }

    private fun previousBackupFits(
        previous: Receipt?,
        file: FilePatch,
        current: String?,
    ): Boolean {
        // With no entry for the path, or with duplicate entries, the backup is not used.
        val old = previous?.entries?.singleOrNull { it.path == file.path } ?: return false
        val backup = File(old.backup)
        return current == old.afterSha256 &&
            old.beforeSha256 == file.originalSha256 &&
            backup.isFile &&
            ReleaseSecurity.sha256Hex(backup) == file.originalSha256
    }

    private fun putBackup(entry: Entry) {
        val backup = File(entry.backup)
        // The backup is verified before the game file is overwritten, so a damaged backup never
        // replaces live data.
        if (!backup.isFile || ReleaseSecurity.sha256Hex(backup) != entry.beforeSha256) {
            throw InstallException(Msg(R.string.err_backup_damaged, entry.path))
        }
        writeRemote(entry.path, backup)
        if (remoteSha256(entry.path) != entry.beforeSha256) {
            throw InstallException(Msg(R.string.err_integrity, entry.path))
        }
    }

    private fun writeStateFile(build: GameBuild) {
        // Only a loader with a state path gets the list of enabled features,
        // one "id=1" line each.
        val loader = build.loaders.single()
        if (loader.statePath == null) return
        val content = build.featuresOf(loader)
            .map { it.id }
            .sorted()
            .joinToString("") { "$it=1\n" }
        val local = File(cacheDir, "brtnw_state.txt")
        local.writeBytes(content.toByteArray())
        writeRemote(GameClients.STATE_FILE, local)
        local.delete()
    }

    private fun requireGameClosed() {
        if (service.isRunning(pkg)) throw InstallException(Msg(R.string.err_game_running))
    }

    // ---- remote IO -----------------------------------------------------------

    private fun remoteSha256OrNull(path: String): String? =
        if (service.fileSize(pkg, path) < 0) null else remoteSha256(path)

    private fun remoteSha256(path: String): String {
        val d = MessageDigest.getInstance("SHA-256")
        open(path).use { ins ->
            val buf = ByteArray(128 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                d.update(buf, 0, n)
            }
        }
        // The digest is written as uppercase hex, two digits per byte, 64 characters in all.
        return d.digest().joinToString("") { "%02X".format(it) }
    }

    private fun copyRemoteTo(path: String, dst: File) {
        open(path).use { ins -> dst.outputStream().use { ins.copyTo(it, 128 * 1024) } }
    }

    private fun open(path: String): InputStream =
        ParcelFileDescriptor.AutoCloseInputStream(service.openRead(pkg, path))

    // Copies a local file over the game file and syncs it to disk.
    private fun writeRemote(path: String, src: File) {
        val pfd = service.openWrite(pkg, path)
        // The stream closes the descriptor too, also when the copy or the sync throws.
        ParcelFileDescriptor.AutoCloseOutputStream(pfd).use { out ->
            src.inputStream().use { it.copyTo(out, 128 * 1024) }
            out.flush()
            // The data is synced before the hash is checked again and before the receipt records
            // the outcome.
            out.fd.sync()
        }
    }

    // ---- fs ------------------------------------------------------------------

    private fun newBackupDir(): File {
        // The random suffix keeps two directories made in the same second apart. mkdirs returns
        // false for an existing path, which fails the check.
        return File(appFiles, "backups/${install.key}/${timestamp()}-${UUID.randomUUID().toString().take(8)}")
            .also { check(it.mkdirs()) { "cannot create ${it.path}" } }
    }

    /**
     * UTC and Locale.ROOT make directory names independent of device settings, and the
     * yyyyMMdd-HHmmss form sorts by time.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())

    data class Receipt(
        val releaseVersion: String,
        val buildId: String,
        val state: String,
        val entries: List<Entry>,
    )
    data class Entry(
        val path: String,
        val beforeSha256: String,
        val afterSha256: String,
        val backup: String,
    )

    companion object Receipts {
        const val STATE_INSTALLED = "installed"
        const val STATE_RESTORED = "restored"
        const val STATE_ROLLED_BACK = "rolled_back"
        const val STATE_PENDING = "pending"

        // Reads the stored receipt of an install, or null when there is none;
        // no file service is needed for this.
        fun readReceipt(appFiles: File, install: GameInstall): Receipt? {
            val f = File(appFiles, "receipts/${install.key}.json")
            if (!f.isFile) return null
            val json = JSONObject(f.readText())
            val entries = json.getJSONArray("entries")
            return Receipt(
                json.getString("releaseVersion"),
                json.getString("buildId"),
                json.getString("state"),
                (0 until entries.length()).map { i ->
                    val e = entries.getJSONObject(i)
                    Entry(
                        e.getString("path"),
                        e.getString("beforeSha256"),
                        e.getString("afterSha256"),
                        e.getString("backup"),
                    )
                },
            )
        }

        // Deletes every backup directory directly under root that holds none
        // of the kept backup files.
        fun pruneBackups(root: File, keep: List<File>) {
            // Canonical paths let the parent comparison below match even when the stored paths are
            // relative or go through symlinks.
            val root = root.canonicalFile
            val protectedRoots = keep
                .mapNotNull { it.canonicalFile.parentFile }
                .toSet()
            // listFiles returns null when root does not exist, which deletes nothing.
            root.listFiles().orEmpty().forEach { candidate ->
                val c = candidate.canonicalFile
                // Only direct subdirectories of root are deleted, and only those that hold no kept
                // backup.
                if (c.parentFile == root && c.isDirectory && c !in protectedRoots) {
                    c.deleteRecursively()
                }
            }
        }
    }
}
