// Part of the host stand-ins: the user services that a server stand-in runs in this process, by
// key. A service is its component's class, made with a Context where it takes one; it is dropped
// on removal, never destroyed, since its destroy would end this process.
package stubs

import android.content.Context
import android.os.IBinder

class UserServices(private val context: Context) {
    private val running = HashMap<String, IBinder>()

    fun start(key: String, className: String, create: Boolean): IBinder? = running[key] ?: if (!create) null else {
        val type = Class.forName(className)
        (runCatching { type.getConstructor(Context::class.java).newInstance(context) }
            .getOrElse { type.getConstructor().newInstance() } as IBinder)
            .also { running[key] = it }
    }

    fun remove(key: String) = running.remove(key)
}
