package com.garvidex.matrackgps

import android.util.Pair
import org.json.JSONObject
import java.net.URLEncoder

object CreatePostString {

    /** The pairs, in their order, as one URL-encoded JSON object. */
    fun createPostString(list: List<Pair<String, String>>): String {
        val json = JSONObject()
        for (pair in list) json.put(pair.first, pair.second)
        return URLEncoder.encode(json.toString(), "UTF-8")
    }
}
