package com.pelnobex.campusm.util

/**
 * Parses booleans that backend services return as string literals ("y" or "true", case-insensitive).
 */
object BooleanParser {

    /**
     * Anything other than "true" or "y" in any case, including null, is false.
     */
    fun parseBool(attribute: String?) : Boolean {
        if (attribute != null) {
            when (attribute.toLowerCase()) {
                "true", "y" -> return true
                else -> return false
            }
        }
        return false
    }

    /**
     * A missing key or a non-string value is false rather than an error.
     */
    fun parseBool(map: Map<String,Any?>, key: String) : Boolean {
        return map.containsKey(key)
                && map[key] is String
                && parseBool(map[key] as String)
    }


}
