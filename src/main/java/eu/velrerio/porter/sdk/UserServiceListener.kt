package eu.velrerio.porter.sdk

import android.content.ComponentName
import android.os.IBinder

/**
 * Listener for user service connection state changes.
 */
interface UserServiceListener {

    /**
     * Called when the service connection is established.
     *
     * @param componentName the service component
     * @param binder the service binder
     */
    fun onConnected(componentName: ComponentName, binder: IBinder)

    /**
     * Called when the service connection is lost.
     *
     * @param componentName the service component
     */
    fun onDisconnected(componentName: ComponentName)
}
