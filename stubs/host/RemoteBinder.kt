// Part of the host stand-ins: what the app holds of a server's binder, as a proxy to another
// process would be. Calls travel as parcels, and the server process can die, which its death
// recipients hear of.
package stubs

import android.os.Binder
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.CopyOnWriteArrayList

class RemoteBinder(private val target: Binder) : Binder() {
    private val recipients = CopyOnWriteArrayList<IBinder.DeathRecipient>()

    @Volatile
    private var alive = true

    fun die() {
        alive = false
        recipients.forEach { it.binderDied() }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (!alive) throw DeadObjectException()
        return target.transact(code, data, reply, flags)
    }

    override fun pingBinder(): Boolean = alive
    override fun isBinderAlive(): Boolean = alive

    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
        recipients += recipient
    }

    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int): Boolean = recipients.remove(recipient)
}
