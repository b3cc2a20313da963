package eu.velrerio.porter.sdk

/** A call to the Porter server failed or could not be made. */
class PorterException(message: String, cause: Throwable? = null) : Exception(message, cause)
