package eu.velrerio.porter.sdk

import android.os.IBinder
import android.os.RemoteException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Porter {
    private val mutableState = MutableStateFlow<PorterConnectionState>(PorterConnectionState.Disconnected)
    private var current: PorterConnection? = null

    val state: StateFlow<PorterConnectionState> = mutableState.asStateFlow()

    /**
     * The one entry for the binder that the Porter manager hands to the app. The session is
     * attached at once; when its peer dies the state goes back to Disconnected.
     */
    fun onBinderReceived(binder: IBinder, packageName: String) {
        val connection = try {
            PorterConnection(binder, packageName) { dead ->
                synchronized(this) {
                    if (current === dead) {
                        current = null
                        mutableState.value = PorterConnectionState.Disconnected
                    }
                }
            }
        } catch (_: RemoteException) {
            return
        }
        synchronized(this) {
            current = connection
            mutableState.value = connection.incompatibility
                ?.let { PorterConnectionState.Incompatible(it) }
                ?: PorterConnectionState.Connected(connection)
        }
    }
}
