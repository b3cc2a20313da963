package com.seltelio.patcher

import android.os.Looper
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.PorterServer

/** MainActivity as a user drives it: clicks, and the texts it shows once its work is done. */
class Screen : AutoCloseable {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    private var porter: PorterServer? = null

    /** Connects through the Porter stand-in, with the permission granted. */
    fun connect() {
        porter = PorterServer(activity).apply { start() }
        click(R.id.porter)
        click(R.id.permission)
    }

    override fun close() {
        controller.destroy()
        porter?.kill()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    fun click(id: Int) {
        activity.findViewById<TextView>(id)!!.performClick()
        idle()
    }

    /** Idles until done or ten seconds pass. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
    }

    /** Clicks a job's button, then waits until the output changes. */
    fun run(id: Int): String {
        val before = text(R.id.output)
        click(id)
        until { text(R.id.output) != before }
        return text(R.id.output)
    }
}
