/*
 * IOException carrying an HTTP status code, with the message "HTTP <code>".
 */
package com.seltelio.patcher

import java.io.IOException

class HttpStatusException(val code: Int) : IOException("HTTP $code")
