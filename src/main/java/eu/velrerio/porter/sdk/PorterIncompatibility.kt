package eu.velrerio.porter.sdk

/**
 * The server and this SDK speak no common protocol: serverTooOld when the server is older than
 * this SDK needs, otherwise the server needs a newer SDK.
 */
data class PorterIncompatibility(val serverTooOld: Boolean)
