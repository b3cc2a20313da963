/*
 * Implements the binder file service in the elevated process, giving the app reach into a
 * supported game's files/ folder. Every call that takes a relative path goes through resolve,
 * which requires a known package and keeps the canonical target inside that folder; listCombatLogs
 * applies the same prefix test to each log it returns. Writes only overwrite existing files,
 * except the state file, which may be created. The service also installs an APK through pm, lists
 * logs as JSON, detects running game processes through /proc and reports a read/write probe.
 */
package com.seltelio.patcher

import android.content.Context
import android.os.ParcelFileDescriptor
import android.os.Process
import kotlin.system.exitProcess

/** Runs in the elevated process. */
class FileService() : IFileService.Stub() {

    /**
     * The Context argument is ignored, so this builds the same object as the no-argument
     * constructor.
     */
    constructor(context: Context) : this()

    override fun openRead(packageName: String, relativePath: String): ParcelFileDescriptor {
        val file = resolve(packageName, relativePath)
        // Directories and missing paths fail here with an IllegalStateException before any
        // descriptor is opened.
        check(file.isFile) { "not a file: $relativePath" }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun openWrite(packageName: String, relativePath: String): ParcelFileDescriptor {
        val file = resolve(packageName, relativePath)
        // Existing game files may be overwritten but never created. The state file is the
        // sole exception — everything else about it is still confined to files/.
        val stateFile = relativePath == GameClients.STATE_FILE
        check(file.isFile || stateFile) { "not an existing game file: $relativePath" }
        // TRUNCATE makes each write replace the whole file; without CREATE, opening a game file
        // that vanished after the check fails instead of recreating it.
        val mode = ParcelFileDescriptor.MODE_WRITE_ONLY or
            ParcelFileDescriptor.MODE_TRUNCATE or
            if (stateFile) ParcelFileDescriptor.MODE_CREATE else 0
        return ParcelFileDescriptor.open(file, mode)
    }

    override fun deleteStateFile(packageName: String): Boolean {
        val file = resolve(packageName, GameClients.STATE_FILE)
        // An absent file counts as success, so false means only that an existing file could not be
        // deleted.
        return !file.exists() || file.delete()
    }

    override fun fileSize(packageName: String, relativePath: String): Long {
        val file = resolve(packageName, relativePath)
        // Returns -1 rather than 0 so that a missing path or a directory is told apart from an
        // empty file.
        return if (file.isFile) file.length() else -1L
    }

    override fun installOwnUpdate(apk: ParcelFileDescriptor): String {
        val staged = java.io.File("/data/local/tmp/seltelio-update.apk")
        // The staging path is fixed, so any leftover APK from an earlier attempt is removed before
        // copying.
        staged.delete()
        try {
            ParcelFileDescriptor.AutoCloseInputStream(apk).use { input ->
                staged.outputStream().use { input.copyTo(it, 128 * 1024) }
            }
        } catch (e: Exception) {
            // A partial copy is removed before the exception propagates, so pm never sees a
            // truncated APK.
            staged.delete()
            throw e
        }
        // Install (streams pm's failure text back), always drop the staged APK and, only on
        // success, relaunch the app — all in one shell, so the rm cannot race the install.
        // The relaunch goes through `am` as the shell.
        val process = ProcessBuilder(
            "sh", "-c",
            "pm install -r --pkg \"\$1\" \"\$2\"; rc=\$?; rm -f \"\$2\"; " +
                "if [ \$rc -eq 0 ]; then am start -n \"\$1/\$3\" >/dev/null 2>&1; fi; exit \$rc",
            "sh", "com.seltelio.patcher", staged.path, MainActivity::class.java.name,
        ).redirectErrorStream(true).start()
        // The merged output is read to the end before waitFor, so the shell cannot block on a full
        // pipe.
        val output = process.inputStream.bufferedReader().readText().trim()
        // Both exit code 0 and pm's "Success" text are required; otherwise the exit code and pm's
        // output come back as a string rather than an exception.
        return if (process.waitFor() == 0 && output.contains("Success")) {
            "Success"
        } else {
            "pm install exit ${process.exitValue()}: $output"
        }
    }

    override fun listCombatLogs(packageName: String): String {
        // The canonical form of the folder is used, so the prefix test on each canonical log path
        // compares like with like.
        val dir = GameClients.filesDir(packageName).canonicalFile
        val files = mutableListOf<java.io.File>()
        // Logs live both at the files/ root (*.jsonl) and under logs/, at most four levels deep.
        dir.listFiles()
            ?.filterTo(files) { it.isFile && it.name.endsWith(".jsonl") }
        // The walk stops after 2,000 matches, which bounds the work on very large log trees.
        dir.resolve("logs").takeIf { it.isDirectory }?.walkTopDown()
            ?.maxDepth(4)
            ?.filter { it.isFile && it.name.endsWith(".jsonl") }
            ?.take(2_000)
            ?.let { files += it }
        val out = org.json.JSONArray()
        files.sortedByDescending { it.lastModified() }.forEach { file ->
            val canonical = file.canonicalFile
            // Any file whose canonical path lands outside the folder, for example through a
            // symlink, is silently dropped.
            if (canonical.path.startsWith(dir.path + java.io.File.separator)) {
                out.put(
                    org.json.JSONObject()
                        .put(
                            "path",
                            canonical.path.substring(dir.path.length + 1)
                                .replace(java.io.File.separatorChar, '/'),
                        )
                        .put("size", canonical.length())
                        .put("modified", canonical.lastModified())
                )
            }
        }
        // The result looks like [{"path":"logs/a.jsonl","size":120,"modified":…}], newest first,
        // with "/" as the separator.
        return out.toString()
    }

    override fun isRunning(packageName: String): Boolean {
        require(GameClients.isKnownPackage(packageName)) { "not a supported game package" }
        // A process belongs to the package if its cmdline is the package name or one of its
        // ":"-suffixed sub-processes.
        return java.io.File("/proc").listFiles()
            ?.any { proc ->
                if (!proc.name.all(Char::isDigit)) return@any false
                // A process that exits or cannot be read mid-scan counts as not matching rather
                // than failing the whole check.
                runCatching {
                    // cmdline holds NUL-separated arguments, and only the first one, the process
                    // name, is kept.
                    val cmdline = java.io.File(proc, "cmdline").readBytes()
                        .takeWhile { it.toInt() != 0 }
                        .toByteArray()
                        .toString(Charsets.UTF_8)
                    // For example "com.ggv.roworld.aos:push" matches, but "com.ggv.roworld.aosx"
                    // does not.
                    cmdline == packageName || cmdline.startsWith("$packageName:")
                }.getOrDefault(false)
            } ?: false
    }

    /**
     * Builds a newline-separated key=value report that starts with the uid and ends at the first
     * failed stage with a result= line.
     */
    override fun probe(packageName: String): String {
        val out = mutableListOf("uid=${Process.myUid()}")
        if (!GameClients.isKnownPackage(packageName)) {
            out += "result=unknown_package"
            return out.joinToString("\n")
        }
        val dir = GameClients.filesDir(packageName)
        out += "path=${dir.path}"
        if (!dir.isDirectory) {
            out += "result=no_game_folder"
            return out.joinToString("\n")
        }
        val entries = dir.list() ?: run {
            out += "result=cannot_list"
            return out.joinToString("\n")
        }
        out += "entries=${entries.size}"
        out += "catalogs=${java.io.File(dir, "Catalog").list()?.filter { it.endsWith(".bin") }.orEmpty().joinToString(",")}"
        val remote = java.io.File(dir, "Remote")
        // -1 means Remote is missing or could not be listed.
        out += "remote_dirs=${remote.list()?.size ?: -1}"
        out += "write_test=${writeTest(if (remote.isDirectory) remote else dir)}"
        // out.last() is the write_test line added just above.
        out += "result=${if (out.last() == "write_test=ok") "ok" else "write_failed"}"
        return out.joinToString("\n")
    }

    private fun resolve(packageName: String, relativePath: String): java.io.File {
        SignedChannel.requireSafeRelativePath(relativePath)
        val root = GameClients.filesDir(packageName).canonicalFile
        val candidate = java.io.File(root, relativePath).canonicalFile
        // Canonicalisation folds symlinks and ".." — if anything escapes the game folder, refuse.
        if (!candidate.path.startsWith(root.path + java.io.File.separator)) {
            // The separator suffix rejects siblings such as /…/filesX/a and the root folder
            // itself.
            throw SecurityException("path escapes the game folder")
        }
        return candidate
    }

    private fun writeTest(dir: java.io.File): String {
        val file = java.io.File(dir, ".brtnw_access_test")
        val payload = ByteArray(4096).also { java.security.SecureRandom().nextBytes(it) }
        return try {
            file.writeBytes(payload)
            val read = file.readBytes()
            val moved = java.io.File(dir, ".brtnw_access_test2")
            if (!file.renameTo(moved)) return "rename_failed"
            if (!moved.delete()) return "delete_failed"
            // The content is compared only after the rename and delete, so a mismatch still leaves
            // no test file behind.
            if (!read.contentEquals(payload)) return "readback_mismatch"
            "ok"
        } catch (e: Exception) {
            file.delete()
            "error:${e.javaClass.simpleName}:${e.message}"
        }
    }

    override fun uid(): Int = Process.myUid()

    override fun destroy() {
        // This ends the whole elevated process, not just this binder.
        exitProcess(0)
    }
}
