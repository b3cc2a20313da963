package com.seltelio.patcher

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Permission
import stubs.ShizukuServer

@RunWith(RobolectricTestRunner::class)
class ShizukuAccessTest {
    private val screen = Screen()
    /**
     * A var so the first test can swap in a new server after killing this one, which leaves
     * tearDown killing the replacement.
     */
    private var server = ShizukuServer(screen.activity)
    private val game = GameClients.filesDir(GameInstall.HMT.packageName)

    private fun click(id: Int) = screen.click(id)

    private fun text(id: Int) = screen.text(id)

    @After
    fun tearDown() {
        screen.controller.destroy()
        server.kill()
        game.deleteRecursively()
    }

    @Test
    fun connectsAsksBindsAndReadsTheGameFolder() {
        // The probe reads and writes in this folder, so it has to exist before the probe runs.
        game.mkdirs()
        server.start()
        click(R.id.shizuku)
        assertEquals("Shizuku: running, denied", text(R.id.status))
        click(R.id.permission)
        assertEquals("Permission: granted", text(R.id.output))
        assertEquals("Shizuku: running, granted, helper uid 2000", text(R.id.status))
        screen.run(R.id.probe)
        assertTrue(text(R.id.output), text(R.id.output).endsWith("write_test=ok\nresult=ok"))

        // The server dies; a new one serves once the permission is granted again.
        server.kill()
        // kill only notifies the death recipients; idling the looper lets that change reach the
        // status text.
        screen.idle()
        assertEquals("Shizuku: not running, denied", text(R.id.status))
        assertEquals("The helper is not connected.", screen.run(R.id.probe))
        // The new server holds a fresh Permission that is not granted, so the permission must be
        // asked for again before the helper serves.
        server = ShizukuServer(screen.activity).apply { start() }
        click(R.id.permission)
        assertEquals("Shizuku: running, granted, helper uid 2000", text(R.id.status))
        assertTrue(screen.run(R.id.probe).endsWith("result=ok"))
    }

    @Test
    fun refusalsLeaveItDenied() {
        server.permission.answer = Permission.Answer.REFUSE
        server.start()
        click(R.id.shizuku)
        click(R.id.permission)
        assertEquals("Permission: denied", text(R.id.output))
        assertEquals("Shizuku: running, denied", text(R.id.status))
        // REFUSE_FOR_GOOD sets refusedForGood, which the server reports back and the status shows
        // as denied for good.
        server.permission.answer = Permission.Answer.REFUSE_FOR_GOOD
        click(R.id.permission)
        assertEquals("Shizuku: running, denied for good", text(R.id.status))
    }
}
