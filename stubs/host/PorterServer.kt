// Stand-in for the Porter server, the host program that the Porter manager runs on a phone. It is
// the other end of the binder that it hands to the app through the SDK's Porter.onBinderReceived:
// it answers attach with its uid and protocol versions, grants or refuses the permission as
// `permission.answer` says, runs a requested user service in this process and calls its
// connection back with the service's binder, and drops the service on removal (never calling its
// destroy, which would end this process).
package stubs

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import eu.velrerio.porter.sdk.BinderPorterWire
import eu.velrerio.porter.sdk.IPorterApplication
import eu.velrerio.porter.sdk.IPorterService
import eu.velrerio.porter.sdk.IPorterServiceConnection
import eu.velrerio.porter.sdk.Porter

class PorterServer(private val context: Context) : IPorterService.Stub() {
    var serverUid = 2000
    var protocolVersion = BinderPorterWire.PROTOCOL_VERSION
    var minProtocolVersion = BinderPorterWire.PROTOCOL_VERSION
    val permission = Permission()
    private var application: IPorterApplication? = null
    private val services = UserServices(context)
    private val connections = HashMap<String, IPorterServiceConnection>()
    private val remote = RemoteBinder(this)

    /** Hands the server's binder to the app, as the manager does. */
    fun start() = Porter.onBinderReceived(remote, context.packageName)

    /** The server process ends. */
    fun kill() = remote.die()

    override fun attach(application: IPorterApplication, request: Bundle): Bundle {
        this.application = application
        return Bundle().apply {
            putInt(BinderPorterWire.REPLY_UID, serverUid)
            putInt(BinderPorterWire.REPLY_PROTOCOL_VERSION, protocolVersion)
            putInt(BinderPorterWire.REPLY_MIN_PROTOCOL_VERSION, minProtocolVersion)
            putBoolean(
                BinderPorterWire.REPLY_UNSUPPORTED,
                request.getInt(BinderPorterWire.ATTACH_PROTOCOL_VERSION) < minProtocolVersion,
            )
            putString(BinderPorterWire.REPLY_SELINUX_CONTEXT, seLinuxContext)
            putBoolean(BinderPorterWire.REPLY_PERMISSION_GRANTED, permission.granted)
            putBoolean(BinderPorterWire.REPLY_SHOULD_SHOW_RATIONALE, permission.refusedForGood)
        }
    }

    override fun getUid(): Int = serverUid

    override fun getSystemProperty(name: String, defaultValue: String?): String? = System.getProperty(name, defaultValue)

    override fun setSystemProperty(name: String, value: String) {
        System.setProperty(name, value)
    }

    override fun checkPermission(permission: String): Int =
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) 0 else -1

    override fun getSELinuxContext(): String = seLinuxContext()

    override fun requestPermission(requestCode: Int) {
        application?.onRequestPermissionResult(requestCode, permission.request())
    }

    override fun shouldShowRequestPermissionRationale(): Boolean = permission.refusedForGood

    override fun addUserService(connection: IPorterServiceConnection, args: Bundle): Int {
        val component = args.getParcelable<ComponentName>("porter:user-service-component")!!
        val key = key(args)
        val service = services.start(key, component.className, !args.getBoolean("porter:user-service-no-create"))
            ?: return -1
        connections[key] = connection
        connection.connected(service)
        return 0
    }

    override fun removeUserService(connection: IPorterServiceConnection?, args: Bundle): Int {
        val key = key(args)
        if (args.getBoolean("porter:user-service-remove")) {
            services.remove(key)
            connections.remove(key)?.died()
        } else {
            connections.remove(key)
        }
        return 0
    }

    /** A service is kept under its tag, else its class name. */
    private fun key(args: Bundle): String =
        args.getString("porter:user-service-tag") ?: args.getParcelable<ComponentName>("porter:user-service-component")!!.className
}
