package com.seltelio.patcher

import android.os.Looper
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as a user drives it: clicks, and the texts it shows once its work is done. */
class Screen {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    fun click(id: Int) {
        activity.findViewById<TextView>(id)!!.performClick()
        idle()
    }

    /** Clicks a job's button, then waits until the output changes or ten seconds pass. */
    fun run(id: Int): String {
        val before = text(R.id.output)
        activity.findViewById<TextView>(id)!!.performClick()
        val end = System.currentTimeMillis() + 10_000
        do {
            Thread.sleep(10)
            idle()
        } while (text(R.id.output) == before && System.currentTimeMillis() < end)
        return text(R.id.output)
    }
}
