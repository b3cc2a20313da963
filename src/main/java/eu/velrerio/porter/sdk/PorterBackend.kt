/*
 * Names the two backends, PORTER and SHIZUKU, that availability states refer to.
 */
package eu.velrerio.porter.sdk

enum class PorterBackend {
    PORTER,
    SHIZUKU,
}
