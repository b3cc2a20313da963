/*
 * Keeps one PorterServiceConnection per key (the tag, or else the component class name), with both
 * maps guarded by the public lock. Retired connections leave the cache and wait in pending under
 * their former keys until deliveryDone drops them or cancelPending cancels them. Once closed,
 * register returns null and isWanted reports false.
 */
package eu.velrerio.porter.sdk

class PorterServiceConnections {
    val lock = Any()
    private val cache = HashMap<String, PorterServiceConnection>()
    private val pending = HashMap<String, MutableList<PorterServiceConnection>>()
    private var closed = false

    /**
     * Reuses the connection cached under the key or creates one, so two args with the same tag
     * share a connection.
     */
    fun register(args: UserServiceArgs, listener: UserServiceListener?): Registration? = synchronized(lock) {
        if (closed) return null
        val connection = cache.getOrPut(key(args)) {
            PorterServiceConnection(this, args)
        }
        Registration(connection, connection.addListener(listener))
    }

    fun peek(args: UserServiceArgs): PorterServiceConnection? = synchronized(lock) {
        cache[key(args)]
    }

    fun isWanted(connection: PorterServiceConnection): Boolean = synchronized(lock) {
        // False for a connection that was evicted or replaced in the cache, or that has no
        // listeners.
        !closed && cache[key(connection.args)] === connection && connection.hasListeners()
    }

    // Connections are keyed by their tag, falling back to the service class name.
    private fun key(args: UserServiceArgs): String = args.tag ?: args.componentName.className

    fun remove(connection: PorterServiceConnection) {
        synchronized(lock) {
            evict(connection)
        }
    }

    fun retire(connection: PorterServiceConnection) = synchronized(lock) {
        // Files the connection under each key it was cached by, so a later cancelPending for those
        // args reaches it.
        evict(connection).forEach { key ->
            pending.getOrPut(key) { mutableListOf() }.add(connection)
        }
    }

    fun deliveryDone(connection: PorterServiceConnection) = synchronized(lock) {
        // Iterator removal lets emptied lists be dropped during the scan.
        val entries = pending.entries.iterator()
        while (entries.hasNext()) {
            val entry = entries.next()
            entry.value.remove(connection)
            if (entry.value.isEmpty()) entries.remove()
        }
    }

    fun cancelPending(args: UserServiceArgs) {
        synchronized(lock) {
            pending.remove(key(args))?.forEach { connection ->
                connection.cancelPendingDelivery()
            }
        }
    }

    fun close(): List<PorterServiceConnection> = synchronized(lock) {
        // The cache is left intact, and died() runs on the snapshot after the lock is released.
        closed = true
        cache.values.toList()
    }.also { connections ->
        connections.forEach { connection -> connection.died() }
    }

    fun isClosed(): Boolean = synchronized(lock) {
        closed
    }

    private fun evict(connection: PorterServiceConnection): List<String> {
        val keys = cache.filterValues { it === connection }.keys.toList()
        keys.forEach { key -> cache.remove(key) }
        return keys
    }

    class Registration(
        val connection: PorterServiceConnection,
        val inserted: Boolean,
    )
}
