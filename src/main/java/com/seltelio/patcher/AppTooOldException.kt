package com.seltelio.patcher

/**
 * minimumVersion is the SelteLio version the message asks for.
 */
class AppTooOldException(val minimumVersion: String) :
    Exception("needs SelteLio $minimumVersion")
