/*
 * Drives MainActivity under Robolectric through Screen, reading and clicking views by id. One test
 * checks the first screen when no helper is chosen. The other checks that the manager button opens
 * a setup web page through ACTION_VIEW when no launcher activity of the Porter manager is known.
 * Once the package manager knows that activity, the button launches it instead.
 */
package com.seltelio.patcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PorterServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val screen = Screen()
    private val activity = screen.activity

    private fun text(id: Int) = screen.text(id)

    private fun click(id: Int) = activity.findViewById<TextView>(id)!!.performClick()

    @Test
    fun startShowsTheChoicesVersionsAndJobs() {
        screen.idle()
        assertEquals("Choose Shizuku or Porter.", text(R.id.status))
        assertEquals("Installed: none · newest: unknown", text(R.id.versions))
        // The game spinner lists the keys of all GameInstall entries in declaration order. Only
        // three positions are read, so this assumes there are exactly three entries.
        assertEquals(GameInstall.entries.map { it.key }, (0 until 3).map { activity.findViewById<android.widget.Spinner>(R.id.game)!!.adapter.getItem(it) })
        // Every job button gives the same answer while no helper is connected.
        for (id in listOf(R.id.install, R.id.restore, R.id.update, R.id.logs, R.id.probe)) {
            click(id)
            assertEquals("The helper is not connected.", text(R.id.output))
        }
    }

    @Test
    fun openManagerLaunchesItOrShowsTheSetupPage() {
        // A running PorterServer makes choosing Porter report "Porter: running".
        PorterServer(activity).start()
        click(R.id.porter)
        click(R.id.manager)
        val setup = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, setup.action)
        assertEquals(Uri.parse("https://porter.velrerio.eu/setup"), setup.data)

        val manager = ComponentName("eu.velrerio.porter", "eu.velrerio.porter.Main")
        // Registering an activity with a MAIN/LAUNCHER filter for the manager package lets the
        // next click resolve and start it.
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(manager)
            addIntentFilterForActivity(manager, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        click(R.id.manager)
        assertEquals(manager, shadowOf(activity).nextStartedActivity.component)
        assertTrue(text(R.id.status).startsWith("Porter: running"))
    }
}
