/*
 * Builds the Bundles that carry user-service requests: a full description for adding a service and
 * a short form for removing one.
 */
package eu.velrerio.porter.sdk

import android.os.Bundle

object PorterUserServiceCodec {
    fun encodeUserService(args: UserServiceArgs, noCreate: Boolean): Bundle = Bundle().apply {
        putParcelable("porter:user-service-component", args.componentName)
        putBoolean("porter:user-service-debuggable", args.debuggable)
        putInt("porter:user-service-version-code", args.version)
        putBoolean("porter:user-service-daemon", args.daemon)
        // The 32-bit flag is always written as false, whatever the args hold.
        putBoolean("porter:user-service-use-32-bit", false)
        putString("porter:user-service-process-name-suffix", args.processNameSuffix)
        // Tag and no-create are written only when the tag is non-null or noCreate is true, so
        // those keys are otherwise absent.
        args.tag?.let { putString("porter:user-service-tag", it) }
        if (noCreate) putBoolean("porter:user-service-no-create", true)
    }

    fun encodeUserServiceRemoval(args: UserServiceArgs, remove: Boolean): Bundle = Bundle().apply {
        putParcelable("porter:user-service-component", args.componentName)
        args.tag?.let { putString("porter:user-service-tag", it) }
        putBoolean("porter:user-service-remove", remove)
    }
}
