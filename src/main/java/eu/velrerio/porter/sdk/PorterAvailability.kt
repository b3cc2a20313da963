/*
 * Describes the state of a backend service as one of five sealed cases: not installed, installed
 * but not connected, installed but unrecognized, incompatible, or connected. Each installed case
 * carries a backend and a package name. Incompatible and Connected allow a null package name.
 */
package eu.velrerio.porter.sdk

sealed interface PorterAvailability {
    data object NotInstalled : PorterAvailability

    class InstalledNotConnected(
        val backend: PorterBackend,
        val packageName: String,
    ) : PorterAvailability {
        /**
         * Equality compares both properties as a data class would, and hashCode combines them with
         * the factor 31.
         */
        override fun equals(other: Any?): Boolean =
            other is InstalledNotConnected && other.backend == backend && other.packageName == packageName

        override fun hashCode(): Int = backend.hashCode() * 31 + packageName.hashCode()

        override fun toString(): String = "InstalledNotConnected($backend, $packageName)"
    }

    class InstalledUnrecognized(
        val backend: PorterBackend,
        val packageName: String,
    ) : PorterAvailability {
        override fun equals(other: Any?): Boolean =
            other is InstalledUnrecognized && other.backend == backend && other.packageName == packageName

        override fun hashCode(): Int = backend.hashCode() * 31 + packageName.hashCode()

        override fun toString(): String = "InstalledUnrecognized($backend, $packageName)"
    }

    class Incompatible(
        val incompatibility: PorterIncompatibility,
        val packageName: String?,
    ) : PorterAvailability {
        override fun equals(other: Any?): Boolean =
            other is Incompatible && other.incompatibility == incompatibility && other.packageName == packageName

        /**
         * A null packageName hashes as 0, so Incompatible values that have the same
         * incompatibility and null names are equal and hash alike.
         */
        override fun hashCode(): Int = incompatibility.hashCode() * 31 + (packageName?.hashCode() ?: 0)

        override fun toString(): String = "Incompatible($incompatibility, $packageName)"
    }

    class Connected(
        val backend: PorterBackend,
        val packageName: String?,
    ) : PorterAvailability {
        override fun equals(other: Any?): Boolean =
            other is Connected && other.backend == backend && other.packageName == packageName

        override fun hashCode(): Int = backend.hashCode() * 31 + (packageName?.hashCode() ?: 0)

        override fun toString(): String = "Connected($backend, $packageName)"
    }
}
