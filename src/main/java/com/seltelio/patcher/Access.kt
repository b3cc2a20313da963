package com.seltelio.patcher

import android.content.Context
import android.content.Intent
import android.os.IBinder

@Suppress("SpellCheckingInspection")
internal const val SERVICE_TAG = "files"

internal const val SERVICE_SUFFIX = "files"

/**
 * One way of getting the helper service running.
 *
 * This is what the rest of the app talks to; each implementation
 * presents itself through it.
 */
abstract class Access(
    protected val context: Context,
    val name: String,
    val managerPackage: String,
    val setupUrl: String,
) {
    abstract val running: Boolean

    abstract val uid: Int

    abstract fun requestPermission(result: (Boolean) -> Unit)

    abstract val granted: Boolean

    abstract val permanentlyDenied: Boolean

    /** Why this does not work with the helper running, if it is not. */
    abstract val problem: Problem?

    enum class Problem {
        MANAGER_TOO_OLD,

        APP_TOO_OLD,
    }

    /** Called when things change underneath us. */
    var onChanged: () -> Unit = {}

    abstract fun start()

    abstract fun stop()

    /**
     * Usable only while the helper is running and no Problem blocks it.
     */
    val usable: Boolean
        get() = running && problem == null

    interface ServiceListener {
        fun onConnected(binder: IBinder)

        fun onDisconnected()

        fun onFailed(reason: String)
    }

    abstract fun bind(listener: ServiceListener)

    abstract fun unbind()

    /**
     * Returns null when the manager package is not installed or has no launchable activity.
     */
    fun launchIntent(): Intent? = context.packageManager.getLaunchIntentForPackage(managerPackage)
}
