package eu.velrerio.porter.sdk

import android.content.ComponentName
import android.os.IBinder
import android.os.RemoteException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow

/**
 * One attached session with the Porter server. Every failing call to the peer surfaces as
 * PorterException.
 */
class PorterConnection internal constructor(
    binder: IBinder,
    packageName: String,
    onDied: (PorterConnection) -> Unit,
) {
    private val requests = HashMap<Int, CompletableDeferred<Boolean>>()
    private var nextRequestCode = 0
    private val services = PorterServiceConnections()
    private val permissionState = MutableStateFlow<PermissionState>(PermissionState.Denied(false))

    private val wire: PorterWire = BinderPorterWire(
        binder,
        object : PorterWire.Callbacks {
            override fun onRequestPermissionResult(requestCode: Int, allowed: Boolean) {
                synchronized(requests) { requests.remove(requestCode) }?.complete(allowed)
            }

            override fun onPermissionStateChanged(granted: Boolean, shouldShowRationale: Boolean) {
                permissionState.value = permissionOf(granted, shouldShowRationale)
            }
        },
    ) {
        // Pending requests and bound services end with the peer, once Porter no longer offers it.
        onDied(this)
        synchronized(requests) { requests.values.toList().also { requests.clear() } }
            .forEach { it.completeExceptionally(PorterException("The Porter server died.")) }
        services.close()
    }

    private val reply = wire.attach(packageName)

    internal val incompatibility: PorterIncompatibility? = wire.incompatibility(reply)

    val uid: Int get() = reply.serverUid

    /** Follows the attach reply and the permission changes the server pushes. */
    val permission: StateFlow<PermissionState> = permissionState.asStateFlow()

    init {
        permissionState.value = permissionOf(reply.permissionGranted, reply.shouldShowRequestPermissionRationale)
    }

    suspend fun checkPermission(): PermissionState = call {
        if (permission.value.isGranted) {
            PermissionState.Granted
        } else {
            PermissionState.Denied(wire.shouldShowRequestPermissionRationale())
        }
    }

    /** Asks the server, which answers through onRequestPermissionResult for this request code. */
    suspend fun requestPermission(): PermissionState {
        val answer = CompletableDeferred<Boolean>()
        val requestCode = synchronized(requests) { (++nextRequestCode).also { requests[it] = answer } }
        call { wire.requestPermission(requestCode) }
        val allowed = answer.await()
        return call { permissionOf(allowed, !allowed && wire.shouldShowRequestPermissionRationale()) }
            .also { permissionState.value = it }
    }

    /**
     * The binder of the user service, each time it connects; the flow ends when the service
     * disconnects. Collectors with the same key share one service connection.
     */
    fun userService(args: UserServiceArgs): Flow<IBinder> = callbackFlow {
        val listener = object : UserServiceListener {
            override fun onConnected(componentName: ComponentName, binder: IBinder) {
                trySend(binder)
            }

            override fun onDisconnected(componentName: ComponentName) {
                close()
            }
        }
        val connection = services.register(args, listener)?.connection
            ?: throw PorterException("The Porter connection is closed.")
        if (connection.registeredBinder(PorterBackend.PORTER) == null) {
            call { wire.addUserService(connection, connection.args, false) }
        }
        awaitClose {
            connection.removeListener(listener)
            // The last listener gone, the server stops calling this connection back.
            if (!connection.hasListeners()) {
                services.retire(connection)
                runCatching { wire.removeUserService(connection, connection.args, false) }
            }
        }
    }

    /** Asks the server to stop the user service; a delivery still on its way is cancelled. */
    suspend fun stopUserService(args: UserServiceArgs) {
        services.cancelPending(args)
        services.peek(args)?.let(services::remove)
        call { wire.removeUserService(null, args, true) }
    }

    private fun permissionOf(granted: Boolean, shouldShowRationale: Boolean): PermissionState =
        if (granted) PermissionState.Granted else PermissionState.Denied(shouldShowRationale)

    private inline fun <T> call(block: () -> T): T = try {
        block()
    } catch (error: RemoteException) {
        throw PorterException("The Porter server call failed.", error)
    }
}
