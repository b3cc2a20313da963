/*
 * Carries PorterWire calls over the binder from the Porter manager. Most calls go straight to an
 * IPorterService proxy built on that binder. attach links the binder's death to the died callback,
 * registers an IPorterApplication stub whose pushes reach the callbacks, and turns the reply
 * bundle into an AttachReply, which incompatibility then judges. User-service calls wrap each
 * callback in a single IPorterServiceConnection stub that is stored on the callback itself.
 * forward and transactRemote send raw parcels under a reserved transaction code.
 */
package eu.velrerio.porter.sdk

import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException

/**
 * The PorterWire over the binder that the Porter manager hands over: calls go to its
 * IPorterService, pushes come back through an IPorterApplication, and each user-service callback
 * travels as an IPorterServiceConnection that it remembers.
 */
class BinderPorterWire(
    private val binder: IBinder,
    private val callbacks: PorterWire.Callbacks,
    private val died: () -> Unit,
) : PorterWire {
    /**
     * A proxy over the same binder that transactRemote uses directly.
     */
    private val service = IPorterService.Stub.asInterface(binder)

    /**
     * One stub per wire; the server calls it back after attach has passed it over.
     */
    private val application = object : IPorterApplication.Stub() {
        override fun onRequestPermissionResult(requestCode: Int, allowed: Boolean) =
            callbacks.onRequestPermissionResult(requestCode, allowed)

        override fun onPermissionStateChanged(granted: Boolean, shouldShowRationale: Boolean) =
            callbacks.onPermissionStateChanged(granted, shouldShowRationale)
    }

    override fun getUid(): Int = service.uid
    override fun getSystemProperty(name: String, defaultValue: String?): String? =
        service.getSystemProperty(name, defaultValue)
    override fun setSystemProperty(name: String, value: String) = service.setSystemProperty(name, value)
    override fun checkPermission(permission: String): Int = service.checkPermission(permission)
    override fun getSELinuxContext(): String = service.seLinuxContext
    override fun requestPermission(requestCode: Int) = service.requestPermission(requestCode)
    override fun shouldShowRequestPermissionRationale(): Boolean =
        service.shouldShowRequestPermissionRationale()

    override fun attach(packageName: String): PorterWire.AttachReply {
        // Linking before the attach call means a server that dies during or after attach still
        // reaches died through onPeerDied.
        binder.linkToDeath({ onPeerDied() }, 0)
        val reply = service.attach(
            application,
            Bundle().apply {
                putString(ATTACH_PACKAGE_NAME, packageName)
                putInt(ATTACH_PROTOCOL_VERSION, PROTOCOL_VERSION)
            },
        ) ?: throw RemoteException("The Porter server gave no attach reply.")
        return PorterWire.AttachReply(
            serverUid = reply.getInt(REPLY_UID),
            protocolVersion = reply.getInt(REPLY_PROTOCOL_VERSION),
            seLinuxContext = reply.getString(REPLY_SELINUX_CONTEXT),
            capabilities = reply.getLong(REPLY_CAPABILITIES),
            permissionGranted = reply.getBoolean(REPLY_PERMISSION_GRANTED),
            shouldShowRequestPermissionRationale = reply.getBoolean(REPLY_SHOULD_SHOW_RATIONALE),
            patchVersion = if (reply.containsKey(REPLY_PATCH_VERSION)) reply.getInt(REPLY_PATCH_VERSION) else null,
            minProtocolVersion = reply.getInt(REPLY_MIN_PROTOCOL_VERSION),
            unsupported = reply.getBoolean(REPLY_UNSUPPORTED),
        )
    }

    /**
     * Too old is checked first: protocol 0 gives serverTooOld true; protocol 1 with minimum 2
     * gives false; protocol 2 with minimum 1 that is not unsupported gives null.
     */
    override fun incompatibility(reply: PorterWire.AttachReply): PorterIncompatibility? = when {
        reply.protocolVersion < PROTOCOL_VERSION -> PorterIncompatibility(serverTooOld = true)
        reply.unsupported || reply.minProtocolVersion > PROTOCOL_VERSION -> PorterIncompatibility(serverTooOld = false)
        else -> null
    }

    override fun onPeerDied() = died()

    override fun addUserService(conn: UserServiceCallback, args: UserServiceArgs, noCreate: Boolean): Int =
        service.addUserService(connectionOf(conn), PorterUserServiceCodec.encodeUserService(args, noCreate))

    override fun removeUserService(conn: UserServiceCallback?, args: UserServiceArgs, remove: Boolean): Int =
        service.removeUserService(conn?.let(::connectionOf), PorterUserServiceCodec.encodeUserServiceRemoval(args, remove))

    override fun transactRemote(data: Parcel, reply: Parcel?, flags: Int) {
        // transact returns false when the server handles nothing under this code, and that becomes
        // a RemoteException.
        if (!binder.transact(TRANSACTION_REMOTE, data, reply, flags)) {
            throw RemoteException("The Porter server refused the transaction.")
        }
    }

    override fun forward(target: IBinder, code: Int, data: Parcel, reply: Parcel?, flags: Int) {
        // Wrapped layout: interface token, target binder, code, the caller's flags, then all bytes
        // of data; the outer call uses flags 0 and so waits for the reply.
        val wrapped = Parcel.obtain()
        try {
            wrapped.writeInterfaceToken(IPorterService::class.java.name)
            wrapped.writeStrongBinder(target)
            wrapped.writeInt(code)
            wrapped.writeInt(flags)
            wrapped.appendFrom(data, 0, data.dataSize())
            transactRemote(wrapped, reply, 0)
        } finally {
            // Only the wrapper is recycled, even when the transaction throws; data and reply stay
            // with the caller.
            wrapped.recycle()
        }
    }

    /** The same callback binder serves every call for one UserServiceCallback. */
    private fun connectionOf(conn: UserServiceCallback): IPorterServiceConnection {
        // Locking on the callback makes the lookup and the storing one step, so two calls at once
        // cannot create two stubs.
        val binder = synchronized(conn) {
            conn.registeredBinder(PorterBackend.PORTER) ?: object : IPorterServiceConnection.Stub() {
                override fun connected(binder: IBinder) = conn.connected(binder)
                override fun died() = conn.died()
            }.also { conn.rememberRegisteredBinder(PorterBackend.PORTER, it) }
        }
        // asInterface on a local stub hands back that stub itself, so the server always sees the
        // same binder.
        return IPorterServiceConnection.Stub.asInterface(binder)
    }

    companion object {
        /** The protocol this SDK speaks; a server must speak it at least. */
        const val PROTOCOL_VERSION = 1
        /**
         * The highest code for a user transaction, above the ones that AIDL methods are numbered
         * with.
         */
        const val TRANSACTION_REMOTE = IBinder.LAST_CALL_TRANSACTION
        const val ATTACH_PACKAGE_NAME = "porter:attach-package-name"
        const val ATTACH_PROTOCOL_VERSION = "porter:attach-protocol-version"
        const val REPLY_UID = "porter:attach-reply-uid"
        const val REPLY_PROTOCOL_VERSION = "porter:attach-reply-protocol-version"
        const val REPLY_MIN_PROTOCOL_VERSION = "porter:attach-reply-min-protocol-version"
        const val REPLY_UNSUPPORTED = "porter:attach-reply-unsupported"
        const val REPLY_SELINUX_CONTEXT = "porter:attach-reply-selinux-context"
        const val REPLY_CAPABILITIES = "porter:attach-reply-capabilities"
        const val REPLY_PATCH_VERSION = "porter:attach-reply-patch-version"
        const val REPLY_PERMISSION_GRANTED = "porter:attach-reply-permission-granted"
        const val REPLY_SHOULD_SHOW_RATIONALE = "porter:attach-reply-should-show-rationale"
    }
}
