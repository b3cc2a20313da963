/*
 * What Porter.state publishes: no session, an attached compatible one, or an incompatible server.
 */
package eu.velrerio.porter.sdk

sealed interface PorterConnectionState {
    data object Disconnected : PorterConnectionState

    data class Connected(val connection: PorterConnection) : PorterConnectionState

    data class Incompatible(val incompatibility: PorterIncompatibility) : PorterConnectionState
}
