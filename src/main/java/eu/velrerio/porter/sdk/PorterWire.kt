package eu.velrerio.porter.sdk

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException

/**
 * Transport to a worker: attach handshake, inbound permission callbacks, identity inputs and
 * the user-service control calls.
 */
interface PorterWire {
    fun getUid(): Int
    fun getSystemProperty(name: String, defaultValue: String?): String?
    fun setSystemProperty(name: String, value: String)
    fun checkPermission(permission: String): Int

    /** Opens the session; throws [android.os.RemoteException] when the peer transport is gone. */
    @Throws(RemoteException::class)
    fun attach(packageName: String): AttachReply

    /** Resolves the reply to the incompatibility to report; null when compatible. */
    fun incompatibility(reply: AttachReply): PorterIncompatibility?

    /** Invoked when the peer dies. */
    fun onPeerDied() {}

    fun addUserService(conn: UserServiceCallback, args: UserServiceArgs, noCreate: Boolean): Int
    /**
     * conn may be null, so a removal can be sent without a callback.
     */
    fun removeUserService(conn: UserServiceCallback?, args: UserServiceArgs, remove: Boolean): Int
    fun getSELinuxContext(): String

    fun requestPermission(requestCode: Int)
    fun shouldShowRequestPermissionRationale(): Boolean

    /** Outbound value transaction against the peer. */
    fun transactRemote(data: Parcel, reply: Parcel?, flags: Int)

    /** Outbound framework binder forward to [target]. */
    fun forward(target: IBinder, code: Int, data: Parcel, reply: Parcel?, flags: Int)

    /**
     * Defaults let a reply that omits minProtocolVersion or unsupported read as 0 and false.
     * patchVersion stays null when not reported.
     */
    data class AttachReply(
        val serverUid: Int,
        val protocolVersion: Int,
        val seLinuxContext: String?,
        val capabilities: Long,
        val permissionGranted: Boolean,
        val shouldShowRequestPermissionRationale: Boolean,
        val patchVersion: Int?,
        val minProtocolVersion: Int = 0,
        /** Version negotiation failed. */
        val unsupported: Boolean = false,
    )

    /** Inbound push from the peer. */
    interface Callbacks {
        // requestCode matches the value passed to requestPermission.
        fun onRequestPermissionResult(requestCode: Int, allowed: Boolean)
        fun onPermissionStateChanged(granted: Boolean, shouldShowRationale: Boolean)
    }
}
