/*
 * Reports whether a URL exactly equals one entry of a given array; null never matches.
 */
package com.garvidex.matrackgps.util

object Util {

    fun isValidUrl(url: String?, urls: Array<String>): Boolean = url in urls
}
