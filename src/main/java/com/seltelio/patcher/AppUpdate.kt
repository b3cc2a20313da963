/*
 * Reads the signed app release channel, checks that it is well formed, and decides whether it is
 * newer than the installed app. check downloads the channel, decode verifies and validates it, and
 * the result is compared with the installed versionCode. download then fetches the APK named by
 * that release into the cache. It checks the file's hash and version against the channel, and its
 * package name and signers against the installed app. The private helpers hide the differences in
 * package data before and after Android P.
 */
package com.seltelio.patcher

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONException
import java.io.File
import java.security.MessageDigest
import java.security.PublicKey

/**
 * Checks for app updates on the signed release channel and downloads
 * and verifies them.
 */
object AppUpdate {
    private const val CHANNEL = "android/app/channel.json"
    private const val APK_NAME = "SelteLio-Android.apk"
    /**
     * This is 128 MiB, or 134,217,728 bytes, and it caps both the size a channel may declare and
     * the bytes the download may read.
     */
    private const val MAX_APK: Long = 128 * 1024 * 1024

    /**
     * The envelope is checked against the release key by default, and a missing or mistyped JSON
     * field becomes a SecurityException in the catch below.
     */
    fun decode(envelope: ByteArray, key: PublicKey = ReleaseSecurity.releaseKey): AppRelease {
        val channel = SignedChannel.decodeAndVerify(envelope, key)
        try {
            if (channel.getInt("schemaVersion") != 1) {
                throw SecurityException("The app channel schema is unsupported.")
            }

            val versionName = channel.getString("releaseVersion")
            // Only three dot-separated numbers pass, so 1.4.2 is accepted and 1.4 or v1.4.2 are
            // rejected, because the version is built into the expected path.
            if (!versionName.matches(Regex("""^[0-9]+\.[0-9]+\.[0-9]+$"""))) {
                throw SecurityException("The app channel has an invalid version.")
            }

            val versionCode = channel.getInt("versionCode")
            if (versionCode <= 0) {
                throw SecurityException("The app channel has an invalid versionCode.")
            }

            val archive = channel.getJSONObject("archive")
            val path = archive.getString("path")
            SignedChannel.requireSafeRelativePath(path)
            // The path must be exactly, e.g., android/app/v1.4.2/SelteLio-Android.apk, so a
            // channel cannot point at another release's file.
            if (path != "android/app/v$versionName/$APK_NAME") {
                throw SecurityException("The app channel points outside its own folder.")
            }

            val size = archive.getLong("size")
            // A size of 0, or anything above MAX_APK, is rejected; the value is later passed to
            // downloadFile as expectedSize.
            if (size <= 0 || size > MAX_APK) {
                throw SecurityException("The app channel has an invalid size.")
            }

            // The hash goes through ReleaseSecurity.normalizeSha256, and download compares it by
            // string equality with ReleaseSecurity.sha256Hex of the file.
            return AppRelease(
                versionName = versionName,
                versionCode = versionCode,
                archive = ChannelArchive(
                    path = path,
                    sha256 = ReleaseSecurity.normalizeSha256(archive.getString("sha256")),
                    size = size,
                ),
            )
        } catch (exception: JSONException) {
            throw SecurityException("The signed app channel is incomplete.", exception)
        }
    }

    /**
     * Download or decode errors are thrown rather than returned; for example, installed 42 and
     * channel 42 gives null, while channel 43 gives the release.
     */
    fun check(context: Context): AppRelease? {
        val envelope = WebsiteTransport.downloadBytes(CHANNEL, SignedChannel.MAXIMUM_ENVELOPE_BYTES, true)
        val release = decode(envelope)
        // Only a versionCode above the installed app's counts as an update; null means there is
        // none.
        val installed = versionCodeOf(context.packageManager.getPackageInfo(context.packageName, 0))
        return if (release.versionCode > installed) release else null
    }

    /**
     * Downloads the update into the cache and verifies its SHA-256, package
     * name and version code, and that it is signed with this app's own key.
     */
    fun download(context: Context, release: AppRelease, progress: (Long, Long) -> Unit): File {
        val file = File(context.cacheDir, "update.apk")
        WebsiteTransport.downloadFile(
            relativePath = release.archive.path,
            destination = file,
            expectedSize = release.archive.size,
            maximumBytes = MAX_APK,
            progress = progress,
        )
        // The hash is checked before the package manager parses the file, and on a mismatch the
        // file is deleted.
        if (ReleaseSecurity.sha256Hex(file) != release.archive.sha256) {
            file.delete()
            throw SecurityException("The update failed SHA-256 verification.")
        }

        val staged = packageInfo(context, file.path)
            ?: throw SecurityException("The update is not a readable APK.")
        if (staged.packageName != context.packageName) {
            throw SecurityException("The update is not SelteLio.")
        }
        if (versionCodeOf(staged) != release.versionCode.toLong()) {
            throw SecurityException("The update's version does not match its channel.")
        }

        val installed = packageInfo(context, null)
            ?: throw SecurityException("Cannot read this app's own signature.")
        // The signer digests must be equal as sets, and the isEmpty check also rejects the case
        // where no certificate is read on either side, because two empty sets would otherwise
        // compare equal.
        if (signers(staged) != signers(installed) || signers(installed).isEmpty()) {
            file.delete()
            throw SecurityException("The update is not signed with this app's key.")
        }

        return file
    }

    /**
     * Reads the installed app when archivePath is null, and otherwise the APK at that path; from
     * Android P the signing certificates flag replaces the older signatures flag.
     */
    private fun packageInfo(context: Context, archivePath: String?): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        return if (archivePath == null) {
            context.packageManager.getPackageInfo(context.packageName, flags)
        } else {
            context.packageManager.getPackageArchiveInfo(archivePath, flags)
        }
    }

    /**
     * Returns uppercase hex SHA-256 digests of each certificate as a set, so order does not
     * matter, and any missing signing data gives an empty set.
     */
    private fun signers(info: PackageInfo): Set<String> {
        val certificates = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo ?: return emptySet()
            // With several signers, all content signers are compared; with one signer, only the
            // last entry of the certificate history is compared.
            if (signing.hasMultipleSigners()) {
                signing.apkContentsSigners
            } else {
                signing.signingCertificateHistory?.takeLast(1)?.toTypedArray()
            }
        } else {
            @Suppress("DEPRECATION") info.signatures
        } ?: return emptySet()

        return certificates.map { certificate ->
            MessageDigest.getInstance("SHA-256")
                .digest(certificate.toByteArray())
                .joinToString("") { "%02X".format(it) }
        }.toSet()
    }

    /**
     * Both branches give a Long, so Int codes from the channel are widened before comparison.
     */
    private fun versionCodeOf(info: PackageInfo): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION") info.versionCode.toLong()
        }
    }
}
