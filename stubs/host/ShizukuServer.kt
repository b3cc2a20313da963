// Stand-in for the Shizuku server, the host program that the Shizuku manager runs on a phone,
// written from the API's interfaces. It hands its binder to the app through
// Shizuku.onBinderReceived, as the manager does; it answers the attach handshake with its uid and
// version, grants or refuses the permission as `permission.answer` says (answering through the
// application callback), and runs a requested user service in this process, calling its
// connection back with the service's binder.
package stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants

class ShizukuServer(private val context: Context) : IShizukuService.Stub() {
    var serverUid = 2000
    var serverVersion = ShizukuApiConstants.SERVER_VERSION
    val permission = Permission()
    private var application: IShizukuApplication? = null
    private val services = UserServices(context)
    private val connections = HashMap<String, IShizukuServiceConnection>()
    private val remote = RemoteBinder(this)

    /** Hands the server's binder to the app, as the manager does. */
    fun start() = Shizuku.onBinderReceived(remote, context.packageName)

    /** The server process ends. */
    fun kill() = remote.die()

    override fun attachApplication(application: IShizukuApplication, args: Bundle) {
        this.application = application
        application.bindApplication(
            Bundle().apply {
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, serverUid)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, serverVersion)
                putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
                putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, seLinuxContext)
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, permission.granted)
                putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, permission.refusedForGood)
            },
        )
    }

    override fun getVersion(): Int = serverVersion

    override fun getUid(): Int = serverUid

    override fun checkPermission(permission: String): Int = context.checkSelfPermission(permission)

    override fun getSELinuxContext(): String = seLinuxContext()

    override fun requestPermission(requestCode: Int) {
        application?.dispatchRequestPermissionResult(
            requestCode,
            Bundle().apply { putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, permission.request()) },
        )
    }

    override fun checkSelfPermission(): Boolean = permission.granted

    override fun shouldShowRequestPermissionRationale(): Boolean = permission.refusedForGood

    override fun addUserService(connection: IShizukuServiceConnection, args: Bundle): Int {
        val component = args.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)!!
        val key = key(args)
        val service = services.start(key, component.className, !args.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_NO_CREATE))
            ?: return -1
        connections[key] = connection
        connection.connected(service)
        return 0
    }

    override fun removeUserService(connection: IShizukuServiceConnection?, args: Bundle): Int {
        val key = key(args)
        if (args.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_REMOVE)) {
            services.remove(key)
            connections.remove(key)?.died()
        }
        return 0
    }

    // What ShizukuAccess never calls.
    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess = unsupported()
    override fun getSystemProperty(name: String, defaultValue: String?): String = unsupported()
    override fun setSystemProperty(name: String, value: String) = unsupported()
    override fun exit() = unsupported()
    override fun attachUserService(binder: android.os.IBinder, options: Bundle) = unsupported()
    override fun dispatchPackageChanged(intent: Intent) = unsupported()
    override fun isHidden(uid: Int): Boolean = unsupported()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle) = unsupported()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = unsupported()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of this stand-in")

    /** A service is kept under its tag, else its class name. */
    private fun key(args: Bundle): String =
        args.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG) ?: args.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)!!.className
}
