/*
 * Packs the fields of a UserServiceArgs into Shizuku user-service Bundles, one for starting or
 * looking up a service and one for removing it. Both functions write under the same private key
 * constants. Each call builds and returns a new Bundle, and the object keeps no state.
 */
package eu.velrerio.porter.sdk

import android.os.Bundle

internal object ShizukuUserServiceCodec {
    private const val USER_SERVICE_ARG_COMPONENT = "shizuku:user-service-arg-component"
    private const val USER_SERVICE_ARG_VERSION_CODE = "shizuku:user-service-arg-version-code"
    private const val USER_SERVICE_ARG_DEBUGGABLE = "shizuku:user-service-arg-debuggable"
    private const val USER_SERVICE_ARG_TAG = "shizuku:user-service-arg-tag"
    private const val USER_SERVICE_ARG_PROCESS_NAME = "shizuku:user-service-arg-process-name"
    private const val USER_SERVICE_ARG_DAEMON = "shizuku:user-service-arg-daemon"
    private const val USER_SERVICE_ARG_NO_CREATE = "shizuku:user-service-arg-no-create"
    private const val USER_SERVICE_ARG_REMOVE = "shizuku:user-service-remove"
    private const val USER_SERVICE_ARG_32BIT = "shizuku:user-service-arg-use-32-bit-app-process"

    /**
     * The component, debuggable flag, version code, daemon flag, 32-bit flag and process name are
     * always written, while the tag and no-create flag are written only in some cases.
     */
    fun encodeUserService(args: UserServiceArgs, noCreate: Boolean): Bundle {
        val extras = Bundle()
        extras.putParcelable(USER_SERVICE_ARG_COMPONENT, args.componentName)
        extras.putBoolean(USER_SERVICE_ARG_DEBUGGABLE, args.debuggable)
        extras.putInt(USER_SERVICE_ARG_VERSION_CODE, args.version)
        extras.putBoolean(USER_SERVICE_ARG_DAEMON, args.daemon)
        // Always false, whatever the args hold.
        extras.putBoolean(USER_SERVICE_ARG_32BIT, false)
        extras.putString(USER_SERVICE_ARG_PROCESS_NAME, args.processNameSuffix)
        // A null tag leaves the key out rather than storing null.
        if (args.tag != null) extras.putString(USER_SERVICE_ARG_TAG, args.tag)
        // When noCreate is false the key is absent, not stored as false.
        if (noCreate) extras.putBoolean(USER_SERVICE_ARG_NO_CREATE, true)
        return extras
    }

    /**
     * Writes only the component, the optional tag and the remove flag. It leaves out version,
     * debuggable, daemon and process name.
     */
    fun encodeUserServiceRemoval(args: UserServiceArgs, remove: Boolean): Bundle {
        val extras = Bundle()
        extras.putParcelable(USER_SERVICE_ARG_COMPONENT, args.componentName)
        if (args.tag != null) extras.putString(USER_SERVICE_ARG_TAG, args.tag)
        // Written even when false, unlike the no-create flag.
        extras.putBoolean(USER_SERVICE_ARG_REMOVE, remove)
        return extras
    }
}
