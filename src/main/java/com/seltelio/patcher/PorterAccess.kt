/*
 * Adapts the Porter SDK to the Access contract. start opens a main-thread scope that copies
 * Porter's connection state and the current connection's permission into fields, calling onChanged
 * after each update. The derived properties running, granted, problem and uid read only those
 * fields. requestPermission, bind and unbind need start to have run and a connection to exist, or
 * they report failure at once. bind keeps one user-service job at a time, and unbind cancels it
 * and asks Porter to stop the service.
 */
package com.seltelio.patcher

import android.content.ComponentName
import android.content.Context
import eu.velrerio.porter.sdk.PermissionState
import eu.velrerio.porter.sdk.Porter
import eu.velrerio.porter.sdk.PorterConnection
import eu.velrerio.porter.sdk.PorterConnectionState
import eu.velrerio.porter.sdk.PorterException
import eu.velrerio.porter.sdk.UserServiceArgs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Access through Porter, which runs our `FileService` as a user service.
 */
class PorterAccess(context: Context) :
    Access(
        context,
        "Porter",
        "eu.velrerio.porter",
        "https://porter.velrerio.eu/setup",
    ) {
    private val args = UserServiceArgs(
        ComponentName("com.seltelio.patcher", FileService::class.java.name),
        SERVICE_TAG,
        SERVICE_SUFFIX,
        10,
        false,
        false,
    )

    private var scope: CoroutineScope? = null
    private var state: PorterConnectionState = PorterConnectionState.Disconnected
    private var permission: PermissionState = NOT_ASKED
    /**
     * The connection and job of the current user-service binding. A new bind cancels the previous
     * job first, and unbind clears it.
     */
    private var bound: Pair<PorterConnection, Job>? = null

    private val connection: PorterConnection?
        get() = (state as? PorterConnectionState.Connected)?.connection

    override val running get() = connection != null

    /**
     * Only an Incompatible state yields a problem. serverTooOld picks MANAGER_TOO_OLD, any other
     * incompatibility picks APP_TOO_OLD, and every other state gives null.
     */
    override val problem: Problem?
        get() = (state as? PorterConnectionState.Incompatible)?.let { incompatible ->
            if (incompatible.incompatibility.serverTooOld) Problem.MANAGER_TOO_OLD
            else Problem.APP_TOO_OLD
        }

    override val granted get() = running && permission is PermissionState.Granted
    override val permanentlyDenied get() = (permission as? PermissionState.Denied)?.permanentlyDenied ?: false

    override val uid: Int get() = connection?.uid ?: -1

    override fun start() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        this.scope = scope
        scope.launch {
            // collectLatest cancels the inner permission collection whenever a new connection
            // state arrives, so permission never follows a stale connection.
            Porter.state.collectLatest { current ->
                state = current
                val connection = (current as? PorterConnectionState.Connected)?.connection
                if (connection == null) {
                    // Without a connection the permission resets to NOT_ASKED, so
                    // permanentlyDenied reads false again.
                    permission = NOT_ASKED
                    onChanged()
                    return@collectLatest
                }
                // Follow the permission of this connection until the connection state changes.
                connection.permission.collect {
                    permission = it
                    onChanged()
                }
            }
        }
    }

    override fun stop() {
        // Cancelling the scope also ends the state collection and any bind job launched in it;
        // state and permission keep their last values.
        scope?.cancel()
        scope = null
    }

    override fun requestPermission(result: (Boolean) -> Unit) {
        val connection = connection
        val scope = scope
        if (connection == null || scope == null) return result(false)
        scope.launch {
            val granted = try {
                val current = connection.checkPermission()
                // Only a denial that is not permanent leads to a prompt. A permanent denial yields
                // false without asking, and an existing grant yields true.
                if (current is PermissionState.Denied && !current.permanentlyDenied) {
                    connection.requestPermission() is PermissionState.Granted
                } else {
                    current is PermissionState.Granted
                }
            } catch (_: PorterException) {
                false
            }
            result(granted)
        }
    }

    override fun bind(listener: ServiceListener) {
        val connection = connection
        val scope = scope
        if (connection == null || scope == null) return listener.onFailed("Porter is not connected")

        bound?.second?.cancel()
        // The binding stays tied to the connection it was made on, so unbind stops the service
        // there even after the state has changed.
        bound = connection to scope.launch {
            try {
                // Each binder Porter emits goes to onConnected; onDisconnected runs only when the
                // flow completes normally.
                connection.userService(args).collect { binder -> listener.onConnected(binder) }
                listener.onDisconnected()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                listener.onFailed("bind failed: ${error.javaClass.simpleName}: ${error.message}")
            }
        }
    }

    override fun unbind() {
        val (connection, job) = bound ?: return
        bound = null
        job.cancel()
        // Ask Porter to stop the service; failures are ignored.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            try { connection.stopUserService(args) } catch (_: PorterException) {}
        }
    }

    companion object {
        /**
         * Denied but not permanently, used as the permission before any is known.
         */
        val NOT_ASKED = PermissionState.Denied(permanentlyDenied = false)
    }
}
