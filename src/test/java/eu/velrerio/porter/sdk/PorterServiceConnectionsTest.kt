/*
 * Exercises PorterServiceConnections, which keeps one connection per user service key and passes a
 * bound binder on to that connection's listeners. The tests call register, remove, retire and
 * close directly and record each listener call in events, so both order and absence can be
 * asserted. Deliveries from connected() show up only after the main looper idles, which is what
 * lets a pending delivery be cancelled.
 */
package eu.velrerio.porter.sdk

import android.content.ComponentName
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PorterServiceConnectionsTest {
    private val connections = PorterServiceConnections()
    private val events = mutableListOf<String>()
    private val binder = Binder()

    /**
     * Every call names the same component and varies only the tag and version; a null tag makes
     * the key fall back to the class name.
     */
    private fun args(tag: String?, version: Int = 1) =
        UserServiceArgs(ComponentName("com.seltelio.patcher", "com.seltelio.patcher.FileService"), tag, "files", version, false, false)

    private fun listener(name: String) = object : UserServiceListener {
        override fun onConnected(componentName: ComponentName, binder: IBinder) {
            events += "$name connected"
        }

        override fun onDisconnected(componentName: ComponentName) {
            events += "$name disconnected"
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun oneConnectionAKeyTheTagElseTheClass() {
        val first = connections.register(args("files"), listener("a"))!!
        // This uses the same tag, so it joins the first connection. Its args keep version 1 from
        // the first registration, and inserted reports that the listener was added.
        val second = connections.register(args("files", version = 2), listener("b"))!!
        assertSame(first.connection, second.connection)
        assertEquals(1, second.connection.args.version)
        assertTrue(second.inserted)
        assertNotSame(first.connection, connections.register(args(null), listener("c"))!!.connection)

        first.connection.connected(binder)
        idle()
        assertEquals(listOf("a connected", "b connected"), events)
    }

    @Test
    fun evictionGoesByIdentity() {
        val old = connections.register(args("files"), listener("old"))!!.connection
        // After old is removed, registering under the same tag makes a new connection. A later
        // remove with the stale old one must leave new in place, which peek confirms.
        connections.remove(old)
        val new = connections.register(args("files"), listener("new"))!!.connection
        assertNotSame(old, new)
        assertFalse(connections.isWanted(old))
        assertTrue(connections.isWanted(new))

        connections.remove(old)
        assertSame(new, connections.peek(args("files")))
        // The stale connection's binder reaches no listener; only the listener on new hears its
        // binder.
        old.connected(binder)
        new.connected(binder)
        idle()
        assertEquals(listOf("new connected"), events)
    }

    @Test
    fun pendingDeliveriesAreCancelled() {
        val connection = connections.register(args("files"), listener("a"))!!.connection
        connection.connected(binder)
        // connected() has already queued a delivery, and retiring plus cancelling before idle
        // drops it, so no event appears.
        connections.retire(connection)
        connections.cancelPending(args("files"))
        idle()
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun closeEndsConnectionsAndRefusesRegistration() {
        connections.register(args("files"), listener("a"))
        // close calls onDisconnected at once, before any idle, and any later register returns
        // null.
        connections.close()
        assertEquals(listOf("a disconnected"), events)
        assertNull(connections.register(args("files"), listener("b")))
    }
}
