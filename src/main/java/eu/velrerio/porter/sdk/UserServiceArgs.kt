package eu.velrerio.porter.sdk

import android.content.ComponentName

/**
 * A user service for Porter to run: its class, the key it is kept under (the tag, else the class
 * name) and how its process is started.
 */
data class UserServiceArgs(
    val componentName: ComponentName,
    val tag: String?,
    val processNameSuffix: String,
    val version: Int,
    val daemon: Boolean,
    val debuggable: Boolean,
)
