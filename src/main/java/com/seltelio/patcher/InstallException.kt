package com.seltelio.patcher

/** A user-fixable install failure carrying the message to show. */
class InstallException(val msg: Msg, detail: String = "") : Exception("${msg.id} $detail")
