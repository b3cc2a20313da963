/*
 * Contract for a user-service connection: getting and storing a binder per PorterBackend, and
 * connection and death notices.
 */
package eu.velrerio.porter.sdk

import android.os.IBinder

interface UserServiceCallback {
    fun registeredBinder(backend: PorterBackend): IBinder?
    fun rememberRegisteredBinder(backend: PorterBackend, binder: IBinder)
    fun connected(binder: IBinder)
    fun died()
}
