/*
 * Tests PorterAccess against PorterServer under Robolectric, idling the main looper after each
 * call so queued callbacks run. One test goes through start, a permission request, bind, a read
 * through IFileService, unbind and bind again, and server death. Another checks that the screen's
 * status and output survive the server dying and coming back. A third turns protocol versions the
 * app cannot use into Problem values.
 */
package com.seltelio.patcher

import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PorterServer

@RunWith(RobolectricTestRunner::class)
class PorterAccessTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a var so theScreenOutlivesTheServer can start a second server, which tearDown then
     * kills.
     */
    private var server = PorterServer(app)
    private val access = PorterAccess(app)
    private val game = GameClients.filesDir(GameInstall.HMT.packageName)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() {
        access.stop()
        server.kill()
        game.deleteRecursively()
    }

    @Test
    fun connectsAsksBindsReadsAndUnbinds() {
        game.mkdirs()
        File(game, "data.bin").writeText("game data")
        server.start()
        access.start()
        idle()
        assertTrue(access.running)
        assertNull(access.problem)
        assertFalse(access.granted)
        // The uid comes from the server.
        assertEquals(2000, access.uid)

        var answer: Boolean? = null
        // The answer arrives on the looper, so it stays null until idle runs.
        access.requestPermission { answer = it }
        idle()
        assertEquals(true, answer)
        assertTrue(access.granted)

        var service: IFileService? = null
        var disconnected = false
        val listener = object : Access.ServiceListener {
            override fun onConnected(binder: IBinder) {
                service = IFileService.Stub.asInterface(binder)
            }
            override fun onDisconnected() {
                disconnected = true
            }
            override fun onFailed(reason: String) = error(reason)
        }
        access.bind(listener)
        idle()
        val first = service!!
        // The file is read through the descriptor the bound service returns.
        val read = ParcelFileDescriptor.AutoCloseInputStream(first.openRead(GameInstall.HMT.packageName, "data.bin"))
            .use { it.readBytes().decodeToString() }
        assertEquals("game data", read)

        // Unbinding stops the service: binding again starts a new one.
        access.unbind()
        idle()
        // An unbind by the client does not call onDisconnected.
        assertFalse(disconnected)
        access.bind(listener)
        idle()
        // Binding again gives a different service object.
        assertNotSame(first, service)
        server.kill()
        idle()
        // Killing the server sets running to false.
        assertFalse(access.running)
    }

    @Test
    fun theScreenOutlivesTheServer() = Screen().use { screen ->
        game.mkdirs()
        server.start()
        screen.click(R.id.porter)
        screen.click(R.id.permission)
        assertEquals("Porter: running, granted, helper uid 2000", screen.text(R.id.status))
        server.kill()
        screen.idle()
        assertEquals("Porter: not running, denied", screen.text(R.id.status))
        assertEquals("The helper disconnected.", screen.text(R.id.output))
        // After the disconnect, a job reports that no helper is connected until permission is
        // asked again from a new server.
        assertEquals("The helper is not connected.", screen.run(R.id.probe))
        server = PorterServer(app).apply { start() }
        screen.click(R.id.permission)
        assertEquals("Porter: running, granted, helper uid 2000", screen.text(R.id.status))
        assertTrue(screen.run(R.id.probe).endsWith("result=ok"))
    }

    @Test
    fun incompatibleServersAreProblems() {
        // Access starts before the server, so it has to notice the server starting later.
        access.start()
        // A server whose protocol is 0 is reported as a manager that is too old.
        server.protocolVersion = 0
        server.start()
        idle()
        assertFalse(access.running)
        assertEquals(Access.Problem.MANAGER_TOO_OLD, access.problem)

        server.protocolVersion = 2
        // A server that requires protocol 2 or higher reports APP_TOO_OLD, so the app's own
        // protocol is below 2.
        server.minProtocolVersion = 2
        server.start()
        idle()
        assertEquals(Access.Problem.APP_TOO_OLD, access.problem)
    }
}
