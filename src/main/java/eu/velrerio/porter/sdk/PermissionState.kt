/*
 * Models a permission result as granted, or denied with a permanent-denial flag.
 */
package eu.velrerio.porter.sdk

sealed interface PermissionState {
    data object Granted : PermissionState

    data class Denied(
        val permanentlyDenied: Boolean,
    ) : PermissionState
}

val PermissionState.isGranted: Boolean
    get() = this is PermissionState.Granted
