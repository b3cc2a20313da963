package com.seltelio.patcher

import android.content.Context

/** A user-facing status message: a string-resource id plus optional format
 * args (`%1$s`-style), resolved to text with a [Context]. */
class Msg(val id: Int, vararg val args: Any) {
    /**
     * The args are spread as format arguments, so with none the resource text comes back
     * unformatted.
     */
    fun text(context: Context): String = context.getString(id, *args)
}
