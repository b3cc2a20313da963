/*
 * Receives the server's callbacks for one user service and passes the connected binder to its
 * listeners. connected posts a delivery to the main looper. That delivery keeps the binder and
 * notifies the listeners only if the registry still wants this connection, then reports to the
 * registry that it is done. The delivery field is guarded by the registry's lock, which
 * cancelPendingDelivery also takes, so stopping a service can withdraw a binder that has not yet
 * been handed out. died ends everything: it cancels the delivery, leaves the registry and tells
 * every listener.
 */
package eu.velrerio.porter.sdk

import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.EnumMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The callback for one user service. A connected binder is handed to the listeners on the main
 * thread, and only while the connections still want this connection.
 */
class PorterServiceConnection(
    private val connections: PorterServiceConnections,
    val args: UserServiceArgs,
) : UserServiceCallback {
    private val listeners = CopyOnWriteArrayList<UserServiceListener>()
    /**
     * The binder stored per backend lets each wire reuse its callback stub instead of creating one
     * per call.
     */
    private val registered = EnumMap<PorterBackend, IBinder>(PorterBackend::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private var delivery: Runnable? = null

    @Volatile
    private var binder: IBinder? = null

    /** False for a null or known listener; a new one gets the binder already connected. */
    fun addListener(listener: UserServiceListener?): Boolean {
        // addIfAbsent refuses a listener already in the list.
        if (listener == null || !listeners.addIfAbsent(listener)) return false
        // A late listener gets the current binder at once, on the caller's thread.
        binder?.let { listener.onConnected(args.componentName, it) }
        return true
    }

    fun removeListener(listener: UserServiceListener) {
        listeners.remove(listener)
    }

    fun hasListeners(): Boolean = listeners.isNotEmpty()

    override fun registeredBinder(backend: PorterBackend): IBinder? = synchronized(registered) { registered[backend] }

    override fun rememberRegisteredBinder(backend: PorterBackend, binder: IBinder) {
        synchronized(registered) { registered[backend] = binder }
    }

    override fun connected(binder: IBinder) {
        // lateinit lets the runnable compare itself with the field that points to it.
        lateinit var delivery: Runnable
        delivery = Runnable {
            // The field is cleared only if it still holds this run, so a newer delivery posted
            // meanwhile can still be cancelled.
            synchronized(connections.lock) { if (this.delivery === delivery) this.delivery = null }
            if (connections.isWanted(this)) {
                this.binder = binder
                listeners.forEach { it.onConnected(args.componentName, binder) }
            }
            connections.deliveryDone(this)
        }
        synchronized(connections.lock) { this.delivery = delivery }
        handler.post(delivery)
    }

    fun cancelPendingDelivery() {
        synchronized(connections.lock) {
            delivery?.let(handler::removeCallbacks)
            delivery = null
        }
    }

    override fun died() {
        cancelPendingDelivery()
        // Cleared before the listeners hear onDisconnected, so one added later gets no dead
        // binder.
        binder = null
        connections.remove(this)
        listeners.forEach { it.onDisconnected(args.componentName) }
        listeners.clear()
    }
}
