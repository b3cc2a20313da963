package com.seltelio.patcher

/**
 * The channel's release is older than the installed one.
 */
class DowngradeException(val releaseVersion: String, val installedVersion: String) :
    Exception("release $releaseVersion is older than the installed $installedVersion")
