/*
 * Implements Access on top of Shizuku: it reports whether the Shizuku binder answers, whether
 * permission is granted, and binds FileService as a Shizuku user service. start registers the
 * binder and permission listeners and stop removes them, and binder arrival or death calls
 * onChanged. requestPermission and bind each keep a single callback that later Shizuku events
 * invoke, so only the most recent request or listener receives results.
 */
package com.seltelio.patcher

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import rikka.shizuku.Shizuku

class ShizukuAccess(
    context: Context,
) : Access(
    context,
    "Shizuku",
    "moe.shizuku.privileged.api",
    "https://shizuku.rikka.app/download/",
) {
    /**
     * The same args object is passed to both bind and unbind, so both calls refer to the same user
     * service.
     */
    private val args = Shizuku.UserServiceArgs(
        ComponentName("com.seltelio.patcher", FileService::class.java.name),
    )
        .daemon(false)
        .processNameSuffix(SERVICE_SUFFIX)
        .tag(SERVICE_TAG)
        .debuggable(false)
        .version(10)

    private var listener: ServiceListener? = null
    private var permissionResult: ((Boolean) -> Unit)? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A null binder is ignored, so the listener hears nothing in that case.
            binder?.let { listener?.onConnected(it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            listener?.onDisconnected()
        }
    }

    /**
     * With sticky registration, the listener fires at once if a binder has already been received,
     * so start needs no separate initial check.
     */
    private val binderReceived = Shizuku.OnBinderReceivedListener { onChanged() }
    private val binderDead = Shizuku.OnBinderDeadListener { onChanged() }
    private val permissionListener =
        Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
            val result = permissionResult
            // Cleared before invoking, so each stored callback runs at most once even if further
            // results arrive.
            permissionResult = null
            result?.invoke(grantResult == PackageManager.PERMISSION_GRANTED)
        }

    override val running: Boolean get() = Shizuku.pingBinder()

    // A running manager older than v11 is reported as too old.
    override val problem: Access.Problem?
        get() {
            if (!running) return null
            return if (Shizuku.isPreV11()) Access.Problem.MANAGER_TOO_OLD else null
        }

    override val granted: Boolean
        get() = usable && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED

    override val permanentlyDenied: Boolean
        get() = usable && Shizuku.shouldShowRequestPermissionRationale()

    override val uid: Int get() = Shizuku.getUid()

    override fun start() {
        Shizuku.addBinderReceivedListenerSticky(binderReceived)
        Shizuku.addBinderDeadListener(binderDead)
        Shizuku.addRequestPermissionResultListener(permissionListener)
    }

    override fun stop() {
        Shizuku.removeBinderReceivedListener(binderReceived)
        Shizuku.removeBinderDeadListener(binderDead)
        Shizuku.removeRequestPermissionResultListener(permissionListener)
        listener = null
        permissionResult = null
    }

    override fun requestPermission(result: (Boolean) -> Unit) {
        permissionResult = result
        Shizuku.requestPermission(REQUEST_PERMISSION)
    }

    override fun bind(listener: ServiceListener) {
        // Stored before binding so that the connection callbacks can reach it; any exception
        // thrown by the bind call is passed to onFailed instead of propagating.
        this.listener = listener
        runCatching {
            Shizuku.bindUserService(args, connection)
        }.onFailure { error ->
            listener.onFailed("bind failed: ${error.javaClass.simpleName}: ${error.message}")
        }
    }

    override fun unbind() {
        listener = null
        runCatching {
            // Unbinding is attempted only while the binder answers, and any exception it throws is
            // swallowed.
            if (Shizuku.pingBinder()) {
                Shizuku.unbindUserService(args, connection, true)
            }
        }
    }

    private companion object {
        const val REQUEST_PERMISSION = 1
    }
}
