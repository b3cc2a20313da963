// The start: runs MainActivity under Robolectric, which is the Android host here, with the host
// stand-ins ready (the two access servers, and the patch site serving target/site), and prints
// what its first screen shows.
package stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.seltelio.patcher.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        PatchSite(File("target/site").apply { mkdirs() }).use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            PorterServer(activity).start()
            ShizukuServer(activity).start()
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
            println(screen(activity))
        }
    }

    companion object {
        /** Each view that shows something, one line each, in layout order. */
        fun screen(activity: Activity): String = lines(activity.window.decorView).joinToString("\n")

        private fun lines(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewGroup && view !is Spinner -> (0 until view.childCount).flatMap { lines(view.getChildAt(it)) }
            view is Spinner -> listOf("(${view.selectedItem})")
            view is ProgressBar -> listOf("[${"#".repeat(view.progress / 10).padEnd(10)}]")
            view is CompoundButton -> listOf("(${if (view.isChecked) "x" else " "}) ${view.text}")
            view is Button -> listOf("[ ${view.text} ]")
            view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
            else -> emptyList()
        }
    }
}
