// Part of the host stand-ins: the permission that a server stand-in keeps for the app, answered
// as `answer` says, and the SELinux context that a server reports.
package stubs

import java.io.File

class Permission {
    enum class Answer { GRANT, REFUSE, REFUSE_FOR_GOOD }

    var answer = Answer.GRANT
    var granted = false
        private set
    var refusedForGood = false
        private set

    /** A refusal for good stands; otherwise the answer decides. Gives whether it is granted. */
    fun request(): Boolean {
        if (!refusedForGood) {
            granted = answer == Answer.GRANT
            refusedForGood = answer == Answer.REFUSE_FOR_GOOD
        }
        return granted
    }
}

fun seLinuxContext(): String =
    runCatching { File("/proc/self/attr/current").readText().trim('\u0000', '\n') }.getOrDefault("unconfined")
